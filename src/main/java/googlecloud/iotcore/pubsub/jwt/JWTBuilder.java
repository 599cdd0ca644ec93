package googlecloud.iotcore.pubsub.jwt;

import com.microej.signature.SignatureException;
import com.microej.signature.Signer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Builds a JWT (JSON Web token) signed with RS256.
 */
public class JWTBuilder {

	private static final String NO_SIGNER = "No signer set."; //$NON-NLS-1$
	private Signer signer;
	private long issuedAt;
	private long expiration;
	private String audience;

	/**
	 * Sets the signer.
	 * 
	 * @param signer signer.
	 * @return the builder.
	 */
	public JWTBuilder setSigner(Signer signer) {
		this.signer = signer;
		return this;
	}

	/**
	 * Sets the issue time ("iat" claim).
	 * 
	 * @param issuedAt issue time, in seconds since the epoch.
	 * @return the builder.
	 */
	public JWTBuilder setIssuedAt(long issuedAt) {
		this.issuedAt = issuedAt;
		return this;
	}

	/**
	 * Sets the expiration time ("exp" claim).
	 * 
	 * @param expiration expiration time, in seconds since the epoch.
	 * @return the builder.
	 */
	public JWTBuilder setExpiration(long expiration) {
		this.expiration = expiration;
		return this;
	}

	/**
	 * Sets the audience ("aud" claim).
	 * 
	 * @param audience audience.
	 * @return the builder.
	 */
	public JWTBuilder setAudience(String audience) {
		this.audience = audience;
		return this;
	}

	/**
	 * Builds and signs the token as "header.claims.signature", each part base64url-encoded.
	 * 
	 * @return the token.
	 * @throws JSONException            on a JSON error.
	 * @throws SignatureException       on a signature error.
	 * @throws IllegalArgumentException if no signer is set.
	 */
	public String build() throws JSONException, SignatureException {
		if (this.signer == null) {
			throw new IllegalArgumentException(NO_SIGNER);
		}
		JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		JSONObject claims = new JSONObject().put("iat", Long.valueOf(this.issuedAt)) //$NON-NLS-1$
				.put("exp", Long.valueOf(this.expiration)).put("aud", this.audience); //$NON-NLS-1$ //$NON-NLS-2$
		String content = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + '.'
				+ encode(claims.toString().getBytes(StandardCharsets.UTF_8));
		return content + '.' + encode(this.signer.sign(content.getBytes(StandardCharsets.US_ASCII)));
	}

	private static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
