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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the library's HTTP services (see the README): one server on 127.0.0.1:18080,
 * where the netease_servers asset points every URL of ServerAddress, and the speed-test upload
 * listener on 127.0.0.1:9999: GSLB, log upload, stats, heartbeat, close channel, command results
 * and speed-test results. It keeps every request it got, so that a caller can read what reached
 * it; the public fields configure its answers.
 */
public final class Services {
    public static final int PORT = 18080;
    public static final int UPLOAD_PORT = 9999;

    /** The rules JSON that the GSLB answer carries (uploadLog, speedTest, cmds, ...). */
    public volatile String rules = "{}";
    /** Servers that the GSLB answer lists after the one built from the request's pushUrl. */
    public final List<JSONObject> servers = new ArrayList<>();
    /** Whether the primary GSLB fails, so that the caller falls over to the backup. */
    public volatile boolean failPrimaryGslb;
    /** The commands (a JSON array) that each heartbeat's answer carries. */
    public volatile String heartbeatCmds = "[]";
    /** The upload interval that the stats answer gives. */
    public volatile int statsInterval = 60;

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
    private final HttpServer uploads;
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
        uploads = HttpServer.create(new InetSocketAddress("127.0.0.1", UPLOAD_PORT), 16);
        uploads.createContext("/", this::handle);
        uploads.start();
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
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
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
            case "/gslb":
            case "/gslbhz":
                if (failPrimaryGslb && path.equals("/gslb")) {
                    code = 503;
                    answer = "";
                } else {
                    answer = gslb(new JSONObject(request.body)).toString();
                }
                break;
            case "/upload":
            case "/closechannel":
                answer = "ok";
                break;
            case "/stats":
            case "/statshz":
                answer = "{\"interval\":" + statsInterval + "}";
                break;
            case "/heartbeat":
                answer = "{\"code\":200,\"cmds\":" + heartbeatCmds + "}";
                break;
            case "/cmds":
            case "/speedtest":
            case "/speedtesthz":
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

    /** The push server named in the request, then the configured ones, with the rules. */
    private JSONObject gslb(JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        list.put(new JSONObject().put("url", request.getString("pushUrl")).put("type", "netease")
                .put("priority", 1).put("region", "local"));
        synchronized (servers) {
            for (JSONObject server : servers) {
                list.put(server);
            }
        }
        JSONObject ret = new JSONObject().put("inBlackList", false).put("rules", rules);
        return new JSONObject().put("rtmpservers", list)
                .put("sdkParasRet", new JSONObject().put("code", 200).put("ret", ret))
                .put("time", System.currentTimeMillis());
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
