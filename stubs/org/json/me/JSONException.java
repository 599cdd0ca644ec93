/*
 * Stand-in for the Java ME JSON library, which no registry here serves: the checked exception
 * of its JSON operations.
 */
package org.json.me;

/**
 * Thrown on a JSON error.
 */
public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds an exception with the given message.
	 * 
	 * @param message message.
	 */
	public JSONException(String message) {
		super(message);
	}
}
