/*
 * Immutable bundle of one chain's notification texts, icons and intents, read by
 * TasksManagerNotifView through its package-visible fields. Any text may be null; only the
 * progress title and intent fall back to the view's own values, and the result icon falls back to
 * the view's icon when iconResId is 0.
 */
package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What the notification shows for a chain of tasks, carried in the head task's tag (a map whose key is this class's
 * name): its icons, the intent opened from it and the title and text while it runs, once it succeeded, failed or was
 * canceled.
 */
public class TaskInfo
{
    /**
     * Used as the tag of the result notification, so a later chain with the same id replaces the
     * earlier result.
     */
    final String _id;
    final int _iconResId;
    final Bitmap _largeIcon;
    /**
     * Read only when _largeIcon is null, and read again for each notification built.
     */
    final Uri _largeIconUri;
    final Intent _intent;
    final Intent _successIntent;
    final Intent _failureIntent;
    /**
     * Replaces the view's title in the ongoing notification; the progress text has no fallback and
     * is set only when a TaskInfo exists.
     */
    final String _progressTitle;
    final String _progressText;
    final String _successTitle;
    final String _successText;
    final String _failureTitle;
    final String _failureText;
    final String _cancelTitle;
    final String _cancelText;

    /**
     * @param id
     *            , identifies the result notification (one per id).
     * @param iconResId
     *            , small icon of the result notification.
     * @param largeIcon
     *            , large icon, or null to read it from largeIconUri.
     * @param largeIconUri
     *            , where to read the large icon from, or null.
     * @param intent
     *            , opened from the notification.
     * @param successIntent
     *            , opened from the success notification; null for intent.
     * @param failureIntent
     *            , opened from the failure and cancel notifications; null for intent.
     */
    public TaskInfo(String id, int iconResId, Bitmap largeIcon, Uri largeIconUri, Intent intent, Intent successIntent,
                    Intent failureIntent, String progressTitle, String progressText, String successTitle,
                    String successText, String failureTitle, String failureText, String cancelTitle, String cancelText)
    {
        _id = id;
        _iconResId = iconResId;
        _largeIcon = largeIcon;
        _largeIconUri = largeIconUri;
        _intent = intent;
        _successIntent = successIntent;
        _failureIntent = failureIntent;
        _progressTitle = progressTitle;
        _progressText = progressText;
        _successTitle = successTitle;
        _successText = successText;
        _failureTitle = failureTitle;
        _failureText = failureText;
        _cancelTitle = cancelTitle;
        _cancelText = cancelText;
    }
}
