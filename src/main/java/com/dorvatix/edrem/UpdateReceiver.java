/*
 * Turns every broadcast it receives into a plain start of UpdateService with no extras, whatever
 * the intent's action.
 */
package com.dorvatix.edrem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the 12-hour alarm set by MainActivity and starts UpdateService without a Messenger, so
 * new chapters end in a notification.
 */
public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, UpdateService.class));
	}
}
