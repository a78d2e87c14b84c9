/*
 * STAND-IN, not the product: Robolectric's WifiManager, whose scans end only when the Air
 * answers them.
 */
package com.seltalin.omnicfgprivatelib.standin;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

@Implements(WifiManager.class)
public class AirWifiManagerShadow extends ShadowWifiManager {
    private volatile boolean scanRequested = false;
    /** The list of configured networks can't be had, as when Wi-Fi is off: the library gets null. */
    public volatile boolean configuredNetworksUnavailable = false;

    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
        return configuredNetworksUnavailable ? null : super.getConfiguredNetworks();
    }

    /** The networks added, for the Air to read the commands in them. */
    List<WifiConfiguration> addedNetworks() {
        return super.getConfiguredNetworks();
    }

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
