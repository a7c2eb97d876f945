/*
 * Turns incoming push messages into system notifications unless the app's foreground activity
 * takes them first. onMessageReceived reads the title, text, action, actionId and actionColor
 * fields, drops messages missing a title or text, offers the rest to the active activity, and then
 * checks the user's push setting. "CheckAchievements" messages go through
 * createAchievementNotification, which fetches the achievement image, draws it over a coloured
 * circle and hands it to sendNotification. Every other message goes straight to sendNotification,
 * which builds a MainActivity launch intent and posts the notification under an id taken from the
 * actionId hash. clearAll removes every notification this app has posted.
 */
package com.zenradex.core.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.app.MainActivity;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;

import java.io.InputStream;
import java.net.URL;

public class AppGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String senderId, Bundle data) {
        String title = data.getString("title");
        String message = data.getString("text");
        String action = data.getString("action");
        String actionId = data.getString("actionId");
        String actionColorString = data.getString("actionColor");

        if (title == null || message == null)
            return;

        AppActivity activity = App.getInstance() != null ? App.getInstance().getActivity() : null;
        // The active activity gets the first chance at the message, and if handlePushNotification
        // returns true no system notification is shown.
        if (activity != null && activity.isActive() && activity.handlePushNotification(title, message, action, actionId))
            return;

        if (!App.getInstance().getSettings().isPushEnabled())
            return;

        final int colorPrimary = ContextCompat.getColor(this, R.color.app_primary_color_700);
        int actionColor = colorPrimary;
        // Color.parseColor expects a string such as "#RRGGBB"; without the field, the app's
        // primary 700 colour is used.
        if (actionColorString != null)
            actionColor = Color.parseColor(actionColorString);

        if (action != null && action.equals("CheckAchievements")) {
            // The action is rewritten to "LoadProfile" so that tapping the notification passes
            // that action, with the achievement id, to MainActivity.
            createAchievementNotification(title, message, "LoadProfile", actionId, colorPrimary, actionColor);
        } else {
            sendNotification(title, message, action, actionId, null, actionColor);
        }
    }

    private void createAchievementNotification(String title, String message, String action, String actionId, @ColorInt int appColor, @ColorInt int actionColor) {
        Bitmap img = null;
        // Any failure here, such as a non-numeric actionId, a network error or an undecodable
        // image, leaves img null, and the notification is then sent with no large icon, tinted
        // with actionColor.
        try {
            int achId = Integer.parseInt(actionId);
            App.getInstance().getAchievementManager().ignoreAchievement(achId);
            ImageManager imageManager = App.getInstance().getImageManager();
            img = imageManager.getAchievementFromCache(achId);
            if (img == null) {
                String url = imageManager.getAchievementUrl(achId);
                URL achUrl = new URL(url);
                InputStream is = achUrl.openConnection().getInputStream();
                img = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (Exception e) {
        }

        Bitmap largeIcon = null;
        int selectedColor = actionColor;
        if (img != null) {
            largeIcon = Bitmap.createBitmap(img.getWidth(), img.getHeight(), img.getConfig());
            Canvas c = new Canvas(largeIcon);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(actionColor);

            int sourceWidth = largeIcon.getWidth();
            int sourceHeight = largeIcon.getHeight();
            // The radius is the average side divided by two, so a 100x100 image gets radius 50 and
            // the circle just fills the square.
            int radius = sourceWidth + sourceHeight;
            radius /= 4;
            c.drawCircle(largeIcon.getWidth() / 2, largeIcon.getHeight() / 2, radius, paint);

            // Achievement image drawn inset inside the colored circle
            c.drawBitmap(img,
                    null,
                    new Rect(radius / 4, radius / 4, largeIcon.getWidth() - radius / 4, largeIcon.getHeight() - radius / 4),
                    paint);
            // Once the action colour appears in the circle, the notification's accent colour
            // switches to the app colour.
            selectedColor = appColor;
        }
        sendNotification(title, message, action, actionId, largeIcon, selectedColor);
    }

    private void sendNotification(String messageTitle, String message, String action, String actionId, Bitmap icon, @ColorInt int color) {
        Intent intent = new Intent(this, MainActivity.class);
        if (action != null) {
            intent.putExtra("action", action);
            intent.putExtra("actionId", actionId);
        }

        // This value is both the PendingIntent request code and the notification id, so a second
        // message with the same actionId replaces the first; every message without an actionId
        // shares slot 0.
        int actionIdHashCode = 0;
        if (actionId != null)
            actionIdHashCode = actionId.hashCode();

        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and clears
        // whatever was in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                actionIdHashCode, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_push_icon)
                .setLargeIcon(icon)
                .setColor(color)
                .setContentTitle(messageTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(actionIdHashCode, notificationBuilder.build());
    }

    public static void clearAll(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }
}
