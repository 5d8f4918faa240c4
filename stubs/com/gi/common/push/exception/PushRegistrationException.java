// Stand-in for the maker's push common library (not served).
package com.gi.common.push.exception;

public class PushRegistrationException extends Exception {
	public PushRegistrationException(String message) {
		super(message);
	}
}
