/*
 * STAND-IN, not the product: the radio between the phone and the stand-in devices, under
 * Robolectric. It reads the command SSIDs that the library added to the WifiManager, lets
 * each stand-in device answer, and delivers the answers as a scan result broadcast.
 */
package com.seltalin.omnicfgprivatelib.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Air {
    private static long clock = 1;

    private final Context context;
    private final WifiManager wifiManager;
    public final List<StandInDevice> devices = new ArrayList<>();
    /** Other APs in range: SSID and BSSID pairs. */
    public final List<String[]> accessPoints = new ArrayList<>();

    public Air(Context context, StandInDevice... devices) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.devices.addAll(Arrays.asList(devices));
    }

    /**
     * Ends the scan that the library started, if any, with the answers to the commands in the
     * air, then runs the main looper.
     * @return whether a scan ended.
     */
    public boolean scan() throws IOException {
        AirWifiManagerShadow shadow = Shadow.extract(wifiManager);
        boolean scanned = shadow.takeScanRequest();
        if (scanned) {
            List<String> commands = new ArrayList<>();
            for (WifiConfiguration config : shadow.addedNetworks()) {
                String ssid = config.SSID.replace("\"", "");
                if (ssid.startsWith("OMNI") && ssid.length() >= 10)
                    commands.add(ssid);
            }
            long timestamp = ++clock;
            List<ScanResult> results = new ArrayList<>();
            for (String[] ap : accessPoints)
                results.add(result(ap[0], ap[1], timestamp));
            for (StandInDevice device : devices)
                for (String command : commands) {
                    String bssid = device.answer(command);
                    if (bssid != null)
                        results.add(result("OMNI" + device.mac, bssid, timestamp));
                }
            shadowOf(wifiManager).setScanResults(results);
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        for (StandInDevice device : devices)
            if (device.announceWhenJoined && device.configured)
                device.broadcast("1");
        shadowOf(Looper.getMainLooper()).idle();
        return scanned;
    }

    private static ScanResult result(String ssid, String bssid, long timestamp) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        result.timestamp = timestamp;
        return result;
    }
}
