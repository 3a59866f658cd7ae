/*
 * Holds the app's shared constants and some global mutable state as static members of one class,
 * so any code can read them without an instance. Most values are string keys or codes compared by
 * value, alongside numeric limits, intervals and path prefixes. Only eight fields are final, so
 * code can reassign the rest at run time and every later reader sees the change. Initialization
 * runs once when the class loads: the blur flag is computed from the running SDK level, and the
 * waiting-message text is built through a call to Util. The activity, media list, intent and
 * location flags hold state that callers set and read, and the object fields stay null until
 * assigned.
 */
package com.bralatix.app.util;

import android.content.Intent;
import android.os.Build;

import com.bralatix.app.bean.MediaDetails;
import com.bralatix.app.setting.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.List;

public class Constant {

    /**
     * Permission request codes take distinct values from 1 to 6, so comparing a returned code
     * against them picks out at most one.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 2;
    public static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 3;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 4;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 5;

    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_NUMBERS = 6;

    public static int PAGE_SIZE = 1200;

    public static int CATEGORY_MAX_SIZE = 500;
    public static int PRODUCT_MAX_SIZE = 800;
    public static int IMAGE_SIZE = 660;

    /**
     * Evaluated once at class load and final afterwards: true when the device runs API level 17
     * (JELLY_BEAN_MR1) or later, false on older releases.
     */
    public static final boolean IS_BLUR_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * The interval is in milliseconds: 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
     */
    public static int BACKGROUND_SYNC_INTERVAL = 10 * 60 * 1000;

    public static String IMS_COLOR = "#FC3F7F";

    /**
     * Ends with a space after "code is", so an activation code appended directly reads as a
     * separate word.
     */
    public static String INVITE_MESSAGE = "Hey, IMS Messenger is a fast, simple and secure app that I use to message. Get it for free at https://chatapp.example/app . Your activation code is ";


    public static String REFRESH_CONTACT = "RefreshContact";
    public static String PHONE_SUCCESS = "SUCCESS#PHONE";
    public static String PHONE_VALIDATE = "VALIDATE#PHONE";

    public static String INVALID_CODE = "INVALID_CODE";
    public static String STATUS = "STATUS";
    public static String FAILED = "FAILED";
    public static String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
    public static String VALIDATE = "VALIDATE";
    public static String CREATE = "CREATE";
    public static String REQUEST_TYPE = "REQUEST_TYPE";
    public static String SUCCESS = "SUCCESS";

    public static String MESSAGE_SENT = "MESSAGE_SENT";
    public static String MESSAGE_DELIVERED = "MESSAGE_DELIVERED";
    public static String MESSAGE_RECEIVED = "MESSAGE_RECEIVED";

    public static String VERSION_KEY = "VERSION";
    public static String LAST_PULLED_ON_KEY = "LAST_PULLED_ON";
    public static String VALUE = "#VALUE";

    public static String DOWNLOADED = "DOWNLOADED";

    public static String BLANK = "";

    /**
     * Caller-category codes are "1" to "4" plus "13". They are strings, so a check needs
     * String.equals, because == compares references.
     */
    public static String PHONE_BOOK_CONTACTS_CALLER_INFO = "1";
    public static String PERSONAL_CONTACTS_CALLER_INFO = "2";
    public static String UNKNOWN_CONTACTS_CALLER_INFO = "3";
    public static String SUGGESTED_CONTACTS_CALLER_INFO = "4";
    public static String OUTGOING_CALLER_INFO = "13";

    /**
     * Block codes continue the numbering at "5" to "7".
     */
    public static String UNKNOWN_CALLER_BLOCK = "5";
    public static String SUGGESTED_CALLER_BLOCK = "6";
    public static String PUBLIC_CALLER_BLOCK = "7";

    /**
     * Share-group codes run from "8" to "12".
     */
    public static String SHARED_WITH_FAMILY = "8";
    public static String SHARED_WITH_RELATIVE = "9";
    public static String SHARED_WITH_FRIEND = "10";
    public static String SHARED_WITH_OFFICE = "11";
    public static String SHARED_WITH_NAIGHBOUR = "12";

    /**
     * Setting keys run from "13" to "17".
     */
    public static String SHOW_NOTIFICATION = "13";
    public static String PLAY_SOUND = "14";
    public static String USE_SECURE_CONNECTION = "15";
    public static String AUTO_DOWNLOAD_IMAGES = "16";
    public static String AUTO_DELETE_NOTIFICATION = "17";

    public static String YES = "YES";
    public static String NO = "NO";
    public static String BLOCK = "BLOCK";
    public static String ALLOW = "ALLOW";
    public static String SILENT = "SILENT";
    public static String THEME_KEY = "THEME_KEY";
    /**
     * Static reference to an activity instance. It is null until some code assigns it, so readers
     * must check for null first.
     */
    public static SettingsActivity settingsActivity;

    public static String ENABLE_LOC_TRACK = "ENABLE_LOC_TRACK";
    public static String TRACK_MY_LOCATION = "TRACKMYLOCATION";
    public static String SET_HOME_LOC = "SET_HOME_LOC";
    public static String MY_LOCATION = "MYLOCATION";
    public static String MY_TRACK_STATUS = "MYTRACKSTATUS";
    public static String MAX_LOCATION_KEY = "MAXLOCATIONKEY";


    /**
     * There are two separate 28-character limits with the same value, so either can change without
     * affecting the other.
     */
    public static int SHORT_MESSAGE_LENGTH = 28;
    public static int NOTIFICATION_MESSAGE_LENGTH = 28;

    /**
     * Profile keys use the strings "101" to "117". They are interleaved with keys such as
     * MOBILE_NO and COUNTRY_CODE, which use words instead of numbers.
     */
    public static String PROFILE_FIRST_NAME = "101";
    public static String PROFILE_STATUS = "102";
    public static String PROFILE_BIRTHDAY = "103";
    public static String PROFILE_TITLE = "104";
    public static String MOBILE_NO_KEY = "MOBILE_NO";
    public static String IMS_NO_KEY = "IMS_ON";
    public static String PROFILE_EMAIL_ID = "105";
    public static String PROFILE_PIC = "106";
    public static String PROFILE_ZIP = "107";
    public static String PROFILE_CITY = "108";
    public static String COUNTRY_CODE_KEY = "COUNTRY_CODE";
    public static String KEY = "109";
    public static String UPDATED_PROFILE_PIC = "110";
    public static String PRIVATE_KEY = "111";
    public static String PUBLIC_KEY = "112";
    public static String PROFILE_WEBSITE = "113";
    public static String BACKUP_KEY = "114";
    public static String BACKUP_PWD = "115";
    public static String LAST_EXPIRE_REMINER = "116";
    public static String LAST_UPDATE_REMINER = "117";

    public static String TEXT_SHARE = "text_share";
    public static String IMAGE_SHARE = "image_share";
    /**
     * Equals TEXT_SHARE followed directly by IMAGE_SHARE with no separator.
     */
    public static String TEXT_IMAGE_SHARE = "text_shareimage_share";

    public static String MULTIPLE_SHARE = "multiple_share";

    public static String MODE = "MODE";
    public static String SHARE = "Share";
    public static String JOINED_IMS = "joined IMS Messenger";

    /**
     * yyyyMMdd yields eight digits: four for the year, then two each for month and day, so strings
     * in this form sort in date order. The next format adds 24-hour hours, minutes and seconds for
     * fourteen digits. Both formats take the default locale and time zone in force when the class
     * loads.
     */
    public static SimpleDateFormat DATE_FORMAT_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
    public static SimpleDateFormat DATE_FORMAT_YYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");
    public static String TYPE = "type";
    public static String FORWARD = "forward";
    public static String YOU = "You";
    /**
     * Single-letter flags, distinct from the YES and NO words above.
     */
    public static String YES_Y = "Y";
    public static String NO_N = "N";
    public static String IMS_CODE = "101";  //types of group
    public static String IMS_GROUP_CODE = "102";  //types of group
    public static String IMS = "IMS";  //types of group
    public static String IMS_GROUP = "IMS Group";  //types of group
    public static String COMMAND = "@@##COMD##@@";
    public static String WINDOW_POSITION = "WINDOW_POSITION";
    /**
     * Built during class initialization by calling Util.getEmijoByUnicode. The text begins with
     * exactly INVALID_MESSAGE_BEG, so a startsWith check on that prefix also matches this full
     * message.
     */
    public static String INVALID_MESSAGE = " #@InvalidMessageEnc#@ " + Util.getEmijoByUnicode(0x1F55C) + "Waiting for this message. This may take a while.";
    public static String INVALID_MESSAGE_BEG = " #@InvalidMessageEnc#@ ";
    public static String IMS_ETOE_MSG = "##IMS$$";

    public static String IS_UPDATE_AVAILABLE = "301";
    public static String UPDATE_SIZE = "302";
    public static String INSTANCE_ID = "303";
    public static String INSTANCE_TOKEN = "304";
    public static String ACTIVE_TOKEN = "305";
    public static String EXPIRE_DATE = "306";

    /**
     * Kept as a string, so a caller needs Integer.parseInt to use it as a number.
     */
    public static String MAX_MEMBER_COUNT="2000";



    /**
     * Holds the key string "500", not a host name itself. CALL_PORT likewise holds the key "501".
     */
    public static String HOST_NAME = "500";
    /**
     * The port of the call address question on the host apps_get_dtls names; 443 when unset.
     */
    public static String CALL_PORT = "501";

    /**
     * Null until assigned, because Java leaves uninitialized static object fields null.
     */
    public static List<MediaDetails> mediaList;


    public static String FORWARDED = "~FORWARDED~";
    public static String REPLIED = "~REPLIED~";
    public static String HEADER = "~HEADER~";
    public static String LINK = "~LINK~";
    public static String DIVIDER = "$$~~%%^^";
    /**
     * Regex form of DIVIDER for String.split and similar calls. $ and ^ are anchors in regular
     * expressions, so each is escaped. Splitting on DIVIDER unescaped would match positions rather
     * than the literal text.
     */
    public static String DIVIDER_REG = "\\$\\$~~%%\\^\\^";
    /**
     * These flags start false and the intent starts null. All are shared across the process, and
     * any code may change them.
     */
    public static boolean setHomeLocation =false;
    public static boolean trackMyLocation =false;
    public static boolean trackingLocation =false;
    public static Intent locationIntentService =null;
    /**
     * Final, unlike its neighbours. No unit is given in this class.
     */
    public static final int MAX_RADIUS = 25;

    //Server API page names
    public static String APPS_REGISTRATION_PAGE = "apps_registraion";
    /**
     * Page names are bare words with no slash at either end.
     */
    public static String APPS_INITIALIZE_PAGE = "initialize";
    public static String APPS_INVITE_USER = "invite_user";
    public static String APPS_RESTORE_CONTACTS_PAGE = "apps_restore_my_contact";
    public static String APPS_INFO_PAGE = "apps_info";
    public static String APPS_SYNC_INSTANCE_PAGE = "apps_sync_instance";
    public static String APPS_INVITATION_PAGE = "apps_invitation";
    public static String APPS_FIND_IMS_CONTACTS_PAGE = "apps_find_ims_contacts";
    public static String APPS_SYNC_CONTACTS_PAGE = "apps_sync_contacts";
    public static String APPS_GET_DTLS_PAGE = "apps_get_dtls";
    public static String APPS_SYNC_CREATE_GROUP_PAGE = "apps_sync_create_group";
    public static String APPS_UPDATE_CONTACT_PAGE = "apps_update_contact";
    public static String APPS_UPDATE_PROFILE_PAGE = "apps_update_profile";
    public static String APPS_GET_IMAGE_MESSAGE_PAGE = "apps_get_image_message";
    public static String APPS_SEND_IMAGE_MESSAGE_PAGE = "apps_send_image_message";
    public static String APPS_UPDATE_L_PAGE = "update_l";
    public static String APPS_GET_CONTACT_DTLS_PAGE = "apps_get_contact_dtls";
    /**
     * The only entry in this group that is a full address rather than a bare page name.
     */
    public static String URL_FAQ_PAGE = "https://www.chatapp.example/faq";


    //Upload and download definition
    public static String PROFILE_STORAGE_PATH = "picprofile/";
    /**
     * Each storage path ends in '/', so appending a file name directly, as in "picmessages/" +
     * name, gives one nested path.
     */
    public static String PIC_STORAGE_PATH = "picmessages/";
    public static String VID_STORAGE_PATH = "vidmessages/";
    public static String DOC_STORAGE_PATH = "docmessages/";
    public static String AUDIO_STORAGE_PATH = "audiomessages/";

    /**
     * Three distinct ints: 100, 101 and 102.
     */
    public static int STORE_PROFILE_KEY = 100;
    public static int BACKUP_MSG_KEY = 101;
    public static int RESTORE_MSG_KEY = 102;

    public static String MESSAGE_DELETED_BY_ME = "MESSAGE_DELETED_BY_ME";

    /**
     * Media tags end in '#' and attribute tags in '=', so each tag is separated from the text that
     * follows it.
     */
    public static String IMAGE_HASH = "IMAGE#";
    public static String AUDIO_HASH = "AUDIO#";
    public static String VIDEO_HASH = "VIDEO#";
    public static String DOC_HASH = "DOC#";
    public static String EXT_HASH = "EXT=";
    public static String SIZE_HASH = "SIZE=";

    public static String SIGNOUT="SIGNOUT";
    public static String DEACTIVATE="DEACTIVATE";
    public static String SOS="SOS";
    public static String PDS="PDS";


}
