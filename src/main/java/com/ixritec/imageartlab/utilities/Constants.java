/*
 * Shared string identifiers in three groups by prefix: screen view, action (save, share, direct
 * share, and template download in a normal and a push variant) and push-notification kind.
 */
package com.ixritec.imageartlab.utilities;

public class Constants {
    public final static String SCREEN_VIEW = "SCREEN_VIEW";
    public final static String SCREEN_VIEW_MAIN = "MAIN_SCREEN";

    public final static String ACTION = "ACTION";
    public final static String ACTION_SAVE = "SAVE";
    public final static String ACTION_SHARE = "SHARE";
    public final static String ACTION_SHARE_DIRECT="SHARE_DIRECT";
    public final static String ACTION_DOWNLOAD_TEMPLATE = "DOWNLOAD_TEMPLATE";
    public final static String ACTION_DOWNLOAD_TEMPLATE_PUSH = "DOWNLOAD_TEMPLATE_PUSH";

    public final static String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    public final static String PUSH_NOTIFICATION_TEMPLATE = "PUSH_TEMPLATE";
    public final static String PUSH_NOTIFICATION_REGULAR = "PUSH_REGULAR";
}
