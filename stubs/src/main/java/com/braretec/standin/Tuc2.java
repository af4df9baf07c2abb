/*
 * Stand-in for TUC hardware. TUC devices are hardware and are not rebuilt: this program plays one
 * TUC device in the private test network (stubs/testnet.sh). One process is one device.
 */
package com.braretec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

/**
 * The TUC2 parts: SSDP answers on 239.255.255.250:1900, the HTTP server on port 80 and the info
 * and flash protocol on TCP port 40001.
 */
final class Tuc2 {

    private static final String DEVICE_TYPE = "urn:www-braretec-com:device:TUC:2";

    private final TUCStandIn dev;
    private final String uuid;
    private final MulticastSocket ssdp;
    private final HttpServer http;
    private final ServerSocket flashServer;

    /** The flash begun with UPDATE: null name when none. */
    private String updateName;
    private int updateRevision;
    private int lastMetlet;
    private ByteArrayOutputStream updateImage = new ByteArrayOutputStream();

    Tuc2(TUCStandIn dev) throws IOException {
        this.dev = dev;
        uuid = "uuid:b7a1d5e0-7c2b-11e5-8000-" + TUCStandIn.hex(dev.mac);
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900), dev.netIf);
        http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/description.xml", this::description);
        http.createContext("/", this::page);
        flashServer = new ServerSocket();
        flashServer.setReuseAddress(true);
        flashServer.bind(new InetSocketAddress(40001));
    }

    void start() {
        http.start();
        TUCStandIn.thread("ssdp-1900", this::ssdpLoop);
        TUCStandIn.thread("tcp-40001", () -> {
            while (true) {
                try {
                    Socket socket = flashServer.accept();
                    TUCStandIn.thread("tcp-40001-client", () -> serve(socket));
                } catch (IOException e) {
                    dev.log("TCP 40001: " + e);
                }
            }
        });
    }

    /*
     * SSDP
     */

    private void ssdpLoop() {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String text = new String(buf, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = null;
                for (String line : text.split("\r?\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        st = line.substring(3).trim();
                    }
                }
                dev.log("SSDP M-SEARCH " + st + " from " + packet.getAddress().getHostAddress());
                if (DEVICE_TYPE.equals(st) || "ssdp:all".equals(st)) {
                    String answer = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://" + TUCStandIn.ipText(dev.ownIp) + ":80/description.xml\r\n"
                        + "SERVER: Linux/5 UPnP/1.0 TUCStandIn/1.0\r\n"
                        + "ST: " + DEVICE_TYPE + "\r\n"
                        + "USN: " + uuid + "::" + DEVICE_TYPE + "\r\n"
                        + "\r\n";
                    byte[] data = answer.getBytes(StandardCharsets.ISO_8859_1);
                    ssdp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                dev.log("SSDP: " + e);
            }
        }
    }

    /*
     * HTTP
     */

    private void description(HttpExchange exchange) throws IOException {
        dev.log("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String xml;
        synchronized (dev) {
            xml = "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>" + DEVICE_TYPE + "</deviceType>\n"
                + "<friendlyName>" + escape(dev.settings.name) + "</friendlyName>\n"
                + "<manufacturer>BRARETEC</manufacturer>\n"
                + "<modelName>" + escape(dev.hwName) + "</modelName>\n"
                + "<modelNumber>" + TUCStandIn.revText(dev.hwRev) + "</modelNumber>\n"
                + "<serialNumber>" + escape(dev.serial) + "</serialNumber>\n"
                + "<UDN>" + uuid + "</UDN>\n"
                + "<presentationURL>http://" + TUCStandIn.ipText(dev.ownIp) + ":80/</presentationURL>\n"
                + "</device>\n"
                + "</root>\n";
        }
        respond(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    private void page(HttpExchange exchange) throws IOException {
        dev.log("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TUC\"");
            respond(exchange, 401, "text/plain; charset=utf-8", "401 Unauthorized\n");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/") && !path.equals("/index.html")) {
            respond(exchange, 404, "text/plain; charset=utf-8", "404 Not Found\n");
            return;
        }
        String html;
        synchronized (dev) {
            html = "<!DOCTYPE html>\n<html><head><title>" + escape(dev.settings.name) + "</title></head><body>\n"
                + "<h1>" + escape(dev.settings.name) + "</h1>\n<table>\n"
                + row("MAC", TUCStandIn.macText(dev.mac))
                + row("IP", TUCStandIn.ipText(dev.network()[0]))
                + row("Firmware", dev.fwName + " " + TUCStandIn.revText(dev.fwRev))
                + row("Hardware", dev.hwName + " " + TUCStandIn.revText(dev.hwRev))
                + row("Serial number", dev.serial)
                + row("Boot loader", dev.bootloader ? "yes" : "no")
                + "</table>\n</body></html>\n";
        }
        respond(exchange, 200, "text/html; charset=utf-8", html);
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return login.equals(dev.httpUser + ":" + dev.httpPassword);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void respond(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String row(String key, String value) {
        return "<tr><th>" + key + "</th><td>" + escape(value) + "</td></tr>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /*
     * TCP 40001
     */

    private void serve(Socket socket) {
        String peer = socket.getInetAddress().getHostAddress();
        dev.log("TCP 40001 connect from " + peer);
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = TUCStandIn.readLine(in)) != null) {
                String answer = handle(line);
                if (!line.startsWith("METLET ") || answer.equals(TUCStandIn.UPA)) {
                    dev.log("TCP 40001 " + (line.length() > 60 ? line.substring(0, 60) + "..." : line) + " -> "
                        + answer.replace('\r', ' ').trim());
                }
                TUCStandIn.write(out, answer);
            }
        } catch (IOException e) {
            dev.log("TCP 40001 " + peer + ": " + e.getMessage());
        }
    }

    private String handle(String line) {
        String[] p = line.split(" ", 3);
        synchronized (dev) {
            switch (p[0]) {
            case "INFO":
                return "FWNAME " + dev.fwName + "\r" + String.format("FWREV %04d\r", dev.fwRev) + "HWNAME "
                    + dev.hwName + "\r" + String.format("HWREV %04d\r", dev.hwRev) + "SERIAL " + dev.serial + "\r"
                    + TUCStandIn.OK;
            case "UPDATE":
                if (p.length < 3 || !(p[1].equals("-") || p[1].matches("\\d{1,4}")) || p[2].trim().isEmpty()) {
                    return TUCStandIn.UPA;
                }
                updateRevision = p[1].equals("-") ? -1 : Integer.parseInt(p[1]);
                updateName = p[2].trim();
                updateImage = new ByteArrayOutputStream();
                lastMetlet = 0;
                dev.bootloader = true;
                dev.log("boot loader: waiting for " + updateName + " " + p[1]);
                return TUCStandIn.OK;
            case "METLET":
                return metlet(p);
            case "START":
                if (updateName == null) {
                    return TUCStandIn.UPA;
                }
                dev.flashed(updateImage.toByteArray(), updateName, updateRevision);
                updateName = null;
                return TUCStandIn.OK;
            default:
                return TUCStandIn.UPA;
            }
        }
    }

    /** METLET n hex: n == last + 1 appends, n == last is a resend. */
    private String metlet(String[] p) {
        if (updateName == null || p.length != 3 || !p[1].matches("\\d{1,9}")) {
            return TUCStandIn.UPA;
        }
        int n = Integer.parseInt(p[1]);
        byte[] data;
        try {
            data = HexFormat.of().parseHex(p[2].trim());
        } catch (IllegalArgumentException e) {
            return TUCStandIn.UPA;
        }
        if (n == lastMetlet + 1) {
            updateImage.writeBytes(data);
            lastMetlet = n;
            return TUCStandIn.OK;
        }
        return n == lastMetlet && n > 0 ? TUCStandIn.OK : TUCStandIn.UPA;
    }
}
