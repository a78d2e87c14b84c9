/*
 * Checks the sender's device-status watch after a probe. The watch marks a device connected once
 * its status answer reports success, and it keeps asking a device that reports a password error.
 * It requests no more scans after the thread stops, and it carries on when the WifiManager returns
 * no list of configured networks.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltalin.omnicfgprivatelib.standin.AirWifiManagerShadow;
import com.seltalin.omnicfgprivatelib.standin.StandInDevice;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;

public class StatusWatchTest extends SenderTestBase {
    /**
     * Characters 6 to 8 of a command SSID are its command code, and "05" is the status query.
     */
    private static int statusAsks(StandInDevice device) {
        int asks = 0;
        for (String command : device.commands)
            if (command.substring(6, 8).equals("05"))
                asks++;
        return asks;
    }

    @Test
    public void watchConfirmsJoinedDevicesAndAsksAgainAfterAnError() throws Exception {
        deviceA.configured = true;
        deviceA.wifiState = 0;
        deviceA.detailState = OmniCfgSender.GET_STATUS_CONNECT_SUCCESS;
        deviceB.configured = true;
        deviceB.wifiState = 0;
        deviceB.detailState = OmniCfgSender.GET_STATUS_PASS_ERROR;
        ArrayList<OmniCfgReceiver> found = probeAndSelect(deviceA);
        OmniCfgReceiver a = found.get(macs(found).indexOf(deviceA.mac));
        OmniCfgReceiver b = found.get(macs(found).indexOf(deviceB.mac));
        // Before the watch runs, the probe reports A as configured but not yet connected.
        assertTrue(a.isConfig() && !a.isConnect());

        sender.startThread();
        sender.startUpdateDeviceStatus();
        await(() -> a.isConnect() && statusAsks(deviceB) >= 2);
        assertTrue(a.isConfig());
        assertFalse(b.isConfig());
        assertFalse(b.isConnect());

        sender.stopThread();
        Thread.sleep(100);
        air.scan(); // a round that was under way as it stopped
        long end = System.currentTimeMillis() + 4500; // two rounds of the watch
        // air.scan returns false when no scan was requested, so each pass checks that the stopped
        // watch started none.
        while (System.currentTimeMillis() < end) {
            assertFalse(air.scan());
            Thread.sleep(50);
        }
    }

    @Test
    public void watchGoesOnWithoutAListOfConfiguredNetworks() throws Exception {
        deviceA.configured = true;
        deviceA.wifiState = 0;
        deviceA.detailState = OmniCfgSender.GET_STATUS_CONNECT_SUCCESS;
        air.devices.remove(deviceB);
        OmniCfgReceiver a = probeAndSelect(deviceA).get(0);
        ((AirWifiManagerShadow) Shadow.extract(wifiManager)).configuredNetworksUnavailable = true;
        sender.startThread();
        sender.startUpdateDeviceStatus();
        await(a::isConnect);
    }
}
