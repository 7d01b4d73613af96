/*
 * Moves every file under the current storage location to a new directory on a background thread
 * while a dialog shows progress. onCreateView inflates the view and starts MoveRunnable, which
 * lists the files, copies them, deletes the sources if no copy failed, and posts progress to
 * onResult on the UI thread. curFile, maxFile and failed are written by that thread and read on
 * the UI thread. At the end it saves the new location in the "settings" preferences, notifies the
 * OnMoveCompleteListener and dismisses itself.
 */
package com.dorvatix.edrem.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvatix.edrem.R;
import com.dorvatix.edrem.interfaces.OnMoveCompleteListener;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoveStorageDialogFragment extends DialogFragment 
{
	/**
	 * Inflated dialog view; it is null before onCreateView and after dismissal.
	 */
	View v;
	OnMoveCompleteListener callback;
	/**
	 * maxFile is the number of listed files; curFile is the 1-based position of the file being
	 * copied.
	 */
	volatile int curFile;
	volatile int maxFile;
	/**
	 * Set by the move thread when a file fails to copy.
	 */
	volatile boolean failed;
	/**
	 * Both paths end with "/", because relative names such as "A/c.zip" are appended to them
	 * directly.
	 */
	String directory;
	String destination;
	Thread moveThread;
	
	/**
	 * Leaves directory and destination null; only the two-argument constructor sets them.
	 */
	public MoveStorageDialogFragment()
	{
		
	}
	
	MoveStorageDialogFragment(Context context, String dest)
	{
		directory = MangaPlus.getStorageLocation(context);
		destination = dest;
		GlobalFunctions.Message(getClass().getSimpleName(), "Directory: " + directory + " Destination: " + destination);
	}
	
	public void onMoveComplete(OnMoveCompleteListener call)
	{
		callback = call;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Light);
    }
    
    @Override
    public void onDismiss(final DialogInterface inter)
    {
  
    	v = null;
    	
    }
    
    @Override
    //Creates the dialog box thats shown while moving the storage
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
    	v = inflater.inflate(R.layout.move_storage_layout, container, false);
    	// A new move thread starts each time the view is created.
    	moveThread = new Thread(new MoveRunnable());
    	moveThread.start();
    	
    	TextView tv = (TextView)v.findViewById(R.id.textView1);
    	ProgressBar pb = (ProgressBar)v.findViewById(R.id.progressBar1);
    	// The bar stays indeterminate until the first onResult sets its maximum.
    	tv.setText("Calculating files");
    	pb.setIndeterminate(true);
    	
        return v;
    }
    
    //Updates progress
    void onResult(String name)
    {
    	// Updates posted after the dialog was dismissed have no view to show.
    	if(v == null)
    		return;
    	TextView tv = (TextView)v.findViewById(R.id.textView1);
    	ProgressBar pb = (ProgressBar)v.findViewById(R.id.progressBar1);
    	tv.setText("Files: " + maxFile + "\n" + name);
    	pb.setIndeterminate(false);
    	pb.setMax(maxFile);
    	pb.setProgress(curFile);
    }
    
    private class MoveRunnable implements Runnable
    {
		@Override
		public void run() 
		{
			final Activity act = getActivity();
			File file = new File(directory);
			File [] files = file.listFiles();
			List<String> directories = new ArrayList<String>();
			List<String> mangas = new ArrayList<String>();
			
			if(files != null)
			{
				// Walks one level only. Folder A holding c.zip plus a top-level file b gives
				// directories [A] and mangas [A/c.zip, b].
				for(int i = 0; i < files.length; i++)
				{
					if(files[i].isDirectory())
					{
						directories.add(files[i].getName());
						File[] dir = files[i].listFiles();
						if(dir != null)
						{
							for(int j = 0; j < dir.length; j++)
							{
								mangas.add(files[i].getName() + "/" + dir[j].getName());
							}
						}
					}
					else
						mangas.add(files[i].getName());
				}
			}
			
			maxFile = mangas.size();
			curFile = 0;
			file = new File(destination);
			// If the destination does not exist, nothing is copied or deleted and the else branch
			// just completes.
			if(file.exists())
			{
				for(int i = 0; i < directories.size(); i++)
				{
					file = new File(destination + directories.get(i));
					// Creating the subfolders first gives files such as A/c.zip a parent to be
					// written into.
					file.mkdirs();
				}
				
				for(int i = 0; i < maxFile; i++)
				{
					// Incremented before the copy, so the bar shows 1 of 3 while the first file
					// copies.
					curFile++;
					final String manga = mangas.get(i); 
					act.runOnUiThread(new Runnable()
					{
						public void run()
						{
							onResult(manga);
						}
					});

					FileInputStream in;
					FileOutputStream out;
					File read = new File(directory + manga);
					File write = new File(destination + manga);
					try 
					{
						in = new FileInputStream(read);
						out = new FileOutputStream(write);
						byte[] buf = new byte[1024];
						int len;
						while((len = in.read(buf)) != -1)
							out.write(buf, 0, len);
						
						in.close();
						out.flush();
						out.close();
					} 
					catch (FileNotFoundException e) 
					{
						// The failure is recorded and the loop moves on to the next file.
						failed = true;
					} 
					catch (IOException e) 
					{
						failed = true;
					}
				}
				
				// The sources are deleted only once every copy finished without an exception; after
				// a failure every file stays in place and the storage location is kept.
				for(int i = 0; i < maxFile && !failed; i++)
					new File(directory + mangas.get(i)).delete();
					
				// Deletes in reverse order. File.delete removes a directory only when it is empty,
				// so after a failure any folder that still holds files stays.
				for(int i = directories.size() - 1; i >= 0; i--)
				{
					file = new File(directory + directories.get(i));
					file.delete();
				}
				
				file = new File(directory);
				file.delete();
			
				// Runs on the UI thread because Toast, dismiss and the listener all touch the UI.
				act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The new path and the "updated" flag are saved only after every file was
						// moved.
						if(failed)
							Toast.makeText(act, "Unable to move files", Toast.LENGTH_LONG).show();
						else
						{
							SharedPreferences pref = act.getSharedPreferences("settings", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putString("storage", destination);
							edit.putBoolean("updated", true);
							edit.commit();
						}
						
						if(callback != null)
							callback.onComplete();
						
						dismiss();
					}
				});
				
				return;
			}
			else
			{
				act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(callback != null)
							callback.onComplete();
						
						dismiss();
					}
				});
			}
			
		}
    }
}
