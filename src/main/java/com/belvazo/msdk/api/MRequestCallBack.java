/*
 * Receives the outcome of one post in MRequestManager: exactly one method runs, on the main
 * thread.
 */
package com.belvazo.msdk.api;

public interface MRequestCallBack {
	void onRequestSuccess(String content);

	void onRequestError(String errorMsg);
}
