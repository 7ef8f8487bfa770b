/*
 * Builds the widget's views. Each button's click starts MainActivity with its action in the
 * widget_action extra, which the activity then parses.
 */
package support;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evrerel.app.MainActivity;
import com.evrerel.app.R;

public final class WidgetViews {
  /** A button per allowed action, in order, named after it; a tap opens MainActivity on that action. */
  public static RemoteViews create(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.balance_widget);
    int request = 0;
    for (String action : MainActivity.ALLOWED_ACTIONS) {
      RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.widget_button);
      button.setTextViewText(R.id.button, action);
      Intent intent = new Intent(context, MainActivity.class).putExtra("widget_action", action);
      // Each PendingIntent gets its own request code 0, 1, 2 and so on. Extras don't make intents
      // distinct, so with one shared code every button would reuse the first action's intent.
      button.setOnClickPendingIntent(R.id.button, PendingIntent.getActivity(context, request++, intent, PendingIntent.FLAG_IMMUTABLE));
      views.addView(R.id.buttons, button);
    }
    return views;
  }
}
