/*
 * Stand-in for the cloud's MQTT bridge, which can't be had here: an embedded Moquette broker on
 * 127.0.0.1 with a TLS port for devices and a plain port for the cloud side, where any MQTT client
 * can push a config or watch state and events. It checks no JWT: any password is let in.
 */
package bridge;

import io.moquette.broker.Server;

import java.io.IOException;
import java.util.Properties;

/**
 * Starts the stand-in bridge.
 */
public class MqttBridge {

	private static final String KEY_STORE = "stubs/bridge.jks"; //$NON-NLS-1$
	private static final String KEY_STORE_PASSWORD = "changeit"; //$NON-NLS-1$

	/**
	 * Starts the bridge on 127.0.0.1.
	 * 
	 * @param sslPort   TLS port, for devices.
	 * @param plainPort plain port, for the cloud side.
	 * @return the running broker.
	 * @throws IOException if the broker can't start.
	 */
	public static Server start(int sslPort, int plainPort) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("host", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("port", Integer.toString(plainPort)); //$NON-NLS-1$
		properties.setProperty("ssl_port", Integer.toString(sslPort)); //$NON-NLS-1$
		properties.setProperty("jks_path", KEY_STORE); //$NON-NLS-1$
		properties.setProperty("key_store_password", KEY_STORE_PASSWORD); //$NON-NLS-1$
		properties.setProperty("key_manager_password", KEY_STORE_PASSWORD); //$NON-NLS-1$
		properties.setProperty("allow_anonymous", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("persistence_enabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		Server server = new Server();
		server.startServer(properties);
		return server;
	}

	/**
	 * Starts the bridge on the given ports.
	 * 
	 * @param args TLS port and plain port.
	 * @throws IOException if the broker can't start.
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}
}
