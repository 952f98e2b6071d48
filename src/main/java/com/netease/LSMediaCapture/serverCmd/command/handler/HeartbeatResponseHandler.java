/*
 * Parses server command lists, runs each command, and posts a JSON result for it to
 * ServerAddress.serverCmdUrl. handle takes a JSON array string and works on a new thread between
 * the callback's onStart and onFinish. handleResponse takes a heartbeat answer and works on the
 * caller's thread, which waits for every report. Both go through runAll, which runs and reports
 * one command at a time.
 */
package com.netease.LSMediaCapture.serverCmd.command.handler;

import com.netease.LSMediaCapture.LiveStreamCapture;
import com.netease.LSMediaCapture.http.ServerAddress;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.serverCmd.command.ServerCmdCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out the server's commands, from the GSLB rules (handle) or a heartbeat's answer
 * (handleResponse), and reports each result to ServerAddress.serverCmdUrl. A command is a JSON
 * object {"id", "cmd", ...}: "log" sets the log level ("level": ERROR to DETAIL) and its upload
 * ("upload"), "stopLiveStreaming" asks the app to stop the stream; any other is reported as
 * unsupported.
 */
public final class HeartbeatResponseHandler {
    private static final String TAG = "ServerCmd";

    /**
     * Runs the commands on a thread of their own: callback's onStart first, onFinish when all are
     * done.
     */
    public static void handle(final String cmds, final String sessionId, final String deviceId, final String pushUrl,
                              final ServerCmdCallback callback) {
        new Thread("ServerCmdThread") {
            @Override
            public void run() {
                // onFinish below runs even when the array can't be parsed, since that exception is
                // caught first.
                callback.onStart();
                try {
                    runAll(new JSONArray(cmds), sessionId, deviceId, pushUrl);
                } catch (Exception e) {
                    lsLogUtil.instance().e(TAG, "bad server commands: " + cmds, e);
                }
                callback.onFinish();
            }
        }.start();
    }

    /**
     * Runs the commands in a heartbeat's answer ({"cmds": [...]}), if any, on the caller's thread.
     */
    public static void handleResponse(String response, String sessionId, String deviceId, String pushUrl) {
        try {
            // An answer without a cmds array runs nothing; text that isn't JSON is only logged.
            JSONArray cmds = new JSONObject(response).optJSONArray("cmds");
            if (cmds != null) {
                runAll(cmds, sessionId, deviceId, pushUrl);
            }
        } catch (Exception e) {
            lsLogUtil.instance().e(TAG, "bad heartbeat answer: " + response, e);
        }
    }

    private static void runAll(JSONArray cmds, String sessionId, String deviceId, String pushUrl) throws Exception {
        for (int i = 0; i < cmds.length(); i++) {
            // Any throw here or in run, such as from an entry that isn't an object, leaves the
            // loop, so later commands are neither run nor reported.
            JSONObject cmd = cmds.getJSONObject(i);
            String result = run(cmd);
            lsLogUtil.instance().i(TAG, "server command " + cmd + ": " + result);
            // The report echoes the command's id and name along with the result and the stream's
            // session, device and push URL.
            report(new JSONObject().put("id", cmd.opt("id")).put("cmd", cmd.optString("cmd")).put("result", result)
                    .put("session_id", sessionId).put("device_id", deviceId).put("push_url", pushUrl));
        }
    }

    private static String run(JSONObject cmd) {
        switch (cmd.optString("cmd")) {
            case "log":
                String level = cmd.optString("level");
                // An empty level passes null, and a name such as INFO becomes that constant. An
                // unknown name throws IllegalArgumentException, which ends the whole batch.
                lsLogUtil.instance().changeLogLevel(level.isEmpty() ? null : lsLogUtil.LogLevel.valueOf(level),
                        cmd.optBoolean("upload"));
                return "success";
            case "stopLiveStreaming":
                // Only posts message 33; nothing is stopped here.
                LiveStreamCapture.postMessage(33, "Server Command Stop Livestreaming");
                return "success";
            default:
                return "unsupported";
        }
    }

    private static void report(JSONObject result) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ServerAddress.serverCmdUrl).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(result.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status completes the exchange; the answer itself is not used.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            // A failed report is only logged as a warning, and the next command still runs.
            lsLogUtil.instance().w(TAG, "report server command result failed", e);
        }
    }
}
