/*
 * Keeps the folder on screen in current and lists its subfolders into the folders list that backs
 * the adapter. Row taps and the up button move current. The new-folder button creates
 * newDirectoryName inside current, or reuses an existing folder of that name, and enters it.
 * Confirm and cancel report to the hosting activity, which must implement
 * OnFragmentInteractionListener. current is saved in the instance state, so a recreated dialog
 * reopens on the same folder.
 */
package com.dorvatix.edrem.dirchooser;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatix.edrem.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the folders from the initial one (the external storage when none is given),
 * create the named new folder and pick a folder. The hosting activity hears the choice through
 * OnFragmentInteractionListener; the path it gets has no trailing separator.
 */
public class DirectoryChooserFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public interface OnFragmentInteractionListener {
		void onSelectDirectory(String path);

		void onCancelChooser();
	}

	private String newDirectoryName;
	/**
	 * The folder on screen. onCreate sets it and every changeDirectory replaces it; the buttons
	 * read it and onSaveInstanceState stores its path.
	 */
	private File current;
	/**
	 * The adapter wraps this very list, so changeDirectory refills it in place and notifies the
	 * adapter instead of building a new one.
	 */
	private final List<String> folders = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView currentPath;

	/**
	 * Both strings go into the arguments so they survive the framework recreating the fragment.
	 * initialDirectory may be null.
	 */
	public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
		DirectoryChooserFragment fragment = new DirectoryChooserFragment();
		Bundle args = new Bundle();
		args.putString("newDirectoryName", newDirectoryName);
		args.putString("initialDirectory", initialDirectory);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		newDirectoryName = getArguments().getString("newDirectoryName");
		String initial = getArguments().getString("initialDirectory");
		// A saved folder overrides the initial one, so after a rotation the user stays where they
		// had walked to.
		if (savedState != null)
			initial = savedState.getString("current");
		current = initial != null ? new File(initial) : Environment.getExternalStorageDirectory();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View v = inflater.inflate(R.layout.directory_chooser, container, false);
		currentPath = (TextView) v.findViewById(R.id.currentPath);
		ListView list = (ListView) v.findViewById(R.id.listview);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, folders);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		v.findViewById(R.id.up).setOnClickListener(this);
		v.findViewById(R.id.newFolder).setOnClickListener(this);
		v.findViewById(R.id.confirm).setOnClickListener(this);
		v.findViewById(R.id.cancel).setOnClickListener(this);
		// The first listing waits until now because changeDirectory writes to currentPath and
		// adapter, and both exist only from this point on.
		changeDirectory(current);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putString("current", current.getAbsolutePath());
	}

	/**
	 * Shows dir's subfolders, sorted by name; a folder that cannot be read shows none.
	 */
	void changeDirectory(File dir) {
		current = dir;
		folders.clear();
		// listFiles returns null when dir cannot be listed. The list then stays empty.
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				if (file.isDirectory())
					folders.add(file.getName());
		// Sorting uses String's natural order, which puts capitals first, so "Zeta" comes before
		// "alpha".
		Collections.sort(folders);
		currentPath.setText(dir.getAbsolutePath());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows hold bare names, so the child's File is rebuilt against current.
		changeDirectory(new File(current, folders.get(position)));
	}

	@Override
	public void onClick(View v) {
		// The cast runs on every click, including up and new folder, so a host that does not
		// implement the interface throws ClassCastException here.
		OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getActivity();
		int id = v.getId();
		if (id == R.id.up) {
			// A root has no parent, so up does nothing there.
			if (current.getParentFile() != null)
				changeDirectory(current.getParentFile());
		} else if (id == R.id.newFolder) {
			File folder = new File(current, newDirectoryName);
			// The isDirectory check lets an existing folder of that name be entered. If mkdir
			// fails, for example because a plain file has that name, the view stays where it is.
			if (folder.isDirectory() || folder.mkdir())
				changeDirectory(folder);
		} else if (id == R.id.confirm)
			listener.onSelectDirectory(current.getAbsolutePath());
		else
			listener.onCancelChooser();
	}
}
