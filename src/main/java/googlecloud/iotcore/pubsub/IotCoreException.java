package googlecloud.iotcore.pubsub;

/**
 * Thrown when a device or client operation fails.
 */
public class IotCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds an exception with the given message.
	 * 
	 * @param message message.
	 */
	public IotCoreException(String message) {
		super(message);
	}

	/**
	 * Builds an exception with the given cause.
	 * 
	 * @param cause cause.
	 */
	public IotCoreException(Throwable cause) {
		super(cause);
	}
}
