/*
 * Loads the streaming service endpoint URLs from a JSON asset named netease_servers, keeping
 * built-in defaults for any key that is absent. The public static fields are shared and mutable,
 * and other code reads them directly; SpeedTestManager reads wangsuUrl and dilianUrl, for example.
 * load must run before those reads for asset values to take effect. Until then, or if loading
 * fails, readers see the defaults.
 */
package com.netease.LSMediaCapture.http;

import android.content.Context;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public final class ServerAddress {
    public static String gslbUrl = "http://gslb.live.example/getpushurl";
    public static String gslbHzUrl = "http://gslbhz.live.example/getpushurl";
    public static String wangsuUrl = "http://sdkoptedge.chinanetcenter.com";
    public static String dilianUrl = "http://dnlive.fastcdn.com/pushget";
    public static String heartBeatUrl = "http://sdkstats.live.example/sdkstats/report/type=1?version=1";
    public static String closeChannelUrl = "http://sdkstats.live.example/closechannel";
    public static String statsUrl = "http://statistic.live.example/sdkstats/report/type=2?version=1";
    public static String statsHzUrl = "http://sdkstats.live.example/sdkstats/report/type=2?version=1";
    public static String speedTestUrl = "http://statistic.live.example/statistic/speedtest";
    public static String speedTestHzUrl = "http://sdkstats.live.example/statistic/speedtest";
    public static String uploadLogUrl = "http://sdkstats.live.example/sdklog/uploadsdklog";
    public static String serverCmdUrl = "http://statistic.live.example/statistic/cmds";

    public static void load(Context context) {
        String config = "netease_servers";
        try (InputStream is = context.getAssets().open(config)) {
            BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // The available() size is only an initial capacity hint; the loop grows the builder as
            // needed.
            StringBuilder builder = new StringBuilder(is.available());
            String line;
            while ((line = bf.readLine()) != null) {
                builder.append(line).append('\n');
            }
            String result = builder.toString();
            // A malformed document throws here, before any field is assigned, so a parse failure
            // leaves every field at its previous value.
            JSONObject json = new JSONObject(result);

            // Each optString falls back to the field's current value, so a missing key keeps the
            // default and calling load again keeps earlier values.
            gslbUrl = json.optString("gslb", gslbUrl);
            gslbHzUrl = json.optString("gslbHz", gslbHzUrl);

            wangsuUrl = json.optString("wangsuNGB", wangsuUrl);
            dilianUrl = json.optString("dilianNGB", dilianUrl);

            heartBeatUrl = json.optString("sendHeartBeat", heartBeatUrl);
            closeChannelUrl = json.optString("closeHeartBeat", closeChannelUrl);

            statsUrl = json.optString("stats", statsUrl);
            statsHzUrl = json.optString("statsHz", statsHzUrl);

            speedTestUrl = json.optString("speedTest", speedTestUrl);
            speedTestHzUrl = json.optString("speedTestHz", speedTestHzUrl);
            uploadLogUrl = json.optString("upLoadLog", uploadLogUrl);
            serverCmdUrl = json.optString("serverCmdResult", serverCmdUrl);
        } catch (Exception e) {
            lsLogUtil.instance().w("lsServerAddress", "load serverAddress failed so use default");
        }
    }
}
