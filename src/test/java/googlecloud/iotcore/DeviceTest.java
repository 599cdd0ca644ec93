/*
 * Runs an embedded MQTT broker with a TLS port for devices and a plain port for a cloud-side MQTT
 * client, and checks Device and Client end to end through it. The broker and the cloud client are
 * started once, shared by every test and stopped after the last. The cloud client queues each
 * message under /devices/d1/ as "topic payload", so tests can assert what d1 published and in
 * which order. Every wait goes through take, which fails the test after ten seconds instead of
 * hanging.
 */
package googlecloud.iotcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bridge.MqttBridge;

import com.microej.signature.Signer;

import googlecloud.iotcore.pubsub.Client;
import googlecloud.iotcore.pubsub.ConnectOptions;
import googlecloud.iotcore.pubsub.IotCoreException;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests Device and Client against the stand-in bridge, with a plain MQTT client as the cloud.
 */
public class DeviceTest {

	private static final String CONFIG = "/devices/d1/config"; //$NON-NLS-1$
	/**
	 * Filled on the MQTT callback thread and read on the test thread; the blocking queue hands
	 * messages across threads in arrival order.
	 */
	private static final BlockingQueue<String> cloudReceived = new LinkedBlockingQueue<>();
	private static int sslPort;
	private static Server bridge;
	private static MqttClient cloud;

	@BeforeClass
	public static void startBridge() throws Exception {
		// The probe socket is closed before the broker binds, so the port is free but not
		// reserved.
		sslPort = freePort();
		int plainPort = freePort();
		bridge = MqttBridge.start(sslPort, plainPort);
		// MemoryPersistence keeps the Paho client from writing session files to disk.
		cloud = new MqttClient("tcp://127.0.0.1:" + plainPort, "cloud", new MemoryPersistence()); //$NON-NLS-1$ //$NON-NLS-2$
		cloud.connect();
		// The wildcard matches state, events and events/heartbeat alike, and also the configs the
		// cloud itself publishes to d1.
		cloud.subscribe("/devices/d1/#", (topic, message) -> cloudReceived.add(topic + ' ' + new String(message.getPayload(), StandardCharsets.UTF_8))); //$NON-NLS-1$
	}

	@AfterClass
	public static void stopBridge() throws Exception {
		// Disconnecting before stopping the broker lets the client close while its connection is
		// still up.
		cloud.disconnect();
		bridge.stopServer();
	}

	@Test
	public void deviceReportsAndReceivesConfigs() throws Exception {
		Device device = new Device(options("d1", sslPort)); //$NON-NLS-1$
		device.connect();
		device.setState(bytes("on")); //$NON-NLS-1$
		device.setEvent(bytes("hello")); //$NON-NLS-1$
		device.setSubEvent("heartbeat", bytes("beat")); //$NON-NLS-1$ //$NON-NLS-2$
		// These asserts expect the cloud to get the three messages in the order the device sent
		// them.
		assertEquals("/devices/d1/state on", take(cloudReceived)); //$NON-NLS-1$
		assertEquals("/devices/d1/events hello", take(cloudReceived)); //$NON-NLS-1$
		assertEquals("/devices/d1/events/heartbeat beat", take(cloudReceived)); //$NON-NLS-1$
		BlockingQueue<String> configs = new LinkedBlockingQueue<>();
		device.setConfigListener(data -> configs.add(new String(data, StandardCharsets.UTF_8)));
		cloud.publish(CONFIG, bytes("c1"), 0, false); //$NON-NLS-1$
		assertEquals("c1", take(configs)); //$NON-NLS-1$
		// After clearing, c2 must not reach configs; this is checked once the marker shows that c2
		// has passed.
		device.clearConfigListener();
		cloud.publish(CONFIG, bytes("c2"), 0, false); //$NON-NLS-1$
		BlockingQueue<String> later = new LinkedBlockingQueue<>();
		device.setConfigListener(data -> later.add(new String(data, StandardCharsets.UTF_8)));
		// The marker is published after c2 on the same topic, so once it arrives c2 has already
		// been delivered or dropped.
		cloud.publish(CONFIG, bytes("marker"), 0, false); //$NON-NLS-1$
		// c2 reaches the new listener or nobody, depending on when it arrives; the marker comes last.
		while (!"marker".equals(take(later))) { //$NON-NLS-1$
			// skip c2
		}
		// c1 was already taken, so anything left here would be c2 reaching the cleared listener.
		assertTrue(configs.isEmpty());
		device.disconnect();
		assertFalse(device.isConnected());
	}

	@Test
	public void deviceSubscribesConfigOnEachConnect() throws Exception {
		Device device = new Device(options("d4", sslPort)); //$NON-NLS-1$
		BlockingQueue<String> configs = new LinkedBlockingQueue<>();
		// The listener is set once before the first connect; each round expects the config to
		// arrive again after a reconnect.
		device.setConfigListener(data -> configs.add(new String(data, StandardCharsets.UTF_8)));
		for (String config : new String[] { "c1", "c2" }) { //$NON-NLS-1$ //$NON-NLS-2$
			device.connect();
			cloud.publish("/devices/d4/config", bytes(config), 0, false); //$NON-NLS-1$
			assertEquals(config, take(configs));
			device.disconnect();
		}
	}

	@Test
	public void deviceRejectsWrongConnectionStates() throws Exception {
		Device device = new Device(options("d3", sslPort)); //$NON-NLS-1$
		assertEquals("Device not connected.", assertThrows(IotCoreException.class, () -> device.setState(bytes("on"))).getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Device not connected.", assertThrows(IotCoreException.class, device::disconnect).getMessage()); //$NON-NLS-1$
		device.connect();
		assertEquals("Device already connected.", assertThrows(IotCoreException.class, device::connect).getMessage()); //$NON-NLS-1$
		device.disconnect();
		// No process listens on a fresh free port, so connect must fail and leave the device
		// disconnected.
		Device nowhere = new Device(options("d3", freePort())); //$NON-NLS-1$
		assertThrows(IotCoreException.class, nowhere::connect);
		assertFalse(nowhere.isConnected());
	}

	@Test
	public void clientSubscribesAndUnsubscribes() throws Exception {
		Client client = new Client();
		client.connect(options("d2", sslPort)); //$NON-NLS-1$
		assertEquals("No topic listener installed.", assertThrows(IotCoreException.class, () -> client.subscribe("/a")).getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		client.setTopicListener((topic, data) -> received.add(topic + ' ' + new String(data, StandardCharsets.UTF_8)));
		client.subscribe("/a"); //$NON-NLS-1$
		client.subscribe("/b"); //$NON-NLS-1$
		// The client is subscribed to /a, so it receives its own publish back.
		client.publish("/a", bytes("1")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("/a 1", take(received)); //$NON-NLS-1$
		client.unsubscribe("/a"); //$NON-NLS-1$
		// The next take being "/b 3" shows that "/a 2" never arrived, given in-order delivery.
		cloud.publish("/a", bytes("2"), 0, false); //$NON-NLS-1$ //$NON-NLS-2$
		cloud.publish("/b", bytes("3"), 0, false); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("/b 3", take(received)); //$NON-NLS-1$
		client.disconnect();
	}

	/**
	 * Each call generates a new RSA key pair and uses the default SSLContext.
	 */
	private static ConnectOptions options(String deviceId, int port) throws Exception {
		return new ConnectOptions().setServerHost("localhost").setServerPort(port).setProjectId("p") //$NON-NLS-1$ //$NON-NLS-2$
				.setCloudRegion("r").setRegistryId("g").setDeviceId(deviceId) //$NON-NLS-1$ //$NON-NLS-2$
				.setSslContext(SSLContext.getDefault()).setJWTSessionPeriod(60)
				.setJWTSigner(new Signer(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate())); //$NON-NLS-1$
	}

	private static String take(BlockingQueue<String> queue) throws InterruptedException {
		// poll returns null after ten seconds, and assertNotNull turns that into a test failure.
		String message = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull(message);
		return message;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static int freePort() throws Exception {
		// Port 0 makes the operating system pick a free port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
