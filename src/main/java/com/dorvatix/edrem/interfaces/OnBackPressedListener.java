/*
 * Single-method callback, onBack, returning a boolean to its caller.
 */
package com.dorvatix.edrem.interfaces;

public interface OnBackPressedListener {
	  boolean onBack();
	}
