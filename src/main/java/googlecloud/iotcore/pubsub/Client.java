package googlecloud.iotcore.pubsub;

import java.util.Properties;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT-IotCore client.
 */
public class Client {

	private static final String CLIENT_NOT_CONNECTED = "Client not connected."; //$NON-NLS-1$
	private static final String CLIENT_ALREADY_CONNECTED = "Client already connected."; //$NON-NLS-1$
	private static final String NO_TOPIC_LISTENER = "No topic listener installed."; //$NON-NLS-1$
	private MqttClient client;
	private TopicListener listener;

	/**
	 * Returns true if the MQTT client is connected, false otherwise.
	 * 
	 * @return true if the MQTT client is connected, false otherwise.
	 */
	public boolean isConnected() {
		if (this.client == null) {
			return false;
		}
		return this.client.isConnected();
	}

	/**
	 * Connects to the IoTCore MQTT endpoint.
	 * 
	 * @param connectOptions connect options.
	 * @throws IotCoreException on error.
	 */
	public void connect(ConnectOptions connectOptions) throws IotCoreException {
		if (isConnected()) {
			throw new IotCoreException(CLIENT_ALREADY_CONNECTED);
		}
		try {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
			Properties sslProps = new Properties();
			sslProps.setProperty("com.ibm.ssl.protocol", "TLSv1.2"); //$NON-NLS-1$ //$NON-NLS-2$
			options.setSSLProperties(sslProps);
			options.setSocketFactory(connectOptions.getSslContext().getSocketFactory());
			// The username is a placeholder; the JWT is sent as the password.
			options.setUserName("unused"); //$NON-NLS-1$
			// A new JWT is signed on each connect, so its expiry counts from connection time.
			// Signing errors are caught below and wrapped.
			options.setPassword(connectOptions.getJWT());
			// Every connect builds a new MqttClient and replaces the previous one, closed first.
			if (this.client != null) {
				this.client.close();
			}
			this.client = new MqttClient(connectOptions.buildServerAddress(),
					connectOptions.buildMqttClientId());
			MqttCallback callback = new MqttCallback() {
				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					// Messages that arrive while no listener is set, or after it is set to null,
					// are dropped.
					if (Client.this.listener == null) {
						return;
					}
					Client.this.listener.onDataReceived(topic, message.getPayload());
				}
				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {}
				@Override
				public void connectionLost(Throwable cause) {
					// A lost connection is only printed here. isConnected then reports false, and
					// a fresh connect is needed before publishing again.
					cause.printStackTrace();
				}
			};
			this.client.setCallback(callback);
			// Clean session is left at the MQTT default (true), so subscriptions from an earlier
			// connection are not carried over to this one.
			this.client.connect(options);
		} catch (Throwable e) {
			throw new IotCoreException(e);
		}
	}

	/**
	 * Disconnects from the IotCore MQTT endpoint.
	 * 
	 * @throws IotCoreException on error.
	 */
	public void disconnect() throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		try {
			this.client.disconnect();
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}

	/**
	 * Subscribes to a topic on the IotCore MQTT endpoint.
	 * Note that a listener must be set BEFORE subscribing.
	 * 
	 * @param topic topic.
	 * @throws IotCoreException on error.
	 */
	public void subscribe(String topic) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		// A subscription without a listener would have its messages dropped by the callback, so
		// this order is enforced.
		if (this.listener == null) {
			throw new IotCoreException(NO_TOPIC_LISTENER);
		}
		try {
			// QoS 0 means at most once: a config message lost in transit is not resent.
			this.client.subscribe(topic, 0);
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}
	
	/**
	 * Unsubscribes from a topic on the IotCore MQTT endpoint.
	 * 
	 * @param topic topic.
	 * @throws IotCoreException on error.
	 */
	public void unsubscribe(String topic) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		try {
			this.client.unsubscribe(topic);
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}

	/**
	 * Publishes to a topic on the IotCore MQTT endpoint.
	 * 
	 * @param topic topic.
	 * @param data data to send.
	 * @throws IotCoreException on error.
	 */
	public void publish(String topic, byte[] data) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		try {
			// QoS 0 and not retained: delivery is not confirmed, and the broker keeps no copy for
			// later subscribers.
			this.client.publish(topic, data, 0, false);
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}

	/**
	 * Sets the topic listener. Setting to null disables.
	 * 
	 * @param listener listener.
	 */
	public void setTopicListener(TopicListener listener) {
		this.listener = listener;
	}
}
