/*
 * Holds one GSLB result for a push target: URL, CDN and source kind, server rules, timing and
 * backup-CDN flag, filled by GslbManager over the defaults below.
 */
package com.netease.LSMediaCapture.Proxy;

import org.json.JSONObject;

public final class GslbOutParam {//gslb输出参数
    public String url;
    public CND_TYPE cndType = CND_TYPE.NULL;
    public SourceType sourceType = SourceType.unknown;
    public ServerRules rules;
    public boolean useCdn = false;
    public String region;
    public boolean usedBackCdn = false;
    public long useTime;
    public JSONObject serverTimes;
    public long serverTime = 0;

    public enum CND_TYPE {
        NULL,
        WANGSU,
        DILIAN,
        NETEASE,
        SERVER_AUTO
    }

    public enum SourceType {
        ws,
        dnlive,
        webrtc,
        netease,
        unknown
    }
}
