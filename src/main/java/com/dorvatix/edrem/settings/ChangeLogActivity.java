/*
 * Has no layout of its own: the ChangeLogDialog is its only visible content, and the dismiss
 * listener ties the activity's lifetime to the dialog.
 */
package com.dorvatix.edrem.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnotix.ChangeLogDialog;

//Shows the change log dialog and closes once it's dismissed
public class ChangeLogActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ChangeLogDialog changelogDialog = new ChangeLogDialog(this);
    changelogDialog.show();
    
    // Setting the listener after show still catches the dismissal, because dismissal is handled
    // later on this same UI thread.
    changelogDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
    });
    }
}
