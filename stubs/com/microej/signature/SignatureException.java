/*
 * Stand-in for the platform's signature library, which no registry here serves: the checked
 * exception a signer throws.
 */
package com.microej.signature;

/**
 * Thrown when signing fails.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds an exception that wraps the given failure, with its message.
	 * 
	 * @param cause cause.
	 */
	public SignatureException(Throwable cause) {
		super(cause);
	}
}
