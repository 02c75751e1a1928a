/*
 * A static wrapper around NotificationManager.areNotificationsEnabled, a call added in API 24; the
 * private constructor prevents instances.
 */
package app.notify;

import android.app.NotificationManager;

/** The public notification check, from API 24. */
public final class NotificationApi24 {
  private NotificationApi24() {}

  public static boolean areNotificationsEnabled(NotificationManager manager) {
    return manager.areNotificationsEnabled();
  }
}
