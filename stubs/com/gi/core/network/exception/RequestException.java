// Stand-in for the maker's network core library (not served).
package com.gi.core.network.exception;

public class RequestException extends Exception {
	public RequestException(String message) {
		super(message);
	}
}
