// Small working replacement for the ChangeLogDialog library (not served by any registry): a dialog
// titled R.string.title_changelog that lists the releases and changes of R.xml.changelog, with a
// R.string.changelog_close button.
package com.velnotix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class ChangeLogDialog {
	private final Activity activity;
	private AlertDialog dialog;
	private DialogInterface.OnDismissListener onDismissListener;

	public ChangeLogDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each release becomes a heading line, each change a bullet under it.
	 */
	String getChangeLog() {
		StringBuilder text = new StringBuilder();
		XmlResourceParser xml = activity.getResources().getXml(R.xml.changelog);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("release"))
					text.append(text.length() > 0 ? "\n" : "").append("Version ").append(xml.getAttributeValue(null, "version")).append('\n');
				else if (event == XmlPullParser.START_TAG && xml.getName().equals("change"))
					text.append("\u2022 ").append(xml.nextText()).append('\n');
			}
		} catch (Exception e) {
			text.append(e.getMessage());
		} finally {
			xml.close();
		}
		return text.toString();
	}

	public void show() {
		dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.title_changelog)
				.setMessage(getChangeLog())
				.setPositiveButton(R.string.changelog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				}).create();
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		onDismissListener = listener;
		if (dialog != null)
			dialog.setOnDismissListener(listener);
	}
}
