import com.braretec.lib.tuc.TUCManager;
import com.braretec.lib.tuc.handler.TUCTCPControl;
import com.braretec.lib.tuc.handler.TUCUDPControl;
import com.braretec.lib.tuc.types.TUCDevice;

import java.util.List;
import java.util.Properties;

/**
 * Example for the usage of the TUC library: scans the network for TUCs and prints the stack
 * settings and the TCP configuration of each.
 *
 * Run with the single-file source launcher:
 * java -cp &lt;library classes and dependencies&gt; lib/example/TUCExample.java [password]
 *
 * The password is needed for the TCP configuration of devices that ask for a login.
 */
public class TUCExample {

    public static void main(String[] args) throws Exception {
        String password = args.length > 0 ? args[0] : "";

        Properties properties = TUCManager.getBuildProperties();
        System.out.println(properties.getProperty("name") + " " + properties.getProperty("version"));

        TUCManager manager = new TUCManager();
        List<TUCDevice> devices = TUCManager.scanDevices(3000);
        System.out.println("Found " + devices.size() + " device(s)");

        for (TUCDevice device : devices) {
            System.out.println();
            System.out.println("=== " + device);
            try {
                // stack settings over UDP
                TUCUDPControl udpControl = manager.getUDPControl(device);
                udpControl.updateTUCDevice();
                udpControl.addTUCSetting();
                System.out.println(device.getConfiguration());

                // configuration over TCP port 40000
                TUCTCPControl tcpControl = manager.getTCPControl(device);
                tcpControl.connect();
                try {
                    if (tcpControl.isLoginNeeded() && !tcpControl.login(password)) {
                        System.out.println("Login failed: wrong password");
                        continue;
                    }
                    System.out.println("--- TCP configuration");
                    System.out.println(tcpControl.getDeviceConfiguration());
                } finally {
                    tcpControl.disconnect();
                }
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
    }

}
