/*
 * Stand-in for the Java ME JSON library, which no registry here serves: hands on to the served
 * org.json library.
 */
package org.json.me;

/**
 * A JSON object.
 */
public class JSONObject {

	private final org.json.JSONObject object = new org.json.JSONObject();

	/**
	 * Puts a key and its value.
	 * 
	 * @param key   key.
	 * @param value value.
	 * @return the object.
	 * @throws JSONException if the value is not valid JSON.
	 */
	public JSONObject put(String key, Object value) throws JSONException {
		try {
			this.object.put(key, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	/**
	 * Returns the object as JSON text.
	 * 
	 * @return the JSON text.
	 */
	@Override
	public String toString() {
		return this.object.toString();
	}
}
