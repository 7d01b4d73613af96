/*
 * Shows the FAQ layout as the window's whole content, without a title bar; the feature request has
 * to come before setContentView.
 */
package com.dorvatix.edrem.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.dorvatix.edrem.R;

//FAQ dialog bring up
public class FAQDialogActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.faq_layout);
    }
}
