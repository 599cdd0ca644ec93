package googlecloud.iotcore.pubsub;

/**
 * Listener of the messages received on the subscribed topics.
 */
public interface TopicListener {

	/**
	 * Called when a message is received.
	 * 
	 * @param topic topic the message was received on.
	 * @param data data received.
	 */
	void onDataReceived(String topic, byte[] data);
}
