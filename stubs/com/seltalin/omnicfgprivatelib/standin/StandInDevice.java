/*
 * STAND-IN, not the product: a plain Wi-Fi device for the tests. It is no rebuilt firmware.
 * It answers the library as ../shared/protocol.md says, computing every answer from what it
 * received: command SSIDs (through Air), UDP broadcast JSON, a Bonjour service and /cli.cgi.
 */
package com.seltalin.omnicfgprivatelib.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONObject;

public class StandInDevice {
    public static final String SERVICE_TYPE = "_omnicfg._tcp.local.";
    private static final BigInteger GENERATOR = BigInteger.valueOf(1684204733);
    private static final BigInteger PRIME_MODULUS = BigInteger.valueOf(1958946343);
    private static final int UDP_PORT = 8864;
    private static final int STATE_COMPLETED = 0;
    private static final int STATE_DISCONNECTED = 2;
    private static final int JOINED = 2;

    public final String mac;
    public final String vid;
    public final String pid;
    /** The address it reports; a broadcast always comes from 127.0.0.1. */
    public String address = "127.0.0.1";
    public boolean configured = false;
    public boolean needAuth = false;
    public String devicePass = "admin";
    public String cgiLogin = "admin";
    /** What joining the AP gives after an apply: a GET_STATUS_* code, 2 when joined. */
    public int joinResult = JOINED;
    public boolean refuseApply = false;
    /** The direct-mode answer: the device restored its old settings. */
    public boolean restored = false;
    /** Once joined, it announces itself by UDP at each scan of the Air. */
    public boolean announceWhenJoined = false;
    /** How many of the next commands it answers as failed. */
    public int failCommands = 0;

    // What it received, for the tests to check
    public final List<String> commands = new ArrayList<>();
    public byte[] key;
    public int nonce;
    /** Its settings came from the latest configuration. */
    public boolean current = false;
    public String ssid;
    public String pass;
    public String pendingPass;
    public int appliedMode = -1;
    public int wifiState = STATE_DISCONNECTED;
    public int detailState = 0;

    private int index = -1;
    private final Map<Integer, List<String>> chunks = new HashMap<>();
    private final Map<Integer, Integer> lastChunkSeq = new HashMap<>();
    private final Set<Integer> complete = new HashSet<>();
    private JmDNS jmdns;
    private HttpServer cgi;

    public StandInDevice(String mac, String vid, String pid) {
        this.mac = mac;
        this.vid = vid;
        this.pid = pid;
    }

    /**
     * Answers one command SSID: the BSSID of its scan answer, or null where it is not addressed.
     */
    public synchronized String answer(String command) {
        int seq = Integer.parseInt(command.substring(4, 6), 16) / 4;
        int cmd = Integer.parseInt(command.substring(6, 8), 16);
        int length = Integer.parseInt(command.substring(8, 10), 16);
        String data = command.substring(10, 10 + length);
        commands.add(command);
        if (failCommands > 0) {
            failCommands--;
            return bssid(seq, false, new byte[4]);
        }
        switch (cmd) {
            case 0:
                if (!data.isEmpty() && !data.equals(vid + pid))
                    return null;
                return bssid(seq, true, hexBytes(vid + pid));
            case 81:
                return configured ? null : bssid(seq, true, hexBytes(vid + pid));
            case 3:
                return addressed(data.substring(8)) ? exchangeKey(seq, data) : null;
            case 1:
            case 6:
                return takeChunk(seq, cmd, data);
            case 4:
            case 20:
                return addressed(data) ? apply(seq, cmd, data) : null;
            case 2:
                return addressed(data) ? bssid(seq, true, addressBytes()) : null;
            case 5:
                return addressed(data) ? bssid(seq, true, new byte[]{(byte) wifiState, (byte) detailState, 0, 0}) : null;
            case 23:
                return addressed(data) ? bssid(seq, devicePass.equals(decodePass()), new byte[4]) : null;
            case 24:
                if (!addressed(data))
                    return null;
                devicePass = decodePass();
                return bssid(seq, true, new byte[4]);
            default:
                return null;
        }
    }

    private boolean addressed(String data) {
        return data.startsWith(mac);
    }

    private String exchangeKey(int seq, String data) {
        BigInteger secret = new BigInteger(30, new SecureRandom()).add(BigInteger.ONE);
        BigInteger appNonce = new BigInteger(data.substring(0, 8), 16);
        key = hexBytes(String.format("%08x", appNonce.modPow(secret, PRIME_MODULUS).intValue()));
        nonce = GENERATOR.modPow(secret, PRIME_MODULUS).intValue();
        String suffix = data.substring(8 + mac.length());
        index = suffix.isEmpty() ? -1 : Integer.parseInt(suffix, 16);
        chunks.clear();
        lastChunkSeq.clear();
        complete.clear();
        return bssid(seq, true, hexBytes(String.format("%08x", nonce)));
    }

    private String takeChunk(int seq, int cmd, String data) {
        if (index != -1) { // one-key mode: each chunk ends with the index its key exchange gave
            if (!data.endsWith(String.format("%02x", index)))
                return null;
            data = data.substring(0, data.length() - 2);
        }
        List<String> list = chunks.computeIfAbsent(cmd, c -> new ArrayList<>());
        Integer last = lastChunkSeq.put(cmd, seq);
        if (last != null && last == seq && !list.isEmpty()) {
            list.set(list.size() - 1, data); // a retry of the same chunk
        } else {
            if (complete.remove(cmd)) // the data before was whole: this chunk starts anew
                list.clear();
            list.add(data);
        }
        if (cmd == 1 ? decodeWifiInfo() : decodePass() != null)
            complete.add(cmd);
        return bssid(seq, true, new byte[4]);
    }

    private String apply(int seq, int cmd, String data) {
        if (refuseApply)
            return bssid(seq, false, new byte[4]);
        if (cmd == 4)
            key = null; // the plain apply: the settings came unencrypted
        decodeWifiInfo();
        appliedMode = Integer.parseInt(data.substring(mac.length()), 16);
        join();
        return bssid(seq, true, new byte[4]);
    }

    /** Joins the AP with the settings received: the state that status and CGI answers report. */
    private void join() {
        configured = joinResult == JOINED;
        current = configured;
        wifiState = STATE_COMPLETED;
        detailState = joinResult;
    }

    /** Joins with the settings that a SmartConfig listener heard. */
    public synchronized void joinWith(String[] settings) {
        ssid = settings[0];
        pass = settings[1];
        join();
    }

    private String decoded(int cmd) {
        StringBuilder all = new StringBuilder();
        for (String chunk : chunks.getOrDefault(cmd, new ArrayList<>()))
            all.append(chunk);
        if (key == null)
            return all.toString();
        byte[] plain = hexBytes(all.toString());
        for (int i = 0; i < plain.length; i++)
            plain[i] ^= key[i % key.length];
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** @return whether the Wi-Fi settings came whole. */
    private boolean decodeWifiInfo() {
        String text = decoded(1);
        if (text.length() < 4)
            return false;
        int ssidLength = Integer.parseInt(text.substring(0, 2), 16);
        int passLength = Integer.parseInt(text.substring(2, 4), 16);
        if (text.length() < 4 + ssidLength + passLength)
            return false;
        ssid = text.substring(4, 4 + ssidLength);
        pass = text.substring(4 + ssidLength, 4 + ssidLength + passLength);
        return true;
    }

    /** @return the password received, or null while it has not come whole. */
    private String decodePass() {
        String text = decoded(6);
        if (text.length() < 2)
            return null;
        int length = Integer.parseInt(text.substring(0, 2), 16);
        if (text.length() < 2 + length)
            return null;
        pendingPass = text.substring(2, 2 + length);
        return pendingPass;
    }

    private byte[] addressBytes() {
        try {
            return InetAddress.getByName(address).getAddress();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String bssid(int seq, boolean success, byte[] payload) {
        int flags = (success ? 1 : 0) | (configured ? 2 : 0) | (needAuth ? 4 : 0) | 8;
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", seq << 2 | 0x02, flags,
                payload[0], payload[1], payload[2], payload[3]);
    }

    static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    /** Its broadcast info, the keys of the UDP JSON and the Bonjour TXT record; no ver where version is null. */
    private Map<String, String> info(String version) {
        Map<String, String> info = new HashMap<>();
        info.put("mac", mac);
        if (version != null)
            info.put("ver", version);
        info.put("vid", vid);
        info.put("pid", pid);
        info.put("connect", configured ? "1" : "0");
        info.put("current", current ? "1" : "0");
        return info;
    }

    /** Sends its broadcast info as JSON to the phone on 127.0.0.1. */
    public void broadcast(String version) throws IOException {
        byte[] data = new JSONObject(info(version)).toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), UDP_PORT));
        }
    }

    /** Registers its Bonjour service on 127.0.0.1, the TXT record holding its broadcast info. */
    public void registerService(String version) throws IOException {
        jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), "dev" + mac);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, "OMNI" + mac, 80, 0, 0, info(version)));
    }

    /** Serves /cli.cgi on 127.0.0.1 port 80 for direct mode. */
    public void serveCgi() throws IOException {
        cgi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        cgi.createContext("/cli.cgi", this::handleCgi);
        cgi.start();
    }

    private void handleCgi(HttpExchange exchange) throws IOException {
        String auth = "Basic " + Base64.getEncoder().encodeToString(
                (cgiLogin + ":" + devicePass).getBytes(StandardCharsets.UTF_8));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int status = 200;
        synchronized (this) {
            commands.add(body);
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = "Unauthorized";
            } else if (body.startsWith("cmd=omnicfg_apply base64 ")) {
                String[] words = body.split(" ");
                appliedMode = Integer.parseInt(words[2], 16);
                for (String line : new String(Base64.getDecoder().decode(words[3]), StandardCharsets.UTF_8).split("\n")) {
                    if (line.startsWith("ssid="))
                        ssid = line.substring(5);
                    else if (line.startsWith("pass="))
                        pass = line.substring(5);
                }
                join();
                reply = "OK";
            } else if (body.equals("cmd=omnicfg state")) {
                reply = "{\"WifiState\": " + detailState + ", \"omi_restore_apply\": " + (restored ? 1 : 0) + "}";
            } else {
                status = 400;
                reply = "Unknown command";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Ends its Bonjour service and CGI. */
    public void close() throws IOException {
        if (jmdns != null)
            jmdns.close();
        if (cgi != null)
            cgi.stop(0);
    }
}
