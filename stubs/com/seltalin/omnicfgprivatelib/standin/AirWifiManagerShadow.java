/*
 * STAND-IN, not the product: Robolectric's WifiManager, whose scans end only when the Air
 * answers them.
 */
package com.seltalin.omnicfgprivatelib.standin;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class AirWifiManagerShadow extends ShadowWifiManager {
    private volatile boolean scanRequested = false;

    @Implementation
    @Override
    protected boolean startScan() {
        scanRequested = true;
        return true;
    }

    boolean takeScanRequest() {
        boolean requested = scanRequested;
        scanRequested = false;
        return requested;
    }
}
