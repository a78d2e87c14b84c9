/*
 * Checks how OmniCfgReceiver parses a scan answer's SSID and six-byte BSSID into a sequence
 * number, flags and four payload bytes. It also checks how the receiver's sequence counter wraps
 * and how it reads a UDP broadcast JSON together with its sender address. Every receiver is built
 * from literal inputs, so no sender, scan or socket takes part.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

/** How an answer's SSID and BSSID, and a broadcast, are read. */
@RunWith(RobolectricTestRunner.class)
public class OmniCfgReceiverTest {
    @Test
    public void bssidCarriesSeqTypeFlagsAndPayload() {
        // seq 63, type 2, flags: success, configured, auth needed, config timeout
        OmniCfgReceiver answer = new OmniCfgReceiver("OMNIa0b1c2d3e4f5", "fe:2f:9a:bc:00:ff");
        assertEquals(63, answer.getSeqNum());
        assertEquals(2, answer.getResponseCmd());
        assertTrue(answer.isCmdSuccess() && answer.checkIsConfiged() && answer.isNeedAuthPass());
        assertTrue(answer.checkIsSupportConfigTimeout(answer.getArrayBssid()));
        assertEquals(0x9abc00ff, answer.getDeviceNonce());
        // Each payload byte becomes one dotted part: 0x9a is 154, 0xbc is 188, 0x00 is 0 and 0xff
        // is 255.
        assertEquals("154.188.0.255", answer.getAddress());
        assertEquals(0x9a, answer.getWifiStatus());
        assertEquals(0xbc, answer.getDetailWifiStatus());
        // VID and PID are checked only after this call; the first two payload bytes give "9abc"
        // and the last two give "00ff".
        answer.initVendorAndProduct();
        assertEquals("9abc", answer.getStrVid());
        assertEquals("00ff", answer.getStrPid());
        // With an OMNI SSID, the rest of the SSID is the MAC, which getDeviceMac returns
        // upper-cased with colons.
        assertEquals("a0b1c2d3e4f5", answer.getSsidMac());
        assertEquals("A0:B1:C2:D3:E4:F5", answer.getDeviceMac());

        // 0x06 is 1 shifted left two bits with 0x02 set, so this is seq 1, and a zero flag byte
        // leaves every flag clear.
        OmniCfgReceiver failed = new OmniCfgReceiver("OMNIa0b1c2d3e4f5", "06:00:00:00:00:00");
        assertEquals(1, failed.getSeqNum());
        assertFalse(failed.isCmdSuccess() || failed.checkIsConfiged() || failed.isNeedAuthPass());
        assertFalse(failed.checkIsSupportConfigTimeout(failed.getArrayBssid()));
        failed.resetCmdSuccess();
        assertTrue(failed.isCmdSuccess());

        // An SSID without the OMNI prefix makes the BSSID itself the device MAC.
        OmniCfgReceiver otherAp = new OmniCfgReceiver("HomeNet", "11:22:33:44:55:66");
        assertEquals("11:22:33:44:55:66", otherAp.getDeviceMac());
    }

    @Test
    public void seqNumWrapsAfter63() {
        OmniCfgReceiver receiver = new OmniCfgReceiver();
        // The counter skips 0: the step after 63 gives 1.
        receiver.setSeqNum(62);
        receiver.plusSeqNum();
        assertEquals(63, receiver.getSeqNum());
        receiver.plusSeqNum();
        assertEquals(1, receiver.getSeqNum());
    }

    @Test
    public void broadcastNeedsVersionAndTellsConnection() throws Exception {
        InetAddress from = InetAddress.getByAddress(new byte[]{10, 0, 0, 7});
        OmniCfgReceiver joined = new OmniCfgReceiver(new JSONObject(
                "{\"mac\":\"a0b1c2d3e4f5\",\"ver\":\"3\",\"vid\":\"1234\",\"pid\":\"abcd\",\"connect\":\"1\",\"current\":\"1\"}"), from);
        // A broadcast is valid only with a ver key; connect "1" sets both connected and
        // configured.
        assertTrue(joined.isValidBroadcast());
        assertTrue(joined.isConnect() && joined.isConfig() && joined.isCurrentConfig());
        // The address comes from the packet's sender, not from the JSON.
        assertEquals("10.0.0.7", joined.getAddress());
        assertEquals("A0:B1:C2:D3:E4:F5", joined.getDeviceMac());

        OmniCfgReceiver noVersion = new OmniCfgReceiver(new JSONObject(
                "{\"mac\":\"a0b1c2d3e4f5\",\"connect\":\"0\",\"current\":\"0\"}"), from);
        assertFalse(noVersion.isValidBroadcast());
        assertFalse(noVersion.isConnect() || noVersion.isCurrentConfig());
    }
}
