/*
 * Measures upload speed to candidate push servers and caches the outcome for later reuse.
 * startSpeedCalc installs two things on a shared SpeedCalcThread. The first is a provider that
 * gets candidates from GslbManager, expands CDN entries into concrete hosts via fetchServers, and
 * adds a DNS-resolved direct item. The second is a callback that stores the results together with
 * the server, time and network type, sends a stats log, and then either notifies messageHandler or
 * wakes a blocked caller. getCachedParam turns the cached first result into a GslbOutParam while
 * that cache is still valid.
 */
package com.netease.LSMediaCapture.http;

import com.netease.LSMediaCapture.Proxy.GslbManager;
import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.StatsLogSender;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMessageHandler;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpeedTestManager {

    String TAG = "SpeedCalcHelper";
    public SpeedCalcThread calcThread;

    /**
     * These cache fields are written only by the success path of the result callback. The failure
     * path clears results but leaves lastServer, lastCalcTime and lastNetworkType unchanged.
     */
    long lastCalcTime = 0;
    private String lastServer = null;
    String lastNetworkType = null;
    List<SpeedCalcThread.CalcResult> results = null;

    /**
     * Used only for asynchronous runs; when it is null, results are cached but nobody is notified.
     */
    public lsMessageHandler messageHandler = null;

    AndroidDeviceUtil deviceUtil = null;
    /**
     * Receives a fresh ID from deviceUtil on every successful run and is reset to null on failure.
     */
    public String sessionId = null;

    /**
     * A single SpeedCalcThread is created here and reused. Each startSpeedCalc call replaces its
     * provider and callback.
     */
    public SpeedTestManager(SpeedCalcThread.SpeedCalcFunc speedCalcFunc, AndroidDeviceUtil deviceUtil){
        this.deviceUtil = deviceUtil;
        this.calcThread = new SpeedCalcThread(speedCalcFunc);
    }

    public final void startSpeedCalc(final String server, final long fileSize, final boolean sync) {
        // A per-call zero-length array serves only as a monitor, so each synchronous caller waits
        // on its own lock.
        final byte[] lock = new byte[0];

        this.calcThread.provider = new SpeedCalcThread.RegionProvider() {
            // A new list is created for each startSpeedCalc call, but it grows with every
            // selectRegion call on this provider.
            private List<SpeedCalcThread.CalcParams> items = new ArrayList<>();

            // Types other than WANGSU, DILIAN and NETEASE map to CDN_TYPE_NONE.
            private SpeedCalcThread.CDNType toCdnType(GslbOutParam.CND_TYPE type) {
                SpeedCalcThread.CDNType cdnType = SpeedCalcThread.CDNType.CDN_TYPE_NONE;
                if (type == GslbOutParam.CND_TYPE.WANGSU) {
                    cdnType = SpeedCalcThread.CDNType.CDN_TYPE_WANGSU;
                } else if (type == GslbOutParam.CND_TYPE.DILIAN) {
                    cdnType = SpeedCalcThread.CDNType.CDN_TYPE_DILIAN;
                } else if (type == GslbOutParam.CND_TYPE.NETEASE) {
                    cdnType = SpeedCalcThread.CDNType.CDN_TYPE_SRS;
                }
                return cdnType;
            }

            // Asks the CDN's scheduling endpoint for concrete push hosts for rtmpUrl. On a non-200
            // response it returns an empty array, and on an exception it returns whatever was
            // collected before the failure.
            private String[] fetchServers(String rtmpUrl, GslbOutParam.CND_TYPE cndType) {
                List<String> results = new ArrayList<String>();
                HttpURLConnection urlConnection = null;
                try {
                    String cdnUrl = null;
                    if (cndType == GslbOutParam.CND_TYPE.WANGSU) {
                        cdnUrl = ServerAddress.wangsuUrl;
                    } else if (cndType == GslbOutParam.CND_TYPE.DILIAN) {
                        cdnUrl = ServerAddress.dilianUrl;
                    }
                    URL url = new URL(cdnUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (cndType == GslbOutParam.CND_TYPE.WANGSU) {
                        urlConnection.setRequestMethod("GET");
                        // The WANGSU request carries its inputs as headers rather than in a body.
                        urlConnection.setRequestProperty("WS_URL", rtmpUrl);
                        urlConnection.setRequestProperty("WS_RETIP_NUM", "3");
                        urlConnection.setRequestProperty("WS_URL_TYPE", "3");
                    } else if (cndType == GslbOutParam.CND_TYPE.DILIAN) {
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        urlConnection.getOutputStream();
                    }
                    // Each timeout is 5 s.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = urlConnection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        String response = baos.toString();

                        if (cndType == GslbOutParam.CND_TYPE.WANGSU) {
                            // Every line except the last is kept as a server URL. For example, the
                            // response a\nb\nc yields a and b.
                            String[] parts = response.split("\n");
                            for (int i = 0; i < parts.length - 1; i++) {
                                results.add(parts[i]);
                            }
                        } else if (cndType == GslbOutParam.CND_TYPE.DILIAN) {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray array = jsonObject.optJSONArray("sug");
                            for (int i = 0; i < array.length(); i++) {
                                String host = (String)array.opt(i);
                                results.add(rtmpUrl.replace("rtmp://", "rtmp://"+host+"/"));
                            }
                        }

                        baos.close();
                        in.close();
                    }
                } catch (Exception e) {
                    lsLogUtil.instance().e(TAG, cndType.toString());
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return results.toArray(new String[results.size()]);
            }

            @Override
            public int selectRegion(String url) {
                lsLogUtil.instance().i(TAG, "speed calc prepare BEGIN");
                GslbOutParam gslbOutParam = new GslbOutParam();
                GslbManager gslbManager = new GslbManager();
                List<GslbOutParam> gslbOutAllParamList = new ArrayList<>();
                // gslbOutAllParamList starts empty and is read by the loops below. If nothing is
                // added to it, at most the DNS-resolved item is produced.
                gslbManager.request(false, url, gslbOutAllParamList, gslbOutParam, deviceUtil.getNetWorkType());

                SpeedCalcThread.CalcParams srsItem = new SpeedCalcThread.CalcParams();
                long fileSZ = fileSize;
                // When fileSize is at least 512,000 bytes and any candidate is DILIAN, every item
                // uses 500,000 instead. For example, 1,048,576 becomes 500,000, while 400,000 is
                // never changed.
                if (fileSZ >= 500*1024) {
                    for (GslbOutParam param : gslbOutAllParamList) {
                        if (GslbOutParam.CND_TYPE.DILIAN == param.cndType) {
                            lsLogUtil.instance().i(TAG, "type has dilian so file size to 500 * 1000");
                            fileSZ = 500*1000;
                            break;
                        }
                    }
                }

                // CDN entries expand to one item per fetched host, with no tag or region. A
                // non-CDN NETEASE entry keeps its tag and region, and other non-CDN entries keep
                // only their tag.
                for (GslbOutParam param : gslbOutAllParamList) {
                    SpeedCalcThread.CalcParams item = new SpeedCalcThread.CalcParams();
                    if (param.useCdn) {
                        srsItem.cdnType = toCdnType(param.cndType);
                        String[] servers = fetchServers(param.url, param.cndType);
                        for (String server : servers) {
                            SpeedCalcThread.CalcParams cdnItem = new SpeedCalcThread.CalcParams();
                            cdnItem.cdnType = toCdnType(param.cndType);
                            cdnItem.url = server;
                            cdnItem.uploadBytes = fileSZ;
                            this.items.add(cdnItem);
                        }
                    } else {
                        if (param.cndType == GslbOutParam.CND_TYPE.NETEASE) {
                            item.url = param.url;
                            item.tag = param;
                            item.cdnType = toCdnType(param.cndType);
                            item.uploadBytes = fileSZ;
                            item.region = param.region;
                            this.items.add(item);
                        } else {
                            srsItem.cdnType = toCdnType(param.cndType);
                            item.cdnType = toCdnType(param.cndType);
                            item.url = param.url;
                            item.tag = param;
                            item.uploadBytes = fileSZ;

                            this.items.add(item);
                        }
                    }
                }
                try{
                    URI uri = new URI(url);
                    InetAddress address = InetAddress.getByName(uri.getHost());
                    String hostAddress = address.getHostAddress();
                    srsItem.url = url.replace(uri.getHost(), hostAddress)+ "&wsHost="+uri.getHost();
                    srsItem.uploadBytes = fileSZ;
                    srsItem.dnsResolve = true;
                    srsItem.cdnType = SpeedCalcThread.CDNType.CDN_TYPE_SRS;
                    this.items.add(srsItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                lsLogUtil.instance().i(TAG, "speed calc prepare END");
                return 0;
            }

            @Override
            public List<SpeedCalcThread.CalcParams> getParams() {
                return this.items;
            }
        };

        SpeedCalcThread.ResultCallback resultCallback = new SpeedCalcThread.ResultCallback() {
            @Override
            public void onResult(List<SpeedCalcThread.CalcResult> results) {
                if (results == null) {
                    lsLogUtil.instance().e(TAG, "MSG_SPEED_CALC_FAIL");
                    sessionId = null;
                    SpeedTestManager.this.results = null;
                    if (!sync) {
                        if (messageHandler != null) {
                            // speed calc failed
                            messageHandler.handleMessage(45, null);
                        }
                    }
                } else {
                    lsLogUtil.instance().i(TAG, "MSG_SPEED_CALC_SUCCESS");
                    SpeedTestManager.this.results = results;
                    // Builds one line per result as host: speed: N kb/s, dns: flag. Results whose
                    // URL will not parse are skipped.
                    String callBack = "";
                    for (SpeedCalcThread.CalcResult result : results) {
                        try {
                            URI uri = new URI(result.url);
                            callBack += uri.getHost() + ": speed: " + result.speed + " kb/s, dns: " + result.dnsResolve +"\n";
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // The server is kept with its results, so getCachedParam never pairs a newer
                    // server with an older run's results.
                    lastServer = server;
                    lastCalcTime = System.currentTimeMillis();
                    lastNetworkType = deviceUtil.getNetWorkType();

                    StatsLogSender statsLogSender = new StatsLogSender();
                    statsLogSender.sourceEndpointIp = "255.255.255.255";
                    sessionId = deviceUtil.getSessionID();
                    statsLogSender.setSessionInfo(lsMediaCapture.SDK_VERSION, server, deviceUtil.getOperators(),
                            deviceUtil.getDeviceID(), deviceUtil.getNetWorkType(), sessionId, false);
                    statsLogSender.sendSpeedCalcLog(SpeedTestManager.this.results);

                    if (!sync) {
                        if (messageHandler != null) {
                            // speed calc succeeded
                            messageHandler.handleMessage(44, callBack);
                        }
                    }
                }

                // Both the success and the failure path wake the synchronous caller, so it never
                // waits for an outcome that will not come.
                if (sync) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        };
        // Holding calcThread.lock publishes the new callback to any thread that later takes the
        // same monitor.
        synchronized (this.calcThread.lock) {
            this.calcThread.callback = resultCallback;
        }


        if (sync) {
            // startCalc is called while holding lock. The callback's notify needs the same
            // monitor, so it cannot run until wait releases it, and the wakeup cannot be lost.
            synchronized (lock) {
                this.calcThread.startCalc(server);
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and the method returns before the run has
                    // finished.
                    e.printStackTrace();
                }
            }
        } else {
            this.calcThread.startCalc(server);
        }
    }

    /**
     * Returns null unless the last successful run used the same server string, finished at most
     * 300,000 ms ago, ran on the current network type and produced at least one result.
     */
    final public GslbOutParam getCachedParam(String rtmpURL) {
        long now = System.currentTimeMillis();
        // lastNetworkType is null before any successful run, so changed is true and no cached
        // value is returned.
        boolean changed = !deviceUtil.getNetWorkType().equals(lastNetworkType);
        GslbOutParam param = null;

        // For example, a run finished at time t is reused at t+299,999 but not at t+300,001.
        if (rtmpURL.equals(lastServer) && now-lastCalcTime<=300000 && !changed && results != null && results.size() > 0) {
            param = new GslbOutParam();

            // Only the first result is used, and its cdnType chooses the sourceType. CDN_TYPE_NONE
            // leaves sourceType unset.
            SpeedCalcThread.CalcResult result = results.get(0);
            if (result.cdnType == SpeedCalcThread.CDNType.CDN_TYPE_WANGSU) {
                param.sourceType = GslbOutParam.SourceType.ws;
            } else if (result.cdnType == SpeedCalcThread.CDNType.CDN_TYPE_DILIAN) {
                param.sourceType = GslbOutParam.SourceType.dnlive;
            } else if (result.cdnType == SpeedCalcThread.CDNType.CDN_TYPE_SRS) {
                param.sourceType = GslbOutParam.SourceType.netease;
            }

            // Only sourceType, cndType and url are filled; the region and other fields keep their
            // defaults.
            param.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
            param.url = result.url;
            lsLogUtil.instance().i(TAG, "using speed calc result");
        }

        return param;
    }
}
