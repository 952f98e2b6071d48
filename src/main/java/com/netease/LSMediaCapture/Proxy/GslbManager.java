/*
 * Asks a GSLB service over HTTP POST where to push a stream, and blocks the calling thread until
 * an answer arrives or 6500 ms pass. request() builds the body with SdkParam and posts to the
 * primary address; on an HTTP error it retries once at the backup address. The callback parses the
 * reply into the shared GslbOutParam and wakes the waiter through lock. With a caller-supplied
 * list, each returned server is appended as its own entry. Without one, ServerChooser probes the
 * servers, and the winner, the reply's backup CDN or the original push URL ends up in outParam.
 */
package com.netease.LSMediaCapture.Proxy;

import com.netease.LSMediaCapture.http.HttpRequest;
import com.netease.LSMediaCapture.http.ServerAddress;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GslbManager {
    private static final String TAG = "GslbManager";
    private static final String gslbUrl = ServerAddress.gslbUrl;//主gslb地址
    private static final String backupGslbUrl = ServerAddress.gslbHzUrl;//备份gslb地址

    /**
     * Zero-length array used only as the monitor for wait/notify between request() and the HTTP
     * callbacks.
     */
    private final byte[] lock = new byte[0];
    /**
     * Becomes true when the callback has finished writing results, or when the waiter gives up;
     * once true, a late single-server result no longer touches outParam.
     */
    private AtomicBoolean responded = new AtomicBoolean(false);

    private GslbOutParam outParam;
    private List<GslbOutParam> outParams = null;

    /**
     * params may be null, which selects the single-server path; param is dereferenced at once, so
     * it must not be null. Results come back only through param and params, after the callback
     * finishes or the wait runs out.
     */
    public final void request(final boolean isGodirect, final String pushUrl, final List<GslbOutParam> params, final GslbOutParam param, final String netType) {
        outParam = param;
        outParams = params;
        // Seeding the output with the push URL means every path that picks nothing, including
        // timeout and errors, leaves the caller with its own URL.
        outParam.url = pushUrl;
        JSONObject gslbParams = new JSONObject();
        JSONObject sdkParams  = SdkParam.buildSdkParas(netType, pushUrl);
        try {
            gslbParams.put("pushUrl", pushUrl);
            gslbParams.put("sdkParas", sdkParams);
            gslbParams.put("version", lsMediaCapture.SDK_VERSION + "-android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postGslbRequest(isGodirect, pushUrl, gslbUrl, gslbParams.toString());
        //阻塞住当前线程
        try {
            synchronized (lock) {
                lsLogUtil.instance().i(TAG, "gslb request wait");
                // An answer that came before this wait has already notified.
                if (!responded.get()) {
                    // The callback itself may spend up to 5000 ms plus 200 ms per extra candidate
                    // probing servers, so a late choice can miss this 6500 ms limit and be
                    // discarded at the responded check below.
                    lock.wait(6500L);
                }
                //responded仍为false说明等待超时
                if(!responded.getAndSet(true)){
                    lsLogUtil.instance().i(TAG, "gslb request wait timeout: 6500");
                }else{
                    lsLogUtil.instance().i(TAG, "gslb request success.  pushUrl: " + outParam.url);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * url selects the attempt: the primary address may recurse once to the backup, and the
     * backup's error branch never recurses, so there are at most two requests.
     */
    private void postGslbRequest(final boolean isGoDirect, final String originUrl, final String url, final String gslbParams) {
        lsLogUtil.instance().i(TAG, "Connecting to gslb: " + url + "  source url: " + originUrl + " goDirect: "+ isGoDirect);
        final long startTime = System.currentTimeMillis();
        HttpRequest httpRequest = new HttpRequest("POST", url, gslbParams,  new HttpRequest.Callback() {
            @Override
            public void onHttpError(String response){
                lsLogUtil.instance().e(TAG, "gslb request error: " + response);
                // On a backup failure the waiter is woken without responded being set, so it logs
                // a timeout and the caller keeps the push URL.
                if (url.equals(gslbUrl)) {
                    //主地址失败则改用gslb备份地址重连
                    lsLogUtil.instance().e(TAG, "connect: " + gslbUrl + " error so reConnect: " + backupGslbUrl);
                    postGslbRequest(isGoDirect, originUrl, backupGslbUrl, gslbParams);
                } else {
                    synchronized (lock) {
                        lsLogUtil.instance().i(TAG, "gslb onHttpError notify");
                        lock.notify();
                    }
                }
            }
            @Override
            public void onHttpComplete(String response){
                // startTime is local to each attempt, so after a retry this measures only the
                // backup call's round trip.
                outParam.useTime = System.currentTimeMillis() - startTime;
                lsLogUtil.instance().i(TAG, "gslb use time: " + outParam.useTime);
                lsLogUtil.instance().i(TAG, "gslb response: " + response);
                try {
                    JSONObject rsp = new JSONObject(response);
                    JSONObject cdnServer = rsp.optJSONObject("cdnserver");// 备用cdn，没有可用候选服务器时使用
                    JSONArray servers = rsp.optJSONArray("rtmpservers"); // 候选推流服务器列表
                    JSONObject sdkParas = rsp.optJSONObject("sdkParasRet");
                    // rules may be null when the reply lacks usable SDK settings; the same object
                    // is later shared by every multi-stream entry.
                    outParam.rules = SdkParam.parseServerRules(sdkParas);
                    if (outParam.useTime <= 200) { // 仅在请求耗时不超过200ms时采用服务器时间
                        // Otherwise serverTime keeps its current value, 0 unless the caller set
                        // it; a missing "time" key also yields 0.
                        outParam.serverTime = rsp.optLong("time", 0);
                    }
                    // Without a server list the backup CDN is ignored and outParam keeps the push
                    // URL.
                    if (servers == null){
                        lsLogUtil.instance().e(TAG, "parse gslb error: rtmpservers null");
                        synchronized (lock) {// 解锁，gslb返回异常
                            lsLogUtil.instance().i(TAG, "gslb onHttpComplete notify");
                            responded.set(true);
                            lock.notify();
                        }
                        return;
                    }
                    //多流服务器选择
                    if (outParams != null) {
                        for (int i = 0, len = servers.length(); i < len; i++) {
                            JSONObject serverJson = servers.optJSONObject(i);
                            String server = serverJson.optString("url");
                            String serverType = serverJson.optString("type");
                            String region = serverJson.optString("region");
                            GslbOutParam param = new GslbOutParam();
                            param.url = server;
                            param.rules = outParam.rules;
                            param.region = region;
                            // Only CNC and dnion set useCdn; the resolved variants set just
                            // cndType, and an unknown type leaves cndType NULL and sourceType
                            // unknown.
                            if(serverType.equals("CNC")){
                                param.cndType = GslbOutParam.CND_TYPE.WANGSU;
                                param.useCdn = true;
                            }else if(serverType.equals("dnion")){
                                param.cndType = GslbOutParam.CND_TYPE.DILIAN;
                                param.useCdn = true;
                            }else if(serverType.equals("netease")){
                                param.cndType = GslbOutParam.CND_TYPE.NETEASE;
                                param.sourceType = GslbOutParam.SourceType.netease;
                            }else if(serverType.equals("CNC_resolved")){
                                param.cndType = GslbOutParam.CND_TYPE.WANGSU;
                            }else if(serverType.equals("dnion_resolved")){
                                param.cndType = GslbOutParam.CND_TYPE.DILIAN; }
                            outParams.add(param);
                        }
                        synchronized (lock) {
                            responded.set(true);
                            lock.notify();
                        }
                        return;
                    }
                    // Runs the blocking connect probes on this callback thread before the lock is
                    // taken.
                    ServerChooser.Candidate candidate = parseCandidates(servers);// 根据连接耗时从候选流服务器列表中选一台
                    synchronized (lock) {
                        // The caller stops waiting after 6500 ms and reads param as it is then; a
                        // choice that comes later leaves it so.
                        if (responded.get()) {
                            return;
                        }
                        if (candidate == null){// 没有选出可用的候选服务器
                            // Any known backup type maps to SERVER_AUTO plus a source kind; an
                            // unknown type still switches the URL but leaves cndType and
                            // sourceType unchanged.
                            if (cdnServer != null) {
                                String backCndUrl = cdnServer.optString("url");
                                String backCndType = cdnServer.optString("type");
                                outParam.url = backCndUrl; // 改用备用cdn地址
                                outParam.usedBackCdn = true;
                                lsLogUtil.instance().w(TAG, "use back cdn: " +backCndUrl);
                                if("CNC".equals(backCndType)) { outParam.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO; outParam.sourceType = GslbOutParam.SourceType.ws;
                                }else if("dnion".equals(backCndType)) { outParam.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO; outParam.sourceType = GslbOutParam.SourceType.dnlive;
                                }else if("CNC_resolved".equals(backCndType)) { outParam.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO; outParam.sourceType = GslbOutParam.SourceType.ws;
                                }else if("dnion_resolved".equals(backCndType)) { outParam.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO; outParam.sourceType = GslbOutParam.SourceType.dnlive;
                                }else if("netease".equals(backCndType)) { outParam.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO; outParam.sourceType = GslbOutParam.SourceType.netease;
                                }
                            } else {
                                lsLogUtil.instance().w(TAG, "sdk choose null and back " +
                                        "cdn is null so use app set url: " + outParam.url);
                            }
                        } else{ //使用选中的服务器
                            outParam.url = candidate.url;
                            outParam.cndType = candidate.cndType;
                            outParam.sourceType = candidate.sourceType;
                            // Map of URL to connect time in ms for every candidate the chooser
                            // accepted, not just the winner.
                            outParam.serverTimes = candidate.useTimes;
                        }
                        responded.set(true);
                        lock.notify();
                    }

                } catch (Exception e) {
                    // A malformed reply still ends the wait as answered; fields assigned before
                    // the exception stay in outParam.
                    lsLogUtil.instance().e(TAG, "parse gslb error: " + e.toString());
                    synchronized (lock) {
                        lsLogUtil.instance().i(TAG, "gslb onHttpComplete notify");
                        responded.set(true);
                        lock.notify();
                    }
                }
            }
        });
        //需要直推时在请求头加上GoDirect
        if (isGoDirect){
            // isGoDirect is forwarded to the backup attempt too, so a retry carries the same
            // header.
            httpRequest.headers.put("GoDirect", "true");
        }
        HttpRequest.RequestTask task = new HttpRequest.RequestTask(httpRequest);//实例化一个任务
        // The request runs on its own thread while request() blocks on lock.
        new Thread(task).start();//启动线程
    }

    /**
     * Turns each server entry into a candidate with priority defaulting to 1; every known type
     * becomes SERVER_AUTO with a source kind, and an unknown one keeps NULL/unknown. Returns the
     * chooser's pick, or null if no server connects in time.
     */
    private static ServerChooser.Candidate parseCandidates(JSONArray servers) {
        int len = servers.length();
        List<ServerChooser.Candidate> list = new ArrayList<>();
        for(int i = 0; i < len; i++){
            ServerChooser.Candidate candidate = new ServerChooser.Candidate();
            JSONObject serverJson = servers.optJSONObject(i);
            String server = serverJson.optString("url");
            String serverType = serverJson.optString("type");
            int priority = serverJson.optInt("priority", 1);
            candidate.url = server;
            candidate.priority = priority;
            if("CNC".equals(serverType)){
                candidate.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;//注意与多流解析不同，这里统一为服务器自动选择
                candidate.sourceType = GslbOutParam.SourceType.ws;
            }else if("dnion".equals(serverType)){
                candidate.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                candidate.sourceType = GslbOutParam.SourceType.dnlive;
            }else if("CNC_resolved".equals(serverType)){
                candidate.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                candidate.sourceType = GslbOutParam.SourceType.ws;
            }else if("dnion_resolved".equals(serverType)){
                candidate.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                candidate.sourceType = GslbOutParam.SourceType.dnlive;
            }else if("netease".equals(serverType)){
                candidate.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                candidate.sourceType = GslbOutParam.SourceType.netease;
            }
            list.add(candidate);
        }
        ServerChooser serverChooser = new ServerChooser();
        return serverChooser.choose(list);
    }
}
