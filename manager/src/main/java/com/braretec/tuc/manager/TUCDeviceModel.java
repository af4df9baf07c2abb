/*
 * Row model for one discovered device, wrapping either a TUCDevice or a UPnP Device. Each device
 * setter stores the device and calls updateModel, which pings the address with a 200 ms timeout
 * and refreshes the observable name and IP properties. equals matches raw device objects, also
 * across the two device kinds by InetAddress, and compareTo orders models by their IP text.
 */
package com.braretec.tuc.manager;

import com.braretec.lib.tuc.types.TUCDevice;
import com.braretec.lib.upnp.Device;

import java.io.IOException;
import java.net.InetAddress;

import javafx.beans.property.SimpleStringProperty;

public class TUCDeviceModel implements Comparable<TUCDeviceModel> {
	private TUCDevice tucDevice;
	private Device tucUpnpDevice;
	private boolean reachable = false;

	private DeviceInfo info;

	private SimpleStringProperty name = new SimpleStringProperty();
	private SimpleStringProperty ipAddress = new SimpleStringProperty();

	public TUCDeviceModel(TUCDevice tucDevice) {
		setTucDevice(tucDevice);
	}

	public TUCDeviceModel(Device tucUpnp) {
		setTucUpnpDevice(tucUpnp);
	}

	private String inetAddressToString(InetAddress addr) {
		String ret = "Unassigned IP";
		if( null != addr && !addr.isAnyLocalAddress() ) {
			ret = addr.getHostAddress();
		}
		return ret;
	}

	/**
	 * The TUCDevice wins if both are set. Only the UPnP branch depends on reachability and shows
	 * "unknown" when the ping fails. An IOException is logged and leaves reachable and both
	 * properties at their previous values.
	 */
	public void updateModel() {
		try {
			if( tucDevice != null ) {
				// isReachable blocks for up to 200 ms on the calling thread, and this includes
				// construction.
				setReachable( tucDevice.getInetAddress().isReachable(200) );
				name.set( tucDevice.getName() );
				ipAddress.set( inetAddressToString(tucDevice.getInetAddress()) );
			} else if( tucUpnpDevice != null ) {
				setReachable( tucUpnpDevice.getInetAddress().isReachable(200) );
				if( isReachable() ) {
					name.set(tucUpnpDevice.getDescription().getFriendlyName());
				} else {
					name.set( "unknown" );
				}
				ipAddress.set( inetAddressToString(tucUpnpDevice.getInetAddress() ));
			}
			if( TUCConfigManager.getLogger().isDebugEnabled() ) {
				TUCConfigManager.getLogger().debug(name.getValue() + " reachable: " + isReachable());
			}
		} catch (IOException e) {
			TUCConfigManager.getLogger().warn(e.getMessage(), e);
		}
	}

	public SimpleStringProperty nameProperty() {
	    return name ;
	}

	public SimpleStringProperty ipAddressProperty() {
	    return ipAddress ;
	}

	public TUCDevice getTucDevice() {
		return tucDevice;
	}

	public void setTucDevice(TUCDevice tucDevice) {
		this.tucDevice = tucDevice;
		updateModel();
	}

	public Device getTucUpnpDevice() {
		return tucUpnpDevice;
	}

	public void setTucUpnpDevice(Device tucUpnpDevice) {
		this.tucUpnpDevice = tucUpnpDevice;
		updateModel();
	}

	@Override
	public boolean equals(Object obj) {
		// Only raw device objects are matched by content; another TUCDeviceModel falls through to
		// Object identity.
		if( TUCDevice.class.isInstance(obj) ) {
			if( null != getTucDevice() ) {
				return getTucDevice().equals(obj);
			} else {
				// A UPnP-backed model equals a TUCDevice that has the same InetAddress.
				return getTucUpnpDevice().getInetAddress().equals(((TUCDevice) obj).getInetAddress());
			}
		} else if( Device.class.isInstance(obj) ) {
			if( null != getTucUpnpDevice() ) {
				return getTucUpnpDevice().equals(obj);
			} else {
				Device device = (Device) obj;
				return getTucDevice().getInetAddress().equals(device.getInetAddress());
			}
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * A TUCDevice gives "IP (MAC)"; a UPnP device gives only its host name, which can trigger a
	 * reverse DNS lookup.
	 */
	public String getDeviceInformation() {
		if( null != tucDevice ) {
			return tucDevice.getIPAddress() + " (" + tucDevice.getMacAddressString() + ")";
		} else if( null != tucUpnpDevice ) {
			return tucUpnpDevice.getInetAddress().getHostName();
		} else {
			return "unknown";
		}
	}

	public String getProperties() {
		return ipAddressProperty().getValue() + " - " + nameProperty().getValue();
	}

	public String getIpAddress() {
		return ipAddressProperty().getValue();
	}

	public DeviceInfo getInfo() {
		return info;
	}

	public void setInfo(DeviceInfo info) {
		this.info = info;
	}

	public boolean isReachable() {
		return reachable;
	}

	public void setReachable(boolean reachable) {
		this.reachable = reachable;
	}

	@Override
	public int compareTo(TUCDeviceModel o) {
		if( null != this.ipAddress && null != this.ipAddress.get() ) {
			if( null == o.ipAddress || null == o.ipAddress.get() ) {
				return 1;
			}
		} else {
			return (null == o.ipAddress || null == o.ipAddress.get()) ? 0 : -1;
		}
		return this.ipAddress.get().compareTo(o.ipAddress.get());
	}
}
