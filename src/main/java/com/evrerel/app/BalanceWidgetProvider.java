/*
 * Home-screen widget provider that, on every update broadcast, pushes a view freshly built by
 * WidgetViews.create to each widget id it receives.
 */
package com.evrerel.app;

import support.WidgetViews;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class BalanceWidgetProvider extends AppWidgetProvider {
  @Override
  public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) {
      manager.updateAppWidget(id, WidgetViews.create(context));
    }
  }
}
