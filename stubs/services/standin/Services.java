package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the library's HTTP services (see the README): one server on 127.0.0.1:18080,
 * where the netease_servers asset points every URL of ServerAddress. It keeps every request it
 * got, so that a caller can read what reached it.
 */
public final class Services {
    public static final int PORT = 18080;

    /** One request as it arrived; a gzip body is unpacked. */
    public static final class Request {
        public final String path;
        public final String query;
        public final String body;

        Request(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static Services instance;

    private final HttpServer server;
    private final List<Request> received = new ArrayList<>();

    /** The running stand-in, started on first use. */
    public static synchronized Services get() throws IOException {
        if (instance == null) {
            instance = new Services();
        }
        return instance;
    }

    private Services() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The requests that reached path so far. */
    public List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(path, exchange.getRequestURI().getRawQuery(),
                new String(readAll(in), StandardCharsets.UTF_8));
        synchronized (received) {
            received.add(request);
        }
        int code = 200;
        String answer;
        switch (path) {
            case "/uploadlog":
                answer = "{\"code\":200}";
                break;
            default:
                code = 404;
                answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
