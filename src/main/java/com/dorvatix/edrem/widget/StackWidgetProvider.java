/*
 * For each widget id being updated, builds RemoteViews that bind the stack to StackWidgetService
 * and show the empty view while there are no items. It also sets one PendingIntent template that
 * opens MainActivity. Each widget gets its views through updateAppWidget before the superclass
 * call.
 */
package com.dorvatix.edrem.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.dorvatix.edrem.MainActivity;
import com.dorvatix.edrem.R;

/**
 * The home-screen widget: a stack of series covers from StackWidgetService. Tapping one opens
 * MainActivity, whose DIRECTORY extra the cover's fill-in intent sets to that series' folder.
 */
public class StackWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			Intent intent = new Intent(context, StackWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			// The data makes each widget's intent distinct, so each gets its own factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stack);
			views.setRemoteAdapter(R.id.stack, intent);
			views.setEmptyView(R.id.stack, R.id.empty);
			// Request code 0 and a bare intent yield the same PendingIntent for every widget, and
			// FLAG_UPDATE_CURRENT reuses it rather than making a new one. Whatever differs per
			// cover comes from the fill-in intents.
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.stack, open);
			manager.updateAppWidget(id, views);
		}
		super.onUpdate(context, manager, appWidgetIds);
	}
}
