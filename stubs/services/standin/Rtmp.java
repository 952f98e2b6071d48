package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the RTMP stand-in (see the README): Debian's nginx with libnginx-mod-rtmp, from
 * stubs/nginx/nginx.conf, on 127.0.0.1:1935, run in DIR (target/nginx); it records what is pushed
 * to DIR/record/NAME.flv and stops when this JVM exits.
 */
public final class Rtmp {
    public static final int PORT = 1935;
    private static File dir;

    /** The folder the streams are recorded in; nginx is started when it isn't running yet. */
    public static synchronized File start() throws IOException, InterruptedException {
        if (dir != null) {
            return new File(dir, "record");
        }
        dir = new File("target/nginx").getAbsoluteFile();
        File record = new File(dir, "record");
        record.mkdirs();
        record.setWritable(true, false);
        String conf = new String(Files.readAllBytes(new File("stubs/nginx/nginx.conf").toPath()), StandardCharsets.UTF_8);
        File config = new File(dir, "nginx.conf");
        Files.write(config.toPath(), conf.replace("RECORD_DIR", record.getPath()).getBytes(StandardCharsets.UTF_8));
        String[] base = {"nginx", "-p", dir.getPath() + "/", "-e", "error.log", "-c", config.getPath()};
        final String[] stop = Arrays.copyOf(base, base.length + 2);
        stop[base.length] = "-s";
        stop[base.length + 1] = "stop";
        try {
            run(stop); // one left running here by a JVM that was killed
            Thread.sleep(300);
        } catch (IOException notRunning) {
        }
        run(base);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run(stop);
            } catch (Exception ignored) {
            }
        }));
        for (int i = 0; i < 50 && !listening(); i++) {
            Thread.sleep(100);
        }
        return record;
    }

    private static void run(String[] command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(Services.readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
