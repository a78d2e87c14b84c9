/*
 * Holds what is known about one device, filled from one of three sources: a scan result's SSID and
 * BSSID, a UDP broadcast's JSON, or a Bonjour service's TXT record. Scan answers fill arrayBssid,
 * from which the sequence number, response command, flags, status, nonce, address and vendor and
 * product ids are read on demand; broadcasts and services set the MAC, address, version and
 * connection state directly. parseProbeInfo merges a later scan answer into a receiver found by
 * broadcast. Receivers are equal when their colon-separated MACs match, so one device found
 * several ways counts once in hashed collections.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;

/**
 * One device, as its scan answers, UDP broadcasts or Bonjour service describe it.
 * A scan answer's SSID is "OMNI" + the device MAC; its BSSID carries the answer:
 * byte 0 = seq << 2 | 0x02, byte 1 = type << 4 | flags, bytes 2..5 the payload.
 */
public class OmniCfgReceiver {
    private static final int FLAG_CMD_SUCCESS = 0x01;
    private static final int FLAG_CONFIGED = 0x02;
    private static final int FLAG_NEED_AUTH_PASS = 0x04;
    private static final int FLAG_CONFIG_TIMEOUT = 0x08;
    private static final int MAC_LENGTH = 12;

    private String ssidMac = "";
    private String deviceMac = "";
    private int seqNum = 1;
    /**
     * Six zero bytes until a scan answer arrives, so the BSSID getters on a receiver made from a
     * broadcast or service read zeros, and getAddress with no address set gives 0.0.0.0.
     */
    private byte[] arrayBssid = new byte[6];
    private String wifiData = "";
    private boolean cmdSuccess = true;
    private long timeStamp = 0;

    private String strVid = "";
    private String strPid = "";
    private String version = null;
    private String address = "";
    private JSONObject jsonUdpData = null;
    private InetAddress udpAddress = null;
    private ServiceInfo serviceInfo = null;

    private boolean currentConfig = false;
    private boolean connect = false;
    private boolean config = false;
    private boolean connectBeforeApply = false;
    private boolean haveWifiStatus = false;
    private boolean haveApply = false;
    private boolean findByProbe = false;
    private boolean noResponse = false;
    private boolean pureStaMode = false;
    private boolean supportConfigTimeout = false;
    private long startGetStatusTime = -1;
    private int scanNonce = 0;

    private String apSsid = "";
    private String apBssid = "";
    private String apCapabilities = "";

    public OmniCfgReceiver() {
    }

    /**
     * A device's UDP broadcast.
     */
    public OmniCfgReceiver(JSONObject data, InetAddress address) throws JSONException {
        parseBroadcastInfo(data, address);
    }

    /**
     * A device's Bonjour service.
     */
    public OmniCfgReceiver(ServiceInfo info) {
        parseServiceInfo(info);
    }

    /**
     * A device's answer in a scan result. Any other AP makes a receiver with its BSSID as MAC.
     */
    public OmniCfgReceiver(String ssid, String bssid) {
        wifiData = bssid;
        String[] parts = bssid.split(":");
        // Parts beyond six are ignored and missing parts leave zero bytes; a part that is not hex
        // makes parseInt throw NumberFormatException.
        for (int i = 0; i < arrayBssid.length && i < parts.length; i++)
            arrayBssid[i] = (byte) Integer.parseInt(parts[i], 16);

        // The sequence number is the top six bits of byte 0, so 0 to 63: for byte 0x0E, 0x0E >> 2
        // = 3, and the 0x02 in the low bits is dropped.
        seqNum = (arrayBssid[0] & 0xff) >> 2;
        cmdSuccess = (arrayBssid[1] & FLAG_CMD_SUCCESS) != 0;
        findByProbe = true;

        // Math.min keeps substring from throwing when the SSID is shorter than the prefix; mac is
        // then empty and fails the pattern below.
        String mac = ssid.substring(Math.min(ssid.length(), OmniCfgSender.CMD_START_STR.length()));
        // Only the prefix followed by exactly twelve hex digits counts as a device answer;
        // anything else takes the MAC from the BSSID itself, so 0a:1b:2c:3d:4e:5f gives
        // 0a1b2c3d4e5f.
        if (ssid.startsWith(OmniCfgSender.CMD_START_STR) && mac.matches("[0-9a-fA-F]{" + MAC_LENGTH + "}"))
            setMac(mac);
        else
            setMac(bssid.replace(":", ""));
    }

    private void setMac(String mac) {
        ssidMac = mac.toLowerCase();
        StringBuilder builder = new StringBuilder();
        // Pairs of characters become upper-case octets joined by colons, so a0b1c2d3e4f5 gives
        // A0:B1:C2:D3:E4:F5; an odd last character is dropped and an empty MAC gives an empty
        // deviceMac.
        for (int i = 0; i + 1 < ssidMac.length(); i += 2) {
            if (builder.length() > 0)
                builder.append(':');
            builder.append(ssidMac.substring(i, i + 2).toUpperCase());
        }
        deviceMac = builder.toString();
    }

    public String getSsidMac() { return ssidMac; }
    public String getDeviceMac() { return deviceMac; }

    public int getSeqNum() { return seqNum; }
    public void setSeqNum(int seqNum) { this.seqNum = seqNum; }

    /**
     * Wraps to 1, not 0, after Constants.MAX_SEQ_NUM.
     */
    public void plusSeqNum() {
        seqNum++;
        if (seqNum > Constants.MAX_SEQ_NUM)
            seqNum = 1;
    }

    /**
     * The high nibble of byte 1, so 0x35 gives 3; the low nibble holds the flags.
     */
    public int getResponseCmd() { return (arrayBssid[1] & 0xff) >> 4; }

    public boolean isCmdSuccess() { return cmdSuccess; }

    /**
     * Back to the state of a new receiver, which counts as a command success.
     */
    public void resetCmdSuccess() { cmdSuccess = true; }

    public boolean checkIsConfiged() {
        // Also stores the flag in config, so isConfig reflects the last check as well as what
        // parseDeviceInfo set.
        config = (arrayBssid[1] & FLAG_CONFIGED) != 0;
        return config;
    }

    public boolean isNeedAuthPass() { return (arrayBssid[1] & FLAG_NEED_AUTH_PASS) != 0; }

    public byte[] getArrayBssid() { return arrayBssid; }

    /**
     * Reads the flag from the array passed in, not from arrayBssid, and remembers it.
     */
    public boolean checkIsSupportConfigTimeout(byte[] bssid) {
        supportConfigTimeout = (bssid[1] & FLAG_CONFIG_TIMEOUT) != 0;
        return supportConfigTimeout;
    }

    public String getWifiData() { return wifiData; }

    public int getWifiStatus() { return arrayBssid[2] & 0xff; }
    public int getDetailWifiStatus() { return arrayBssid[3] & 0xff; }

    /**
     * Bytes 2 to 5 read big-endian; the masks stop sign extension, and a byte 2 of 0x80 or more
     * gives a negative int.
     */
    public int getDeviceNonce() {
        return (arrayBssid[2] & 0xff) << 24 | (arrayBssid[3] & 0xff) << 16
                | (arrayBssid[4] & 0xff) << 8 | (arrayBssid[5] & 0xff);
    }

    /**
     * The address a broadcast came from, else the one carried in a scan answer.
     */
    public String getAddress() {
        if (!address.isEmpty())
            return address;
        return (arrayBssid[2] & 0xff) + "." + (arrayBssid[3] & 0xff) + "."
                + (arrayBssid[4] & 0xff) + "." + (arrayBssid[5] & 0xff);
    }

    public void initVendorAndProduct() {
        // Formatter prints a negative Byte as its unsigned 8-bit value, so bytes 0x12 0x34 give
        // 1234 and a byte 0xC0 gives c0.
        strVid = String.format("%02x%02x", arrayBssid[2], arrayBssid[3]);
        strPid = String.format("%02x%02x", arrayBssid[4], arrayBssid[5]);
    }

    public String getStrVid() { return strVid; }
    public String getStrPid() { return strPid; }

    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

    /**
     * Bonjour services set version too, where a missing ver TXT key leaves it null.
     */
    public boolean isValidBroadcast() { return version != null && !version.isEmpty(); }
    public String getVersion() { return version; }

    public JSONObject getJsonUdpData() { return jsonUdpData; }
    public InetAddress getUdpAddress() { return udpAddress; }
    public ServiceInfo getServiceInfo() { return serviceInfo; }

    public void parseBroadcastInfo(JSONObject data, InetAddress from) throws JSONException {
        jsonUdpData = data;
        udpAddress = from;
        address = from.getHostAddress();
        // getString throws JSONException when mac is missing, after jsonUdpData, udpAddress and
        // address are already set; optString gives empty strings for the other keys.
        setMac(data.getString("mac"));
        version = data.has("ver") ? data.getString("ver") : null;
        parseDeviceInfo(data.optString("vid"), data.optString("pid"),
                data.optString("connect"), data.optString("current"));
    }

    /**
     * Read the TXT record; keys not resolved yet leave empty values.
     */
    public void parseServiceInfo(ServiceInfo info) {
        serviceInfo = info;
        String[] addresses = info.getHostAddresses();
        // With no host address the earlier address is kept, so getAddress may fall back to the
        // BSSID bytes.
        if (addresses != null && addresses.length > 0)
            address = addresses[0];
        setMac(textOf(info, "mac"));
        // Unlike the other keys, a missing ver stays null rather than empty, which
        // isValidBroadcast treats as invalid.
        version = info.getPropertyString("ver");
        parseDeviceInfo(textOf(info, "vid"), textOf(info, "pid"),
                textOf(info, "connect"), textOf(info, "current"));
    }

    private static String textOf(ServiceInfo info, String key) {
        String value = info.getPropertyString(key);
        return value == null ? "" : value;
    }

    private void parseDeviceInfo(String vid, String pid, String connected, String current) {
        strVid = vid;
        strPid = pid;
        // Only the exact text 1 sets a flag. A connected device is also marked configured, but a
        // disconnected one keeps its earlier config value.
        connect = "1".equals(connected);
        currentConfig = "1".equals(current);
        if (connect)
            config = true;
    }

    /**
     * Take the answer of a probe for a device known by its broadcast.
     */
    public void parseProbeInfo(OmniCfgReceiver probe) {
        // Cloned so that the probe receiver and this one do not share the array. MAC, address,
        // version and seqNum stay as the broadcast or service set them.
        arrayBssid = probe.arrayBssid.clone();
        wifiData = probe.wifiData;
        cmdSuccess = probe.cmdSuccess;
        config = probe.config;
        timeStamp = probe.timeStamp;
        findByProbe = true;
    }

    public boolean isCurrentConfig() { return currentConfig; }

    public boolean isConnect() { return connect; }
    public void setConnect(boolean connect) { this.connect = connect; }

    public boolean isConfig() { return config; }
    public void setConfig(boolean config) { this.config = config; }

    public boolean isConnectBeforeApply() { return connectBeforeApply; }
    /**
     * Snapshots the current connect value; later setConnect calls leave it unchanged.
     */
    public void setIsConnectBeforeApply() { connectBeforeApply = connect; }

    public boolean isHaveWifiStatus() { return haveWifiStatus; }
    public void setHaveWifiStatus(boolean haveWifiStatus) { this.haveWifiStatus = haveWifiStatus; }

    public boolean isHaveApply() { return haveApply; }
    public void setHaveApply(boolean haveApply) { this.haveApply = haveApply; }

    public boolean isFindByProbe() { return findByProbe; }
    public void setFindByProbe(boolean findByProbe) { this.findByProbe = findByProbe; }

    public boolean isNoResponse() { return noResponse; }
    public void setNoResponse(boolean noResponse) { this.noResponse = noResponse; }

    public long getStartGetStatusTime() { return startGetStatusTime; }
    public void setStartGetStatusTime(long time) { startGetStatusTime = time; }

    public int getScanNonce() { return scanNonce; }
    public void setScanNonce(int nonce) { scanNonce = nonce; }

    public void setPureStaMode(boolean pureStaMode) { this.pureStaMode = pureStaMode; }

    public void setDeviceApInfo(String ssid, String bssid, String capabilities) {
        apSsid = ssid;
        apBssid = bssid;
        apCapabilities = capabilities;
    }

    /**
     * End the wait for a status answer, so that status polling asks the device again.
     */
    public void stopTimer() { noResponse = false; }

    /**
     * One device is one MAC, whichever way it was found.
     */
    @Override
    public boolean equals(Object other) {
        // Only deviceMac is compared, matching hashCode; receivers whose MACs are both empty are
        // equal.
        return other instanceof OmniCfgReceiver && ((OmniCfgReceiver) other).deviceMac.equals(deviceMac);
    }

    @Override
    public int hashCode() {
        return deviceMac.hashCode();
    }
}
