/*
 * Exercises probeDevice in four cases: a VID/PID probe over the Air's two devices, a probe that
 * finds none, and a direct-mode probe that lists every access point. The last case is the wrap of
 * the sequence number that the sender and its receivers share.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

import org.junit.Test;

import java.util.ArrayList;

public class ProbeTest extends SenderTestBase {
    @Test
    public void probeFindsEachDeviceWithVendorAndProduct() throws Exception {
        ArrayList<OmniCfgReceiver> found = probeAndSelect(deviceA);
        assertEquals(2, found.size());
        ArrayList<String> macs = new ArrayList<>();
        for (OmniCfgReceiver receiver : found) {
            macs.add(receiver.getSsidMac());
            assertEquals(VID, receiver.getStrVid());
            assertEquals(PID, receiver.getStrPid());
        }
        assertTrue(macs.contains(deviceA.mac) && macs.contains(deviceB.mac));
        // A command SSID holds seq*4, the command and the data length as two hex digits each, then
        // the data: "00" is the probe command and "08" is the length of "1234abcd".
        assertTrue(deviceA.commands.get(0).endsWith("0008" + VID + PID));
        assertFalse(callback.has("onGetProbeInfoFailed"));
    }

    @Test
    public void probeWithoutDevicesFails() throws Exception {
        air.devices.clear();
        air.accessPoints.add(new String[]{"HomeNet", "11:22:33:44:55:66"});
        sender.probeDevice(VID, PID, false);
        int[] scans = {0};
        // The condition holds only on its fourth check, after three scan rounds.
        await(() -> scans[0]++ == 3); // the probe goes on through several scans
        sender.stopProbing(true);
        assertTrue(callback.has("onGetProbeInfoFailed"));
        assertFalse(callback.has("onGetProbeInfoSuccess"));
    }

    @Test
    public void directModeProbeListsEveryAccessPoint() throws Exception {
        air.accessPoints.add(new String[]{"HomeNet", "11:22:33:44:55:66"});
        // An empty VID and PID match every device, and direct mode also reports the other access
        // point, so three entries come back.
        sender.probeDevice("", "", true);
        await("onGetProbeInfoSuccess");
        ArrayList<String> macs = new ArrayList<>();
        for (OmniCfgReceiver receiver : receivers("onGetProbeInfoSuccess"))
            macs.add(receiver.getDeviceMac());
        assertEquals(3, macs.size());
        assertTrue(macs.contains("11:22:33:44:55:66"));
        assertTrue(macs.contains("A0:B1:C2:D3:E4:F5"));
        assertTrue(OmniSetting.isInDirectMode());
    }

    @Test
    public void sequenceNumberWrapsAfter63() throws Exception {
        sender.setSeqNum(62); // the probe moves it on once before it sends
        probeAndSelect(deviceA);
        // the probe went out as seq 63; ending it moves on to 1, which each device then takes
        assertTrue(deviceA.commands.get(0).startsWith("OMNI" + String.format("%02x", 63 * 4)));
        assertEquals(1, sender.getSeqNum());
        for (OmniCfgReceiver receiver : receivers("onGetProbeInfoSuccess"))
            assertEquals(1, receiver.getSeqNum());
        // The address request after the wrap must succeed, so the selected device has to accept a
        // command sent with seq 1.
        sender.getDeviceAddress();
        await("onGetDeviceAddressSuccess");
    }
}
