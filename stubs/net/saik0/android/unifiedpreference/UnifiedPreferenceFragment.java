// Small working replacement for UnifiedPreference's UnifiedPreferenceFragment (not served by any
// registry): it shows the preference XML that its header names in the "preferences" extra, stored
// in the activity's preferences file.
package net.saik0.android.unifiedpreference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class UnifiedPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		if (activity instanceof UnifiedSherlockPreferenceActivity) {
			UnifiedSherlockPreferenceActivity unified = (UnifiedSherlockPreferenceActivity) activity;
			getPreferenceManager().setSharedPreferencesName(unified.getSharedPreferencesName());
			getPreferenceManager().setSharedPreferencesMode(unified.getSharedPreferencesMode());
		}
		String name = getArguments().getString("preferences");
		addPreferencesFromResource(getResources().getIdentifier(name, "xml", activity.getPackageName()));
	}
}
