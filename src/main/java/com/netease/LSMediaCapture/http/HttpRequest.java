/*
 * Sends one HTTP request with HttpURLConnection and keeps the response text. The four-argument
 * constructor posts a JSON body with the given method, and RequestTask runs send() and hands the
 * response or the newest error to the callback. The multipart constructor always uses POST and
 * writes form fields, then files. Its caller runs send() and then handleResult() to judge the
 * server's JSON answer. Each failed send adds a line to errors.
 */
package com.netease.LSMediaCapture.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request: a body posted with a Callback (run by RequestTask on a thread of the
 * caller's), or a multipart upload of form and file parameters sent with send().
 */
public final class HttpRequest {
    private static final int TIMEOUT_MS = 5000;
    /**
     * Marks the part edges in multipart bodies, so it must not occur inside any field or file
     * content.
     */
    private static final String BOUNDARY = "----lsHttpRequestBoundary";

    public interface Callback {
        void onHttpComplete(String response);

        void onHttpError(String response);
    }

    public final Map<String, String> headers = new HashMap<>();
    /**
     * Grows by one entry per failure and is never cleared here, so after several sends it holds
     * the whole history.
     */
    public final List<String> errors = new ArrayList<>();

    private final String method;
    private final String url;
    private final String body;
    private final Callback callback;
    private Map<String, String> params;
    private Map<String, String> fileParams;
    /**
     * Null until a send gets status 200.
     */
    private String response;

    public HttpRequest(String method, String url, String body, Callback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    public HttpRequest(String url, Map<String, String> params, Map<String, String> fileParams) {
        this("POST", url, null, null);
        this.params = params;
        this.fileParams = fileParams;
    }

    public static final class RequestTask implements Runnable {
        private final HttpRequest request;

        public RequestTask(HttpRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            if (request.send()) {
                request.callback.onHttpComplete(request.response);
            } else {
                // Only reached after a failed send, which always adds an error, so the list is not
                // empty.
                request.callback.onHttpError(request.errors.get(request.errors.size() - 1));
            }
        }
    }

    /**
     * Sends the request and keeps the answer. True when the server answered 200; otherwise the
     * reason is added to errors.
     */
    public boolean send() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Caller headers are set first, so a Content-Type among them is replaced by the one
            // set below whenever a body is sent.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // File parameters take precedence: with fileParams set, body is not sent even if
            // present, and with neither, no body is written.
            if (fileParams != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                writeMultipart(conn);
            } else if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts as success; 201 or 204, for instance, is recorded as an error and
            // returns false.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errors.add("HTTP " + code + " from " + url);
                return false;
            }
            response = read(conn.getInputStream());
            return true;
        } catch (IOException e) {
            // Connect, write and read failures, including a missing upload file, all end here as a
            // recorded error.
            errors.add(e.toString());
            return false;
        } finally {
            // The connection is dropped on every path, success included, after the response has
            // been read.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Whether the upload is done with: it was sent without errors and the server's answer says
     * code 200.
     */
    public boolean handleResult(boolean sendError, boolean result) {
        if (sendError || !result) {
            return false;
        }
        try {
            // An answer of {"code":200} gives true. {"code":500}, or a missing code read as 0,
            // gives false. Text that isn't JSON is recorded below.
            return new JSONObject(response).optInt("code") == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            errors.add("bad answer: " + response);
            return false;
        }
    }

    private void writeMultipart(HttpURLConnection conn) throws IOException {
        // Closing the stream at the end of this block completes the body before send() asks for
        // the response code.
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Each form field is one part: the boundary line, a Content-Disposition with
                    // the name, a blank line, then the value.
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            for (Map.Entry<String, String> file : fileParams.entrySet()) {
                File f = new File(file.getValue());
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                // Each file is read whole into memory and sent as octet-stream bytes under its own
                // file name.
                out.write(Files.readAllBytes(f.toPath()));
                out.writeBytes("\r\n");
            }
            // The closing boundary ends with two extra dashes, as the multipart format requires.
            out.writeBytes("--" + BOUNDARY + "--\r\n");
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Reads to the end of the stream in 4 KB chunks and decodes the whole at once, so a
            // UTF-8 character split across chunks stays intact.
            return out.toString("UTF-8");
        }
    }
}
