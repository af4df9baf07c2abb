package com.braretec.lib.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The parts of a UPnP device description (root/device) that the library uses.
 */
public class DeviceDescription {

    /** Connect and read timeout in ms for the description */
    private static final int HTTP_TIMEOUT = 2000;

    private String friendlyName;

    /**
     * Creates a description.
     *
     * @param friendlyName
     *            the device's friendly name
     */
    DeviceDescription(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * @return the friendlyName of the device, "" if the description has none
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Reads the description over HTTP and parses it.
     *
     * @param location
     *            the LOCATION of the device's search answer
     * @return the description
     * @throws IOException
     *             if the device does not answer or not with HTTP 200
     * @throws ParserConfigurationException
     * @throws SAXException
     *             if the description is not valid
     */
    static DeviceDescription read(URL location) throws IOException, ParserConfigurationException, SAXException {
        URLConnection urlConnection = location.openConnection(Proxy.NO_PROXY);
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP location: " + location);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(HTTP_TIMEOUT);
        connection.setReadTimeout(HTTP_TIMEOUT);
        connection.setUseCaches(false);
        try {
            int code = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != code) {
                throw new IOException("HTTP " + code + " from " + location);
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a description document.
     */
    static DeviceDescription parse(InputStream in) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // reports fatal errors as exceptions only, without printing them
        builder.setErrorHandler(new DefaultHandler());
        Document document = builder.parse(in);

        Element device = getChild(document.getDocumentElement(), "device");
        if (null == device) {
            throw new SAXException("The description has no device element");
        }
        Element name = getChild(device, "friendlyName");
        return new DeviceDescription(null == name ? "" : name.getTextContent().trim());
    }

    /**
     * Returns the first child element with the given local name, or null.
     */
    private static Element getChild(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (Node.ELEMENT_NODE == child.getNodeType()) {
                String childName = null != child.getLocalName() ? child.getLocalName() : child.getNodeName();
                if (name.equals(childName)) {
                    return (Element) child;
                }
            }
        }
        return null;
    }

}
