/*
 * Stand-in for TUC hardware. TUC devices are hardware and are not rebuilt: this program plays one
 * TUC device in the private test network (stubs/testnet.sh). One process is one device.
 */
package com.braretec.standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The configuration protocol of TUCTCPControl on TCP port 40000: text commands ending in '\r'.
 * Settings go to the pending settings and take effect with APPLY.
 */
final class TcpConfig implements Runnable {

    private static final List<Integer> BAUD_RATES = Arrays.asList(110, 300, 600, 1200, 2400, 4800, 9600, 14400,
        19200, 38400, 57600, 115200, 230400, 460800, 921600, 1024000);
    private static final List<String> FLOW = Arrays.asList("NONE", "HARDWARE");
    private static final List<String> PARITY = Arrays.asList("NONE", "ODD", "EVEN", "MARK", "SPACE");
    private static final List<String> PROTOCOLS = Arrays.asList("RAW", "TELNET");

    private final TUCStandIn dev;
    private final ServerSocket server;

    TcpConfig(TUCStandIn dev) throws IOException {
        this.dev = dev;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(40000));
    }

    @Override
    public void run() {
        while (true) {
            try {
                Socket socket = server.accept();
                TUCStandIn.thread("tcp-40000-client", () -> serve(socket));
            } catch (IOException e) {
                dev.log("TCP 40000: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        String peer = socket.getInetAddress().getHostAddress();
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String password;
            synchronized (dev) {
                password = dev.settings.password;
            }
            String seed = null;
            if (!password.isEmpty()) {
                byte[] random = new byte[8];
                TUCStandIn.RANDOM.nextBytes(random);
                seed = TUCStandIn.hex(random);
                TUCStandIn.write(out, "SEED: " + seed + "\r");
            }
            dev.log("TCP 40000 connect from " + peer + (seed == null ? "" : ", seed " + seed));
            boolean loggedIn = seed == null;
            String line;
            while ((line = TUCStandIn.readLine(in)) != null) {
                if (line.startsWith("LOGIN ")) {
                    String hash = TUCStandIn.hex(TUCStandIn.sha1((seed + password).getBytes(StandardCharsets.UTF_8)));
                    if (seed != null && !hash.equalsIgnoreCase(line.substring(6).trim())) {
                        dev.log("TCP 40000 wrong login, closing");
                        return;
                    }
                    dev.log("TCP 40000 login");
                    loggedIn = true;
                    TUCStandIn.write(out, TUCStandIn.OK);
                    continue;
                }
                String answer = loggedIn ? handle(line) : TUCStandIn.UPA;
                dev.log("TCP 40000 " + line + " -> " + (line.equals("DUMP") ? "dump" : answer.trim()));
                TUCStandIn.write(out, answer);
            }
        } catch (IOException e) {
            dev.log("TCP 40000 " + peer + ": " + e.getMessage());
        }
    }

    /** The answer to one command line; UPA for a bad parameter or an unknown command. */
    private String handle(String line) {
        String[] p = line.trim().split(" +");
        try {
            synchronized (dev) {
                switch (p[0]) {
                case "REV":
                    return TUCStandIn.pad(dev.fwName, 16) + String.format("%04d%04d\r", dev.hwRev, dev.fwRev);
                case "RHR":
                    return String.format("%04d\r", dev.hwRev);
                case "RHN":
                case "RHQ":
                    return TUCStandIn.pad(dev.hwName, 16) + "\r";
                case "DUMP":
                    return dump();
                case "NAME":
                    String name = rest(line, "NAME");
                    int nameLength = name.getBytes(StandardCharsets.UTF_8).length;
                    if (nameLength == 0 || nameLength > 32) {
                        return TUCStandIn.UPA;
                    }
                    dev.pending().name = name;
                    return TUCStandIn.OK;
                case "SPW":
                    dev.pending().password = rest(line, "SPW");
                    return TUCStandIn.OK;
                case "UPNP":
                    count(p, 2);
                    dev.pending().upnpPort = TUCStandIn.parseInt(p[1], 1, 65535);
                    return TUCStandIn.OK;
                case "TCPTIMEOUT":
                    count(p, 2);
                    dev.pending().tcpTimeout = TUCStandIn.parseInt(p[1], 0, Integer.MAX_VALUE);
                    return TUCStandIn.OK;
                case "SIP":
                    return setIp(p);
                case "SPT":
                    count(p, 3);
                    int port = TUCStandIn.parseInt(p[1], 0, 1);
                    oneOf(p[2], Arrays.asList("UART", "GPIO"));
                    dev.pending().ports[port].pinType = p[2];
                    return TUCStandIn.OK;
                case "UART":
                    return setUart(p);
                case "MODE":
                    return setMode(p);
                case "FWUPDATE":
                    count(p, 2);
                    dev.firmwareUpdateAllowed = TUCStandIn.parseInt(p[1], 0, 1) == 1;
                    return TUCStandIn.OK;
                case "IDENTIFY":
                    dev.log("identify: blinking");
                    return TUCStandIn.OK;
                case "APPLY":
                    dev.apply();
                    return TUCStandIn.OK;
                case "DISCARD":
                    dev.pending = null;
                    return TUCStandIn.OK;
                case "FACTORY":
                    dev.restoreFactory();
                    return TUCStandIn.OK;
                default:
                    return TUCStandIn.UPA;
                }
            }
        } catch (IllegalArgumentException e) {
            return TUCStandIn.UPA;
        }
    }

    /** SIP DHCP | SIP STATIC ip mask gateway */
    private String setIp(String[] p) {
        if (p.length == 2 && p[1].equals("DHCP")) {
            dev.pending().dhcp = true;
            return TUCStandIn.OK;
        }
        count(p, 5);
        oneOf(p[1], Arrays.asList("STATIC"));
        byte[] ip = TUCStandIn.parseIp(p[2]);
        byte[] mask = TUCStandIn.parseIp(p[3]);
        byte[] gateway = TUCStandIn.parseIp(p[4]);
        TUCStandIn.Settings s = dev.pending();
        s.dhcp = false;
        s.ip = ip;
        s.mask = mask;
        s.gateway = gateway;
        return TUCStandIn.OK;
    }

    /** UART port baud stopbits datasize flowcontrol parity */
    private String setUart(String[] p) {
        count(p, 7);
        int port = TUCStandIn.parseInt(p[1], 0, 1);
        int baud = TUCStandIn.parseInt(p[2], 1, Integer.MAX_VALUE);
        if (!BAUD_RATES.contains(baud)) {
            return TUCStandIn.UPA;
        }
        int stopBits = TUCStandIn.parseInt(p[3], 1, 2);
        int dataSize = TUCStandIn.parseInt(p[4], 5, 8);
        oneOf(p[5], FLOW);
        oneOf(p[6], PARITY);
        TUCStandIn.Port s = dev.pending().ports[port];
        s.baud = baud;
        s.stopBits = stopBits;
        s.dataSize = dataSize;
        s.flow = p[5];
        s.parity = p[6];
        return TUCStandIn.OK;
    }

    /** MODE port protocol SERVER local timeout | MODE port protocol CLIENT ip port local timeout */
    private String setMode(String[] p) {
        count(p, p.length > 3 && p[3].equals("CLIENT") ? 8 : 6);
        int port = TUCStandIn.parseInt(p[1], 0, 1);
        oneOf(p[2], PROTOCOLS);
        oneOf(p[3], Arrays.asList("SERVER", "CLIENT"));
        boolean client = p[3].equals("CLIENT");
        String remoteIp = client ? TUCStandIn.ipText(TUCStandIn.parseIp(p[4])) : null;
        int remotePort = client ? TUCStandIn.parseInt(p[5], 1, 65535) : 0;
        int localPort = TUCStandIn.parseInt(p[p.length - 2], 1, 65535);
        int timeout = TUCStandIn.parseInt(p[p.length - 1], 0, 65535);
        TUCStandIn.Port s = dev.pending().ports[port];
        s.protocol = p[2];
        s.mode = p[3];
        s.localPort = localPort;
        s.timeout = timeout;
        if (client) {
            s.remoteIp = remoteIp;
            s.remotePort = remotePort;
        }
        return TUCStandIn.OK;
    }

    /** The DUMP lines in the form that TUCTCPControl.getDeviceConfiguration parses. */
    private String dump() {
        TUCStandIn.Settings s = dev.settings;
        byte[][] net = dev.network();
        StringBuilder sb = new StringBuilder();
        sb.append("MAC: ").append(TUCStandIn.macText(dev.mac)).append('\r');
        sb.append("Module name: ").append(s.name).append('\r');
        sb.append("Firmware revision: ").append(TUCStandIn.revText(dev.fwRev)).append('\r');
        sb.append("Current IP: ").append(TUCStandIn.ipText(net[0])).append('\r');
        sb.append("Current subnet mask: ").append(TUCStandIn.ipText(net[1])).append('\r');
        sb.append("Current gateway: ").append(TUCStandIn.ipText(net[2])).append('\r');
        sb.append(s.dhcp ? "Using DHCP\r" : "Using static IP\r");
        sb.append("UPnP port: ").append(s.upnpPort).append('\r');
        for (int n = 0; n < s.ports.length; n++) {
            TUCStandIn.Port port = s.ports[n];
            sb.append("Port ").append(n).append(" type ").append(port.pinType).append('\r');
            if (port.pinType.equals("UART")) {
                sb.append("  Baud rate: ").append(port.baud).append('\r');
                sb.append("  Stop bits: ").append(port.stopBits).append('\r');
                sb.append("  Data size: ").append(port.dataSize).append('\r');
                sb.append("  Flow control: ").append(port.flow).append('\r');
                sb.append("  Parity: ").append(port.parity).append('\r');
                sb.append("  I/O via ").append(port.protocol).append('\r');
                sb.append("  ").append(port.mode).append('\r');
                sb.append("    Local port: ").append(port.localPort).append('\r');
                sb.append("    Timeout:    ").append(port.timeout).append(" seconds\r");
                if (port.mode.equals("CLIENT")) {
                    sb.append("    Connecting to: ").append(port.remoteIp).append(" : ").append(port.remotePort)
                        .append('\r');
                }
            }
        }
        return sb.toString();
    }

    /** The rest of the line after the command and one space. */
    private static String rest(String line, String command) {
        return line.length() > command.length() + 1 ? line.substring(command.length() + 1) : "";
    }

    private static void count(String[] p, int count) {
        if (p.length != count) {
            throw new IllegalArgumentException("wrong parameter count");
        }
    }

    private static void oneOf(String value, List<String> allowed) {
        if (!allowed.contains(value)) {
            throw new IllegalArgumentException("bad value " + value);
        }
    }
}
