/*
 * String constants: one notification name plus the keys for title, subtitle, body and user info
 * entries.
 */
package com.CalreZa.KLNEKit.JavaScript;

public final class KLSJSNotificationKt {

    public static final String KLSJSNotificationBodyKey = "body";
    public static final String KLSJSNotificationPostedNotification = "KLSJSNotificationPostedNotification";
    public static final String KLSJSNotificationSubtitleKey = "subtitle";
    public static final String KLSJSNotificationTitleKey = "title";
    public static final String KLSJSNotificationUserInfoKey = "userInfo";

}
