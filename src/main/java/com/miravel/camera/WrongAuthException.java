/*
 * Checked exception readMjpegFrame throws when the camera's reply headers contain "HTTP/1.1 401".
 */
package com.miravel.camera;

public class WrongAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongAuthException() {
		super("Invalid Auth");
	}

	public WrongAuthException(String something) {
		super("" + something);
	}

}
