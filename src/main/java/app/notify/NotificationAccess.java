/*
 * Tells whether the app may post notifications. From API 24 it asks NotificationApi24 with the
 * notification manager fetched at construction. On older releases it reads the notification app-op
 * for the app's uid and package by reflection on AppOpsManager.
 */
package app.notify;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NotificationAccess {
    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationAccess(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return NotificationApi24.areNotificationsEnabled(notificationManager);
        }
        Context context = this.context;
        AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        // Before API 24 the notification app-op is only reachable through reflection.
        try {
            Class<?> appOpsCls = Class.forName(AppOpsManager.class.getName());
            Method checkOp = appOpsCls.getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            // The op code is read from a static field, so the argument to get is ignored.
            int value = (Integer) appOpsCls.getDeclaredField("OP_POST_NOTIFICATION")
                    .get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; any other mode gives false.
            return ((Integer) checkOp.invoke(mgr, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException |
                 InvocationTargetException | IllegalAccessException | RuntimeException e) {
            // If any reflective step fails, the answer defaults to enabled.
            return true;
        }
    }

}
