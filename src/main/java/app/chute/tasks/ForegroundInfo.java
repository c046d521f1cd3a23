/*
 * Value object that ties a notification id and a foreground service type to a Notification. Two
 * instances are equal only when they share the exact class, both ints match and the notifications
 * are equal. Both equals and hashCode dereference the notification, so it must not be null.
 */
package app.chute.tasks;

import android.app.Notification;

public final class ForegroundInfo
{
    public final int mNotificationId;
    public final Notification mNotification;
    public final int mForegroundServiceType;

    public ForegroundInfo(int
                                          notificationId, int foregroundServiceType, Notification notification) {
        this.mNotificationId = notificationId;
        this.mNotification = notification;
        this.mForegroundServiceType = foregroundServiceType;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && ForegroundInfo.class == other.getClass()) {
            ForegroundInfo info = (ForegroundInfo)other;
            if (this.mNotificationId != info.mNotificationId) {
                return false;
            } else if (this.mForegroundServiceType != info.mForegroundServiceType) {
                return false;
            } else {
                return this.mNotification.equals(info.mNotification);
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Folds the fields with 31: id 1, type 2 and notification hash 3 give (1*31+2)*31+3 =
        // 1026.
        int result = this.mNotificationId;
        result = result * 31 + this.mForegroundServiceType;
        return result * 31 + this.mNotification.hashCode();
    }

    @Override
    public final String toString() {
        return "ForegroundInfo{mNotificationId=" + this.mNotificationId + ", mForegroundServiceType=" + this.mForegroundServiceType + ", mNotification=" + this.mNotification + '}';
    }
}
