/*
 * Stand-in for the platform's signature library, which no registry here serves: signs with
 * SHA256withRSA through java.security.Signature.
 */
package com.microej.signature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs data with an RSA private key.
 */
public class Signer {

	private static final String ALGORITHM = "SHA256withRSA"; //$NON-NLS-1$
	private final PrivateKey key;

	/**
	 * Builds a signer on the given key.
	 * 
	 * @param key RSA private key.
	 */
	public Signer(PrivateKey key) {
		this.key = key;
	}

	/**
	 * Signs the given data.
	 * 
	 * @param data data to sign.
	 * @return the signature.
	 * @throws SignatureException on a signature error.
	 */
	public byte[] sign(byte[] data) throws SignatureException {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(this.key);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new SignatureException(e);
		}
	}
}
