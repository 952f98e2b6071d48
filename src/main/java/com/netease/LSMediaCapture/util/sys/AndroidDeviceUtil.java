/*
 * Gathers device facts for the capture library: a location fix, the network generation, the
 * carrier, a device ID and a random session ID. System services are fetched lazily from the stored
 * context and cached in fields, so the context must be non-null before the network, carrier and
 * device ID methods run. Location arrives in two ways. getLocation returns the last known fix at
 * once, or else registers a listener and starts a one-second retry thread, and both of these store
 * into mLocation for getCurrentLocation to read later. When the telephony device ID is unusable, a
 * random ID is made and kept in a file on external storage so later calls reuse it.
 */
package com.netease.LSMediaCapture.util.sys;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class AndroidDeviceUtil {

    private Context mContext;
    private TelephonyManager mTelephoneManager;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    public AndroidDeviceUtil(Context context) {
        mContext = context;
    }

    private LocationManager mLocationManager;
    /**
     * Holds the latest fix from three writers: getLocation's immediate hit, the listener on the
     * main looper, and the background retry thread.
     */
    private Location mLocation = null;

    /**
     * Only reads the cached fix. It stays null until getLocation has found one, which may be a
     * second or more after that call returned.
     */
    public Location getCurrentLocation() {
        return mLocation;
    }

    /**
     * Returns the last known fix from the best enabled provider, or null when the context is
     * missing, either location permission is denied, no fix is cached yet, or the lookup throws. A
     * null result is not final: it triggers update requests and a delayed re-read whose result
     * lands in mLocation.
     */
    public Location getLocation() {
        if (mContext == null) {
            return null;
        }

        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        int fine = mContext.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
            android.os.Process.myPid(), android.os.Process.myUid());
        int coarse = mContext.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
            android.os.Process.myPid(), android.os.Process.myUid());

        // Both permissions are required, so holding only coarse location still returns null.
        if ((fine != PackageManager.PERMISSION_GRANTED) || (coarse != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }

        Location location = null;
        if (mLocationManager == null) {
            return location;
        }

        Criteria criteria = new Criteria();// new一个标准对象
        criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设置查询精度，ACCURACY_FINE比较精细,ACCURACY_COARSE比较粗略
        criteria.setAltitudeRequired(false);// 是否显示海拔数据
        criteria.setBearingRequired(false);// 是否显示方位角
        criteria.setCostAllowed(true);// 是否允许产生费用
        criteria.setPowerRequirement(Criteria.POWER_LOW);// 低功耗
        // Passing true limits the choice to enabled providers; the calls that use the result run
        // inside the catch-all below.
        String provider = mLocationManager.getBestProvider(criteria, true);

        try {
            location = mLocationManager.getLastKnownLocation(provider);// 获得最后可用的位置
            if (location == null) {
                if (Thread.currentThread() == Looper.getMainLooper().getThread())// 判断当前线程是否为主线程
                {
                    // Asks for updates at most every 1000 ms or 1 m of movement; the listener
                    // stops them after its first fix.
                    mLocationManager.requestLocationUpdates(provider, 1000, 1,
                        locationListener);
                } else {
                    // A worker thread has no looping Looper of its own, so the callbacks go to the
                    // main one.
                    mLocationManager.requestLocationUpdates(provider, 1000, 1,
                        locationListener, Looper.getMainLooper());
                }
                // 一秒后再次读取最后已知位置
                new Thread() {

                    @Override
                    public void run() {
                        // The wait happens on this extra thread so the caller, which may be the
                        // main thread, is not blocked.
                        SystemClock.sleep(1000);
                        try {
                            // Permissions are checked again because they can be revoked during the
                            // one-second wait.
                            int fine = mContext.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                                android.os.Process.myPid(), android.os.Process.myUid());
                            int coarse = mContext.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.os.Process.myPid(), android.os.Process.myUid());
                            if (fine != PackageManager.PERMISSION_GRANTED
                                || coarse != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }

                            // Overwrites mLocation even when the lookup returns null.
                            mLocation = mLocationManager.getLastKnownLocation(provider);
                        } catch (Throwable ex) {
                            lsLogUtil.instance().e("AndroidDeviceUtil", "get gps error", ex);
                        }
                    }

                }.start();
            } else {
                // A cached fix is returned directly and also stored, and no listener is
                // registered.
                mLocation = location;
            }
        } catch (Throwable ex) {
            lsLogUtil.instance().e("AndroidDeviceUtil", "get gps error", ex);
        }

        return location;
    }

    /**
     * Takes the first fix it receives, then unregisters itself so the updates requested by
     * getLocation stop. Each later getLocation call that finds no cached fix registers it again.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            mLocation = location;
            try {
                // Errors from unregistering are swallowed so the fix is still kept and logged.
                mLocationManager.removeUpdates(this);
            } catch (Throwable ignored) {
            }
            lsLogUtil.instance().i("AndroidDeviceUtil",
                "latitude: " + latitude + " longitude: " + longitude);
        }

        public void onProviderDisabled(String provider) {
            lsLogUtil.instance().i("AndroidDeviceUtil", "onProviderDisabled");
        }

        public void onProviderEnabled(String provider) {
            lsLogUtil.instance().i("AndroidDeviceUtil", "onProviderEnabled");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            lsLogUtil.instance().i("AndroidDeviceUtil", "onStatusChanged");
        }
    };

    /**
     * Maps the active network to "WIFI", "2G", "3G", "4G", "wap" or "unknown", and the mobile
     * branches can also return null or a raw subtype name. An active network that is neither Wi-Fi
     * nor mobile stays "unknown".
     */
    public String getNetWorkType() {
        String netType = "unknown";

        ConnectivityManager connectivityManager = getConnectivityManager();

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isAvailable()) {
            netType = "unknown";
        } else {
            int nType = networkInfo.getType();

            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = "WIFI";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    // With an unknown subtype the type name decides. A mobile link with a default
                    // proxy host is reported as "wap"; otherwise isFastMobileNetwork picks between
                    // "3G" and "2G".
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        String name = networkInfo.getTypeName();
                        if (name.equalsIgnoreCase("WIFI")) {
                            netType = "WIFI";
                        } else if (name.equalsIgnoreCase("MOBILE")) {
                            String proxyHost = Proxy.getDefaultHost();
                            netType = TextUtils.isEmpty(proxyHost) ? (isFastMobileNetwork() ? "3G" : "2G") : "wap";
                        } else {
                            netType = null;
                        }
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "4G";
                        break;
                    default:
                        String subtypeName = networkInfo.getSubtypeName();
                        // && binds tighter than ||, so only the first test needs the null guard,
                        // and the other two call equalsIgnoreCase on the constant. A null subtype
                        // name falls to the else branch and makes the method return null.
                        if (subtypeName != null && subtypeName.equalsIgnoreCase("TD-SCDMA")
                            || "WCDMA".equalsIgnoreCase(subtypeName)
                            || "CDMA2000".equalsIgnoreCase(subtypeName)) {
                            netType = "3G";
                        } else {
                            netType = subtypeName;
                        }
                }
            }
        }
        return netType;
    }

    /**
     * Classifies the telephony network type as fast or slow. Unknown and unlisted types count as
     * slow, and only an exception from the telephony lookup yields true.
     */
    private boolean isFastMobileNetwork() {
        try {
            TelephonyManager telephonyManager = getTelephoneManager();

            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Maps the subscriber ID's leading digits to a carrier name, with three kinds of result. It
     * returns the string "null" when there is no telephony service, the ID is null or empty, or
     * reading it throws. It returns a carrier name for a listed prefix, and Java null for any
     * other prefix.
     */
    public String getOperators() {
        String ProvidersName = null;

        TelephonyManager telephonyManager = getTelephoneManager();

        if (telephonyManager != null) {
            try {
                String IMSI = telephonyManager.getSubscriberId();
                if (IMSI == null || IMSI.equals("")) {
                    ProvidersName = "null";
                } else {
                    if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
                        ProvidersName = "中国移动";
                    } else if (IMSI.startsWith("46001")) {
                        ProvidersName = "中国联通";
                    } else if (IMSI.startsWith("46003") || IMSI.startsWith("46011")) {
                        ProvidersName = "中国电信";
                    }
                }
            } catch (Exception ex) {
                ProvidersName = "null";
            }
        } else {
            ProvidersName = "null";
        }
        return ProvidersName;
    }

    /**
     * Reuses the ID stored in deviceId.txt on external storage when that file exists; otherwise it
     * makes a new ID and tries to save it. A failed write still returns the new ID, so the next
     * call makes a different one.
     */
    private String getRandomDevice() {
        String sdPath = Environment.getExternalStorageDirectory() + "/deviceId.txt";
        String randomDeviceID = "null";
        try {
            randomDeviceID = readSDFile(sdPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // readSDFile returns the string "null" for a missing file. If reading throws,
        // randomDeviceID is still "null" too, and a new ID is made.
        if (!"null".equals(randomDeviceID)) {
            return randomDeviceID;
        }

        // Four unpadded numbers are joined, so the length varies: 12, 345, 6789 and 5 give
        // "1234567895". Each part has 1 to 4 digits (the last 1 to 3), making 4 to 15 digits in
        // all.
        int rNum1 = getRandomNum(0, 9999);
        int rNum2 = getRandomNum(0, 9999);
        int rNum3 = getRandomNum(0, 9999);
        int rNum4 = getRandomNum(0, 999);
        randomDeviceID = Integer.toString(rNum1) + Integer.toString(rNum2) + Integer.toString(rNum3)
            + Integer.toString(rNum4);

        try {
            writeSDFile(sdPath, randomDeviceID);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return randomDeviceID;
    }

    /**
     * Prefers the telephony device ID and falls back to the stored random ID when that ID is null
     * or starts with "0000", when the lookup throws, or when there is no telephony service.
     */
    public String getDeviceID() {
        String DeviceID = null;
        mTelephoneManager = getTelephoneManager();
        if (mTelephoneManager != null) {
            try {
                DeviceID = mTelephoneManager.getDeviceId();
                if (DeviceID == null || DeviceID.startsWith("0000")) {
                    DeviceID = getRandomDevice();
                }
            } catch (Exception ex) {
                DeviceID = getRandomDevice();
            }
        } else {
            DeviceID = getRandomDevice();
        }
        return DeviceID;
    }

    /**
     * Returns the string "null", not Java null, for a missing file, which is what getRandomDevice
     * checks for. available() sizes the buffer, one read fills it, and the bytes are decoded as
     * GB2312.
     */
    public String readSDFile(String sdFile) throws IOException {
        String read = "null";
        File file = new File(sdFile);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                int length = fis.available();

                byte[] buffer = new byte[length];
                fis.read(buffer);

                read = new String(buffer, "GB2312");
            }
        }

        return read;
    }

    /**
     * Creates or truncates the file and encodes the content with the platform default charset,
     * while readSDFile decodes as GB2312; the two agree for the all-digit IDs written here.
     */
    public void writeSDFile(String sdFile, String content) throws IOException {
        File file = new File(sdFile);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            byte[] bytes = content.getBytes();
            fos.write(bytes);
        }
    }

    /**
     * Builds a fresh ID on every call from eight numbers in 0..9998, joined without padding, so it
     * is 8 to 32 digits long.
     */
    public String getSessionID() {
        int rNum1 = getRandomNum(0, 9999);
        int rNum2 = getRandomNum(0, 9999);
        int rNum3 = getRandomNum(0, 9999);
        int rNum4 = getRandomNum(0, 9999);
        int rNum5 = getRandomNum(0, 9999);
        int rNum6 = getRandomNum(0, 9999);
        int rNum7 = getRandomNum(0, 9999);
        int rNum8 = getRandomNum(0, 9999);

        return Integer.toString(rNum1) + Integer.toString(rNum2) + Integer.toString(rNum3)
            + Integer.toString(rNum4) + Integer.toString(rNum5) + Integer.toString(rNum6)
            + Integer.toString(rNum7) + Integer.toString(rNum8);
    }

    private int getRandomNum(int pMin, int pMax) {
        // nextInt(pMax) yields 0..pMax-1, and the modulo by pMax - pMin + 1 leaves that unchanged
        // when pMin is 0. So getRandomNum(0, 9999) gives 0..9998 and getRandomNum(0, 999) gives
        // 0..998. A new Random is made on each call.
        return new Random().nextInt(pMax) % (pMax - pMin + 1) + pMin;
    }

    /**
     * Each of these getters caches its system service on first use and needs a non-null mContext.
     */
    private WifiManager getWifiManager() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }

    private TelephonyManager getTelephoneManager() {
        if (mTelephoneManager == null) {
            mTelephoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephoneManager;
    }

    private ConnectivityManager getConnectivityManager() {
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return mConnectivityManager;
    }
}
