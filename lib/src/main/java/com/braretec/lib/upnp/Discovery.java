package com.braretec.lib.upnp;

import com.braretec.lib.network.NetworkHelper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Searches UPnP devices with SSDP: an M-SEARCH goes out through every IPv4 address of every
 * started network interface (and, with IPv6 enabled, to [FF02::C] through every interface), the
 * answers are collected until the timeout, and the description of each device is read from its
 * LOCATION.
 */
public class Discovery {

    private static Logger logger = LoggerFactory.getLogger(Discovery.class);

    private static final String SSDP_ADDRESS_IPV4 = "239.255.255.250";
    private static final String SSDP_ADDRESS_IPV6 = "FF02::C";
    private static final int SSDP_PORT = 1900;
    /** Seconds a device may wait before it answers */
    private static final int MX = 2;
    private static final int RECV_LENGTH = 2048;

    private int timeout;
    private String[] searchTargets;
    private boolean ipv6Enabled = false;

    /**
     * Creates a discovery.
     *
     * @param timeoutMs
     *            time in ms to collect answers
     * @param searchTargets
     *            the search targets (ST), e.g. "urn:www-braretec-com:device:TUC:2" or "ssdp:all"
     */
    public Discovery(int timeoutMs, String[] searchTargets) {
        this.timeout = timeoutMs;
        this.searchTargets = searchTargets;
    }

    /**
     * @param ipv6Enabled
     *            true to search on [FF02::C] as well
     */
    public void setIpv6Enabled(boolean ipv6Enabled) {
        this.ipv6Enabled = ipv6Enabled;
    }

    /**
     * Searches the devices. Only answers whose ST is one of the search targets count (any answer
     * for "ssdp:all"), one device per USN (the first answer, but an IPv4 answer before an IPv6
     * one). A device whose description cannot be read is left out. An interface or address that
     * cannot send is skipped.
     *
     * @return the devices found, with their descriptions
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public List<Device> discover() throws IOException, ParserConfigurationException, SAXException {
        Map<String, Device> devices = new LinkedHashMap<String, Device>();

        Selector selector = Selector.open();
        try {
            InetSocketAddress groupIpv4 = new InetSocketAddress(InetAddress.getByName(SSDP_ADDRESS_IPV4), SSDP_PORT);
            for (NetworkInterface netIf : NetworkHelper.getStartedNetworkInterfaces()) {
                boolean hasIpv6 = false;
                for (InetAddress addr : Collections.list(netIf.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        search(selector, StandardProtocolFamily.INET, new InetSocketAddress(addr, 0), netIf, groupIpv4, SSDP_ADDRESS_IPV4 + ":" + SSDP_PORT);
                    } else if (addr instanceof Inet6Address) {
                        hasIpv6 = true;
                    }
                }
                if (ipv6Enabled && hasIpv6) {
                    try {
                        InetAddress group = Inet6Address.getByAddress(null, InetAddress.getByName(SSDP_ADDRESS_IPV6).getAddress(), netIf);
                        search(selector, StandardProtocolFamily.INET6, null, netIf, new InetSocketAddress(group, SSDP_PORT), "[" + SSDP_ADDRESS_IPV6 + "]:" + SSDP_PORT);
                    } catch (IOException e) {
                        logger.debug("No IPv6 search on " + netIf.getName() + ": " + e.getMessage());
                    }
                }
            }
            collect(selector, devices);
        } finally {
            for (SelectionKey key : selector.keys()) {
                key.channel().close();
            }
            selector.close();
        }

        List<Device> result = new ArrayList<Device>();
        for (Device device : devices.values()) {
            try {
                device.updateDevice();
                result.add(device);
            } catch (IOException | SAXException e) {
                logger.warn("Cannot read the description of " + device.getUsn() + ": " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Opens a channel, sends the M-SEARCH for each target through it and registers it for the
     * answers. A channel that fails is closed and skipped.
     */
    private void search(Selector selector, ProtocolFamily family, SocketAddress bindAddress, NetworkInterface netIf, InetSocketAddress group, String host) {
        DatagramChannel channel = null;
        try {
            channel = DatagramChannel.open(family);
            channel.bind(bindAddress);
            channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, netIf);
            channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 2);
            for (String target : searchTargets) {
                String request = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + host + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + MX + "\r\n"
                    + "ST: " + target + "\r\n"
                    + "\r\n";
                channel.send(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)), group);
            }
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
        } catch (IOException | RuntimeException e) {
            logger.debug("No search through " + (null != bindAddress ? bindAddress : netIf.getName()) + ": " + e.getMessage());
            if (null != channel) {
                try {
                    channel.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Reads the answers on all registered channels until the timeout.
     */
    private void collect(Selector selector, Map<String, Device> devices) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(RECV_LENGTH);
        long end = System.currentTimeMillis() + timeout;
        long remaining = timeout;
        while (remaining > 0 && !selector.keys().isEmpty()) {
            selector.select(remaining);
            Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                iterator.remove();
                DatagramChannel channel = (DatagramChannel) key.channel();
                SocketAddress sender;
                buffer.clear();
                try {
                    sender = channel.receive(buffer);
                } catch (IOException e) {
                    key.cancel();
                    channel.close();
                    continue;
                }
                if (sender instanceof InetSocketAddress) {
                    String answer = new String(buffer.array(), 0, buffer.position(), StandardCharsets.ISO_8859_1);
                    addDevice(answer, ((InetSocketAddress) sender).getAddress(), devices);
                }
            }
            remaining = end - System.currentTimeMillis();
        }
    }

    /**
     * Adds the device of a search answer unless its USN is known already.
     */
    private void addDevice(String answer, InetAddress address, Map<String, Device> devices) {
        String[] lines = answer.split("\r?\n");
        if (!lines[0].toUpperCase(Locale.ROOT).matches("HTTP/1\\.[01] 200( .*)?")) {
            return;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String usn = headers.get("USN");
        String location = headers.get("LOCATION");
        if (null == usn || usn.isEmpty() || null == location || !isSearched(headers.get("ST"))) {
            return;
        }
        // the first answer counts, but an IPv4 answer replaces an IPv6 one
        Device known = devices.get(usn);
        if (null != known && !(known.getInetAddress() instanceof Inet6Address && address instanceof Inet4Address)) {
            return;
        }
        try {
            URL url = new URI(location).toURL();
            devices.put(usn, new Device(address, usn, url));
        } catch (Exception e) {
            logger.warn("Wrong LOCATION " + location + " from " + address.getHostAddress());
        }
    }

    /**
     * @return true if the search target of an answer is one of the searched ones
     */
    private boolean isSearched(String st) {
        for (String target : searchTargets) {
            if ("ssdp:all".equalsIgnoreCase(target) || target.equalsIgnoreCase(st)) {
                return true;
            }
        }
        return false;
    }

}
