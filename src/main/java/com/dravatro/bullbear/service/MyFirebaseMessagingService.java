package com.dravatro.bullbear.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.page.ChatActivity;
import com.dravatro.bullbear.page.EventActivity;
import com.dravatro.bullbear.page.InfoActivity;
import com.dravatro.bullbear.page.MainActivity;
import com.dravatro.bullbear.page.WebsiteActivity;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Firebase Message";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        BaseApp.LogE(TAG, "Message data payload: " + remoteMessage.getData());
        // Only data messages are routed. A message with only a notification payload is just logged
        // below.
        if(remoteMessage.getData().size() > 0){
            Map<String, String> map = remoteMessage.getData();
            // FCM data values are all strings. optInt converts numeric strings and falls back to
            // the default on a missing or non-numeric value.
            JSONObject push = new JSONObject(map);

            String title = push.optString("title","Bull Bear");
            String message = push.optString("message","");
            String link = push.optString("link","");
            // A missing type becomes 0 and is handled as chat. Type 1 and unknown types fall
            // through to the generic notification.
            int type = push.optInt("type",0);
            int groupId = push.optInt("groupId",0);
            int userId = push.optInt("userId",0);
            int eventId = push.optInt("eventId",0);
            // notifyOn defaults to 1, so a notification is shown unless the sender sends a
            // different value.
            int notifyOn = push.optInt("notifyOn", 1);

            switch (type) {
                case Params.PUSH_CHAT:
                    if(notifyOn == 1)
                        showChatNotification(groupId, title, message);
                    // Broadcast even when notifyOn suppresses the notification, so an open chat
                    // screen can still refresh.
                    broadcastChat(groupId);
                    break;
                case Params.PUSH_INVITE_YOU:
                    if(notifyOn == 1)
                        showInviteNotification(userId, title, message);
                    break;
                case Params.PUSH_ACCEPT_YOU:
                    if(notifyOn == 1)
                        showAcceptNotification(userId, title, message);
                    break;
                case Params.PUSH_BANKRUPT:
                    if(notifyOn == 1)
                        showBankruptNotification(eventId, title, message);
                    // Like chat, the event broadcast is sent whether or not a notification is
                    // shown.
                    broadcastBankrupt(eventId);
                    break;
                case Params.PUSH_EVENT:
                    if(notifyOn == 1)
                        showEventNotification(eventId, title, message);
                    break;
                case Params.PUSH_IN_LINK:
                    if(notifyOn == 1)
                        showInLinkNotification(link, title, message);
                    break;
                case Params.PUSH_OUT_LINK:
                    if(notifyOn == 1)
                        showOutLinkNotification(link, title, message);
                    break;
                default:
                    if(notifyOn == 1)
                        showNotification(title, message);
                    break;
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            BaseApp.LogE(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    public void showNotification(String title, String msg){
        // Build intent for notification content
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any pending intent for the same activity
        // and swaps in the newest extras. So an older notification may open the latest target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(0, notif);
    }

    public void showChatNotification(int groupId, String title, String msg){
        // Build intent for notification content
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("groupId", groupId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code per group, so each group's notification keeps its own groupId.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, groupId, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(groupId, notif);
    }

    public void showInviteNotification(int userId, String title, String msg){
        // Build intent for notification content
        Intent i = new Intent(this, InfoActivity.class);
        i.putExtra("userId", userId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(-1, notif);
    }

    public void showAcceptNotification(int userId, String title, String msg){
        // Build intent for notification content
        Intent i = new Intent(this, InfoActivity.class);
        i.putExtra("userId", userId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Not invite's 0, so a shown invite keeps its own userId.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -2, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(-2, notif);
    }

    public void showBankruptNotification(int eventId, String title, String msg){
        // Build intent for notification content
        Intent i = new Intent(this, EventActivity.class);
        i.putExtra("eventId", eventId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(-3, notif);
    }

    public void showEventNotification(int eventId, String title, String msg){
        // Build intent for notification content
        Intent i = new Intent(this, EventActivity.class);
        i.putExtra("eventId", eventId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Not bankrupt's 0, so a shown bankrupt notice keeps its own eventId.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -4, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(-4, notif);
    }

    public void showInLinkNotification(String link, String title, String msg){
        // Build intent for notification content
        Intent i = new Intent(this, WebsiteActivity.class);
        i.putExtra("link", link);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(-5, notif);
    }

    public void showOutLinkNotification(String link, String title, String msg){
        // Opens the link in whatever app handles ACTION_VIEW, not an activity of this app, so no
        // CLEAR_TOP flag is added.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = buildNotif(title, msg, pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        nm.notify(-6, notif);
    }

    private Notification buildNotif(String title, String message, PendingIntent intent){
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .build();
    }

    public void broadcastChat(int groupId) {
        // The action strings "push_chat" and "push_event" and the type extra must match what the
        // receiving screens register for.
        Intent intent = new Intent(Params.ACTION_PUSH_CHAT);
        intent.putExtra("groupId", groupId);
        intent.putExtra("type", Params.PUSH_CHAT);
        sendBroadcast(intent);
    }

    public void broadcastBankrupt(int eventId) {
        Intent intent = new Intent(Params.ACTION_PUSH_EVENT);
        intent.putExtra("eventId", eventId);
        intent.putExtra("type", Params.PUSH_BANKRUPT);
        sendBroadcast(intent);
    }
}
