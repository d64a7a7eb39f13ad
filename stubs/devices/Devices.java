/*
 * Devices stand-in: the devices on the Wi-Fi network are not rebuilt. This announces services with
 * JmDNS on the wlan0 address from a file the user writes, one service a line:
 *     <type> <port> <device name>
 * type being a DNS-SD type the app looks for (_http._tcp, _tcp._tcp, _udp._udp, _telnet._tcp).
 * It watches the file, announcing added lines and withdrawing removed ones.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Devices {
    public static void main(String[] args) throws Exception {
        InetAddress address = null;
        for (InetAddress a : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses()))
            if (a.getAddress().length == 4)
                address = a;
        JmDNS jmdns = JmDNS.create(address, "devices");
        Map<String, ServiceInfo> announced = new HashMap<>();
        while (true) {
            Set<String> lines = new HashSet<>();
            try {
                for (String line : Files.readAllLines(Paths.get(args[0])))
                    if (!line.trim().isEmpty())
                        lines.add(line.trim());
            } catch (IOException e) {
                // A missing or unreadable file announces nothing.
            }
            for (String line : new HashSet<>(announced.keySet()))
                if (!lines.contains(line)) {
                    jmdns.unregisterService(announced.remove(line));
                    System.err.println("devices: withdrew " + line);
                }
            for (String line : lines)
                if (!announced.containsKey(line)) {
                    String[] parts = line.split("\\s+", 3);
                    if (parts.length < 3 || !parts[1].matches("\\d+")) {
                        System.err.println("devices: skipped " + line);
                        continue;
                    }
                    ServiceInfo info = ServiceInfo.create(parts[0] + ".local.", parts[2],
                            Integer.parseInt(parts[1]), "");
                    jmdns.registerService(info);
                    announced.put(line, info);
                    System.err.println("devices: announced " + line);
                }
            Thread.sleep(500);
        }
    }
}
