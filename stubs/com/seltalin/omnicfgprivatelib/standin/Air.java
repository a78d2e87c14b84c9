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
        // the scans that the library starts end only here, with the answers in the air
        shadowOf(wifiManager).setStartScanSucceeds(false);
    }

    /**
     * One scan: answers the commands in the air, if any, then runs the main looper.
     * @return whether there was a command to answer.
     */
    public boolean scan() throws IOException {
        List<String> commands = new ArrayList<>();
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            String ssid = config.SSID.replace("\"", "");
            if (ssid.startsWith("OMNI") && ssid.length() >= 10)
                commands.add(ssid);
        }
        if (!commands.isEmpty()) {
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
        return !commands.isEmpty();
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
