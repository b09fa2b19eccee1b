/*
 * Build-time switches and key strings. The HTTPS, host and www flags feed the site URL that Const
 * assembles, and the preference keys share PREFS_KEY as a dotted prefix.
 */
package lt.drabeto.flirtas;

public class BuildConst {
	/** Change this flag to enable using https */
	public static final boolean USE_HTTPS = true;
    public static final String BASE_URL = "dating.example";
    /** Change this flag to prepend www to base URL */
    public static final boolean PREPEND_WWW = true;
	/**
	 * Logging follows the build's DEBUG flag, which is false in this build.
	 */
	public static final boolean FORCE_ENABLE_LOG = BuildConfig.DEBUG;
    /**
     * PREFS_KEY is declared last but read through the class name as a compile-time constant, so
     * PREFS_USER_ID is "me.vertex.hotvibes.prefs.user.id" rather than a string built from null.
     */
    public static final String PREFS_USER_ID = BuildConst.PREFS_KEY + ".user.id",
        PREFS_USER_NAME = BuildConst.PREFS_KEY + ".user.name",
        PREFS_USER_PHOTO = BuildConst.PREFS_KEY + ".user.photo",
        PREFS_USER_VIP = BuildConst.PREFS_KEY + ".user.vip",
        PREFS_LAST_URL = BuildConst.PREFS_KEY + ".webview.lastUrl",
		PREFS_GCM_REGID = BuildConst.PREFS_KEY + ".gcm.reg_id",
        PREFS_UNRECEIVED_PURCHASE = BuildConst.PREFS_KEY + ".billing.pending",
        BROADCAST_ACTION_REPLY = "me.vertex.hotvibes.NOTIFICATION_REPLY",
        BROADCAST_ACTION_MARK_AS_READ = "me.vertex.hotvibes.NOTIFICATION_MARK_AS_READ",
        BROADCAST_GOT_NEW_MESSAGE = "me.vertex.hotvibes.NEW_MESSAGE_RECEIVED",
		PREFS_KEY = "me.vertex.hotvibes.prefs";
}
