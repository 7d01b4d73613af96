/*
 * Gives the widget host a new StackRemoteViewsFactory for each intent, built on the application
 * context rather than on the service itself.
 */
package com.dorvatix.edrem.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the home-screen widget's stack the covers of the series in the storage folder.
 */
public class StackWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
