/*
 * An empty LinearLayout subclass with only a context constructor.
 */
package com.dorvatix.edrem;

import android.content.Context;
import android.widget.LinearLayout;

public class MangaPageView extends LinearLayout {
	public MangaPageView(Context context)
	{
		super(context);
	}
}
