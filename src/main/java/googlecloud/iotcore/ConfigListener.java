package googlecloud.iotcore;

/**
 * Listener of the configs the cloud pushes to the device.
 */
public interface ConfigListener {

	/**
	 * Called when the device receives a config.
	 * @param data config data.
	 */
	void onConfigChanged(byte[] data);
}
