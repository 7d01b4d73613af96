// Small working replacement for UnifiedPreference's UnifiedSherlockPreferenceActivity (not served
// by any registry): it lists the headers of the given XML and opens each header's fragment, whose
// preferences are stored in the named preferences file.
package net.saik0.android.unifiedpreference;

import java.util.List;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class UnifiedSherlockPreferenceActivity extends SherlockPreferenceActivity {
	private int headerRes;
	private String sharedPreferencesName;
	private int sharedPreferencesMode;

	public void setHeaderRes(int headerRes) {
		this.headerRes = headerRes;
	}

	public void setSharedPreferencesName(String name) {
		sharedPreferencesName = name;
	}

	public void setSharedPreferencesMode(int mode) {
		sharedPreferencesMode = mode;
	}

	String getSharedPreferencesName() {
		return sharedPreferencesName;
	}

	int getSharedPreferencesMode() {
		return sharedPreferencesMode;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(headerRes, target);
	}
}
