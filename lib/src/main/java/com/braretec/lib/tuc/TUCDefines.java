package com.braretec.lib.tuc;

/**
 * This class defines constants used in the communication between host and client.
 */
public class TUCDefines {
	
	/** This error code is not specified */
	public static final int ERROR = 1;
	/** Response from client was unknown */
	public static final int UNKONW_TUC_ANSWER = 2;
	/** Response from client was not as expected */
	public static final int WRONG_TUC_ANSWER = 3;
	/** One or more parameters are wrong */
	public static final int WRONG_PARAMETER = 4;
	/** The command is not supported in the actual mode */
	public static final int  COMMAND_NOT_SUPPORTED = 5;
	/** Password is wrong */
	public static final int  WRONG_PASSWORD = 6;
	/** The answer from the client takes too long */
	public static final int  CONNECTION_TIMEOUT = 7;
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants for API access 

	/** Port 0 of a TUC */ 
	public static final int PORT_0 = 0;
	/** Port 1 of a TUC */ 
	public static final int PORT_1 = 1;

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants for commands 
	
	/** Type is GPIO */
	public static final String TYPE_GPIO = "GPIO";
	/** Type is UART */
	public static final String TYPE_UART = "UART";

	/** IP is set by DHCP */
	public static final String DHCP = "DHCP";
	/** IP is set statically */
	public static final String STATIC = "STATIC";

	/** one stop bit */
	public static final int STOPBIT_1 = 1;
	/** two stop bits */
	public static final int STOPBIT_2 = 2;
	
	/** 5 data bits */
	public static final int DATASIZE_5 = 5;
	/** 6 data bits */
	public static final int DATASIZE_6 = 6;
	/** 7 data bits */
	public static final int DATASIZE_7 = 7;
	/** 8 data bits */
	public static final int DATASIZE_8 = 8;

	/** no flow control */
	public static final String FLOWCONTROL_NONE = "NONE";
	/** hardware flow control */
	public static final String FLOWCONTROL_HARDWARE = "HARDWARE";
	
	/** no parity */
	public static final String PARITY_NONE = "NONE";
	/** odd parity */
	public static final String PARITY_ODD = "ODD";
	/** even parity */
	public static final String PARITY_EVEN = "EVEN";
	/** mark parity */
	public static final String PARITY_MARK = "MARK";
	/** space parity */
	public static final String PARITY_SPACE = "SPACE";
	
	/** telnet protocol */
	public static final String PROTOCOL_TELNET = "TELNET";
	/** raw protocol */
	public static final String PROTOCOL_RAW = "RAW";
	/** aes protocol */
	public static final String PROTOCOL_AES = "AES";

	/** TCP Server */
	public static final String TCP_SERVER = "SERVER";
	/** TCP Client */
	public static final String TCP_CLIENT = "CLIENT";
	
	/** Baudrate 1024000 */
	public static final int BAUDRATE_1024000 = 1024000;
	/** Baudrate 460800 */
	public static final int BAUDRATE_460800 = 460800;
	/** Baudrate 230400 */
	public static final int BAUDRATE_230400 = 230400;
	/** Baudrate 115200 */
	public static final int BAUDRATE_115200 = 115200;
	/** Baudrate 57600 */
	public static final int BAUDRATE_57600 = 57600;
	/** Baudrate 38400 */
	public static final int BAUDRATE_38400 = 38400;
	/** Baudrate 19200 */
	public static final int BAUDRATE_19200 = 19200;
	/** Baudrate 14400 */
	public static final int BAUDRATE_14400 = 14400;
	/** Baudrate 9600 */
	public static final int BAUDRATE_9600 = 9600;
	/** Baudrate 4800 */
	public static final int BAUDRATE_4800 = 4800;
	/** Baudrate 2400 */
	public static final int BAUDRATE_2400 = 2400;
	/** Baudrate 1200 */
	public static final int BAUDRATE_1200 = 1200;
	/** Baudrate 600 */
	public static final int BAUDRATE_600 = 600;
	/** Baudrate 300 */
	public static final int BAUDRATE_300 = 300;
	/** Baudrate 110 */
	public static final int BAUDRATE_110 = 110;

}
