/*
 * Checked exception readMjpegFrame throws for failures other than socket errors and 401, such as
 * unreadable Content-Length.
 */
package com.miravel.camera;

public class WrongSnapshotException extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongSnapshotException() {
		super("Options Handler not set.");
	}

	public WrongSnapshotException(String something) {
		super("" + something);
	}

}
