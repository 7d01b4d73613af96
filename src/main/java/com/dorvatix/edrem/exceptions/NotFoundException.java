/*
 * Checked exception type with no members beyond its serialization id.
 */
package com.dorvatix.edrem.exceptions;

public class NotFoundException extends Exception {
	private static final long serialVersionUID = 4667173367646659722L;
}
