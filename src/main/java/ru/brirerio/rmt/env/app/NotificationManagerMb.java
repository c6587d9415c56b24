/*
 * Posts and cancels the notification shown when a record finishes syncing. Each notification uses
 * the record id as its tag and the fixed id NOTIFY_ID_SYNC, so a record has at most one, posting
 * again replaces it, and CloseNotiryForIdCall with the same id removes it. Tapping it opens
 * w_about_record for that record.
 */
package ru.brirerio.rmt.env.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brirerio.auxiliary.utils.AppDateTime;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.w_about_record;
import ru.brirerio.rmt.env.db.ItemRecord;

/**
 * The app's notifications: one per synced record, tagged with the record id.
 */
public class NotificationManagerMb
{
    public static final String CHANNEL_SYNC = "sync_records";
    public static final int NOTIFY_ID_SYNC = 3001;

    private static NotificationManagerMb instance = null;
    private final Context ctx;

    private NotificationManagerMb(Context context)
    {
        // Holds the application context, so the singleton does not keep the calling activity
        // alive.
        ctx = context.getApplicationContext();
    }

    public static synchronized NotificationManagerMb getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new NotificationManagerMb(context);
        }
        return instance;
    }

    private NotificationManager getManager()
    {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Posts "record synced" for this record; it closes itself after closePauseSec (0: it stays).
    public void NotifySyncRecord(ItemRecord record, int closePauseSec)
    {
        NotificationManager nm = getManager();
        if (nm == null || record == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Runs on every post; creating a channel that already exists is allowed and only
            // refreshes its name.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_SYNC,
                    ctx.getString(R.string.notify_channel_sync), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String id = record.getIdRecord();

        Intent intent = new Intent(ctx, w_about_record.class);
        intent.putExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW, id);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the id hash as the request code keeps one PendingIntent per record, so
        // FLAG_UPDATE_CURRENT does not overwrite another record's extra. A null id uses 0, and ids
        // with equal hashes share one intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, id == null ? 0 : id.hashCode(), intent, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_SYNC)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ctx.getString(R.string.notify_end_sync))
                .setContentText(AppDateTime.parseMsDateToUserFreendly(ctx, record.getTimeRecord() * 1000L))
                .setAutoCancel(true)
                .setContentIntent(pi);
        if (closePauseSec > 0)
        {
            // The long literal keeps the product from overflowing int; 30 seconds gives 30000 ms.
            b.setTimeoutAfter(closePauseSec * 1000L);
        }
        nm.notify(id, NOTIFY_ID_SYNC, b.build());
    }

    // Closes the notification of this record, if any.
    public void CloseNotiryForIdCall(String idRecord)
    {
        NotificationManager nm = getManager();
        if (nm != null)
        {
            nm.cancel(idRecord, NOTIFY_ID_SYNC);
        }
    }
}
