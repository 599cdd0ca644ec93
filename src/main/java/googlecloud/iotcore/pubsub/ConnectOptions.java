package googlecloud.iotcore.pubsub;

import com.microej.signature.SignatureException;
import com.microej.signature.Signer;

import googlecloud.iotcore.pubsub.jwt.JWTBuilder;

import javax.net.ssl.SSLContext;

import org.json.me.JSONException;

/**
 * Connection options. Once set, pass the object to Device to connect.
 */
public class ConnectOptions {

	/**
	 * Nothing is validated when set. Unset strings stay null and unset numbers stay 0, and the
	 * build methods below then embed "null" or 0.
	 */
	private String serverHost;
	private int serverPort;
	private String projectId;
	private String cloudRegion;
	private String registryId;
	private String deviceId;
	private SSLContext sslContext;
	private long jwtSessionPeriod;
	private Signer jwtSigner;

	/**
	 * Returns the server's host name (for example "mqtt.googleapis.com").
	 * 
	 * @return the server's host name.
	 */
	public String getServerHost() {
		return this.serverHost;
	}

	/**
	 * Sets the server's host name (for example "mqtt.googleapis.com"). This is a
	 * required field.
	 * 
	 * @param serverHost server host.
	 * @return the object.
	 */
	public ConnectOptions setServerHost(String serverHost) {
		this.serverHost = serverHost;
		return this;
	}

	/**
	 * Returns the server's port.
	 * 
	 * @return the server's port.
	 */
	public int getServerPort() {
		return this.serverPort;
	}

	/**
	 * Sets the server's port.
	 * 
	 * @param serverPort server port.
	 * @return the object.
	 */
	public ConnectOptions setServerPort(int serverPort) {
		this.serverPort = serverPort;
		return this;
	}

	/**
	 * Sets the project id.
	 * 
	 * @param projectId project id.
	 * @return the object.
	 */
	public ConnectOptions setProjectId(String projectId) {
		this.projectId = projectId;
		return this;
	}

	/**
	 * Sets the cloud region.
	 * 
	 * @param cloudRegion cloud region.
	 * @return the object.
	 */
	public ConnectOptions setCloudRegion(String cloudRegion) {
		this.cloudRegion = cloudRegion;
		return this;
	}

	/**
	 * Sets the registry id.
	 * 
	 * @param registryId registry id.
	 * @return the object.
	 */
	public ConnectOptions setRegistryId(String registryId) {
		this.registryId = registryId;
		return this;
	}

	/**
	 * Sets the device id.
	 * 
	 * @param deviceId device id.
	 * @return the object.
	 */
	public ConnectOptions setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}

	/**
	 * Returns the SSL context.
	 * 
	 * @return the SSL context.
	 */
	public SSLContext getSslContext() {
		return this.sslContext;
	}

	/**
	 * Sets the SSL context used to create the socket factory. It is not
	 * validated here.
	 * 
	 * @param sslContext SSL context.
	 * @return the object.
	 */
	public ConnectOptions setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
		return this;
	}

	/**
	 * Sets the JWT session period.
	 * 
	 * @param period JWT session period, in seconds.
	 * @return the object.
	 */
	public ConnectOptions setJWTSessionPeriod(long period) {
		this.jwtSessionPeriod = period;
		return this;
	}

	/**
	 * Sets the signer for JWT generation.
	 * 
	 * @param signer signer.
	 * @return the object.
	 */
	public ConnectOptions setJWTSigner(Signer signer) {
		this.jwtSigner = signer;
		return this;
	}

	/**
	 * Builds and signs a JWT (JSON Web token) for this device.
	 * 
	 * @return the jwt.
	 * @throws JSONException            on a JSON error.
	 * @throws SignatureException       on a signature error.
	 * @throws IllegalArgumentException on a argument error.
	 */
	public char[] getJWT() throws JSONException, SignatureException, IllegalArgumentException {
		JWTBuilder tokenBuilder = new JWTBuilder();

		// Seconds since the epoch, as JWT times use. Example: now = 1000 with a period of 3600
		// gives an expiry of 4600.
		long now = System.currentTimeMillis() / 1000;
		// If no period was set it is 0, and the token expires at the moment it is issued.
		long expirationTime = now + this.jwtSessionPeriod;
		// The project id is used as the audience.
		tokenBuilder.setSigner(this.jwtSigner).setIssuedAt(now).setExpiration(expirationTime).setAudience(this.projectId);
		// Returned as a char array because MqttConnectOptions.setPassword takes one.
		return tokenBuilder.build().toCharArray();
	}

	/**
	 * Build the address of the server to connect to as "ssl://[host]:[port]".
	 * 
	 * @return the server address.
	 */
	public String buildServerAddress() {
		return "ssl://" + this.serverHost + ":" + this.serverPort; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Builds a client ID for creating the MQTT connection from the project,
	 * region, registry and device ids.
	 * 
	 * @return the client ID.
	 */
	public String buildMqttClientId() {
		// Example: project "p", region "r", registry "g" and device "d" give
		// "projects/p/locations/r/registries/g/devices/d".
		return "projects/" + this.projectId + "/locations/" + this.cloudRegion + "/registries/" + this.registryId
				+ "/devices/" + this.deviceId; //$NON-NLS-1$
	}

	/**
	 * Builds a topic from the given subtopic by prepending the device id information.
	 * 
	 * @param subTopic sub topic.
	 * @return the full topic.
	 */
	public String buildTopic(String subTopic) {
		// Example: device "d1" with subtopic "config" gives "/devices/d1/config". Device compares
		// incoming topics to this exact string.
		return "/devices/" + this.deviceId + "/" + subTopic; //$NON-NLS-1$
	}
}
