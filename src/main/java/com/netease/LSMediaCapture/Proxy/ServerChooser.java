/*
 * Picks a push server by racing TCP connects. choose() starts one probe thread per candidate,
 * waits up to 5000 ms for the first success, then waits up to 200 ms per remaining candidate for
 * more. Probe threads record accepted candidates in available under listLock and wake the chooser
 * through firstLock or nextLock. Among the accepted candidates the highest
 * priority-to-connect-time score wins. State lives in the instance, so each choice needs a fresh
 * ServerChooser, as GslbManager creates.
 */
package com.netease.LSMediaCapture.Proxy;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerChooser {
    private final String tag = "ServerChoose";
    /**
     * Every probe connects to this port on the URL's host; any port in the URL is ignored.
     */
    private final int rtmpPort = 1935;
    private final int connectTimeoutMs = 5 * 1000;
    private final int nextWaitMs = 200;

    /**
     * Set by choose() before the probes start, so each connect time is measured from the start of
     * the choice, not from the thread's start.
     */
    long startTime = 0;
    volatile long firstConnectTime = 0;

    final byte[] listLock = new byte[0];
    final byte[] firstLock = new byte[0];
    final byte[] nextLock = new byte[0];

    List<Candidate> available;
    /**
     * Counts connects that finished within 5000 ms, whether or not they were accepted; it widens
     * the acceptance window for later ones.
     */
    volatile int connectedCount = 0;

    /**
     * One probe target; useTime is filled only when accepted, sn holds its score, and useTimes is
     * set only on the winner.
     */
    static final class Candidate {
        String url;
        int priority = 1;
        int useTime;
        GslbOutParam.CND_TYPE cndType = GslbOutParam.CND_TYPE.NULL;
        GslbOutParam.SourceType sourceType = GslbOutParam.SourceType.unknown;
        int sn;
        JSONObject useTimes;

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "url:%s, priority:%d, useTime:%d, sn:%d,",
                    url, priority, useTime, sn);
        }
    }

    private final class RtmpProbeThread extends Thread {
        Candidate candidate;

        RtmpProbeThread(Candidate candidate) {
            this.candidate = candidate;
            this.setName("TestRtmpThread_" + candidate.url);
        }

        public void run() {
            lsLogUtil.instance().i(tag, "start testrtmpUrl thread: " + this.getName());
            Socket s = null;
            try {
                URI uri = new URI(candidate.url);
                InetSocketAddress socketAddress = new InetSocketAddress(uri.getHost(), rtmpPort);
                s = new Socket();
                // Blocks up to 5000 ms; a failed or timed-out connect lands in the catch and the
                // candidate is never added.
                s.connect(socketAddress, connectTimeoutMs);
                synchronized (listLock) {
                    if (s.isConnected()) {
                        long now = System.currentTimeMillis();
                        long duration = now - startTime;
                        // A connect that returns after choose() has stopped counting (over 5000
                        // ms) is dropped.
                        if (duration > connectTimeoutMs) { // 连接超时
                            lsLogUtil.instance().i(tag, "connect back : " + candidate.url + " after " + connectTimeoutMs + "ms so drop it " + "use time: " + duration);
                        } else {
                            connectedCount += 1; // 统计超时时间内连上的数量，用于计算后续连接允许的等待时间
                            if (available.isEmpty()) { //如果列表还没有第一个连接成功的则加入
                                firstConnectTime = now;
                                candidate.useTime = (int) duration;
                                available.add(candidate);
                                lsLogUtil.instance().w(tag, "first connect back : " + candidate.url + " add mAvailableList " + "use time: " + duration);
                                synchronized (firstLock) {
                                    lsLogUtil.instance().w(tag, "first connect back notify");
                                    firstLock.notify();
                                }
                            } else {
                                lsLogUtil.instance().i(tag, "connect back : " + candidate.url + " use time: " + duration);
                                long after = now - firstConnectTime;
                                // The allowed gap grows by 200 ms per connect: the 2nd success
                                // (count 2) must come within 200 ms of the first, the 3rd within
                                // 400 ms.
                                if (after <= nextWaitMs * (connectedCount - 1)) { // 距第一个连上的时间在允许范围内才加入
                                    candidate.useTime = (int) duration;
                                    available.add(candidate);
                                    lsLogUtil.instance().i(tag, "connect back after preOne in " + nextWaitMs + "ms so add mAvailableList after first: " + after);
                                } else {
                                    lsLogUtil.instance().w(tag, "connect back after preOne out off " + nextWaitMs + "ms so drop it " + "after first: " + after);
                                }
                                synchronized (nextLock) {
                                    lsLogUtil.instance().i(tag, "next connect back notify");
                                    nextLock.notify();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                lsLogUtil.instance().w(tag, "create testrtmpUrl thread: " + this.getName(), e);
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null when nothing connects within 5000 ms. Probe threads are not stopped and may
     * still run after return.
     */
    final Candidate choose(List<Candidate> list) {
        lsLogUtil.instance().i(tag, "startChoose");
        available = new ArrayList<>();
        startTime = System.currentTimeMillis();
        int size = list.size();
        for (Candidate c : list) {
            new RtmpProbeThread(c).start();
        }
        synchronized (firstLock) {
            try {
                lsLogUtil.instance().i(tag, "wait first in: " + connectTimeoutMs + " ms");
                firstLock.wait(connectTimeoutMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // If nothing has connected by now, the 200 ms rounds are skipped.
        if (connectedCount != 0) {
            // size - 1 rounds, one per remaining candidate; each ends on a notify from an accepted
            // or dropped connect, or after 200 ms, so this adds at most 200 ms times the remaining
            // count.
            for (int i = 0; i < size - 1; i++) { // 等待好了第一个之后循环等待其余的
                synchronized (nextLock) {
                    try {
                        lsLogUtil.instance().i(tag, "wait next in: " + nextWaitMs + " ms");
                        nextLock.wait(nextWaitMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Candidate chosen = null;
        synchronized (listLock) {
            if (!available.isEmpty()) {
                JSONObject map = new JSONObject();
                for (Candidate candidate : available) {
                    // Integer arithmetic. Example: priority 2 at 100 ms scores 100, and priority 1
                    // at 40 ms scores 125, so the second wins. A strict comparison keeps the
                    // earlier candidate on ties. A connect under 1 ms counts as 1 ms.
                    int sn = candidate.priority * 5000 / Math.max(1, candidate.useTime); // 优先级越高、连接耗时越短得分越高
                    if (chosen == null) {
                        chosen = candidate;
                        chosen.sn = sn;
                    } else if (sn > chosen.sn) {
                        chosen = candidate;
                        chosen.sn = sn;
                    }
                    try {
                        // Every accepted candidate's time goes into the map, which is attached
                        // only to the winner.
                        map.put(candidate.url, candidate.useTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (chosen != null) {
                    chosen.useTimes = map;
                }
            }

        }
        lsLogUtil.instance().i(tag, "finally choose: " + chosen + "  total useTime: " + (System.currentTimeMillis() - startTime));
        return chosen;
    }

}
