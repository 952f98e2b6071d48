/*
 * Tests GslbManager.request and SdkParam against the shared Services. The GSLB answer fills a
 * GslbOutParam with the chosen URL, types, per-server times and parsed rules. A failed primary
 * GSLB falls over to the backup endpoint, and a choice that outruns the wait leaves the param as
 * the caller read it. Each test edits Services' rules, server list and failure switch, and
 * tearDown puts them back since the instance is shared.
 */
package com.netease.LSMediaCapture.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.LSMediaCapture.http.ServerAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Services;

@RunWith(RobolectricTestRunner.class)
public class GslbManagerTest {
    private Services services;

    @Before
    public void setUp() throws IOException {
        ServerAddress.load(RuntimeEnvironment.getApplication());
        services = Services.get();
    }

    @After
    public void tearDown() {
        services.rules = "{}";
        services.servers.clear();
        services.failPrimaryGslb = false;
    }

    /** A listener on 127.0.0.1:1935 for the probe, unless an RTMP server already holds the port. */
    static ServerSocket rtmpPort() {
        try {
            return new ServerSocket(1935, 5, InetAddress.getByName("127.0.0.1"));
        } catch (IOException inUse) {
            return null;
        }
    }

    @Test
    public void requestChoosesTheReachableServerAndReadsTheRules() throws Exception {
        services.rules = "{\"uploadLog\":1,\"speedTest\":true,\"cmds\":\"[]\"}";
        services.servers.add(new JSONObject().put("url", "rtmp://127.0.0.2/live/unreachable").put("type", "CNC").put("priority", 9));
        GslbOutParam param = new GslbOutParam();
        ServerSocket listener = rtmpPort();
        try {
            new GslbManager().request(false, "rtmp://127.0.0.1/live/test", null, param, "WIFI");
        } finally {
            if (listener != null) {
                listener.close();
            }
        }
        assertEquals("rtmp://127.0.0.1/live/test", param.url);
        assertEquals(GslbOutParam.CND_TYPE.SERVER_AUTO, param.cndType);
        assertEquals(GslbOutParam.SourceType.netease, param.sourceType);
        // serverTimes must record the chosen URL. The rules fields come from the rules string:
        // uploadLog 1, speedTest true and cmds "[]".
        assertTrue(param.serverTimes.has("rtmp://127.0.0.1/live/test"));
        assertEquals(1, param.rules.uploadLog);
        assertTrue(param.rules.speedTest);
        assertEquals("[]", param.rules.cmds);
        assertTrue(param.serverTime > 0 || param.useTime > 200);
    }

    @Test
    public void aChoiceThatOutlastsTheWaitLeavesTheParamAsTheCallerReadIt() throws Exception {
        // each candidate after the first to connect is given up to 200 ms: 41 take 8 s, past the 6.5 s wait
        for (int i = 0; i < 39; i++) {
            services.servers.add(new JSONObject().put("url", "rtmp://127.0.0.2/live/refused" + i).put("type", "CNC"));
        }
        services.servers.add(new JSONObject().put("url", "rtmp://127.0.0.1/live/late").put("type", "CNC"));
        GslbOutParam param = new GslbOutParam();
        ServerSocket listener = rtmpPort();
        try {
            new GslbManager().request(false, "rtmp://127.0.0.2/live/test", null, param, "WIFI");
            // The sleep keeps the listener open while the choice keeps running after request has
            // returned.
            Thread.sleep(3000);
        } finally {
            if (listener != null) {
                listener.close();
            }
        }
        // The param still holds the pushed URL and no serverTimes, so the late choice wrote
        // nothing into it.
        assertEquals("rtmp://127.0.0.2/live/test", param.url);
        assertNull(param.serverTimes);
    }

    @Test
    public void failedPrimaryFallsOverToTheBackupAndListsEveryServer() throws Exception {
        // With the primary failing, one request must make exactly one call to /gslb and one to
        // /gslbhz, counted against the earlier totals.
        services.failPrimaryGslb = true;
        services.servers.add(new JSONObject().put("url", "rtmp://cdn.example/live/a").put("type", "CNC").put("region", "east"));
        int primary = services.received("/gslb").size();
        int backup = services.received("/gslbhz").size();
        List<GslbOutParam> params = new ArrayList<>();
        GslbOutParam param = new GslbOutParam();
        // Passing true with a list asks for every server. The list gets the local entry first,
        // with region "local", then the listed server, which keeps its region "east" and is marked
        // useCdn.
        new GslbManager().request(true, "rtmp://127.0.0.1/live/test", params, param, "4G");

        assertEquals(primary + 1, services.received("/gslb").size());
        assertEquals(backup + 1, services.received("/gslbhz").size());
        assertEquals(2, params.size());
        assertEquals(GslbOutParam.CND_TYPE.NETEASE, params.get(0).cndType);
        assertEquals(GslbOutParam.SourceType.netease, params.get(0).sourceType);
        assertEquals("local", params.get(0).region);
        assertEquals(GslbOutParam.CND_TYPE.WANGSU, params.get(1).cndType);
        assertTrue(params.get(1).useCdn);
        assertEquals("east", params.get(1).region);
        assertEquals("rtmp://127.0.0.1/live/test", param.url);
    }

    @Test
    public void serverRulesNeedCode200AndParseableRules() throws Exception {
        // Null comes back for no JSON, a code other than 200, no ret, no rules, rules "null", and
        // rules that do not parse.
        assertNull(SdkParam.parseServerRules(null));
        assertNull(SdkParam.parseServerRules(new JSONObject("{\"code\":500,\"ret\":{\"rules\":\"{}\"}}")));
        assertNull(SdkParam.parseServerRules(new JSONObject("{\"code\":200}")));
        assertNull(SdkParam.parseServerRules(new JSONObject("{\"code\":200,\"ret\":{}}")));
        assertNull(SdkParam.parseServerRules(new JSONObject("{\"code\":200,\"ret\":{\"rules\":\"null\"}}")));
        assertNull(SdkParam.parseServerRules(new JSONObject("{\"code\":200,\"ret\":{\"rules\":\"not json\"}}")));

        // Empty rules give the defaults: qosType 2, resSwitch off and uploadLog 0.
        ServerRules defaults = SdkParam.parseServerRules(new JSONObject("{\"code\":200,\"ret\":{\"rules\":\"{}\"}}"));
        assertEquals(2, defaults.qosType);
        assertFalse(defaults.resSwitch);
        assertEquals(0, defaults.uploadLog);

        // The rules arrive as a JSON string inside the JSON, hence the double escaping.
        // res_switch_v2_4_0 maps to resSwitch and qos_type to qosType, while inBlackList is read
        // from ret itself.
        ServerRules rules = SdkParam.parseServerRules(new JSONObject("{\"code\":200,\"ret\":{\"inBlackList\":true,"
                + "\"rules\":\"{\\\"res_switch_v2_4_0\\\":true,\\\"qos_type\\\":1,\\\"uploadLog\\\":2}\"}}"));
        assertTrue(rules.inBlackList && rules.resSwitch);
        assertEquals(1, rules.qosType);
        assertEquals(2, rules.uploadLog);

        // "3G" gives network 3, and an unknown name such as "wap" gives 0. sdk_version is the
        // version's digits, "311" for v3.1.1.
        JSONObject paras = SdkParam.buildSdkParas("3G", "rtmp://h/live/x");
        assertEquals(3, paras.getInt("network"));
        assertEquals("311", paras.getString("sdk_version"));
        assertEquals(0, SdkParam.buildSdkParas("wap", "u").getInt("network"));
    }
}
