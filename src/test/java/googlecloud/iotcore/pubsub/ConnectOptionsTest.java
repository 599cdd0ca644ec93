/*
 * Checks the token ConnectOptions.getJWT returns: three dot-separated base64url parts, an RS256
 * header, the project id as audience, an expiry one session period after issue, and a signature
 * that verifies with the public half of the signing key pair.
 */
package googlecloud.iotcore.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microej.signature.Signer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Tests the JWT that ConnectOptions builds and signs.
 */
public class ConnectOptionsTest {

	@Test
	public void getJWTSignsTheClaims() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair(); //$NON-NLS-1$
		ConnectOptions options = new ConnectOptions().setProjectId("p1").setJWTSessionPeriod(3600) //$NON-NLS-1$
				.setJWTSigner(new Signer(keys.getPrivate()));
		// String.split takes a regular expression, so the dot is escaped.
		String[] parts = new String(options.getJWT()).split("\\."); //$NON-NLS-1$
		assertEquals(3, parts.length);
		JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		assertEquals("RS256", header.getString("alg")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("p1", claims.getString("aud")); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the difference is checked because iat depends on the clock; for example, iat 1000
		// must give exp 4600.
		assertEquals(3600, claims.getLong("exp") - claims.getLong("iat")); //$NON-NLS-1$ //$NON-NLS-2$
		Signature verifier = Signature.getInstance("SHA256withRSA"); //$NON-NLS-1$
		verifier.initVerify(keys.getPublic());
		// The signature covers the ASCII bytes of the encoded "header.claims" text, not the
		// decoded JSON.
		verifier.update((parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])));
	}

	@Test(expected = IllegalArgumentException.class)
	public void getJWTWithoutSignerFails() throws Exception {
		// With no signer set, getJWT is expected to throw IllegalArgumentException.
		new ConnectOptions().setProjectId("p1").getJWT(); //$NON-NLS-1$
	}
}
