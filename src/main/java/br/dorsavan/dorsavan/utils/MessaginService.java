/*
 * Receives Firebase Cloud Messaging pushes, stores refreshed push tokens through PreferenceData,
 * and turns data messages into system notifications that open SplashActivity. onMessageReceived
 * reads fields from the data map and hands display to sendNotification. It then sends a local
 * broadcast for chat messages, or calls NewsLetterServices for the Mensagens channel.
 * sendNotification picks a channel, registers it on Android O and later with an optional
 * raw-resource sound, and posts under a fixed id.
 */
package br.dorsavan.dorsavan.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.API.services.NewsLetterServices;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.SplashActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessaginService extends FirebaseMessagingService {

    private static final String NOTIFICATION_ID = "Robin Food";
    private static final String NOTIFICATION_CHASHBACK_ID = "Robin Food Cashback";

    /**
     * Static, so it can be called without a service instance; it only persists the token through
     * PreferenceData.
     */
    public static void updateToken(String newToken, Context cotext) {
        PreferenceData.setPushToken(newToken, cotext);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        updateToken(newToken, this.getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        LogUtil.log("MessaginService", "MESSAGE RECEIVED");

        String title, msg, sound, channel;
        boolean vibrate;
        JSONObject data = null;

        Map<String, String> _data = message.getData();
        // Pushes with no message entry in their data map are dropped, with no notification and no
        // broadcast.
        if (!_data.containsKey("message"))
            return;

        msg = _data.get("message");
        title = _data.containsKey("title") ? _data.get("title") : null;
        sound = _data.containsKey("sound") ? _data.get("sound") : null;
        // Vibration is switched on by the key's presence alone and its value is ignored, so even
        // "false" turns it on.
        vibrate = _data.containsKey("vibrate");
        channel = _data.containsKey("channel") ? _data.get("channel") : null;
        // An unparseable data string is logged and leaves data null, which skips both the intent
        // extras and the chat broadcast.
        if (_data.containsKey("data")) {
            try {
                data = new JSONObject(_data.get("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sendNotification(this.getApplicationContext(), msg, title, sound, vibrate, channel, data);

        // Chat pushes need an order entry in the data JSON. Without it, getString throws
        // JSONException, which is caught here, and no broadcast is sent.
        if(channel != null && channel.compareTo("Chat") == 0 && data != null) {
            try {
                String orderId = data.getString("order");
                Intent intent = new Intent(getApplication().getString(R.string.BROADCAST_UPDATE_CHAT_MESSAGES));
                intent.putExtra("order", orderId);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(channel != null && channel.compareTo("Mensagens") == 0) {
            NewsLetterServices.getOpen(this.getApplicationContext(), null);

        }
    }

    public static void sendNotification(Context context, String msg, String mTitle, String sound, boolean vibrate, String channel, JSONObject data) {
        LogUtil.log("MessaginService", "SEND NOTIFICATION");

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null) {
            try {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value is flattened to its string form, so numbers and nested objects
                    // arrive as String extras.
                    intent.putExtra(key, data.get(key).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Request code 0 and an intent that differs only in extras mean the same PendingIntent is
        // reused. FLAG_UPDATE_CURRENT replaces its extras, so older notifications open with the
        // latest data.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0 /* Request code */, intent,
                flags);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no explicit channel, a push carrying any sound goes to the cashback channel, and
        // one without a sound goes to the default channel.
        if (channel == null) {
            if (sound != null)
                channel = NOTIFICATION_CHASHBACK_ID;
            else
                channel = NOTIFICATION_ID;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel name doubles as its id. Re-creating an existing channel does not change
            // its sound, so each channel keeps the sound it was first created with.
            NotificationChannel mChannel = new NotificationChannel(channel, channel, importance);


            if (sound != null) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();

                mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), att);
            }
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.pw_notification)
                .setContentText(msg)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(pendingIntent);

        if (mTitle != null)
            notificationBuilder.setContentTitle(mTitle);
        else
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));

        // Before Android O, sound comes from the builder rather than a channel. The default sound
        // set above is cleared before the raw resource is applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && sound != null) {
            notificationBuilder.setDefaults(0);
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
        }

        // Patterns alternate delay and vibration in milliseconds: {0, 1000} waits 0 ms and then
        // vibrates for 1 s, while {0} has only a delay and never vibrates.
        if (vibrate)
            notificationBuilder.setVibrate(new long[]{0, 1000});
        else
            notificationBuilder.setVibrate(new long[]{0l});

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
