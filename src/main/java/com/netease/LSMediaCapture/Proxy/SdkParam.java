/*
 * Builds the SDK description sent in a GSLB request and turns the SDK settings in the reply into a
 * ServerRules object.
 */
package com.netease.LSMediaCapture.Proxy;

import android.os.Build;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkParam {
    /**
     * network maps WIFI, 2G, 3G and 4G to 1 through 4, and anything else to 0. sdk_version drops
     * every "." and "v", so a version such as "v1.2.3" is sent as "123".
     */
    public static JSONObject buildSdkParas(String network, String pushUrl){
        JSONObject sdkParas = new JSONObject();
        try {
            sdkParas.put("domainUrl", pushUrl);
            sdkParas.put("sdk_type", 0);
            sdkParas.put("sdk_version", lsMediaCapture.SDK_VERSION.replace(".","").replace("v", ""));
            if (network.contentEquals("WIFI")) {
                sdkParas.put("network", 1);
            } else if (network.contentEquals("2G")) {
                sdkParas.put("network", 2);
            } else if (network.contentEquals("3G")) {
                sdkParas.put("network", 3);
            } else if (network.contentEquals("4G")) {
                sdkParas.put("network", 4);
            } else {
                sdkParas.put("network", 0);
            }
            sdkParas.put("platform", 2);
            sdkParas.put("sys_version", Build.VERSION.SDK_INT);
            sdkParas.put("device_id", Build.MODEL);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sdkParas;
    }

    /**
     * Returns null when the object is missing, its code is not 200, "ret" is absent, the "rules"
     * string is absent or "null", or parsing throws. Otherwise the rules JSON is read from inside
     * a string.
     */
    public static ServerRules parseServerRules(JSONObject sdkParas_ret) {
        if (sdkParas_ret == null) {
            return null;
        }

        if (sdkParas_ret.optInt("code") != 200) {
            return null;
        }
        JSONObject ret = sdkParas_ret.optJSONObject("ret");
        if (ret == null) {
            return null;
        }
        ServerRules rules = new ServerRules();
        try {
            rules.inBlackList = ret.optBoolean("inBlackList");
            String sdkParas = ret.getString("rules");
            if (sdkParas == null || "null".equals(sdkParas)) {
                lsLogUtil.instance().i("SDKParam", "server rules json null");
                return null;
            }
            JSONObject sdk = new JSONObject(sdkParas);
            rules.uploadLog = sdk.optInt("uploadLog");
            rules.speedTest = sdk.optBoolean("speedTest");
            // Without the key, resSwitch keeps its default false.
            if (sdk.has("res_switch_v2_4_0")) {
                rules.resSwitch = sdk.optBoolean("res_switch_v2_4_0");
            }
            // Falls back to 2 when the key is absent.
            rules.qosType = sdk.optInt("qos_type", 2);
            rules.cmds = sdk.optString("cmds");
            return rules;
        } catch (Exception e) {
            lsLogUtil.instance().e("SDKParam", "parse server sdk param json failed on gslb");
            return null;
        }

    }
}
