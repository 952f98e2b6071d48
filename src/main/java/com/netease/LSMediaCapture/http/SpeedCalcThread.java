/*
 * Measures network quality to a list of targets on a background thread and reports the results to
 * a callback, sorted best first. The constructor picks one of three measurements: a `ping -c 4`
 * process whose loss and average delay are parsed from its output, a timed TCP connect to port 80,
 * or a timed multipart POST of generated bytes. startCalc starts a worker that takes targets from
 * an optional RegionProvider and passes each CalcParams to the strategy, first through setParams
 * and then startCalcSpeed. The strategy appends a CalcResult to the shared results list. stopCalc
 * clears the running flags and waits for the worker, which also withholds the callback.
 */
package com.netease.LSMediaCapture.http;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeedCalcThread {


    /**
     * Stays null when the constructor gets a func other than the three listed; the worker then
     * skips every entry, results stay empty, and the run reports null.
     */
    private SpeedStrategy strategy = null;

    public SpeedCalcThread(SpeedCalcFunc func) {
        if(func == SpeedCalcFunc.SPEED_CALC_FUNC_PING) {
            strategy = new PingStrategy();
        } else if(func == SpeedCalcFunc.SPEED_CALC_FUNC_CONNECT) {
            strategy = new ConnectStrategy();
        } else if(func == SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD) {
            strategy = new FileUploadStrategy();
        }
        funcType = func;
    }

    /**
     * The constructor's choice, which orders the results: by loss then delay for ping, by connect
     * delay for connect, by upload speed, highest first, for upload.
     */
    private SpeedCalcFunc funcType = SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD;
    /**
     * Filled from the provider at the start of each run and reset to null when the worker ends.
     */
    private List<CalcParams> paramList;
    /**
     * True from startCalc until the worker finishes or stopCalc clears it. The worker reads it
     * between entries and again before calling back, so a stop mid-run ends the loop and withholds
     * the callback.
     */
    private volatile boolean running = false;

    public static final class CalcParams {
        public String url;
        public Object tag;
        /**
         * The default of 512000 bytes is sent as exactly 500 blocks of 1024 bytes by the upload
         * strategy.
         */
        public long uploadBytes = 512 * 1000;
        public CDNType cdnType;
        public boolean dnsResolve = false;
        /**
         * The upload strategy skips a target when results already hold a result with the same
         * region.
         */
        public String region;

        public final String toString() {
            String string = "url : " + url;
            string += ", uploadBytes: " + uploadBytes;
            string += ", cdnType: " + cdnType;
            string += ", dnsResolve:" + dnsResolve;
            string += ", region: " + region;
            return string;
        }
    }

    public final class CalcResult {
        public String url;
        /**
         * Holds "ping", "tcp" or "upload", as returned by funcName.
         */
        String typeName;

        CalcResult(String type) {
            typeName = type;
        }

        /**
         * Only the ping strategy sets avgDelay and lostPercent, and only the connect strategy sets
         * connectDelay. Only the upload strategy sets totalSize, duration, speed and the CDN
         * fields. All other fields keep these defaults.
         */
        public float avgDelay = 0.0f;
        public float lostPercent = 0.0f;
        public float connectDelay = 0.0f;
        public long totalSize = 0;
        public long duration = 0;
        public int speed = 0; // kb/s
        public CDNType cdnType = CDNType.CDN_TYPE_NONE;
        public boolean dnsResolve = false;
        public String region = null;
        Object tag;


        public final String toString() {
            String string = "url: " + url;
            string += ", avgDelay: " + avgDelay + "ms";
            string += ", lostPercent: " + lostPercent;
            string += " totalSize: " + totalSize;
            string += ", duration: " + duration;
            string += ", dnsResolve: " + dnsResolve;
            string += ", type: " + cdnType;
            string += ", speed: " + speed + " kb/s";
            return string;
        }
    }



    public interface ResultCallback {
        void onResult(List<CalcResult> results);
    }

    /**
     * Guards the check of running and the call to the callback at the end of a run; the callback
     * runs on the worker thread while holding it.
     */
    final Object lock = new Object();
    ResultCallback callback = null;

    /**
     * Shared by the strategies, which append to it, and by the worker, which sorts it in place and
     * hands this same list to onResult.
     */
    private List<CalcResult> results = new ArrayList<CalcResult>();

    /**
     * The worker calls selectRegion with the region given to startCalc, ignores the returned int,
     * then calls getParams to get the targets to measure.
     */
    public interface RegionProvider {
        int selectRegion(String region);
        List<CalcParams> getParams();
    }


    abstract class SpeedStrategy  {
        /**
         * Measures the target given by the last setParams and appends to results. A non-zero
         * return makes the worker stop and report null. A return of 0 lets the worker go on,
         * whether or not a result was added.
         */
        public abstract int startCalcSpeed();
        /**
         * Clears the strategy's own running flag; stopCalc calls it from another thread.
         */
        public abstract int stopCalcSpeed();

        public static String funcName(SpeedCalcFunc funcType) {
            if(funcType == SpeedCalcFunc.SPEED_CALC_FUNC_PING) {
                return "ping";
            } else if(funcType == SpeedCalcFunc.SPEED_CALC_FUNC_CONNECT) {
                return "tcp";
            } else if(funcType == SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD) {
                return "upload";
            }
            return null;
        }
        public abstract void setParams(CalcParams params);
    }

    private final class PingStrategy extends SpeedStrategy {

        /**
         * Checked by the output loop and by the kill timer; cleared on stop or once the result is
         * stored.
         */
        volatile boolean running = false;
        String url;
        private Object tag = null;
        Process process = null;

        @Override
        public final int startCalcSpeed() {
            lsLogUtil.instance().e("SpeedCalcThread","PingStrategy, startCalcSpeed");
            running = true;
            try {
                // parse IP
                String ipString = null;
                Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
                Matcher matcher = ipPattern.matcher(url);
                if (matcher.find()) {
                    ipString = matcher.group();
                }
                if(ipString == null) {
                    return -1;
                }
                process = Runtime.getRuntime().exec("ping -c 4 " + ipString);
                timer = new Timer();
                // kill the ping process if it is still running after 5 seconds
                timer.schedule(new TimerTask(){

                    @Override
                    public void run() {
                        if(running){
                            lsLogUtil.instance().e("SpeedCalcThread", "destroy process, url: "+url);
                            process.destroy();
                        }
                    }
                }, 5000);

                // These values are kept if the output has no matching lines, e.g. when the process
                // is destroyed before its summary. Such a target then sorts after every target
                // with lower loss.
                float avgDelay = Float.MAX_VALUE;
                float lostPercent = 100.0f;

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String lineString;
                // Ends at the end of output, which includes when the timer or finally destroys the
                // process. After stopCalcSpeed it ends once the next line arrives.
                while ((lineString = reader.readLine()) != null && running)
                {

                    if(lineString.contains("packet loss")){
                        int percent_flag_position = lineString.indexOf("%");
                        int flag_position = lineString.lastIndexOf(" ", percent_flag_position);
                        // The loss is the word before '%': "0" on "4 packets transmitted, 4
                        // received, 0% packet loss", "100" on "..., 0 received, +4 errors, 100%
                        // packet loss".
                        String lostString = lineString.substring(flag_position+1, percent_flag_position);

                        lostPercent = Float.parseFloat(lostString);
                    }

                    if(lineString.contains("avg")){
                        // Searching from index 20 skips the slashes in the "rtt min/avg/max/mdev"
                        // label. On "rtt min/avg/max/mdev = 10.1/12.3/14.5/1.2 ms" the first slash
                        // found is the one after 10.1, so the text taken is 12.3.
                        int first_flag_position = lineString.indexOf("/", 20);
                        int second_flag_position = lineString.indexOf("/", first_flag_position+1);
                        String avgDelayString = lineString.substring(first_flag_position+1,second_flag_position);
                        avgDelay = Float.parseFloat(avgDelayString);
                    }

                }

                // add result
                CalcResult calcResult = new CalcResult(funcName(SpeedCalcFunc.SPEED_CALC_FUNC_PING));
                calcResult.lostPercent = lostPercent;
                calcResult.avgDelay = avgDelay;
                calcResult.url = url;
                calcResult.tag = tag;
                lsLogUtil.instance().e("SpeedCalcThread","PingStrategy: " + calcResult);
                // Reached only if no IOException was thrown; an exec failure adds no result but
                // still returns 0, so the run continues.
                results.add(calcResult);
                running = false;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // the timer and the ping process (with its streams) end with the measurement
                if(timer != null) {
                    timer.cancel();
                }
                if(process != null) {
                    process.destroy();
                }
            }
            return 0;
        }

        @Override
        public final int stopCalcSpeed() {
            running = false;
            return 0;
        }

        @Override
        public final void setParams(CalcParams params) {
            url = params.url;
            tag = params.tag;
        }

        private Timer timer = null;
    }

    private final class ConnectStrategy extends SpeedStrategy {
        private volatile boolean running = false;
        private String url = null;
        private Object tag = null;

        @Override
        public final int startCalcSpeed() {
            running = true;

            // parse IP
            String ipString = null;
            Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            Matcher matcher = ipPattern.matcher(url);
            if (matcher.find()) {
                ipString = matcher.group();
            }
            if(ipString == null) {
                return -1;
            }

            Socket socket = null;
            try {
                socket = new Socket();
                // The port is fixed at 80. connect is called without a timeout argument, so an
                // unanswering host blocks this call until the system ends the attempt.
                InetSocketAddress inetSocketAddress = new InetSocketAddress(ipString, 80);
                long startTime = System.currentTimeMillis();
                socket.connect(inetSocketAddress);
                long endTime = System.currentTimeMillis();
                // add result
                CalcResult calcResult = new CalcResult(funcName(SpeedCalcFunc.SPEED_CALC_FUNC_CONNECT));
                // Wall-clock milliseconds of the connect alone, e.g. a start of 1000 and an end of
                // 1042 give 42.
                calcResult.connectDelay = endTime - startTime;
                calcResult.url = url;
                calcResult.tag = tag;
                results.add(calcResult);
                running = false;

            } catch (IOException e) {

                e.printStackTrace();

            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }


        @Override
        public final int stopCalcSpeed() {
            running = false;
            return 0;
        }

        @Override
        public final void setParams(CalcParams params) {
            url = params.url;
            tag = params.tag;
        }

    }


    public enum SpeedCalcFunc {
        SPEED_CALC_FUNC_PING,
        SPEED_CALC_FUNC_CONNECT,
        SPEED_CALC_FUNC_FILEUPLOAD
    }



    public enum CDNType {
        CDN_TYPE_NONE,
        CDN_TYPE_WANGSU,
        CDN_TYPE_DILIAN,
        CDN_TYPE_SRS
    }

    private final class FileUploadStrategy extends SpeedStrategy {
        private volatile boolean running = false;

        /**
         * Sends an empty POST and returns the status code, or 0 on any exception. The SRS check
         * therefore treats a refused connection the same as a non-200 reply.
         */
        private static int probePost(String url)
        {
            try{
                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
                dataOutputStream.flush();
                dataOutputStream.close();
                return conn.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public final int startCalcSpeed() {
            running = true;

            // A target whose region already has a result in this run is skipped with 0, which
            // counts as success.
            for (int i = 0; i < results.size(); i++) {
                CalcResult item = results.get(i);
                if (region != null && item.region != null && item.region.equals(region)) {
                    lsLogUtil.instance().i("SpeedCalcThread", "startCalcSpeed cancel because region=" + region + " has startCalcSpeed ");
                    return 0;
                }
            }

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            String testFileName = "test.flv";

            HttpURLConnection conn = null;
            BufferedReader reader = null;

            try {
                // startTime is taken before the IP is parsed and, for SRS, before the probe. The
                // duration therefore also covers the probe round trip, the connect, the upload and
                // the full reply.
                long startTime = System.currentTimeMillis();
                // parse IP
                String ipString = null;
                Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
                Matcher matcher = ipPattern.matcher(url);
                if (matcher.find()) {
                    ipString = matcher.group();
                }
                if(ipString == null) {
                    lsLogUtil.instance().e("SpeedCalcThread", "startCalcSpeed failed because ipString == null");
                    return -1;
                }

                String postUrl = getPostUrl(cdnType, testFileName, ipString);
                // CDN_TYPE_NONE or a null cdnType gives no URL; returning 0 skips this target
                // without stopping the run.
                if (postUrl == null) {
                    lsLogUtil.instance().e("SpeedCalcThread", "startCalcSpeed failed because getPostUrl == null");
                    return 0;
                }
                // An SRS target that does not answer the probe with 200 is skipped, returning 0
                // and adding no result.
                if (cdnType == CDNType.CDN_TYPE_SRS) {
                    if (probePost(postUrl) != 200) {
                        return 0;
                    }
                }
                lsLogUtil.instance().i("SpeedCalcThread", "start calc: " + postUrl);
                URL url = new URL(postUrl);
                conn= (HttpURLConnection) url.openConnection();
                // 打开读写属性
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // 设置是否使用缓存
                conn.setUseCaches(false);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("POST");

                // 设置请求属性
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                // The body is a single part named file1 with filename test.flv. It is opened by
                // "--*****" and closed by "--*****--", each line ending in CRLF.
                conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(twoHyphens + boundary + lineEnd);
                os.writeBytes("Content-Disposition: form-data; name=\"file1\";" + "filename=\""
                        + testFileName +"\"" + lineEnd);
                os.writeBytes(lineEnd);

                // The cast keeps the low eight bits, so the block holds byte values 0 to 255 four
                // times over.
                byte[] uploadData = new byte[1024];
                for(int i=0; i<1024; i++){
                    uploadData[i] = (byte)i;
                }

                // send the test data in 1 KB blocks until uploadBytes is reached or stopped
                int totalSize = 0;
                // Only whole blocks are sent, so a size that isn't a multiple of 1024 rounds up:
                // 1500 gives two blocks of 2048 bytes. A size of 0 or less sends nothing.
                for (long sentSize = 0; sentSize < uploadBytes && running; sentSize += 1024)
                {
                    os.write(uploadData, 0, 1024);
                    totalSize += 1024;
                }

                os.writeBytes(lineEnd);
                os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                os.flush();
                os.close();


                int code = conn.getResponseCode();
                // On a non-200 reply, SRS returns 0 and the run goes on. Other types log and
                // return -1, which ends the run with a null callback.
                if (code != 200) {
                    if (cdnType == CDNType.CDN_TYPE_SRS) {
                        return 0;
                    } else {
                        lsLogUtil.instance().e("SpeedCalcThread", "post file failed CDNType:  " + cdnType + " code: " + code);
                    }
                    return -1;
                }
                // 读取返回数据
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String strRet = "";
                String line;
                // Reading the reply to its end puts the server's response time inside the measured
                // duration.
                while ((line = reader.readLine()) != null) {
                    strRet += line;
                }

                long endTime = System.currentTimeMillis();
                CalcResult calcResult = new CalcResult(funcName(SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD));
                calcResult.totalSize = totalSize;
                calcResult.duration = endTime - startTime;
                // Integer arithmetic throughout, truncating at each step. For 512000 bytes in 2000
                // ms: 1000*512000/1024 is 500000, /2000 is 250, and *8 gives 2000 kb/s.
                calcResult.speed = (int) (1000L * totalSize / 1024 / calcResult.duration * 8);
                calcResult.url = this.url;
                calcResult.tag = extraTag;
                calcResult.cdnType = cdnType;
                calcResult.dnsResolve = dnsResolve;
                calcResult.region = region;

                lsLogUtil.instance().i("SpeedCalcThread", "result: " + calcResult + "\r\n");
                results.add(calcResult);

            } catch (Exception e) {
                lsLogUtil.instance().e("SpeedCalcThread","post file failed: ", e);
                if (cdnType != CDNType.CDN_TYPE_SRS) {
                    return -1;
                }
            } finally{
                try
                {
                    if (reader != null) {
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    } }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        public final int stopCalcSpeed() {
            running = false;
            return 0;
        }

        @Override
        public final void setParams(CalcParams params) {
            url = params.url;
            tag = params.tag;
            uploadBytes = params.uploadBytes;
            cdnType = params.cdnType;
            dnsResolve = params.dnsResolve;
            region = params.region;
        }

        /**
         * Each CDN type gets its own path and port on the parsed IP; any other type yields null.
         */
        private static String getPostUrl(CDNType cdnType, String testFileName, String ipString) {
            String postUrl = null;
            if(cdnType == CDNType.CDN_TYPE_WANGSU) {
                postUrl = "http://" + ipString + "/chinanetcenter/" + testFileName + "?wsHost=upload.cdn.example";
            } else if(cdnType == CDNType.CDN_TYPE_DILIAN) {
                postUrl = "http://" + ipString + ":8989/hello";
            } else if (cdnType == CDNType.CDN_TYPE_SRS) {
                postUrl = "http://" + ipString + ":9999/upload";
            }
            return postUrl;
        }
        private String url;
        private Object tag;
        private Object extraTag = null;
        private long uploadBytes = 0;
        CDNType cdnType = CDNType.CDN_TYPE_NONE;
        private boolean dnsResolve = false;
        private String region = null;

    }


    /**
     * The thread of the latest run started; stopCalc joins it.
     */
    private Thread worker = null;
    RegionProvider provider = null;

    public final int startCalc(String region) {
        lsLogUtil.instance().i("SpeedCalcThread", "startCalc");
        // Locks on the class object, so start and stop calls from every instance are serialized
        // against each other.
        synchronized (SpeedCalcThread.class) {
            if(!running) {
                // Clearing here also empties any list an earlier callback received, since onResult
                // is passed this same list; a run still going keeps its list.
                results.clear();
                // Set before the worker starts, so a second start or a stop right after sees it.
                running = true;
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        lsLogUtil.instance().i("SpeedCalcThread", "SpeedCalcThread IN");
                        boolean ret = true;
                        // Without a provider, the run uses whatever paramList already holds; with
                        // none, it measures nothing and reports null.
                        if (provider != null) {
                            provider.selectRegion(region);
                            paramList = provider.getParams();
                        }
                        // Also stops between entries once stopCalc has cleared running.
                        for(int i=0; paramList != null && i<paramList.size() && running; i++) {
                            if(strategy != null) {
                                strategy.setParams(paramList.get(i));
                                // The first non-zero return abandons the remaining targets and
                                // makes the run report null.
                                if(strategy.startCalcSpeed() != 0) {
                                    ret = false;
                                    break;
                                }
                            }
                        }


                        boolean resultExists = ret;
                        if (ret) {
                            boolean found = false;
                            for (int i = 0; i < results.size(); i++) {
                                CalcResult item = results.get(i);
                                // speed is an int and no int equals Float.MIN_VALUE, so found is
                                // true exactly when results is non-empty.
                                if (Float.compare(item.speed, Float.MIN_VALUE) != 0) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                // Sorts the shared list in place, so the list passed to onResult
                                // is already ordered.
                                Collections.sort(results, new Comparator<CalcResult>() {
                                    @Override
                                    public int compare(CalcResult lhsCalc, CalcResult rhsCalc) {
                                        if(funcType == SpeedCalcFunc.SPEED_CALC_FUNC_PING) {
                                            // lostPercent小的排前面
                                            int c = Float.compare(lhsCalc.lostPercent, rhsCalc.lostPercent);
                                            // lostPercent相同, avgDelay小的排前面
                                            return c == 0 ? Float.compare(lhsCalc.avgDelay, rhsCalc.avgDelay) : c;
                                        } else if(funcType == SpeedCalcFunc.SPEED_CALC_FUNC_CONNECT){
                                            return Float.compare(lhsCalc.connectDelay, rhsCalc.connectDelay);
                                        } else if(funcType == SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD){
                                            return Float.compare(rhsCalc.speed, lhsCalc.speed);
                                        }
                                        return 0;
                                    }
                                });
                                resultExists = true;
                            } else {
                                resultExists = false;
                            }
                        }

                        // The callback is skipped entirely when stopCalc cleared running before
                        // this point; otherwise it gets the sorted list or null.
                        synchronized(lock) {
                            if(running && callback != null) {
                                if (ret && resultExists) {
                                    callback.onResult(results);
                                } else {
                                    callback.onResult(null);
                                }
                            }
                        }
                        // Cleared so that a later run without a provider starts with no targets.
                        // Clearing running lets the next startCalc create a new worker.
                        paramList = null;
                        running = false;
                        lsLogUtil.instance().i("SpeedCalcThread", "SpeedCalcThread OUT");
                    }
                });
                worker.start();
            }
        }
        return 0;

    }


    public final int stopCalc() {
        lsLogUtil.instance().i("SpeedCalcThread", "stopCalc IN");
        synchronized (SpeedCalcThread.class) {
            // Does nothing unless a run is active. Running is cleared first so that the worker
            // loop and the callback check see it. The current strategy is then told to stop, and
            // the worker is joined while the class lock is held, so a startCalc on any instance
            // waits until the worker ends.
            if(running) {
                running = false;
                if(strategy != null) {
                    strategy.stopCalcSpeed();
                }
                try {
                    if(worker.isAlive()) {
                        worker.join();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        lsLogUtil.instance().i("SpeedCalcThread", "stopCalc OUT");
        return 0;
    }

}
