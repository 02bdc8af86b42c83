/*
 * Reports connectivity facts for the app. A shared instance built from a Context reads the
 * ConnectivityManager once and estimates downstream speed, while two ping helpers run the system
 * ping tool as a child process. ping is static and reports asynchronously through PingCallback
 * from its own thread, whereas getPingValue blocks the caller and returns the exit status. Speed
 * comes from network capabilities on Android 6.0 and later, and from Wi-Fi link speed or a fixed
 * per-radio-type table on older releases.
 */
package com.mimelio.lab;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkStatusService {


    /**
     * Shared instance, created by the first instance(Object) call that gets a non-null argument;
     * the Context of later calls is ignored.
     */
    private static NetworkStatusService instance;


    /**
     * Looked up once in the constructor; getNetworkSpeed reads the active network through it.
     */
    private ConnectivityManager cm;
    private static String logTag = "ToolKit-NetworkStatusService";

    /**
     * Kept so the Wi-Fi service can be looked up later on older releases.
     */
    private Context context;

    public NetworkStatusService(Context context) {
        this.context = context;
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the shared instance, building it on first use. A null argument only logs and returns
     * whatever instance exists, which is null before the first real call. A non-Context argument
     * fails the cast with ClassCastException.
     */
    public static NetworkStatusService instance(Object param) {
        if (param == null) {
            Log.e(logTag, "Parameter is null");
            return instance;
        }
        Log.i(logTag, param.toString());
        Context context = (Context) param;
        if (context == null) {
            Log.e(logTag, "Context is null");
        }
        if (instance == null) {
            instance = new NetworkStatusService(context);
            Log.i(logTag, "Service created");
        }
        return instance;
    }

    /**
     * Runs one ping on a new thread and reports exactly once through the callback on that thread,
     * false on any exception. The timeout is converted to whole seconds by integer division, so
     * 2500 ms gives -W 2.
     */
    public static void ping(final String ip, final int timeoutMs, final PingCallback callback) {
        final String command = "/system/bin/ping -c 1 -W " + (timeoutMs / 1000) + " " + ip;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec(command);
                    int status = process.waitFor();
                    boolean success = (status == 0); // 0 означает успешное выполнение ping
                    callback.onPingResult(success);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onPingResult(false);
                } finally {
                    // The child process is destroyed whether waitFor returned or threw.
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread until ping exits and returns its exit status, or -1 if any
     * exception occurs while starting or waiting.
     */
    public int getPingValue() {
        try {
            Process process = Runtime.getRuntime().exec("ping -c 1 www.google.com");
            int status = process.waitFor();
            process.destroy();
            return status;
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * On Android 6.0 and later the value is the active network's downstream bandwidth in kbps.
     * Older releases use the legacy network info instead. The result is 0 when there are no
     * capabilities, no connection, or a type other than Wi-Fi or mobile.
     */
    public int getNetworkSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) return 0;
            return capabilities.getLinkDownstreamBandwidthKbps();
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return getDeprecatedWifiSpeed();
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    int networkType = info.getSubtype();
                    return getDeprecatedMobileSpeed(networkType);
                }
            }
            return 0;
        }
    }

    private int getDeprecatedWifiSpeed() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Link speed is given in Mbps; multiplying by 1000 matches the kbps of the newer path, so
        // 54 Mbps gives 54000.
        int speed = wifiManager.getConnectionInfo().getLinkSpeed();
        return speed * 1000;
    }

    /**
     * Maps the legacy mobile subtype to a fixed figure; any subtype not listed yields 0.
     */
    private int getDeprecatedMobileSpeed(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 109;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 128;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 3600;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 14400;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 500000;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 500000;
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 27;
            default:
                return 0;
        }
    }
}
