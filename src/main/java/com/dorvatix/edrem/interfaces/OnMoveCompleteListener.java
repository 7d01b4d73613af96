/*
 * Called by MoveStorageDialogFragment on the UI thread whenever a move ends, whether or not it
 * succeeded.
 */
package com.dorvatix.edrem.interfaces;

public interface OnMoveCompleteListener {
	void onComplete();
}
