/*
 * Runs one-key configuration of OmniCfgSender against the Air's devices. The sniffer solution
 * carries the settings in command SSIDs and waits for each device's UDP announcement. The hybrid
 * solution sends the settings as multicast, which a SmartConfigListener decodes.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertEquals;

import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.standin.SmartConfigListener;
import com.seltalin.omnicfgprivatelib.standin.StandInDevice;

import org.junit.Test;

public class OneKeyTest extends SenderTestBase {
    @Test
    public void snifferSolutionConfiguresEachDevice() throws Exception {
        deviceA.announceWhenJoined = true;
        deviceB.announceWhenJoined = true;
        // Both devices must still end up configured below, so one answer that reports a failed
        // command must not end the run.
        deviceA.failCommands = 1; // its first answer, not yet known, reports a failed command
        sender.startUdpServer();
        sender.startThread();
        sender.oneKeyConfiguration("HomeNet-5G", "pa55word!");
        await("onConfigAllDevicesSuccess");
        assertEquals(2, callback.count("onConfigDeviceSuccess"));
        for (StandInDevice device : air.devices) {
            assertEquals("HomeNet-5G", device.ssid);
            assertEquals("pa55word!", device.pass);
            assertEquals(OmniSetting.PURE_STA_MODE, device.appliedMode);
        }
    }

    @Test
    public void snifferSolutionWithoutDevicesFails() throws Exception {
        air.devices.clear();
        sender.oneKeyConfiguration("HomeNet-5G", "pa55word!");
        int[] scans = {0};
        // The condition is false on its first three checks, so await runs three scan rounds before
        // stopProbing ends the search.
        await(() -> scans[0]++ == 3);
        sender.stopProbing(true);
        assertEquals("No device found, error code = -1", callback.last("onConfigAllDevicesFailed")[0]);
    }

    @Test
    public void hybridSolutionCarriesTheSettingsInMulticast() throws Exception {
        OmniSetting.setSelectedSolution(OmniSetting.HYBRID_SOLUTION);
        air.devices.remove(deviceB);
        deviceA.announceWhenJoined = true;
        // The constructor blocks until tcpdump is listening, so it has to come before
        // oneKeyConfiguration starts the multicast.
        SmartConfigListener listener = new SmartConfigListener();
        sender.startUdpServer();
        sender.startThread();
        sender.oneKeyConfiguration("HomeNet-5G", "pa55word!");
        // receive blocks the test thread until the whole payload has been heard; the join then
        // marks deviceA configured, so the next scan round makes it announce itself.
        deviceA.joinWith(listener.receive());
        assertEquals("HomeNet-5G", deviceA.ssid);
        assertEquals("pa55word!", deviceA.pass);
        await("onConfigDeviceSuccess");
        assertEquals(deviceA.mac, ((OmniCfgReceiver) callback.last("onConfigDeviceSuccess")[0]).getSsidMac());
    }
}
