/*
 * Package-private IOException subtype with no message or state of its own, so it can be caught
 * apart from other IOExceptions.
 */
package eu.evlavan.homer;

import java.io.IOException;

class OverloadException extends IOException {
	private static final long serialVersionUID = 1L;
}
