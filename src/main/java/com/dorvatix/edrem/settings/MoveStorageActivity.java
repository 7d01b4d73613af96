/*
 * Opens a directory chooser and, when a different directory is picked, hands the move to a
 * MoveStorageDialogFragment. Cancelling, choosing the current location or the end of the move all
 * finish the activity.
 */
package com.dorvatix.edrem.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvatix.edrem.dirchooser.DirectoryChooserFragment;
import com.dorvatix.edrem.interfaces.OnMoveCompleteListener;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaPlus;

public class MoveStorageActivity extends SherlockFragmentActivity implements OnMoveCompleteListener, DirectoryChooserFragment.OnFragmentInteractionListener
{
	private DirectoryChooserFragment dirChooser;
	
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		dirChooser =  DirectoryChooserFragment.newInstance("Manga", null);
		FragmentManager fm = getSupportFragmentManager();
		dirChooser.show(fm, "dialog");
	}

	/**
	 * Called by the move dialog once its move has ended.
	 */
	@Override
	public void onComplete() 
	{
		finish();
	}
	
	@Override
	public void onSelectDirectory(String path)
	{
		dirChooser.dismiss();
		// Choosing the current location finishes without moving anything. The chosen path has no
		// trailing slash and the storage location has one.
		if((path + "/").compareTo(MangaPlus.getStorageLocation(this)) == 0)
			finish();
		else
		{
			GlobalFunctions.Message(getClass().getSimpleName(), "Chosen path: " + path + "/");
			FragmentManager fm = getSupportFragmentManager();
			// The dialog cannot be cancelled, so the activity finishes only through onComplete.
			// The path carries the trailing slash that the copy code appends file names to.
			MoveStorageDialogFragment newFragment = new MoveStorageDialogFragment(this, path + "/");
			newFragment.onMoveComplete(this);
			newFragment.setCancelable(false);
			newFragment.show(fm, "dialog");
		}
	}

	@Override
	public void onCancelChooser() 
	{
		dirChooser.dismiss();
		finish();
	}
}
