package googlecloud.iotcore;

import googlecloud.iotcore.pubsub.Client;
import googlecloud.iotcore.pubsub.ConnectOptions;
import googlecloud.iotcore.pubsub.IotCoreException;
import googlecloud.iotcore.pubsub.TopicListener;

/**
 * Device handle.
 */
public class Device {
	
	private static final String DEVICE_NOT_CONNECTED = "Device not connected.";
	private static final String DEVICE_ALREADY_CONNECTED = "Device already connected.";
	private static final String STATE_TOPIC = "state"; //$NON-NLS-1$
	private static final String CONFIG_TOPIC = "config"; //$NON-NLS-1$
	private static final String EVENTS_TOPIC = "events"; //$NON-NLS-1$
	
	private final Client client;
	private final ConnectOptions options;
	private ConfigListener listener;
	private boolean connected;

	/**
	 * Builds a new device with the given connect options.
	 * @param options options.
	 */
	public Device(ConnectOptions options) {
		this.options = options;
		this.client = new Client();
	}

	/**
	 * Sets the devices state.
	 * @param data data to send.
	 * @throws IotCoreException on error.
	 */
	public void setState(byte[] data) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		this.client.publish(this.options.buildTopic(STATE_TOPIC), data);
	}

	/**
	 * Sends an event to the cloud.
	 * @param data data to send.
	 * @throws IotCoreException on error.
	 */
	public void setEvent(byte[] data) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		this.client.publish(this.options.buildTopic(EVENTS_TOPIC), data);
	}
	
	/**
	 * Sends an event to the cloud.
	 * @param subEvent sub event (for example, "heartbeat").
	 * @param data data to send.
	 * @throws IotCoreException on error.
	 */
	public void setSubEvent(String subEvent, byte[] data) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		// Example: subEvent "heartbeat" with device id "d1" publishes to
		// "/devices/d1/events/heartbeat".
		this.client.publish(this.options.buildTopic(EVENTS_TOPIC + "/" + subEvent), data); //$NON-NLS-1$
	}

	/**
	 * Sets the config listener and subscribes to the config topic, at once if connected, else on
	 * connect. Does nothing if a listener is already set.
	 * @param listener listener.
	 */
	public void setConfigListener(ConfigListener listener) throws IotCoreException {
		// Later calls are ignored, even with a different listener. After clearConfigListener, a
		// new listener can be set, and the config topic is then subscribed again.
		if (this.listener == null) {
			this.listener = listener;
			this.client.setTopicListener(new TopicListener() {
				@Override
				public void onDataReceived(String topic, byte[] dataReceived) {
					// Only messages whose topic exactly matches this device's config topic reach
					// the listener. Anything else the client receives is ignored.
					if (topic.equals(Device.this.options.buildTopic(CONFIG_TOPIC))) {
						// The field is read once, so the null check and the call use the same
						// listener even if clearConfigListener runs in between.
						ConfigListener configListener = Device.this.listener;
						if (configListener != null) {
							configListener.onConfigChanged(dataReceived);
						}
					}
				}
			});
			// If the device is not connected yet, connect() subscribes.
			if (isConnected()) {
				this.client.subscribe(this.options.buildTopic(CONFIG_TOPIC));
			}
		}
	}
	
	/**
	 * Clears the config listener. This will NOT automatically disable config messages. 
	 */
	public void clearConfigListener() {
		this.listener = null;
	}

	/**
	 * Connects the device, and subscribes to the config topic if a config listener is set.
	 */
	public void connect() throws IotCoreException {
		if (isConnected()) {
			throw new IotCoreException(DEVICE_ALREADY_CONNECTED);
		}
		this.client.connect(this.options);
		this.connected = true;
		// Each connection starts with a clean session, so the config topic is subscribed again.
		if (this.listener != null) {
			this.client.subscribe(this.options.buildTopic(CONFIG_TOPIC));
		}
	}

	/**
	 * Disconnects the device.
	 */
	public void disconnect() throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		this.client.disconnect();
		this.connected = false;
	}

	/**
	 * Returns true if the device is connected, false otherwise.
	 */
	public boolean isConnected() {
		// The flag is refreshed from the client on every call. A connection dropped in the
		// background then reads as not connected, and connect() may be called again.
		this.connected = this.client.isConnected();
		return this.connected;
	}
}
