/*
 * STAND-IN, not the product: what a device in SmartConfig mode hears. It watches the
 * multicast to port 9 on loopback with tcpdump, and reads the payload back out of the
 * packets' addresses 224.i.P[2i].P[2i+1] and their length, len(P).
 */
package com.seltalin.omnicfgprivatelib.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartConfigListener {
    private static final Pattern PACKET =
            Pattern.compile(" > 224\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.9: UDP, length (\\d+)");

    private final Process tcpdump;

    public SmartConfigListener() throws IOException {
        tcpdump = new ProcessBuilder("tcpdump", "-i", "lo", "-n", "-l", "-c", "1000", "--immediate-mode",
                "udp and dst port 9").start();
        // tcpdump says on stderr when it listens
        BufferedReader err = new BufferedReader(new InputStreamReader(tcpdump.getErrorStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = err.readLine()) != null && !line.contains("listening on"))
            ;
    }

    /**
     * Reads packets until every pair of the payload has come.
     * @return the SSID and the password.
     */
    public String[] receive() throws IOException {
        BufferedReader out = new BufferedReader(new InputStreamReader(tcpdump.getInputStream(), StandardCharsets.UTF_8));
        Map<Integer, int[]> pairs = new TreeMap<>();
        int length = -1;
        String line;
        while ((length < 0 || pairs.size() * 2 < length) && (line = out.readLine()) != null) {
            Matcher m = PACKET.matcher(line);
            if (!m.find())
                continue;
            length = Integer.parseInt(m.group(4));
            pairs.put(Integer.parseInt(m.group(1)), new int[]{Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))});
        }
        tcpdump.destroy();
        byte[] payload = new byte[pairs.size() * 2];
        for (Map.Entry<Integer, int[]> pair : pairs.entrySet()) {
            payload[pair.getKey() * 2] = (byte) pair.getValue()[0];
            payload[pair.getKey() * 2 + 1] = (byte) pair.getValue()[1];
        }
        int ssidLength = payload[0];
        int passLength = payload[ssidLength + 1];
        return new String[]{new String(payload, 1, ssidLength, StandardCharsets.UTF_8),
                new String(payload, ssidLength + 2, passLength, StandardCharsets.UTF_8)};
    }
}
