/*
 * Stand-in for TUC hardware. TUC devices are hardware and are not rebuilt: this program plays one
 * TUC device in the private test network (stubs/testnet.sh). One process is one device.
 */
package com.braretec.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Main class and state of one stand-in TUC device. The state is guarded by the lock of this
 * object; the protocol classes read and change it only while holding that lock.
 */
public class TUCStandIn {

    static final String BOOTLOADER_NAME = "TUC Bootloader";
    static final String OK = "OK!\r";
    static final String UPA = "UPA\r";
    static final SecureRandom RANDOM = new SecureRandom();

    private static final String USAGE = "usage: java com.braretec.standin.TUCStandIn [--mac 02:00:00:00:00:11]"
        + " [--name NAME] [--hw-name TUC] [--hw-rev 102] [--fw-name TCP_UART_CONV] [--fw-rev 302]"
        + " [--serial SN0001] [--password PW] [--http-user admin] [--http-password tucadmin]"
        + " [--bootloader] [--tuc2] [--no-legacy-udp] [--image FILE]";
    private static final List<String> FLAGS = Arrays.asList("--bootloader", "--tuc2", "--no-legacy-udp");
    private static final List<String> VALUE_OPTIONS = Arrays.asList("--mac", "--name", "--hw-name", "--hw-rev",
        "--fw-name", "--fw-rev", "--serial", "--password", "--http-user", "--http-password", "--image");

    /** Settings of one serial port of the device. */
    static final class Port implements Cloneable {
        String pinType = "UART";
        int baud = 115200;
        int stopBits = 1;
        int dataSize = 8;
        String flow = "NONE";
        String parity = "NONE";
        String protocol = "RAW";
        String mode = "SERVER";
        int localPort;
        int timeout = 300;
        String remoteIp = "0.0.0.0";
        int remotePort = 0;

        Port(int localPort) {
            this.localPort = localPort;
        }

        Port copy() {
            try {
                return (Port) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The settings that the TCP commands change; a copy is kept as pending until APPLY. */
    static final class Settings implements Cloneable {
        String name;
        String password;
        int upnpPort = 1900;
        boolean dhcp = true;
        byte[] ip;
        byte[] mask;
        byte[] gateway;
        int tcpTimeout = 0;
        Port[] ports = { new Port(5000), new Port(5001) };

        Settings copy() {
            try {
                Settings s = (Settings) clone();
                s.ports = new Port[] { ports[0].copy(), ports[1].copy() };
                return s;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    final byte[] mac;
    final String hwName;
    final int hwRev;
    final String serial;
    final String httpUser;
    final String httpPassword;
    final boolean tuc2;
    final boolean legacyUdp;
    final Path imageFile;
    /** The interface and addresses that the device really has in its namespace. */
    final NetworkInterface netIf;
    final byte[] ownIp;
    final byte[] ownMask;
    final byte[] ownGateway;

    String fwName;
    int fwRev;
    boolean bootloader;
    boolean firmwareUpdateAllowed;
    byte[] image = new byte[0];
    Settings settings;
    Settings pending;
    private final Settings factory;
    /** The name given at the start, to mark the log lines. */
    private final String label;

    private TUCStandIn(Map<String, String> o) throws IOException {
        mac = parseMac(o.get("--mac"));
        hwName = o.get("--hw-name");
        hwRev = parseRevision(o.get("--hw-rev"));
        fwName = o.get("--fw-name");
        fwRev = parseRevision(o.get("--fw-rev"));
        serial = o.get("--serial");
        httpUser = o.get("--http-user");
        httpPassword = o.get("--http-password");
        tuc2 = o.containsKey("--tuc2");
        legacyUdp = !o.containsKey("--no-legacy-udp");
        bootloader = o.containsKey("--bootloader");
        imageFile = o.containsKey("--image") ? Paths.get(o.get("--image")) : null;

        NetworkInterface foundIf = null;
        InterfaceAddress found = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (found == null && ni.isUp() && !ni.isLoopback()) {
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (found == null && ia.getAddress() instanceof Inet4Address) {
                        foundIf = ni;
                        found = ia;
                    }
                }
            }
        }
        if (found == null) {
            foundIf = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
            found = foundIf.getInterfaceAddresses().stream().filter(a -> a.getAddress() instanceof Inet4Address)
                .findFirst().orElseThrow(() -> new IOException("no IPv4 address"));
        }
        netIf = foundIf;
        ownIp = found.getAddress().getAddress();
        int prefix = found.getNetworkPrefixLength();
        int m = prefix == 0 ? 0 : -1 << (32 - prefix);
        ownMask = new byte[] { (byte) (m >> 24), (byte) (m >> 16), (byte) (m >> 8), (byte) m };
        ownGateway = defaultGateway();

        settings = new Settings();
        settings.name = o.get("--name");
        settings.password = o.get("--password");
        settings.ip = ownIp;
        settings.mask = ownMask;
        settings.gateway = ownGateway;
        factory = settings.copy();
        label = settings.name;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>();
        o.put("--mac", "02:00:00:00:00:11");
        o.put("--name", "TUC Legacy");
        o.put("--hw-name", "TUC");
        o.put("--hw-rev", "102");
        o.put("--fw-name", "TCP_UART_CONV");
        o.put("--fw-rev", "302");
        o.put("--serial", "SN0001");
        o.put("--password", "<TUC_ADMIN_PASSWORD>");
        o.put("--http-user", "admin");
        o.put("--http-password", "tucadmin");
        TUCStandIn dev = null;
        try {
            for (int i = 0; i < args.length; i++) {
                if (FLAGS.contains(args[i])) {
                    o.put(args[i], "true");
                } else if (VALUE_OPTIONS.contains(args[i]) && i + 1 < args.length) {
                    o.put(args[i], args[++i]);
                } else {
                    throw new IllegalArgumentException("unknown option or missing value: " + args[i]);
                }
            }
            dev = new TUCStandIn(o);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
        }
        dev.start();
    }

    /** Binds every socket first, then starts the loops and says "NAME ready". */
    private void start() throws IOException {
        if (legacyUdp) {
            LegacyUdp udp = new LegacyUdp(this);
            Bootloader boot = new Bootloader(this);
            thread("udp-42000", udp);
            thread("udp-9", boot);
        }
        TcpConfig tcp = new TcpConfig(this);
        thread("tcp-40000", tcp);
        if (tuc2) {
            new Tuc2(this).start();
        }
        log("listening at " + ipText(ownIp) + ", MAC " + macText(mac) + (bootloader ? ", boot loader" : ""));
        System.out.println(label + " ready");
        System.out.flush();
    }

    /*
     * state, used with the lock of this object held
     */

    /** The name that the ping reports. */
    String pingName() {
        return bootloader ? BOOTLOADER_NAME : settings.name;
    }

    /** IP, mask and gateway that the device reports: its own ones with DHCP, else the static ones. */
    byte[][] network() {
        return settings.dhcp ? new byte[][] { ownIp, ownMask, ownGateway }
            : new byte[][] { settings.ip, settings.mask, settings.gateway };
    }

    /** The pending settings, begun as a copy of the current ones. */
    Settings pending() {
        if (pending == null) {
            pending = settings.copy();
        }
        return pending;
    }

    void apply() {
        if (pending != null) {
            settings = pending;
            pending = null;
        }
    }

    void restoreFactory() {
        settings = factory.copy();
        pending = null;
        firmwareUpdateAllowed = false;
    }

    /**
     * Keeps a flashed image, writes it to --image, leaves the boot loader; a null name or a
     * negative revision keeps the old one.
     */
    void flashed(byte[] newImage, String newFwName, int newFwRev) {
        synchronized (this) {
            image = newImage;
            bootloader = false;
            if (newFwName != null) {
                fwName = newFwName;
            }
            if (newFwRev >= 0) {
                fwRev = newFwRev;
            }
        }
        if (imageFile != null) {
            try {
                Files.write(imageFile, newImage);
            } catch (IOException e) {
                log("cannot write image " + imageFile + ": " + e.getMessage());
            }
        }
        log("flashed " + newImage.length + " bytes, running " + fwName + " " + revText(fwRev));
    }

    /*
     * helpers
     */

    void log(String text) {
        synchronized (System.out) {
            System.out.println("[" + label + "] " + text);
            System.out.flush();
        }
    }

    static void thread(String name, Runnable runnable) {
        new Thread(runnable, name).start();
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        return HexFormat.of().formatHex(data);
    }

    /** "a.b.c.d" with four numbers 0..255, else IllegalArgumentException. */
    static byte[] parseIp(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("bad address " + text);
        }
        byte[] ip = new byte[4];
        for (int i = 0; i < 4; i++) {
            ip[i] = (byte) parseInt(parts[i], 0, 255);
        }
        return ip;
    }

    /** A decimal number min..max (digits only), else IllegalArgumentException. */
    static int parseInt(String text, int min, int max) {
        if (!text.matches("\\d{1,9}")) {
            throw new IllegalArgumentException("not a number: " + text);
        }
        int value = Integer.parseInt(text);
        if (value < min || value > max) {
            throw new IllegalArgumentException("out of range: " + text);
        }
        return value;
    }

    static String ipText(byte[] ip) {
        return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
    }

    static String macText(byte[] mac) {
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(mac);
    }

    /** 302 gives "03.02". */
    static String revText(int rev) {
        return String.format("%02d.%02d", rev / 100, rev % 100);
    }

    /** The text padded with spaces or cut to the given length. */
    static String pad(String text, int length) {
        StringBuilder sb = new StringBuilder(text.length() > length ? text.substring(0, length) : text);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Reads a line ending in '\r' ('\n' is skipped); null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\r') {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            if (c != '\n') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Writes the whole answer with one write. */
    static void write(OutputStream out, String answer) throws IOException {
        out.write(answer.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static byte[] parseMac(String text) {
        if (!text.matches("\\p{XDigit}{2}(:\\p{XDigit}{2}){5}")) {
            throw new IllegalArgumentException("bad MAC " + text);
        }
        return HexFormat.ofDelimiter(":").parseHex(text);
    }

    private static int parseRevision(String text) {
        if (!text.matches("\\d{3,4}")) {
            throw new IllegalArgumentException("a revision has 3 or 4 digits: " + text);
        }
        return Integer.parseInt(text);
    }

    /** The default route's gateway from /proc/net/route, or 0.0.0.0. */
    private static byte[] defaultGateway() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 2 && f[1].equals("00000000") && f[2].matches("[0-9A-Fa-f]{8}")) {
                    int g = Integer.parseUnsignedInt(f[2], 16);
                    return new byte[] { (byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24) };
                }
            }
        } catch (IOException e) {
            // no route table: no gateway
        }
        return new byte[4];
    }
}
