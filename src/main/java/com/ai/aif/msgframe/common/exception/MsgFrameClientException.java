/*
 * Checked exception for configuration and lookup failures, with an optional cause.
 */
package com.ai.aif.msgframe.common.exception;

public class MsgFrameClientException extends Exception {

	public MsgFrameClientException(String message) {
		super(message);
	}

	public MsgFrameClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
