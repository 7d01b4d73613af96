// Small working replacement for AppRater (the registry refused its aar): it counts launches and
// days since the first one, and after enough of both asks the user to rate the app, to be reminded
// later, or never to be asked again. The answer is kept in the "apprater" preferences.
package org.codechimp.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
			return;
		SharedPreferences.Editor editor = prefs.edit();
		long launches = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launches);
		long first = prefs.getLong("date_firstlaunch", 0);
		if (first == 0) {
			first = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", first);
		}
		editor.commit();
		if (launches >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= first + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000
				&& context instanceof Activity)
			showRateDialog((Activity) context, prefs);
	}

	private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Rate this app")
		.setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
		.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + activity.getPackageName())));
			}
		})
		.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
			}
		})
		.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
			}
		});
		builder.create().show();
	}
}
