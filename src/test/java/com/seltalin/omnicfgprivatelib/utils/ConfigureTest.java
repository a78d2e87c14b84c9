/*
 * Drives the configuration commands of OmniCfgSender against deviceA and deviceB and checks both
 * the callbacks and what each device recorded: key exchange, password authentication and change,
 * Wi-Fi settings sent encrypted or plain and split into chunks, apply, address and status. Each
 * test first probes and selects one device, and the state of the other device shows that commands
 * reach only the selected one.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

import org.junit.Test;

/** The steps that configure one device after a probe. */
public class ConfigureTest extends SenderTestBase {
    private void exchangeKey(int nonceType) throws Exception {
        // Counting before the call means the wait ends only on a new success callback, not on one
        // left by an earlier exchange in the same test.
        int before = callback.count("onSetNonceSuccess");
        sender.setNonce(nonceType);
        await(() -> callback.count("onSetNonceSuccess") > before);
    }

    @Test
    public void keyExchangeGivesBothSidesTheSameKey() throws Exception {
        probeAndSelect(deviceB);
        exchangeKey(OmniCfgSender.SET_NONCE_APPLY_WIFI);
        assertEquals(OmniCfgSender.SET_NONCE_APPLY_WIFI, callback.last("onSetNonceSuccess")[0]);
        // The expected key comes from deviceB's nonce through KeyExchange, so equal arrays show
        // both sides hold the same key; deviceA was never selected and has none.
        assertArrayEquals(KeyExchange.getInstance().generateKey(deviceB.nonce), deviceB.key);
        assertNull(deviceA.key);
    }

    @Test
    public void devicePasswordIsAuthenticated() throws Exception {
        deviceA.devicePass = "s3cret-pw";
        deviceA.needAuth = true;
        probeAndSelect(deviceA);
        exchangeKey(OmniCfgSender.SET_NONCE_AUTH);
        assertEquals(true, callback.last("onSetNonceSuccess")[1]);
        sender.setDevicePass("s3cret-pw"); // two chunks
        await("onSetDevicePassSuccess");
        sender.authDevicePass();
        await("onAuthDevicePassSuccess");
        assertEquals("s3cret-pw", deviceA.pendingPass);

        // A fresh key exchange starts the second round; the later wait counts to 2 because the
        // first round's set-pass success is still recorded.
        exchangeKey(OmniCfgSender.SET_NONCE_AUTH);
        sender.setDevicePass("wrong");
        await(() -> callback.count("onSetDevicePassSuccess") == 2);
        sender.authDevicePass();
        await("onAuthDevicePassFailed");
        assertEquals(false, callback.last("onAuthDevicePassFailed")[0]);
        assertEquals("wrong", deviceA.pendingPass);
    }

    @Test
    public void devicePasswordIsChanged() throws Exception {
        probeAndSelect(deviceA);
        exchangeKey(OmniCfgSender.SET_NONCE_CHANGE);
        sender.setChangePass("newpass99");
        await("onSetChangePassSuccess");
        sender.changeDevicePass();
        await("onChangeDevicePassSuccess");
        assertEquals("newpass99", deviceA.devicePass);
        assertEquals("admin", deviceB.devicePass);
    }

    @Test
    public void wifiSettingsArriveEncryptedInChunks() throws Exception {
        probeAndSelect(deviceA);
        exchangeKey(OmniCfgSender.SET_NONCE_APPLY_WIFI);
        sender.setWifiInfo("HomeNet-5G", "pa55word!"); // 23 bytes, 46 hex digits: 3 chunks
        await("onSetWifiInfoSuccess");
        assertEquals("HomeNet-5G", deviceA.ssid);
        assertEquals("pa55word!", deviceA.pass);
        int chunks = 0;
        for (String command : deviceA.commands)
            if (command.substring(6, 8).equals("01")) {
                chunks++;
                // Encrypted chunks hold hex cipher text, so the plain SSID must not appear in any
                // of them.
                assertFalse(command.contains("HomeNet"));
            }
        assertEquals(3, chunks);
    }

    @Test
    public void wifiSettingsArrivePlainWithoutEncryption() throws Exception {
        OmniSetting.setIsDataEncrypt(false);
        probeAndSelect(deviceA);
        sender.setWifiInfo("HomeNet-5G", "pa55word!");
        await("onSetWifiInfoSuccess");
        assertEquals("HomeNet-5G", deviceA.ssid);
        assertEquals("pa55word!", deviceA.pass);
        // Plain data is the two lengths in hex, 0a for the 10-character SSID and 09 for the
        // 9-character password, then both strings: 23 characters cut after 18, so the
        // second-to-last command holds the first chunk.
        assertTrue(deviceA.commands.get(deviceA.commands.size() - 2).endsWith("0a09HomeNet-5Gpa55"));
    }

    @Test
    public void chunksEndExactlyAtTheData() throws Exception {
        // Changed for this test only; the finally block puts back 18 so other tests keep their
        // chunking.
        Constants.Threshold.setCmdDataLength(20);
        try {
            probeAndSelect(deviceA);
            exchangeKey(OmniCfgSender.SET_NONCE_APPLY_WIFI);
            sender.setWifiInfo("HomeNet", "pass567890xyz"); // 24 bytes, 48 hex digits: 20 + 20 + 8
            await("onSetWifiInfoSuccess");
            assertEquals("pass567890xyz", deviceA.pass);
            sender.setWifiInfo("Home", "pa"); // 10 bytes, 20 hex digits: exactly one chunk
            // Counts to 2 because the first setWifiInfo success is still recorded.
            await(() -> callback.count("onSetWifiInfoSuccess") == 2);
            assertEquals("pa", deviceA.pass);
        } finally {
            Constants.Threshold.setCmdDataLength(18);
        }
    }

    @Test
    public void applyReachesTheDeviceWithItsMacAndMode() throws Exception {
        OmniSetting.setDeviceMode(OmniSetting.WISP_MODE);
        probeAndSelect(deviceA);
        exchangeKey(OmniCfgSender.SET_NONCE_APPLY_WIFI);
        sender.setWifiInfo("HomeNet", "pa55word!");
        await("onSetWifiInfoSuccess");
        sender.applyWifiConfig();
        await("onApplyWifiConfigSuccess");
        String apply = deviceA.commands.get(deviceA.commands.size() - 1);
        // Skips the first six characters and checks that the apply command carries the selected
        // device's MAC between its fixed leading text and 03.
        assertTrue(apply.substring(6).startsWith("140e" + deviceA.mac + "03"));
        assertEquals(OmniSetting.WISP_MODE, deviceA.appliedMode);
        assertTrue(deviceA.configured);
        // -1 shows that deviceB never received an apply.
        assertEquals(-1, deviceB.appliedMode);
    }

    @Test
    public void refusedApplyFails() throws Exception {
        deviceB.refuseApply = true;
        probeAndSelect(deviceB);
        // No key exchange or Wi-Fi settings come before this apply; deviceB's refusal alone must
        // produce the failure callback.
        sender.applyWifiConfig();
        await("onApplyWifiConfigFailed");
        assertFalse(callback.has("onApplyWifiConfigSuccess"));
    }

    @Test
    public void addressComesFromTheDevice() throws Exception {
        deviceB.address = "10.20.30.40";
        probeAndSelect(deviceB);
        sender.getDeviceAddress();
        await("onGetDeviceAddressSuccess");
        assertEquals("10.20.30.40", callback.last("onGetDeviceAddressSuccess")[0]);
    }

    @Test
    public void statusGivesTheStateText() throws Exception {
        // Set while deviceA is selected, so the first status comes from deviceA's own state and
        // only the second from this value.
        deviceB.wifiState = 0;
        probeAndSelect(deviceA);
        assertTrue(sender.getDeviceStatus());
        await("onGetDeviceStatusSuccess");
        assertEquals("DISCONNECTED", callback.last("onGetDeviceStatusSuccess")[0]);
        // The status request ends with the selected device's MAC.
        assertTrue(deviceA.commands.get(deviceA.commands.size() - 1).endsWith("050c" + deviceA.mac));

        select(deviceB);
        assertTrue(sender.getDeviceStatus());
        await(() -> callback.count("onGetDeviceStatusSuccess") == 2);
        assertEquals("COMPLETED", callback.last("onGetDeviceStatusSuccess")[0]);
    }
}
