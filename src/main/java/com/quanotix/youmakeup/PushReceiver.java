/*
 * When its broadcast arrives, posts a notification whose text is the "alarm_message" extra;
 * tapping it opens AppMain.
 */
package com.quanotix.youmakeup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle bd = intent.getExtras();
            String text = bd.getString("alarm_message");

            NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent it = new Intent(context, AppMain.class);
            // CLEAR_TOP together with SINGLE_TOP brings an existing AppMain to the front instead
            // of stacking another one.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intentPend = PendingIntent.getActivity(context, 0,it, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification noti = new Notification.Builder(context)
                    .setContentIntent(intentPend)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("YouFace Makeup")
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .build();

            // The id is fixed at 0, so each new alarm replaces the previous notification.
            notifyMgr.notify(0, noti);


        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
