/*
 * Receives the outcome of one asynchronous call: data, or reason and code.
 */
package com.garbenia.kudi.client.async;

public interface Callback<T>
{
	void onSuccess(T data);
	
	void onFailure(String why, int code);
}
