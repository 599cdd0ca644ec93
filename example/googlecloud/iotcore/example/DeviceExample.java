package googlecloud.iotcore.example;

import com.microej.signature.Signer;

import googlecloud.iotcore.Device;
import googlecloud.iotcore.pubsub.ConnectOptions;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Connects a device, reports its state, sends an event and a heartbeat sub-event, prints each config
 * it receives, and disconnects on Enter or at the end of input.
 */
public class DeviceExample {

	private static final String CONFIG_RECEIVED = "Config received: "; //$NON-NLS-1$
	private static final String HEARTBEAT = "heartbeat"; //$NON-NLS-1$

	/**
	 * Runs the example.
	 * 
	 * @param args host, port, trust store, device id, state and event.
	 * @throws Exception on error.
	 */
	public static void main(String[] args) throws Exception {
		KeyStore trustStore = KeyStore.getInstance("JKS"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(args[2])) {
			trustStore.load(in, null);
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trustStore);
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2"); //$NON-NLS-1$
		sslContext.init(null, trust.getTrustManagers(), null);
		Signer signer = new Signer(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()); //$NON-NLS-1$
		ConnectOptions options = new ConnectOptions().setServerHost(args[0]).setServerPort(Integer.parseInt(args[1]))
				.setProjectId("example-project").setCloudRegion("example-region") //$NON-NLS-1$ //$NON-NLS-2$
				.setRegistryId("example-registry").setDeviceId(args[3]).setSslContext(sslContext) //$NON-NLS-1$
				.setJWTSessionPeriod(3600).setJWTSigner(signer);
		Device device = new Device(options);
		device.connect();
		device.setConfigListener(data -> System.out.println(CONFIG_RECEIVED + new String(data, StandardCharsets.UTF_8)));
		device.setState(args[4].getBytes(StandardCharsets.UTF_8));
		device.setEvent(args[5].getBytes(StandardCharsets.UTF_8));
		device.setSubEvent(HEARTBEAT, new byte[0]);
		System.in.read();
		device.disconnect();
	}
}
