/*
 * App-wide constants. It builds the site URL and a home-page pattern from BuildConst, holds GCM
 * payload keys, request and billing codes, and defines two enums. CountUpdate converts both ways
 * between counter types and sliding-menu view IDs.
 */
package lt.drabeto.flirtas;

public class Const {

	public static final String URL = (BuildConst.USE_HTTPS ? "https://" : "http://") + (BuildConst.PREPEND_WWW ? "www." : "") + BuildConst.BASE_URL;
	public static final String REGEX_URL_HOME = "^(?:https?://(?:www\\.)?" + BuildConst.BASE_URL + ")?/(users|users/home|users/index)?(?:.html)?$";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GCM_NOTIFICATION_TITLE = "title",
        GCM_NOTIFICATION_TEXT = "text",
        GCM_NOTIFICATION_TYPE = "type",
        GCM_NOTIFICATION_ID = "id",
        GCM_NOTIFICATION_RECIPIENT = "to",
        GCM_NOTIFICATION_URL = "url";
    public static final String GCM_NOTIFICATION_USERID = "userId";
    public static final String GCM_NOTIFICATION_THUMB = "thumb";

    /**
     * Distinct request codes let a result callback tell which started activity is returning.
     */
    public static final int ACTIVITY_REQUEST_UPLOAD = 1;
    public static final int ACTIVITY_REQUEST_PURCHASE = 2;
    public static final int ACTIVITY_REQUEST_SELECT_FILE = 3;
    public static final int ACTIVITY_REQUEST_PICK_FILE = 4;

    /**
     * Billing codes compared against responses: 0 means success and 7 means the item is already
     * owned.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0,
        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 0x7;

    public static final int BILLING_PURCHASE_STATE_PURCHASED = 0;

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID",
        NOTIFICATION_ACTION_REPLY_USER_ID = "NOTIFICATION_ACTION_REPLY_USER_ID",
        NOTIFICATION_ACTION_REPLY_USER_NAME = "NOTIFICATION_ACTION_REPLY_USER_NAME",
        NOTIFICATION_ACTION_REPLY_USER_MESSAGE = "NOTIFICATION_ACTION_REPLY_USER_MESSAGE";

    public static final String PREFS_INSTALL_REFERRER = "PREFS_INSTALL_REFERRER";

    /**
     * Each constant is paired with one sliding-menu item, and getByElementId undoes getElementId.
     */
    public enum CountUpdate {
        newMessages,
        newGuests,
        newPerms,
        newNotifications,
        newFriendsReqs,
        newMeFav,
        newQuickie;

        /**
         * All seven constants have a case, so the -1 default is never returned as the code stands.
         */
        public int getElementId() {
            int id = -1;
            switch (this) {
                case newMessages:
                    id = R.id.sliding_menu_messages;
                    break;
                case newGuests:
                    id = R.id.sliding_menu_guests;
                    break;
                case newPerms:
                    id = R.id.sliding_menu_permissions;
                    break;
                case newNotifications:
                    id = R.id.sliding_menu_notifications;
                    break;
                case newFriendsReqs:
                    id = R.id.sliding_menu_friends;
                    break;
                case newMeFav:
                    id = R.id.sliding_menu_favs;
                    break;
                case newQuickie:
                    id = R.id.sliding_menu_quickie;
                    break;
            }

            return id;
        }

        /**
         * Returns null for any ID that is not one of the seven menu items. The case labels need
         * R.id values to be compile-time constants.
         */
        public static CountUpdate getByElementId(int id) {
            CountUpdate updateType = null;

            switch (id) {
                case R.id.sliding_menu_notifications:
                    updateType = newNotifications;
                    break;
                case R.id.sliding_menu_guests:
                    updateType = newGuests;
                    break;
                case R.id.sliding_menu_friends:
                    updateType = newFriendsReqs;
                    break;
                case R.id.sliding_menu_quickie:
                    updateType = newQuickie;
                    break;
                case R.id.sliding_menu_permissions:
                    updateType = newPerms;
                    break;
                case R.id.sliding_menu_messages:
                    updateType = newMessages;
                    break;
                case R.id.sliding_menu_favs:
                    updateType = newMeFav;
                    break;
            }

            return updateType;
        }
    }
    public enum PageID {
        messages,
        members,
        guests,
        wall,
        friends,
        favs,
        blocked,
        permissions,
        notifications,
        quickie,
        profile,
        memberFilter,
        support,
        growl
    }
}
