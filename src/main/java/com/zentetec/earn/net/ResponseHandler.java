/*
 * Callback that receives the raw server response body, possibly null.
 */
package com.zentetec.earn.net;

public abstract class ResponseHandler {
	public abstract void onResult(String server_response);
}
