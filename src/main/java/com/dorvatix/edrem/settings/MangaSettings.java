/*
 * Preference screens built from the pref_headers resource and saved in the private "settings"
 * preferences file. MoveStorageDialogFragment also writes "storage" and "updated" to that file.
 * The header resource, file name and mode are all set before super.onCreate.
 */
package com.dorvatix.edrem.settings;

import android.content.Context;
import android.os.Bundle;

import com.dorvatix.edrem.R;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;
import net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity;

public class MangaSettings extends UnifiedSherlockPreferenceActivity
{
	@Override
	public void onCreate(Bundle bundle)
	{
		setHeaderRes(R.xml.pref_headers);
		setSharedPreferencesName("settings");
		setSharedPreferencesMode(Context.MODE_PRIVATE);
		super.onCreate(bundle);		
	}
	
	/**
	 * Accepts only the three nested fragment class names; any other name returns false, so a
	 * header naming another fragment is refused.
	 */
	@Override
	protected boolean isValidFragment(String name)
	{
		return GeneralPreferenceFragment.class.getName().equals(name) ||
				LibraryPreferenceFragment.class.getName().equals(name) ||
				InfoPreferenceFragment.class.getName().equals(name);
	}
	
	/**
	 * Empty subclasses that serve as distinct class names for the headers and for isValidFragment.
	 */
	public static class GeneralPreferenceFragment extends UnifiedPreferenceFragment
	{
		
	}
	
	public static class LibraryPreferenceFragment extends UnifiedPreferenceFragment
	{
		
	}
	
	public static class InfoPreferenceFragment extends UnifiedPreferenceFragment
	{
		
	}

}
