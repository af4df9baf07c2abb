package com.braretec.lib.upnp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A UPnP device found by Discovery. Two devices are equal when their USNs are equal.
 */
public class Device {

    private InetAddress inetAddress;
    private String usn;
    private URL location;
    private DeviceDescription description = null;

    /**
     * Creates a device without description; updateDevice reads it.
     *
     * @param inetAddress
     *            the address that answered the search
     * @param usn
     *            the unique service name of the answer
     * @param location
     *            the URL of the device description
     */
    Device(InetAddress inetAddress, String usn, URL location) {
        this.inetAddress = inetAddress;
        this.usn = usn;
        this.location = location;
    }

    /**
     * @return the address that answered the search
     */
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    /**
     * @return the USN, e.g. "uuid:...-0200000000aa::urn:www-braretec-com:device:TUC:2"
     */
    public String getUsn() {
        return usn;
    }

    /**
     * @return the description read last
     */
    public DeviceDescription getDescription() {
        return description;
    }

    /**
     * Reads the description again from the device's LOCATION. The old description is kept when
     * this fails.
     *
     * @throws IOException
     *             if the device does not answer
     * @throws ParserConfigurationException
     * @throws SAXException
     *             if the description is not valid
     */
    public void updateDevice() throws IOException, ParserConfigurationException, SAXException {
        description = DeviceDescription.read(location);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Device) && usn.equals(((Device) obj).usn);
    }

    @Override
    public int hashCode() {
        return usn.hashCode();
    }

}
