/*
 * Turns chain lifecycle calls into system notifications: onChainStarted resets and shows 0 %,
 * onChainProgress updates one ongoing notification in place, and onChainEnded removes it and, if
 * the head's tag holds a TaskInfo, posts an auto-cancelling result notification. All notifications
 * use one channel created up front on Android 8 and later. Each one is built from scratch by
 * builder, which picks the channel and loads the large icon.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.InputStream;
import java.util.Map;

/**
 * Shows the tasks of a {@link TasksManagerProxy} as notifications: an ongoing one with the running chain's progress,
 * then one with the success, failure or cancel texts of the chain's {@link TaskInfo} (read from the head task's tag,
 * a map whose key is TaskInfo's class name). Extend it to show them otherwise.
 */
public class TasksManagerNotifView
{
    /**
     * Created in the constructor on API 26 and later, where a builder with a channel id needs the
     * channel to exist.
     */
    private static final String CHANNEL_ID = "tasks";
    /**
     * Posted with no tag and this id, so each update replaces the last and all chains share one
     * ongoing notification.
     */
    private static final int ONGOING_ID = 1;
    /** The result is posted under the {@link TaskInfo}'s id as tag and this id, which the app cancels once read. */
    private static final int RESULT_ID = 0;

    private final Context _context;
    private final int _iconResId;
    private final String _ticker;
    private final String _title;
    private final Intent _intent;
    /**
     * -1 is never a valid percent, so the first progress after a start, even 0, is always posted.
     */
    private int _shownProgress = -1;

    /**
     * @param iconResId
     *            , small icon of the ongoing notification.
     * @param ticker
     *            , ticker of the ongoing notification.
     * @param title
     *            , title of the ongoing notification when the chain has no {@link TaskInfo}.
     * @param intent
     *            , opened from the ongoing notification when the chain has no {@link TaskInfo}.
     */
    public TasksManagerNotifView(Context context, int iconResId, String ticker, String title, Intent intent)
    {
        _context = context.getApplicationContext();
        _iconResId = iconResId;
        _ticker = ticker;
        _title = title;
        _intent = intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, so these notifications appear without sound.
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Called on the main thread when a chain starts running. */
    protected void onChainStarted(Task<?, ?, ?> head)
    {
        _shownProgress = -1;
        onChainProgress(head, 0);
    }

    /** Called on the main thread with the running chain's progress, 0 to 100. */
    protected void onChainProgress(Task<?, ?, ?> head, int progress)
    {
        // Skips reposting an unchanged percent; e.g. 42 followed by 42 posts once, sparing the
        // notification service and a reload of the large icon.
        if (progress == _shownProgress)
            return;
        _shownProgress = progress;
        TaskInfo info = getTaskInfo(head);
        Notification.Builder builder = builder(info, _iconResId);
        // The bar always runs to 100 and is determinate; setOnlyAlertOnce keeps updates from
        // alerting again.
        builder.setTicker(_ticker).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, progress, false);
        builder.setContentTitle(info != null && info._progressTitle != null ? info._progressTitle : _title);
        builder.setContentIntent(pendingIntent(info != null && info._intent != null ? info._intent : _intent));
        if (info != null)
            builder.setContentText(info._progressText);
        manager().notify(ONGOING_ID, builder.build());
    }

    /** Called on the main thread when the chain has ended. */
    protected void onChainEnded(Task<?, ?, ?> head, Task.End end)
    {
        // Removed even without a TaskInfo, so such a chain ends with no notification at all.
        manager().cancel(ONGOING_ID);
        TaskInfo info = getTaskInfo(head);
        if (info == null)
            return;
        // 0 means no icon was given, so the view's icon is used instead.
        Notification.Builder builder = builder(info, info._iconResId != 0 ? info._iconResId : _iconResId);
        Intent failureIntent = info._failureIntent != null ? info._failureIntent : info._intent;
        if (end == Task.End.COMPLETED)
        {
            builder.setContentTitle(info._successTitle).setContentText(info._successText);
            builder.setContentIntent(pendingIntent(info._successIntent != null ? info._successIntent : info._intent));
        }
        else if (end == Task.End.FAILED)
        {
            builder.setContentTitle(info._failureTitle).setContentText(info._failureText);
            builder.setContentIntent(pendingIntent(failureIntent));
        }
        else
        {
            // Any end other than COMPLETED or FAILED, i.e. CANCELED, uses the cancel texts.
            builder.setContentTitle(info._cancelTitle).setContentText(info._cancelText);
            builder.setContentIntent(pendingIntent(failureIntent));
        }
        // Tagged with the TaskInfo id, so results of different ids stay side by side while a new
        // result with the same id replaces the old one; auto-cancel removes it when tapped.
        manager().notify(info._id, RESULT_ID, builder.setAutoCancel(true).build());
    }

    private static TaskInfo getTaskInfo(Task<?, ?, ?> head)
    {
        Object tag = head.getTag();
        Object info = tag instanceof Map ? ((Map<?, ?>) tag).get(TaskInfo.class.getName()) : null;
        return info instanceof TaskInfo ? (TaskInfo) info : null;
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder builder(TaskInfo info, int iconResId)
    {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(_context, CHANNEL_ID) : new Notification.Builder(_context);
        builder.setSmallIcon(iconResId);
        Bitmap largeIcon = info != null ? info._largeIcon : null;
        // The URI is opened on the calling thread, the main thread for the callbacks above, for
        // every notification built, each progress update included.
        if (largeIcon == null && info != null && info._largeIconUri != null)
        {
            try (InputStream in = _context.getContentResolver().openInputStream(info._largeIconUri))
            {
                largeIcon = BitmapFactory.decodeStream(in);
            }
            catch (Exception e)
            {
                // A missing or unreadable image only loses the large icon; the notification is
                // still built.
                e.printStackTrace();
            }
        }
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        return builder;
    }

    private PendingIntent pendingIntent(Intent intent)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT makes intents equal by Intent.filterEquals share
        // one PendingIntent whose extras become the latest ones; a null intent leaves the
        // notification without a tap action.
        return intent == null ? null
                : PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager manager()
    {
        return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
