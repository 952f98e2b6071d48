/*
 * Builds JSON statistics reports and posts them over HTTP to a stats server and a speed-test
 * server. setSessionInfo stores session fields that fillCommonFields copies into every report, so
 * it should be called before sending. sendSpeedCalcLog and sendRtmpConnectStats each build their
 * report on a new thread and hand it to postLog. postLog gzips the body when it can and, after an
 * exception on the primary stats or speed-test URL, retries once on that URL's backup. currentUrl
 * is shared across calls and moves to the backup stats URL after a primary failure; failures are
 * reported through onSendResult.
 */
package com.netease.LSMediaCapture;

import android.os.Build;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.http.ServerAddress;
import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.util.string.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsLogSender {
    private final String logTag = "lsStaticsLog";
    /**
     * Applied as both the connect and the read timeout, so one post can block its thread for about
     * 10 s connecting and 10 s more waiting for the reply.
     */
    private final int timeoutMs = 10000;

    private final String primaryUrl = ServerAddress.statsUrl;
    private final String backupUrl = ServerAddress.statsHzUrl;
    final String speedTestUrl = ServerAddress.speedTestUrl;
    private final String speedTestBackupUrl = ServerAddress.speedTestHzUrl;

    int serverInterval = 10;
    int interval = 10;

    /**
     * Only checked for null in onSendResult: while it is null, send results are not reported at
     * all.
     */
    LiveStreamCapture statusReporter;

    public String sourceEndpointIp; // reported as source_endpoint_ip.
    /**
     * Its enum constant name is sent as cdn_type; it stays unknown unless a caller sets it.
     */
    GslbOutParam.SourceType cdnType = GslbOutParam.SourceType.unknown;
    boolean isQos = false;

    /**
     * Starts at the primary stats URL; postLog switches it to the backup after an exception on the
     * primary, and nothing here switches it back.
     */
    private String currentUrl = primaryUrl;
    boolean logEnabled = true;
    private String sdkVersion;
    private String pushUrl;
    private String isp;
    String deviceId;
    String sessionId;
    private String network;
    private boolean statsSent;
    boolean enableStats;

    public final void setSessionInfo(
            String sdkVersion,
            String pushUrl,
            String isp,
            String deviceId,
            String network,
            String sessionId,
            boolean enableStats
    ) {
        this.sdkVersion = sdkVersion;
        this.pushUrl = pushUrl;
        this.isp = isp;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.network = network;
        this.statsSent = false;
        this.enableStats = enableStats;
    }

    /**
     * Adds the session-wide keys to a report; with Android's org.json, put with a null value
     * removes the key, so an unset deviceId or sourceEndpointIp is simply left out.
     */
    final void fillCommonFields(JSONObject object)
            throws JSONException {
        object.put("create_time", Long.toString(System.currentTimeMillis()));
        object.put("device_id", deviceId);
        object.put("isp", isp);
        object.put("manufacturer", Build.MODEL);
        object.put("network", network);
        object.put("platform", "Android-" + Build.VERSION.RELEASE);
        object.put("push_url", pushUrl);
        // A sdkVersion of V is sent as V-and; a null one becomes null-and.
        object.put("sdk_version", sdkVersion + "-and");
        object.put("session_id", sessionId);
        // Sent as the strings true or false rather than a JSON boolean, just as create_time is
        // sent as a string of milliseconds.
        object.put("is_qos", isQos ? "true" : "false");
        object.put("cdn_type", cdnType.name());
        object.put("source_endpoint_ip", sourceEndpointIp);
    }

    /**
     * Returns the response body on HTTP 200, otherwise null unless a backup retry returns a body;
     * recursion is at most two calls deep because the backup URLs fall into the final else branch.
     */
    final String postLog(String url, String postString) {
        String msg = null;
        HttpURLConnection conn = null;
        try {
            lsLogUtil.instance().i(logTag, "send Stats log : " + url);
            postString = postString.replace("\\/", "/");
            // When this returns null, the plain bytes are sent below and no Content-Encoding
            // header is set.
            byte[] b = StringUtil.compressForGzip(postString);
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            if (b != null) {
                conn.setRequestProperty("Content-Encoding", "gzip");
            }

            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);

            OutputStream out = conn.getOutputStream();
            if (b != null) {
                out.write(b);
            } else {
                out.write(postString.getBytes());
            }
            out.close();

            // A non-200 status is reported as an error but never retried on a backup, since only
            // exceptions reach the catch block.
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream inStream = conn.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int count;
                while ((count = inStream.read(buf)) != -1) {
                    baos.write(buf, 0, count);
                }
                msg = baos.toString();

                baos.close();
                inStream.close();
            } else {
                onSendResult(false);
            }
        } catch (Exception e) {
            // An exception on the primary or speed-test URL retries once on its backup, whose
            // answer is returned; a failure on any other URL reports an error.
            if (url.equals(primaryUrl)) {
                lsLogUtil.instance().e(logTag, "send Stats log failed: " + primaryUrl + " so reConnect: " + backupUrl, e);
                // Switched before the retry, so later postLogToCurrentUrl calls keep using the
                // backup even if this retry also fails.
                currentUrl = backupUrl;
                msg = postLog(backupUrl, postString);
            } else if (url.equals(speedTestUrl)) {
                lsLogUtil.instance().e(logTag, "send speedTest log failed: " + speedTestUrl + " so reConnect: " + speedTestBackupUrl, e);
                // The speed-test backup is not remembered; each speed-test post starts at
                // speedTestUrl again.
                msg = postLog(speedTestBackupUrl, postString);
            } else {
                onSendResult(false);
            }
        } finally {
            if (conn != null) {
                // Each recursive retry opens and closes its own connection; this frees only the
                // one opened in this call.
                conn.disconnect();
            }
        }

        return msg;
    }

    final String postLogToCurrentUrl(String postString) {
        return postLog(currentUrl, postString);
    }

    /**
     * 上传测速结果
     */
    public final void sendSpeedCalcLog(List<SpeedCalcThread.CalcResult> results) {
        lsLogUtil.instance().i(logTag, "sendSpeedCalcLog deviceID: " + deviceId + " sessionID: " + sessionId);
        // Copies the list before the thread starts, so later changes to the caller's list do not
        // alter the report; the CalcResult objects themselves are shared.
        final List<SpeedCalcThread.CalcResult> resultList = new ArrayList<>();
        for (SpeedCalcThread.CalcResult result : results) {
            resultList.add(result);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject mainObject = new JSONObject();
                try {
                    mainObject.put("test_type", "upload");
                    JSONArray jsonArray = new JSONArray();
                    for (SpeedCalcThread.CalcResult result : resultList) {
                        JSONObject object = new JSONObject();
                        object.put("url", result.url);
                        // For example, dnsResolve true gives dns whatever the CDN type; otherwise
                        // CDN_TYPE_SRS gives gslb and any other type gives ngb.
                        object.put("method", result.dnsResolve ? "dns"
                                : result.cdnType == SpeedCalcThread.CDNType.CDN_TYPE_SRS ? "gslb" : "ngb");
                        object.put("cdn_type", result.cdnType == SpeedCalcThread.CDNType.CDN_TYPE_WANGSU
                                ? "ws"
                                : result.cdnType == SpeedCalcThread.CDNType.CDN_TYPE_DILIAN
                                ? "dnlive"
                                : result.cdnType == SpeedCalcThread.CDNType.CDN_TYPE_SRS
                                ? "netease"
                                : "unknown");
                        // Sizes and durations are sent as decimal strings, not JSON numbers.
                        object.put("upload_size", Long.toString(result.totalSize));
                        object.put("upload_time", Long.toString(result.duration));
                        jsonArray.put(object);
                    }
                    mainObject.put("real_ipurl_list", jsonArray);
                    fillCommonFields(mainObject);
                    // fillCommonFields adds the session's cdn_type at the top level; removing it
                    // leaves only the per-entry cdn_type values inside real_ipurl_list.
                    mainObject.remove("cdn_type");
                    // Always posts to the speed-test URL rather than currentUrl; a null result,
                    // from a failed request or a non-200 reply, is not logged here.
                    String result = postLog(speedTestUrl, mainObject.toString());
                    if (result != null) {
                        lsLogUtil.instance().i(logTag, "push result to server success");
                    }
                } catch (JSONException e) {
                    onSendResult(false);
                }
            }
        }).start();
    }

    /**
     * 上传连接信息
     * @param connectStats 连接状态
     * @param printTime 打印时间
     * @param userLatitude 纬度
     * @param userLongitude 经度
     * @param gslbConnectTime gslb连接时间
     * @param availableServers gslb可用服务器列表
     */
    public final void sendRtmpConnectStats(
            final boolean connectStats,
            final long printTime,
            final double userLatitude,
            final double userLongitude,
            final long gslbConnectTime,
            final JSONObject availableServers
    ) {
        lsLogUtil.instance().i(logTag, "sendRTMPConnectStatsLog deviceID: " + deviceId + " sessionID: " + sessionId + " connectStats: " + connectStats + " latitude: " + userLatitude + " longitude: " + userLongitude + " gslbConnectTime: " + gslbConnectTime);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject mainObject = new JSONObject();
                try {
                    lsLogUtil.instance().i(logTag, "start send ConnectStats log  connectStats :" + connectStats);
                    mainObject.put("print_time", Long.toString(printTime));
                    // true is sent as 1 and false as 2.
                    mainObject.put("connectStats", connectStats ? 1 : 2);
                    mainObject.put("userAddress", "");
                    mainObject.put("userLatitude", userLatitude);
                    mainObject.put("userLongitude", userLongitude);
                    mainObject.put("gslbConnectTime", gslbConnectTime);
                    // A null availableServers drops the key, as put with null removes it.
                    mainObject.put("availableServers", availableServers);
                    fillCommonFields(mainObject);
                    // Goes to currentUrl, so after a primary failure these reports go to the
                    // backup stats URL.
                    String result = postLogToCurrentUrl(mainObject.toString());
                    lsLogUtil.instance().i(logTag, "send ConnectStats log finished: " + result);
                } catch (JSONException e) {
                    onSendResult(false);
                    lsLogUtil.instance().e(logTag, "send ConnectStats log failed", e);
                }
            }
        }).start();
    }

    /**
     * Joins with commas and no spaces, e.g. {a, b, c} gives a,b,c; the array must hold at least
     * one element, since an empty one throws ArrayIndexOutOfBoundsException at the last append,
     * and a null element is written as null.
     */
    static String joinStrings(String[] strings) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strings.length - 1; ++i) {
            builder.append(strings[i]);
            builder.append(",");
        }
        builder.append(strings[strings.length - 1]);
        return builder.toString();
    }

    /**
     * Same rule as joinStrings: {1, 20, 3} gives 1,20,3 and an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    static String joinInts(int[] ints) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ints.length - 1; ++i) {
            builder.append(ints[i]);
            builder.append(",");
        }
        builder.append(ints[ints.length - 1]);
        return builder.toString();
    }

    /**
     * Same as joinInts for long values; a single element such as {42} gives 42 with no comma.
     */
    static String joinLongs(long[] longs) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < longs.length - 1; i++) {
            builder.append(longs[i]);
            builder.append(",");
        }
        builder.append(longs[longs.length - 1]);
        return builder.toString();
    }

    /**
     * statusReporter only gates the report; the status goes through the static postMessage,
     * with 22 for success and 23 for error.
     */
    final void onSendResult(boolean result) {
        if (statusReporter != null) {
            if (result) {
                LiveStreamCapture.postMessage(22, "Send Statics Log Finished");
            } else {
                LiveStreamCapture.postMessage(23, "Send Statics Log Error");
            }
        }
    }
}
