/*
 * Keeps the app's local SQLite store of callers and groups, group memberships, messages and
 * key/value settings, and copies rows to and from CallerDetails, GroupDetails, MessageDetails and
 * PropertyConfig beans. SQLiteOpenHelper builds the tables and the phone-number index in onCreate
 * and adds missing caller columns in onUpgrade. Each public method opens the database through
 * getReadableDatabase or getWritableDatabase, runs one statement or query, maps cursor columns by
 * name, and in most methods closes cursor and database before returning. A caller row is hidden
 * rather than removed by setting syncAction to 'D', and isSync values other than 'Y' mark rows
 * still to be synced. Mute end times and message creation times are kept as UTC text and turned
 * back into Date objects through the private date helpers.
 */
package com.bralatix.app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Table and column names are constants so that the create statements, the upgrade steps and every
 * query use the same strings; the public KEY_ constants can also be read by other classes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs. The upgrade steps run from the old version
     * on.
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * File name given to SQLiteOpenHelper and to deleteDatabase in removeDb, so both refer to the
     * same database file.
     */
    private static final String DATABASE_NAME = "imsManager";
    /**
     * One row per contact or group; the queries below tell the kinds apart by callerType values
     * such as 'Personal', 'Phone Contact' and 'IMS Group', and by createdBy 'PUBLIC'.
     */
    private static final String TABLE_CALLER = "caller";
    /**
     * Integer primary key, so SQLite assigns the next rowid when createCaller leaves it out.
     */
    public static final String KEY_CALLER_ID = "callerId";
    /**
     * Matched by suffix in getCallerByPhoneNo and by prefix in getSuggestedCallerDetails, and
     * joined by plain equality to group_contacts.groupCallerId and to the message columns no and
     * sentToGroupBy, so a number has to be stored in the same form in all of them for those joins
     * to find it.
     */
    public static final String KEY_CALLER_PHONE_NO = "callerPhoneNo";
    public static final String KEY_CALLER_NAME = "callerName";
    public static final String KEY_CALLER_LOCATION = "callerLocation";
    public static final String KEY_CALLER_COUNTRY = "callerCountry";
    public static final String KEY_CALLER_TYPE = "callerType";
    public static final String KEY_CALLER_SUB_TYPE = "callerSubType";
    /**
     * The value 'D' hides a caller from most read queries; deleteCallers sets it and createCaller
     * writes 'A' when the bean holds none.
     */
    public static final String KEY_SYNC_ACTION = "syncAction";
    /**
     * Queries read it through ifnull(...,'N')<>'Y', so NULL and every value except 'Y' count as
     * not yet synced; createCaller writes 'U' when the bean holds none.
     */
    public static final String KEY_IS_SYNC = "isSync";
    public static final String KEY_CALLER_PICTURE = "callerPicture";
    public static final String KEY_CALLER_PICTURE_UPDATED = "callerPictureUpdated";
    public static final String KEY_CALLER_PUBLIC_KEY = "callerPublicKey";
    public static final String KEY_CALLER_PRIVATE_KEY = "callerPrivateKey";
    public static final String KEY_IS_MUTE = "callerIsMute";
    public static final String KEY_IS_PINED = "callerIsPined";
    public static final String KEY_IS_BLOCKED = "callerIsBlocked";
    public static final String KEY_IS_SYNC_REQUIRED = "isSyncRequired";
    public static final String KEY_SERVER_CALLER_ID = "serverCallerId";
    public static final String KEY_CALLER_MOBILE_NO = "callerMobileNo";
    /**
     * Written as UTC 'yyyy-MM-dd HH:mm:ss' text by getUTCStrDateTime and read back with
     * getUTCDateTime; a bean with no mute end stores NULL.
     */
    public static final String KEY_CALLER_MUTE_ENDS_ON = "callerMuteEndsOn";
    public static final String KEY_CALLER_STATUS = "callerStatus";
    public static final String KEY_CALLER_IS_REPORTED = "callerIsReported";
    public static final String KEY_CALLER_GROUP_CONFIG = "callerGroupConfig";
    public static final String KEY_CALLER_APP_VERSION = "callerAppVersion";
    public static final String KEY_CALLER_DISAPPEARING = "callerDisappearing";
    public static final String KEY_CALLER_DISAPPEARING_DURATION = "callerDisDuration";
    public static final String KEY_CALLER_CONTENT_PROTECTION = "callerContentProtection";


    /**
     * The value 'PUBLIC' separates public entries from the user's own in getAllNonSyncCallers,
     * getNonSyncContacts, getMyGroupCount, getUnknownContacts and getPublicContacts.
     */
    public static final String KEY_CREATED_BY = "createdBy";
    /**
     * Filled only by the CURRENT_TIMESTAMP default of the create statement; no insert or update
     * here writes it.
     */
    private static final String KEY_CREATED_ON = "created_on";

    private static final String TABLE_MESSAGE_DETAILS = "message_details";
    /**
     * Local integer key; createMessage sets it only when the bean carries a non-zero id, otherwise
     * SQLite assigns it.
     */
    private static final String KEY_MESSAGE_ID = "messageId";
    /**
     * Conversation number: the per-conversation queries select on it and getAllGroupedCallDetails
     * groups by it.
     */
    private static final String KEY_NO = "no";
    private static final String KEY_FROM_NO = "fromNo";
    private static final String KEY_TO_NO = "toNo";
    private static final String KEY_MESSAGE = "message";
    /**
     * The queries here use the status letters 'N', 'D', 'R' and 'X'; updateMessageReadStatus is
     * the method that moves rows to 'X'.
     */
    private static final String KEY_STATUS = "status";
    /**
     * UTC text, either written by createMessage through getUTCStrDateTime or filled by
     * CURRENT_TIMESTAMP, which SQLite also writes in UTC.
     */
    private static final String KEY_MESSAGE_CREATED_ON = "messageCreatedOn";
    /**
     * Delivery-report updates and getMessageDetailsByServerId match on this text column, not on
     * the local messageId.
     */
    private static final String KEY_SERVER_MESSAGE_ID = "serverMessageID";
    private static final String KEY_SENT_TO_GROUP_BY = "sentToGroupBy";
    private static final String KEY_IS_GROUP_MESSAGE = "isGroupMessage";
    /**
     * Types 'O' and 'ON' are skipped by the read-status update and the unread count, 'S' by the
     * conversation views, 'M' by getAllGroupedCallDetails, and 'I' is the only type
     * getNewMessageDetailsByNo returns.
     */
    private static final String KEY_MESSAGE_TYPE = "messageType";
    /**
     * Both integer columns default to 0, so rows inserted without them read back as 0 through
     * getInt.
     */
    private static final String KEY_EXPIRE_DURATION = "expireDuration";
    private static final String KEY_MESSAGE_PRIORITY = "messagePriority";


    private static final String LOG = "DatabaseHelper";


    /**
     * Key/value settings; propertyKey is the primary key, so inserting a key that already exists
     * makes db.insert return -1 instead of adding a row.
     */
    private static final String TABLE_PROPERTY_CONFIG = "property_config";
    private static final String KEY_PROPERTY_KEY = "propertyKey";
    private static final String KEY_PROPERTY_VALUE = "propertyValue";

    /**
     * Name of the index on caller.callerPhoneNo created by CREATE_TABLE_CALLER_INDEX, not of a
     * table.
     */
    private static final String TABLE_CALLER_INDEX = "callerIndex";

    // Table Create Statements
    // Caller table create statement
    private static final String CREATE_TABLE_CALLER = "CREATE TABLE "
            + TABLE_CALLER + "("
            + KEY_CALLER_ID + " INTEGER PRIMARY KEY,"
            + KEY_CALLER_PHONE_NO + " TEXT,"
            + KEY_CALLER_NAME + " TEXT,"
            + KEY_CALLER_LOCATION + " TEXT,"
            + KEY_CALLER_COUNTRY + " TEXT,"
            + KEY_CALLER_TYPE + " TEXT,"
            + KEY_CALLER_SUB_TYPE + " TEXT,"
            + KEY_CREATED_BY + " TEXT,"
            + KEY_SYNC_ACTION + " TEXT,"
            + KEY_CALLER_PICTURE + " TEXT,"
            + KEY_CALLER_PICTURE_UPDATED + " TEXT DEFAULT 'N',"
            + KEY_CALLER_PUBLIC_KEY + " TEXT,"
            + KEY_CALLER_PRIVATE_KEY + " TEXT,"
            + KEY_IS_MUTE + " TEXT,"
            + KEY_IS_BLOCKED + " TEXT,"
            + KEY_IS_SYNC_REQUIRED + " TEXT,"
            + KEY_IS_SYNC + " TEXT,"
            + KEY_SERVER_CALLER_ID + " INTEGER,"
            + KEY_CALLER_MOBILE_NO + " TEXT,"
            + KEY_CALLER_MUTE_ENDS_ON + " DATETIME,"
            + KEY_CALLER_STATUS + " TEXT,"
            + KEY_CALLER_IS_REPORTED + " TEXT DEFAULT 'N',"
            + KEY_CALLER_GROUP_CONFIG + " TEXT,"
            + KEY_CALLER_APP_VERSION + " TEXT,"
            + KEY_CALLER_DISAPPEARING + " TEXT,"
            + KEY_CALLER_DISAPPEARING_DURATION + " TEXT,"
            + KEY_CALLER_CONTENT_PROTECTION + " TEXT,"
            + KEY_IS_PINED + " TEXT DEFAULT 'N',"
            + KEY_CREATED_ON + " DATETIME DEFAULT CURRENT_TIMESTAMP"
            + ")";

    // Message details table create statement
    private static final String CREATE_TABLE_MESSAGE_DETAILS = "CREATE TABLE "
            + TABLE_MESSAGE_DETAILS + "("
            + KEY_MESSAGE_ID + " INTEGER PRIMARY KEY , "
            + KEY_NO + " TEXT,"
            + KEY_FROM_NO + " TEXT,"
            + KEY_TO_NO + " TEXT,"
            + KEY_MESSAGE + " TEXT,"
            + KEY_STATUS + " TEXT,"
            + KEY_SERVER_MESSAGE_ID + " TEXT,"
            + KEY_SENT_TO_GROUP_BY + " TEXT,"
            + KEY_IS_GROUP_MESSAGE + " TEXT,"
            + KEY_MESSAGE_TYPE + " TEXT,"
            + KEY_EXPIRE_DURATION + " INTEGER DEFAULT 0,"
            + KEY_MESSAGE_PRIORITY + " INTEGER DEFAULT 0,"
            + KEY_MESSAGE_CREATED_ON + " DATETIME DEFAULT CURRENT_TIMESTAMP"
            + ")";

    /**
     * Membership rows linking a member number (groupCallerId) to a group id; the schema has no key
     * here, so a second row for the same pair is not refused by SQLite, and isGroupContactExists
     * lets a caller check first.
     */
    private static final String TABLE_GROUP_CONTACTS = "group_contacts";
    public static final String KEY_GROUP_CALLER_ID = "groupCallerId";
    public static final String KEY_GROUP_ID = "groupId";
    /**
     * A status of 'D' marks a membership as removed; the membership queries skip such rows, and
     * getNonSyncGrountContacts still returns them.
     */
    public static final String KEY_GROUP_STATUS = "groupStatus";
    /**
     * The value 'Y' makes a member an admin for getAdmin and getIsAdmin.
     */
    public static final String KEY_GROUP_IS_ADMIN = "isAdmin";
    public static final String KEY_GROUP_IS_SYNC = "groupIsSync";
    public static final String KEY_GROUP_CREATED_BY = "groupCretedBy";

    /**
     * Key stored as TEXT PRIMARY KEY, so each key appears once; values may be NULL.
     */
    private static final String CREATE_TABLE_PROPERTY_CONFIG = "CREATE TABLE "
            + TABLE_PROPERTY_CONFIG + "("
            + KEY_PROPERTY_KEY + " TEXT PRIMARY KEY,"
            + KEY_PROPERTY_VALUE + " TEXT"
            + ")";

    /**
     * Per-caller rows of type and value with their own sync flag and action, keyed by an integer
     * id; onCreate creates this table.
     */
    private static final String TABLE_CALLER_DETAILS = "caller_details";
    private static final String KEY_CALLER_DETAILS_ID = "callerDetailsId";
    private static final String KEY_CALLER_DETAILS_CALLER_ID = "callerDetailsCallerId";
    private static final String KEY_CALLER_DETAILS_TYPE = "callerDetailsType";
    private static final String KEY_CALLER_DETAILS_VALUE = "callerDetailsValue";
    private static final String KEY_CALLER_DETAILS_IS_SYNC = "callerDetailsIsSync";
    private static final String KEY_CALLER_DETAILS_SYNC_ACTION = "callerDetailsSyncAction";


    private static final String CREATE_TABLE_CALLER_DETAILS = "CREATE TABLE "
            + TABLE_CALLER_DETAILS + "("
            + KEY_CALLER_DETAILS_ID + " INTEGER PRIMARY KEY,"
            + KEY_CALLER_DETAILS_CALLER_ID + " TEXT,"
            + KEY_CALLER_DETAILS_TYPE + " TEXT,"
            + KEY_CALLER_DETAILS_VALUE + " TEXT,"
            + KEY_CALLER_DETAILS_IS_SYNC + " TEXT,"
            + KEY_CALLER_DETAILS_SYNC_ACTION + " TEXT"
            + ")";

    /**
     * Index on caller.callerPhoneNo for the lookups and joins on that column; it can only be
     * created once the caller table exists.
     */
    private static final String CREATE_TABLE_CALLER_INDEX = "CREATE INDEX "
            + TABLE_CALLER_INDEX + " on caller (" + KEY_CALLER_PHONE_NO + ")";


    /**
     * Every column is TEXT, including the admin and sync flags, which are compared with 'Y' by the
     * queries.
     */
    private static final String CREATE_TABLE_GROUP_CONTACTS = "CREATE TABLE "
            + TABLE_GROUP_CONTACTS + "("
            + KEY_GROUP_CALLER_ID + " TEXT ,"
            + KEY_GROUP_ID + " TEXT,"
            + KEY_GROUP_STATUS + " TEXT,"
            + KEY_GROUP_IS_ADMIN + " TEXT,"
            + KEY_GROUP_IS_SYNC + " TEXT,"
            + KEY_GROUP_CREATED_BY + " TEXT"
            + ")";


    /**
     * Nothing is opened here; SQLiteOpenHelper opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade
     * runs.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet and builds the whole current schema
     * directly, so fresh installs never pass through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_CALLER);
        db.execSQL(CREATE_TABLE_MESSAGE_DETAILS);
        db.execSQL(CREATE_TABLE_PROPERTY_CONFIG);
        db.execSQL(CREATE_TABLE_CALLER_DETAILS);
        db.execSQL(CREATE_TABLE_GROUP_CONTACTS);
        // Must stay after the caller table's CREATE statement, because the index refers to that
        // table.
        db.execSQL(CREATE_TABLE_CALLER_INDEX);
    }

    /**
     * The first block runs for version 3, and each later block also for every older version, so a
     * database several versions behind gets all later columns. Every column added here must also be
     * in CREATE_TABLE_CALLER, so fresh installs and upgraded databases end with the same schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade add the caller columns missing in the old version
        try {
            // Brings a version-3 table up by six columns, from callerMobileNo to callerAppVersion;
            // existing rows receive callerIsReported 'N' and callerAppVersion '11' from the
            // DEFAULT clauses. A version-3 database then also runs the two blocks below.
            if (oldVersion == 3) {
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_MOBILE_NO + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_MUTE_ENDS_ON + " DATETIME");
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_STATUS + " TEXT ");
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_IS_REPORTED + " TEXT DEFAULT 'N'");
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_GROUP_CONFIG + " TEXT ");
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_APP_VERSION + " TEXT DEFAULT '11'");

            }

            // Version 3 and 4 databases both get the disappearing, disappearing-duration and
            // content-protection columns; a version-4 database skips the block above and starts
            // here.
            if (oldVersion <= 4) {
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_DISAPPEARING + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_DISAPPEARING_DURATION + " TEXT ");
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_CALLER_CONTENT_PROTECTION + " TEXT ");

            }

            // Every database up to version 5 gains callerIsPined with default 'N', so existing
            // conversations sort as unpinned in getAllGroupedCallDetails.
            if (oldVersion <= 5) {
                db.execSQL("ALTER TABLE " + TABLE_CALLER + " ADD COLUMN  " + KEY_IS_PINED + " TEXT DEFAULT 'N'");
            }

        } catch (Exception e) {
            // Because the exception is caught and only printed, onUpgrade returns normally and
            // SQLiteOpenHelper records the new version, while any ALTER statements after the
            // failing one stay unapplied.
            e.printStackTrace();
        }

    }

    /**
     * Deletes the file named by DATABASE_NAME through the given context's deleteDatabase.
     */
    public void removeDb(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    public void upgradeDb(int olderVersion) {
    }

    // ========================================================================================
    //todo utility method
    @SuppressLint("SimpleDateFormat")
    private Date getDateTime(String strDate) {
        // Parses 'yyyy-MM-dd HH:mm:ss' text as local time in the device's default zone; null input
        // or text that does not parse gives null. Only as much of the text as the pattern needs is
        // read, so characters after the seconds are ignored.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());

        Date date = dateFormat.getCalendar().getTime();

        if (strDate == null) {
            return null;
        }
        try {
            // SimpleDateFormat.parse throws ParseException on text that does not match, which the
            // catch turns into a null result.
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            return null;
        }

        return date;
    }

    /**
     * Formats a Date in the device's default zone with the same pattern that getDateTime reads, so
     * the two helpers round-trip; getMessageDetails and getAllGroupedCallDetails use it after
     * getUTCDateTime.
     */
    @SuppressLint("SimpleDateFormat")
    private String getLocalDateTime(Date date) {
        SimpleDateFormat timeZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timeZoneFormat.setTimeZone(TimeZone.getDefault());
        String currentTimeZone = "";
        try {
            // A null Date makes format throw, so a missing or unparseable stored time comes back
            // as null, which getDateTime then passes on as null.
            currentTimeZone = timeZoneFormat.format(date);
        } catch (Exception e) {
            return null;
        }

        return (currentTimeZone);
    }

    /**
     * Reads 'yyyy-MM-dd HH:mm:ss' text as UTC, the zone that getUTCStrDateTime and SQLite's
     * CURRENT_TIMESTAMP write in. Example: stored '... 10:00:00' becomes an instant that a device
     * in a UTC+2 zone shows as 12:00:00. Null or unparseable text gives null.
     */
    @SuppressLint("SimpleDateFormat")
    private static Date getUTCDateTime(String strDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        if (strDate == null) {
            return null;
        }
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            return null;
        }

        return date;
    }

    /**
     * Counterpart of getUTCDateTime; a null Date makes format throw and null is returned, which
     * ContentValues stores as SQL NULL in createCaller and updatedCaller.
     */
    @SuppressLint("SimpleDateFormat")
    private static String getUTCStrDateTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTimeZone = "";
        try {
            currentTimeZone = dateFormat.format(date);
        } catch (Exception e) {
            return null;
        }
        return (currentTimeZone);
    }

    // ========================================================================================
    //todo search caller method

    public Cursor searchByInputText(String searchText) {
        // Returns the cursor itself, already moved to its first row, and closes neither cursor nor
        // database, so whoever receives it must close the cursor.
        SQLiteDatabase db = this.getWritableDatabase();

        // callerId is aliased to _id, the column name Android's CursorAdapter requires. The bound
        // text is wrapped in '%' on both sides, so 'an' matches 'Anna' and 'Dan'. A NULL
        // syncAction fails the '<>' test in SQL, so such rows are left out here, unlike in queries
        // that wrap the column in ifnull.
        String query = "SELECT " + KEY_CALLER_ID + " as _id" + "," + KEY_CALLER_NAME + "," + KEY_CALLER_LOCATION + "," + KEY_CALLER_COUNTRY + "," + KEY_CALLER_PHONE_NO + "," + KEY_CALLER_TYPE + "," + KEY_CALLER_SUB_TYPE + "," + KEY_IS_SYNC + "," + KEY_CALLER_PICTURE + " FROM " + TABLE_CALLER + " WHERE " + KEY_CALLER_NAME + " like " + " '%' || ? || '%' AND " + KEY_SYNC_ACTION + "<>'D'";
        // String.valueOf turns a null search text into the four letters 'null', which are then
        // searched for like any other text.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(searchText)});

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    // ==================================================================================
    // Todo create group method

    public long createGroupDetails(GroupDetails group) {
        // Inserts one membership row and returns the new rowid, or -1 when SQLite rejects the
        // insert.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_GROUP_CALLER_ID, group.getGroupCallerId());
        values.put(KEY_GROUP_ID, group.getGroupId());
        values.put(KEY_GROUP_STATUS, group.getStatus());
        values.put(KEY_GROUP_IS_ADMIN, group.getIsAdmin());
        values.put(KEY_GROUP_IS_SYNC, group.getIsSync());
        values.put(KEY_GROUP_CREATED_BY, group.getCreatedBy());

        // insert row
        long todo_id = db.insert(TABLE_GROUP_CONTACTS, null, values);
        db.close();
        return todo_id;
    }

    // remove group details
    public long deleteAllGroupDetails(String call_id) {
        // The argument is compared with groupId, so every membership row of that group is deleted;
        // the result is the number of rows removed.
        SQLiteDatabase db = this.getWritableDatabase();

        long todo_id = db.delete(TABLE_GROUP_CONTACTS, KEY_GROUP_ID + " = ? ", new String[]{call_id});
        db.close();
        return todo_id;
    }

    // update group details
    public long updateGroupDetails(GroupDetails group) {
        // Rewrites admin flag, status, sync flag and creator of the row matching both member
        // number and group id, and returns how many rows changed, 0 when there is no such
        // membership.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_GROUP_IS_ADMIN, group.getIsAdmin());
        values.put(KEY_GROUP_STATUS, group.getStatus());
        values.put(KEY_GROUP_IS_SYNC, group.getIsSync());
        values.put(KEY_GROUP_CREATED_BY, group.getCreatedBy());

        // updating row
        long todo_id = db.update(TABLE_GROUP_CONTACTS, values, KEY_GROUP_CALLER_ID + " = ? and " + KEY_GROUP_ID + " = ? ", new String[]{group.getGroupCallerId(), group.getGroupId()});
        db.close();
        return todo_id;
    }

    // remove group details
    public long removeGroupDetails(String groupId, String groupCallerId) {
        // Deletes the membership row outright instead of setting status 'D', so
        // getNonSyncGrountContacts will not see it afterwards.
        SQLiteDatabase db = this.getWritableDatabase();

        long updateCount = db.delete(TABLE_GROUP_CONTACTS, KEY_GROUP_ID + " = ? and " + KEY_GROUP_CALLER_ID + " = ? ", new String[]{groupId, groupCallerId});
        db.close();
        return updateCount;
    }

    // check is group contact exists
    public long isGroupContactExists(String groupId, String groupCallerId) {
        // Counts live memberships of one member in one group; rows with status 'D' are not
        // counted, and neither are rows with a NULL status, since NULL<>'D' is not true in SQL.
        String query = "SELECT  count(*) as count FROM " + TABLE_GROUP_CONTACTS + " WHERE " + KEY_GROUP_ID + "=? "
                + " and " + KEY_GROUP_CALLER_ID + "=? AND " + KEY_GROUP_STATUS + "<>'D' ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(groupCallerId)});

        // count(*) always yields exactly one row, so moveToFirst lands on it even when no
        // membership matches and the count is then 0.
        if (c != null)
            c.moveToFirst();
        long count = 0;
        count = c.getLong(c.getColumnIndex("count"));
        db.close();
        return count;
    }


    /**
     * Lists the live memberships of one member number, giving the groups it belongs to; the list
     * is empty when there are none.
     */
    public List<GroupDetails> getGroupIdByContactId(String contactId) {
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_CONTACTS + " WHERE " + KEY_GROUP_STATUS + "<>'D' and " + KEY_GROUP_CALLER_ID + "=?";

        List<GroupDetails> contactList = new ArrayList<GroupDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(contactId)});

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                GroupDetails contact = new GroupDetails();
                contact.setGroupId(c.getString(c.getColumnIndex(KEY_GROUP_ID)));
                contact.setGroupCallerId(c.getString(c.getColumnIndex(KEY_GROUP_CALLER_ID)));
                contact.setStatus(c.getString(c.getColumnIndex(KEY_GROUP_STATUS)));
                contact.setIsAdmin(c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN)));
                contact.setIsSync(c.getString(c.getColumnIndex(KEY_GROUP_IS_SYNC)));
                contact.setCreatedBy(c.getString(c.getColumnIndex(KEY_GROUP_CREATED_BY)));

                contactList.add(contact);


            } while (c.moveToNext());

        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return contactList;
    }

    /**
     * Counts caller rows of type 'IMS Group' not created by 'PUBLIC'; syncAction is not filtered,
     * so groups marked 'D' are counted too.
     */
    public long getMyGroupCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT  count(*) as count FROM "
                + TABLE_CALLER + " WHERE " + KEY_CALLER_TYPE + "='IMS Group' "
                + "and " + KEY_CREATED_BY + "<>'PUBLIC'", null);

        if (c != null)
            c.moveToFirst();
        long count = 0;
        count = c.getLong(c.getColumnIndex("count"));
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return count;
    }

    public List<GroupDetails> getNonSyncGrountContacts() {
        // Membership status is not filtered, so removed ('D') memberships whose sync flag is not
        // 'Y' are returned alongside new and changed ones.
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_CONTACTS + " WHERE ifnull(" + KEY_GROUP_IS_SYNC + ",'N')<>'Y'";
        List<GroupDetails> contactList = new ArrayList<GroupDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                GroupDetails contact = new GroupDetails();
                contact.setGroupId(c.getString(c.getColumnIndex(KEY_GROUP_ID)));
                contact.setGroupCallerId(c.getString(c.getColumnIndex(KEY_GROUP_CALLER_ID)));
                contact.setStatus(c.getString(c.getColumnIndex(KEY_GROUP_STATUS)));
                contact.setIsAdmin(c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN)));
                contact.setIsSync(c.getString(c.getColumnIndex(KEY_GROUP_IS_SYNC)));
                contact.setCreatedBy(c.getString(c.getColumnIndex(KEY_GROUP_CREATED_BY)));

                contactList.add(contact);
            } while (c.moveToNext());

        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return contactList;
    }

    public List<GroupDetails> getGrountContacts(String groupId) {
        // Lists the live members of one group; a member is listed here even if no caller row
        // exists for its number, unlike getGroupMembers.
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_CONTACTS + " WHERE  " + KEY_GROUP_STATUS + "<>'D' AND " + KEY_GROUP_ID + "=?";

        List<GroupDetails> contactList = new ArrayList<GroupDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(groupId)});

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                GroupDetails contact = new GroupDetails();
                // The group id comes from the argument, which the WHERE clause guarantees equals
                // the column value.
                contact.setGroupId(groupId);
                contact.setGroupCallerId(c.getString(c.getColumnIndex(KEY_GROUP_CALLER_ID)));
                contact.setStatus(c.getString(c.getColumnIndex(KEY_GROUP_STATUS)));
                contact.setIsAdmin(c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN)));
                contact.setIsSync(c.getString(c.getColumnIndex(KEY_GROUP_IS_SYNC)));
                contact.setCreatedBy(c.getString(c.getColumnIndex(KEY_GROUP_CREATED_BY)));

                contactList.add(contact);
            } while (c.moveToNext());

        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return contactList;
    }

    // ========================================================================================
    // Caller table methods
    // ----------------------------------------------------------------------------------------


    // Todo create caller
    public long createCaller(CallerDetails caller) {

        // Upsert by phone number. When a live row already matches (suffix match, not deleted),
        // this updates that row instead of inserting and returns its id.
        CallerDetails existing = getCallerByPhoneNo(caller.getCallerPhoneNo());
        // Example: a stored row '0012345' that is not marked 'D' and an incoming '12345' match,
        // since LIKE '%12345' tests the end of the stored number. The stored id is reused and
        // updatedCaller overwrites the row with the new bean, phone number included; on this path
        // isSync and syncAction are written exactly as the bean holds them, without the 'U' and
        // 'A' defaults below.
        if (existing != null) {
            caller.setCallerId(existing.getCallerId());
            updatedCaller(caller);
            return caller.getCallerId();
        }

        // getCallerByPhoneNo closed the database before returning, so this call opens it again for
        // the insert.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // A zero id leaves callerId out so SQLite assigns the next rowid; a non-zero id that
        // already exists makes the insert fail and return -1.
        if (caller.getCallerId() != 0)
            values.put(KEY_CALLER_ID, caller.getCallerId());

        values.put(KEY_CALLER_NAME, caller.getCallerName());
        values.put(KEY_CALLER_LOCATION, caller.getCallerLocation());
        values.put(KEY_CALLER_COUNTRY, caller.getCallerCountry());
        values.put(KEY_CALLER_PHONE_NO, caller.getCallerPhoneNo());
        values.put(KEY_CALLER_TYPE, caller.getCallerType());
        values.put(KEY_CALLER_SUB_TYPE, caller.getCallerSubType());
        values.put(KEY_CREATED_BY, caller.getCreatedBy());
        values.put(KEY_CALLER_PUBLIC_KEY, caller.getPublicKey());
        values.put(KEY_CALLER_PRIVATE_KEY, caller.getPrivateKey());

        // An unset or empty sync flag is stored as 'U', which the sync queries treat as not yet
        // synced because it is not 'Y'.
        if (caller.getIsSync() != null && !"".equals(caller.getIsSync()))
            values.put(KEY_IS_SYNC, caller.getIsSync());
        else
            values.put(KEY_IS_SYNC, "U");

        // An unset or empty action is stored as 'A'; rows are kept visible unless this column is
        // 'D'.
        if (caller.getSyncAction() != null && !"".equals(caller.getSyncAction())) {

            values.put(KEY_SYNC_ACTION, caller.getSyncAction());
        } else {
            values.put(KEY_SYNC_ACTION, "A");
        }

        values.put(KEY_CALLER_MOBILE_NO, caller.getMobileNo());
        values.put(KEY_IS_MUTE, caller.getIsMute());
        values.put(KEY_IS_PINED, caller.getIsPinned());
        // Stored as UTC text so the readers, which parse this column with getUTCDateTime, get the
        // same instant back.
        values.put(KEY_CALLER_MUTE_ENDS_ON, getUTCStrDateTime(caller.getMuteEndsOn()));
        values.put(KEY_IS_BLOCKED, caller.getIsBlocked());
        values.put(KEY_CALLER_IS_REPORTED, caller.getIsReported());
        values.put(KEY_CALLER_GROUP_CONFIG, caller.getGroupConfig());
        values.put(KEY_CALLER_APP_VERSION, caller.getAppVersion());
        values.put(KEY_CALLER_DISAPPEARING, caller.getDisappearing());
        values.put(KEY_CALLER_DISAPPEARING_DURATION, caller.getDisappearingDur());
        values.put(KEY_CALLER_CONTENT_PROTECTION, caller.getContentProtection());
        values.put(KEY_CALLER_STATUS, caller.getStatus());

        // insert row
        long todo_id = db.insert(TABLE_CALLER, null, values);
        // Returns the rowid of the new row, or -1 if the insert failed.
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    // Todo updated caller
    public long updatedCallerPic(CallerDetails caller) {
        // Changes only picture, picture-updated flag and country of the row with this callerId;
        // sync flags stay as they are, and the result is the number of rows updated.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CALLER_PICTURE, caller.getCallerPic());
        values.put(KEY_CALLER_PICTURE_UPDATED, caller.getCallerPicUpdated());
        values.put(KEY_CALLER_COUNTRY, caller.getCallerCountry());


        // updating row
        long todo_id = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[]{String.valueOf(caller.getCallerId())});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    // Todo updated caller
    public long updatedCaller(CallerDetails caller) {
        // Replaces the editable caller columns of the row with this callerId; every listed column
        // is put, so a null bean field becomes NULL in the row. The picture columns and created_on
        // are not written here; updatedCallerPic handles the picture.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CALLER_NAME, caller.getCallerName());
        values.put(KEY_CALLER_LOCATION, caller.getCallerLocation());
        values.put(KEY_CALLER_COUNTRY, caller.getCallerCountry());
        values.put(KEY_CALLER_PHONE_NO, caller.getCallerPhoneNo());
        values.put(KEY_CALLER_TYPE, caller.getCallerType());
        values.put(KEY_CALLER_SUB_TYPE, caller.getCallerSubType());
        values.put(KEY_CREATED_BY, caller.getCreatedBy());
        values.put(KEY_IS_SYNC, caller.getIsSync());
        values.put(KEY_SYNC_ACTION, caller.getSyncAction());
        values.put(KEY_CALLER_PUBLIC_KEY, caller.getPublicKey());
        values.put(KEY_CALLER_PRIVATE_KEY, caller.getPrivateKey());
        values.put(KEY_CALLER_MOBILE_NO, caller.getMobileNo());
        values.put(KEY_IS_MUTE, caller.getIsMute());
        values.put(KEY_IS_PINED, caller.getIsPinned());
        // Passes through getUTCStrDateTime so the value is stored in the same UTC form
        // createCaller uses.
        values.put(KEY_CALLER_MUTE_ENDS_ON, getUTCStrDateTime(caller.getMuteEndsOn()));
        values.put(KEY_IS_BLOCKED, caller.getIsBlocked());
        values.put(KEY_CALLER_IS_REPORTED, caller.getIsReported());
        values.put(KEY_CALLER_GROUP_CONFIG, caller.getGroupConfig());
        values.put(KEY_CALLER_APP_VERSION, caller.getAppVersion());
        values.put(KEY_CALLER_DISAPPEARING, caller.getDisappearing());
        values.put(KEY_CALLER_DISAPPEARING_DURATION, caller.getDisappearingDur());
        values.put(KEY_CALLER_CONTENT_PROTECTION, caller.getContentProtection());
        values.put(KEY_CALLER_STATUS, caller.getStatus());

        // updating row
        long todo_id = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[]{String.valueOf(caller.getCallerId())});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }


    // Todo updated caller type and sub type
    public long updatedCallerTypeSubType(CallerDetails todo) {
        // Updates type, subtype, creator and both sync columns together, so a type change can be
        // marked for sync in the same statement; returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CALLER_TYPE, todo.getCallerType());
        values.put(KEY_CALLER_SUB_TYPE, todo.getCallerSubType());
        values.put(KEY_CREATED_BY, todo.getCreatedBy());
        values.put(KEY_IS_SYNC, todo.getIsSync());
        values.put(KEY_SYNC_ACTION, todo.getSyncAction());

        // updating row
        long todo_id = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[]{String.valueOf(todo.getCallerId())});
        if (db != null && db.isOpen()) {
            db.close();
        }

        return todo_id;
    }

    // Todo update caller sync status
    public long updatedCallerSyncStatus(CallerDetails todo) {
        // Writes only isSync, for example 'Y' after a caller has been synced, which removes it
        // from getAllNonSyncCallers and getNonSyncContacts.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_IS_SYNC, todo.getIsSync());
        // updating row
        long todo_id = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[]{String.valueOf(todo.getCallerId())});
        if (db != null && db.isOpen()) {
            db.close();
        }

        return todo_id;
    }

    // Todo get caller method
    public CallerDetails getCaller(long todo_id) {
        // Reads the single row with this callerId into a full bean.
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is a long, so it is appended to the SQL as a number instead of being bound as an
        // argument.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
                + KEY_CALLER_ID + " = " + todo_id;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        CallerDetails caller = new CallerDetails();
        caller.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
        caller.setCallerName((c.getString(c.getColumnIndex(KEY_CALLER_NAME))));
        caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
        caller.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
        caller.setCallerPhoneNo((c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO))));
        caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
        caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
        caller.setCreatedBy((c.getString(c.getColumnIndex(KEY_CREATED_BY))));
        // getDateTime reads created_on in the device's default zone.
        caller.setCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_CREATED_ON))));
        caller.setSyncAction((c.getString(c.getColumnIndex(KEY_SYNC_ACTION))));
        caller.setIsSync((c.getString(c.getColumnIndex(KEY_IS_SYNC))));
        caller.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));
        // Among the caller readers here, only getCaller fills the picture-updated flag, and only
        // getCaller, getCallerByPhoneNo and getCallerByLocation fill createdOn.
        caller.setCallerPicUpdated(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE_UPDATED)));
        caller.setPublicKey((c.getString(c.getColumnIndex(KEY_CALLER_PUBLIC_KEY))));
        caller.setPrivateKey((c.getString(c.getColumnIndex(KEY_CALLER_PRIVATE_KEY))));
        caller.setMobileNo((c.getString(c.getColumnIndex(KEY_CALLER_MOBILE_NO))));
        caller.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
        caller.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));

        // Parsed as UTC, as createCaller and updatedCaller write this value.
        caller.setMuteEndsOn((getUTCDateTime(c.getString(c.getColumnIndex(KEY_CALLER_MUTE_ENDS_ON)))));

        caller.setIsBlocked((c.getString(c.getColumnIndex(KEY_IS_BLOCKED))));
        caller.setIsReported((c.getString(c.getColumnIndex(KEY_CALLER_IS_REPORTED))));
        caller.setGroupConfig((c.getString(c.getColumnIndex(KEY_CALLER_GROUP_CONFIG))));
        caller.setAppVersion((c.getString(c.getColumnIndex(KEY_CALLER_APP_VERSION))));
        caller.setDisappearing((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING))));
        caller.setDisappearingDur((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING_DURATION))));
        caller.setContentProtection((c.getString(c.getColumnIndex(KEY_CALLER_CONTENT_PROTECTION))));
        caller.setStatus((c.getString(c.getColumnIndex(KEY_CALLER_STATUS))));


        if (c != null && !c.isClosed()) {
            c.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        return caller;
    }

    /**
     * Guesses type, subtype and location for a number from stored callers that share its longest
     * leading digits; deleted rows are not filtered. phoneNo needs at least one character, because
     * substring(0, 1) throws on an empty string and a null phoneNo throws as well.
     */
    public CallerDetails getSuggestedCallerDetails(String phoneNo) {
        SQLiteDatabase db = this.getReadableDatabase();

        List<String> args = new ArrayList<String>();
        // The first branch matches on the first character and labels its rows '9'; each branch
        // returns only type, subtype, location and its label.
        String selectQuery = "select * from\n(SELECT  " + KEY_CALLER_TYPE + "," + KEY_CALLER_SUB_TYPE + "," + KEY_CALLER_LOCATION + ",'9' as noOfDigit FROM " + TABLE_CALLER + " WHERE substr(" + KEY_CALLER_PHONE_NO + ",1,1) = ?";
        args.add(phoneNo.substring(0, 1));

        // Branches run from two characters up to the shorter of the number's length and nine, so
        // labels fall from '8' to '1' and all stay a single character, which makes the text ORDER
        // BY match numeric order.
        for (int i = 2; i <= phoneNo.length() && i <= 9; i++) {
            // Each prefix length adds one UNION branch and one bound argument, keeping args in the
            // same order as the '?' marks. Example: '4412345' yields seven branches for prefixes
            // '4' to '4412345', labelled '9' down to '3'.
            selectQuery = selectQuery + "union \n SELECT  " + KEY_CALLER_TYPE + "," + KEY_CALLER_SUB_TYPE + "," + KEY_CALLER_LOCATION + ",'" + (10 - i) + "' as noOfDigit FROM " + TABLE_CALLER + " WHERE substr(" + KEY_CALLER_PHONE_NO + ",1," + i + ") = ?";
            args.add(phoneNo.substring(0, i));
        }
        // Ascending noOfDigit puts the longest matching prefix first; a caller matching five
        // leading digits appears with labels '9' to '5' and its '5' row sorts ahead of a caller
        // matching only two. UNION also drops rows identical in all four columns.
        selectQuery = selectQuery + " ) order by noOfDigit";

        Cursor c = db.rawQuery(selectQuery, args.toArray(new String[0]));


        CallerDetails caller = null;
        // Only the first row is read, and only location, type and subtype are set; with no prefix
        // match the result is null.
        if (c != null && c.moveToFirst()) {
            caller = new CallerDetails();
            caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
            caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
            caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        return caller;
    }

    // Todo get caller method by phone no
    public CallerDetails getCallerByPhoneNo(String callerPhoneNo) {
        // Returns the first caller whose number ends with the argument and is not marked 'D', or
        // null; createCaller relies on this to decide between update and insert.
        SQLiteDatabase db = this.getReadableDatabase();

        // LIKE '%' || ? tests the end of the stored number, so '12345' finds '0012345'. A '%' or
        // '_' inside the argument acts as a wildcard, and ifnull keeps rows whose syncAction is
        // NULL.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
                + KEY_CALLER_PHONE_NO + " like "
                + "'%' || ? and ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D'";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(callerPhoneNo)});
        CallerDetails caller = null;
        // When several numbers end in the same digits, only the first row SQLite returns is used;
        // the query has no ORDER BY.
        if (c != null && c.moveToFirst()) {
            caller = new CallerDetails();
            caller.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
            caller.setCallerName((c.getString(c.getColumnIndex(KEY_CALLER_NAME))));
            caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
            caller.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
            caller.setCallerPhoneNo((c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO))));
            caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
            caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
            caller.setCreatedBy((c.getString(c.getColumnIndex(KEY_CREATED_BY))));
            caller.setCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_CREATED_ON))));
            caller.setSyncAction((c.getString(c.getColumnIndex(KEY_SYNC_ACTION))));
            caller.setIsSync((c.getString(c.getColumnIndex(KEY_IS_SYNC))));
            caller.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));
            caller.setPublicKey((c.getString(c.getColumnIndex(KEY_CALLER_PUBLIC_KEY))));
            caller.setPrivateKey((c.getString(c.getColumnIndex(KEY_CALLER_PRIVATE_KEY))));
            caller.setMobileNo((c.getString(c.getColumnIndex(KEY_CALLER_MOBILE_NO))));
            caller.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
            caller.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));

            caller.setMuteEndsOn((getUTCDateTime(c.getString(c.getColumnIndex(KEY_CALLER_MUTE_ENDS_ON)))));

            caller.setIsBlocked((c.getString(c.getColumnIndex(KEY_IS_BLOCKED))));
            caller.setIsReported((c.getString(c.getColumnIndex(KEY_CALLER_IS_REPORTED))));
            caller.setGroupConfig((c.getString(c.getColumnIndex(KEY_CALLER_GROUP_CONFIG))));
            caller.setAppVersion((c.getString(c.getColumnIndex(KEY_CALLER_APP_VERSION))));
            caller.setDisappearing((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING))));
            caller.setDisappearingDur((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING_DURATION))));
            caller.setContentProtection((c.getString(c.getColumnIndex(KEY_CALLER_CONTENT_PROTECTION))));
            caller.setStatus((c.getString(c.getColumnIndex(KEY_CALLER_STATUS))));
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        return caller;
    }

    // Todo get caller method by location
    public CallerDetails getCallerByLocation(String callerLocation) {
        // Returns the first caller not marked 'D' whose location equals the argument, or null.
        SQLiteDatabase db = this.getReadableDatabase();

        // ifnull maps a NULL location to 'N', so passing 'N' also returns a caller with no
        // location at all.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
                + "ifnull(" + KEY_CALLER_LOCATION + ",'N')" + "= ?"
                + " and ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D'";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(callerLocation)});
        CallerDetails caller = null;
        if (c != null && c.moveToFirst()) {
            caller = new CallerDetails();
            caller.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
            caller.setCallerName((c.getString(c.getColumnIndex(KEY_CALLER_NAME))));
            caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
            caller.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
            caller.setCallerPhoneNo((c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO))));
            caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
            caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
            caller.setCreatedBy((c.getString(c.getColumnIndex(KEY_CREATED_BY))));
            caller.setCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_CREATED_ON))));
            caller.setSyncAction((c.getString(c.getColumnIndex(KEY_SYNC_ACTION))));
            caller.setIsSync((c.getString(c.getColumnIndex(KEY_IS_SYNC))));
            caller.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));
            caller.setPublicKey((c.getString(c.getColumnIndex(KEY_CALLER_PUBLIC_KEY))));
            caller.setPrivateKey((c.getString(c.getColumnIndex(KEY_CALLER_PRIVATE_KEY))));
            caller.setMobileNo((c.getString(c.getColumnIndex(KEY_CALLER_MOBILE_NO))));
            caller.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
            caller.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));
            caller.setMuteEndsOn((getUTCDateTime(c.getString(c.getColumnIndex(KEY_CALLER_MUTE_ENDS_ON)))));
            caller.setIsBlocked((c.getString(c.getColumnIndex(KEY_IS_BLOCKED))));
            caller.setIsReported((c.getString(c.getColumnIndex(KEY_CALLER_IS_REPORTED))));
            caller.setGroupConfig((c.getString(c.getColumnIndex(KEY_CALLER_GROUP_CONFIG))));
            caller.setAppVersion((c.getString(c.getColumnIndex(KEY_CALLER_APP_VERSION))));
            caller.setDisappearing((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING))));
            caller.setDisappearingDur((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING_DURATION))));
            caller.setContentProtection((c.getString(c.getColumnIndex(KEY_CALLER_CONTENT_PROTECTION))));
            caller.setStatus((c.getString(c.getColumnIndex(KEY_CALLER_STATUS))));
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        return caller;
    }

    // Todo get all callers not synces
    public List<CallerDetails> getAllNonSyncCallers() {
        // Selects every caller whose isSync is not 'Y' and not created by 'PUBLIC'; syncAction is
        // not filtered, so rows that deleteCallers marked 'D' with isSync 'N' are returned as
        // well.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " where ifnull(" + KEY_IS_SYNC + ",'N')<>'Y'"
                + " and ifnull(" + KEY_CREATED_BY + ",'')<>'PUBLIC' ";

        List<CallerDetails> callers = new ArrayList<CallerDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                CallerDetails caller = new CallerDetails();
                caller.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                caller.setCallerName((c.getString(c.getColumnIndex(KEY_CALLER_NAME))));
                caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
                caller.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
                caller.setCallerPhoneNo((c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO))));
                caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
                caller.setCreatedBy((c.getString(c.getColumnIndex(KEY_CREATED_BY))));
                caller.setSyncAction((c.getString(c.getColumnIndex(KEY_SYNC_ACTION))));
                caller.setIsSync((c.getString(c.getColumnIndex(KEY_IS_SYNC))));
                caller.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));
                caller.setPublicKey((c.getString(c.getColumnIndex(KEY_CALLER_PUBLIC_KEY))));
                caller.setPrivateKey((c.getString(c.getColumnIndex(KEY_CALLER_PRIVATE_KEY))));
                caller.setMobileNo((c.getString(c.getColumnIndex(KEY_CALLER_MOBILE_NO))));
                caller.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
                caller.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));
                caller.setMuteEndsOn((getUTCDateTime(c.getString(c.getColumnIndex(KEY_CALLER_MUTE_ENDS_ON)))));
                caller.setIsBlocked((c.getString(c.getColumnIndex(KEY_IS_BLOCKED))));
                caller.setIsReported((c.getString(c.getColumnIndex(KEY_CALLER_IS_REPORTED))));
                caller.setGroupConfig((c.getString(c.getColumnIndex(KEY_CALLER_GROUP_CONFIG))));
                caller.setAppVersion((c.getString(c.getColumnIndex(KEY_CALLER_APP_VERSION))));
                caller.setDisappearing((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING))));
                caller.setDisappearingDur((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING_DURATION))));
                caller.setContentProtection((c.getString(c.getColumnIndex(KEY_CALLER_CONTENT_PROTECTION))));
                caller.setStatus((c.getString(c.getColumnIndex(KEY_CALLER_STATUS))));

                callers.add(caller);
            } while (c.moveToNext());

        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        return callers;
    }

    // Todo get all group callers
    public List<CallerDetails> getGroupCallers() {
        // Lists callers of type 'IMS Group' not marked 'D'; rows with NULL syncAction fail the
        // '<>' test and are left out.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " where ifnull(" + KEY_CALLER_TYPE + ",'')='IMS Group' and " + KEY_SYNC_ACTION + "<>'D'";

        List<CallerDetails> callers = new ArrayList<CallerDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                CallerDetails caller = new CallerDetails();
                caller.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                caller.setCallerName((c.getString(c.getColumnIndex(KEY_CALLER_NAME))));
                caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
                caller.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
                caller.setCallerPhoneNo((c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO))));
                caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
                caller.setCreatedBy((c.getString(c.getColumnIndex(KEY_CREATED_BY))));
                caller.setSyncAction((c.getString(c.getColumnIndex(KEY_SYNC_ACTION))));
                caller.setIsSync((c.getString(c.getColumnIndex(KEY_IS_SYNC))));
                caller.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));
                caller.setPublicKey((c.getString(c.getColumnIndex(KEY_CALLER_PUBLIC_KEY))));
                caller.setPrivateKey((c.getString(c.getColumnIndex(KEY_CALLER_PRIVATE_KEY))));
                caller.setMobileNo((c.getString(c.getColumnIndex(KEY_CALLER_MOBILE_NO))));
                caller.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
                caller.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));
                caller.setMuteEndsOn((getUTCDateTime(c.getString(c.getColumnIndex(KEY_CALLER_MUTE_ENDS_ON)))));
                caller.setIsBlocked((c.getString(c.getColumnIndex(KEY_IS_BLOCKED))));
                caller.setIsReported((c.getString(c.getColumnIndex(KEY_CALLER_IS_REPORTED))));
                caller.setGroupConfig((c.getString(c.getColumnIndex(KEY_CALLER_GROUP_CONFIG))));
                caller.setAppVersion((c.getString(c.getColumnIndex(KEY_CALLER_APP_VERSION))));
                caller.setDisappearing((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING))));
                caller.setDisappearingDur((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING_DURATION))));
                caller.setContentProtection((c.getString(c.getColumnIndex(KEY_CALLER_CONTENT_PROTECTION))));
                caller.setStatus((c.getString(c.getColumnIndex(KEY_CALLER_STATUS))));

                callers.add(caller);
            } while (c.moveToNext());

        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        return callers;
    }


    // Todo get all callers not synces
    public List<CallerDetails> getNonSyncContacts() {
        // Like getAllNonSyncCallers but also leaves out 'Personal' callers; ifnull maps a NULL
        // type to 'NO' so untyped callers are included.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " where " + " ifnull(" + KEY_CALLER_TYPE + ",'NO')" + "<>'Personal' and " + "ifnull(" + KEY_IS_SYNC + ",'N')<>'Y'"
                + " and ifnull(" + KEY_CREATED_BY + ",'')<>'PUBLIC' ";

        List<CallerDetails> callers = new ArrayList<CallerDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                CallerDetails caller = new CallerDetails();
                caller.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                caller.setCallerName((c.getString(c.getColumnIndex(KEY_CALLER_NAME))));
                caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
                caller.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
                caller.setCallerPhoneNo((c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO))));
                caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
                caller.setCreatedBy((c.getString(c.getColumnIndex(KEY_CREATED_BY))));
                caller.setSyncAction((c.getString(c.getColumnIndex(KEY_SYNC_ACTION))));
                caller.setIsSync((c.getString(c.getColumnIndex(KEY_IS_SYNC))));
                caller.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));
                caller.setPublicKey((c.getString(c.getColumnIndex(KEY_CALLER_PUBLIC_KEY))));
                caller.setPrivateKey((c.getString(c.getColumnIndex(KEY_CALLER_PRIVATE_KEY))));
                caller.setMobileNo((c.getString(c.getColumnIndex(KEY_CALLER_MOBILE_NO))));
                caller.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
                caller.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));
                caller.setMuteEndsOn((getUTCDateTime(c.getString(c.getColumnIndex(KEY_CALLER_MUTE_ENDS_ON)))));
                caller.setIsBlocked((c.getString(c.getColumnIndex(KEY_IS_BLOCKED))));
                caller.setIsReported((c.getString(c.getColumnIndex(KEY_CALLER_IS_REPORTED))));
                caller.setGroupConfig((c.getString(c.getColumnIndex(KEY_CALLER_GROUP_CONFIG))));
                caller.setAppVersion((c.getString(c.getColumnIndex(KEY_CALLER_APP_VERSION))));
                caller.setDisappearing((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING))));
                caller.setDisappearingDur((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING_DURATION))));
                caller.setContentProtection((c.getString(c.getColumnIndex(KEY_CALLER_CONTENT_PROTECTION))));
                caller.setStatus((c.getString(c.getColumnIndex(KEY_CALLER_STATUS))));
                callers.add(caller);
            } while (c.moveToNext());

        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        return callers;
    }

    // Todo get all personal callers
    public List<CallerDetails> getPersonalContacts() {
        // Personal callers not marked 'D', sorted by name and mapped through getContacts.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D' and ifnull(" + KEY_CALLER_TYPE + ",'')='Personal' order by " + KEY_CALLER_NAME;
        return getContacts(selectQuery);
    }

    // Todo get all callers
    public List<CallerDetails> getAllContacts() {
        // All callers not marked 'D', in name order; rows with NULL syncAction fail the '<>' test
        // and are left out.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'  order by " + KEY_CALLER_NAME;
        return getContacts(selectQuery);
    }

    // Todo get callers to creatge list page.
    public List<CallerDetails> getContactsList() {
        // Leaves out deleted rows, phone contacts and the row whose number equals Util.getIMSNo(),
        // which is placed inside quotes in the SQL; the result is sorted by subtype and then name.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D' and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'Phone Contact'" + " and " + KEY_CALLER_PHONE_NO + "<>'" + Util.getIMSNo() + "'  order by " + KEY_CALLER_SUB_TYPE + "," + KEY_CALLER_NAME;
        return getContacts(selectQuery);
    }


    // Todo get callers to creatge list page.
    public List<CallerDetails> getContactsListByName(String name) {
        // The argument is upper-cased in Java and the column with UPPER in SQL, so 'ann' finds
        // 'Joanne'; the same number exclusion and ordering as getContactsList apply.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D' and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'Phone Contact'" + " and UPPER(" + KEY_CALLER_NAME + ") like " + "'%' || ? || '%'" + "  and " + KEY_CALLER_PHONE_NO + "<>'" + Util.getIMSNo() + "'  order by " + KEY_CALLER_NAME;
        return getContacts(selectQuery, new String[]{name.toUpperCase()});
    }

    // Todo get callers to creatge list page.
    public CallerDetails getContactsListByNumber(String number) {
        // Exact match on the number, with no syncAction filter, so a row marked 'D' can be
        // returned; the first row in name order is returned, or null when the list is empty.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'Phone Contact'" + " and UPPER(" + KEY_CALLER_PHONE_NO + ") = ?" + "  and " + KEY_CALLER_PHONE_NO + "<>'" + Util.getIMSNo() + "'  order by " + KEY_CALLER_NAME;
        List<CallerDetails> list = getContacts(selectQuery, new String[]{number.toUpperCase()});
        if (list.size() == 0)
            return null;

        return list.get(0);
    }

    // Todo get callers to creatge list page.
    public List<CallerDetails> getPendingContactsList() {
        // Selects callers not marked 'D' whose country column holds the text '1'.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D' and ifnull(" + KEY_CALLER_COUNTRY + ",'')='1'";
        return getContacts(selectQuery);
    }

    // Todo get callers to creatge list page.
    public List<CallerDetails> getContactsListExceptGroupMember(String groupId) {
        // Callers offered for adding to a group: not deleted, not phone contacts or groups, not
        // the Util.getIMSNo() number, and not already a live member. If any live membership of the
        // group has a NULL member number, NOT IN evaluates to NULL for every caller and the list
        // comes back empty.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D' "
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'Phone Contact' "
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'IMS Group'"
                + " and " + KEY_CALLER_PHONE_NO + "<>'" + Util.getIMSNo() + "'"
                + " and " + KEY_CALLER_PHONE_NO + " not in (SELECT  " + KEY_GROUP_CALLER_ID + " FROM " + TABLE_GROUP_CONTACTS + " b WHERE  b." + KEY_GROUP_ID + "=? and " + KEY_GROUP_STATUS + "<>'D')"
                + " order by " + KEY_CALLER_NAME;

        // The single '?' is the group id inside the subquery.
        return getContacts(selectQuery, new String[]{String.valueOf(groupId)});
    }

    // Todo get callers to creatge list page.
    public List<CallerDetails> getContactsListExceptGroupMemberByName(String groupId, String name) {
        // Same as getContactsListExceptGroupMember with a name filter, and callers of subtype
        // 'Group Contact' are also left out.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and ifnull(" + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact'"
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'Phone Contact' "
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'IMS Group'"
                + " and UPPER(" + KEY_CALLER_NAME + ") like " + "'%' || ? || '%'"
                + " and " + KEY_CALLER_PHONE_NO + "<>'" + Util.getIMSNo() + "'"
                + " and " + KEY_CALLER_PHONE_NO + " not in (SELECT  " + KEY_GROUP_CALLER_ID + " FROM " + TABLE_GROUP_CONTACTS + " b WHERE  b." + KEY_GROUP_ID + "=? and " + KEY_GROUP_STATUS + "<>'D')"
                + " order by " + KEY_CALLER_NAME;
        // Arguments follow the order of the '?' marks: the upper-cased name pattern first, then
        // the group id for the subquery.
        return getContacts(selectQuery, new String[]{name.toUpperCase(), String.valueOf(groupId)});
    }

    // Todo get callers to creatge list page.
    public List<CallerDetails> getContactsListWithoutGroup() {
        // Contacts that are neither groups, phone contacts nor 'Group Contact' subtype, excluding
        // the Util.getIMSNo() number, in name order.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and ifnull(" + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact'"
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'Phone Contact' "
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'IMS Group'"
                + " and " + KEY_CALLER_PHONE_NO + "<>'" + Util.getIMSNo() + "'"
                + " order by " + KEY_CALLER_NAME;

        return getContacts(selectQuery);
    }

    // Todo get callers to creatge list page.
    public List<CallerDetails> getContactsListWithoutGroupByName(String name) {
        // Same filter as getContactsListWithoutGroup plus a case-insensitive name match bound as
        // the only argument.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and ifnull(" + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact'"
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'Phone Contact' "
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')" + "<>   'IMS Group'"
                + " and UPPER(" + KEY_CALLER_NAME + ") like " + "'%' || ? || '%'"
                + " and " + KEY_CALLER_PHONE_NO + "<>'" + Util.getIMSNo() + "'"
                + " order by " + KEY_CALLER_NAME;

        return getContacts(selectQuery, new String[]{name.toUpperCase()});
    }

    // Todo get callers to creatge list page.
    public List<CallerDetails> getPhoneContactsListByName(String name) {
        // Phone contacts not marked 'D' whose name contains the text, compared after upper-casing
        // both sides.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')= 'Phone Contact'"
                + " and UPPER(" + KEY_CALLER_NAME + ") like " + "'%' || ? || '%'"
                + "  order by " + KEY_CALLER_NAME;

        return getContacts(selectQuery, new String[]{name.toUpperCase()});
    }

    /**
     * All phone contacts not marked 'D', sorted by name.
     */
    public List<CallerDetails> getPhoneContactsList() {
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')= 'Phone Contact' "
                + " order by " + KEY_CALLER_NAME;

        return getContacts(selectQuery);
    }

    public String getAdmin(String groupId) {
        // An admin is a membership with isAdmin 'Y' and a status other than 'D'; with several
        // admins the first row SQLite returns is used.
        String query = "SELECT  " + KEY_GROUP_CALLER_ID + " FROM "
                + TABLE_GROUP_CONTACTS + " WHERE " + KEY_GROUP_ID
                + "=?  AND " + KEY_GROUP_STATUS
                + "<>'D'  AND " + KEY_GROUP_IS_ADMIN + "='Y'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(groupId)});

        if (c != null) {
            c.moveToFirst();
        }
        String adminId = null;
        // Reads the first admin row. If the group has no live admin the cursor is empty, and
        // null is returned.
        if (c.getCount() > 0)
            adminId = c.getString(c.getColumnIndex(KEY_GROUP_CALLER_ID));
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return adminId;
    }

    /**
     * Returns the count of live admin memberships for this member in this group, so 0 means not an
     * admin and any positive value means admin.
     */
    public long getIsAdmin(String groupId, String call_id) {
        String query = "SELECT  count(*) as count FROM "
                + TABLE_GROUP_CONTACTS + " WHERE " + KEY_GROUP_ID
                + "=?"
                + "  and " + KEY_GROUP_CALLER_ID + "=?"
                + " AND " + KEY_GROUP_STATUS + "<>'D'"
                + "  AND " + KEY_GROUP_IS_ADMIN + "='Y'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(call_id)});

        if (c != null) {
            c.moveToFirst();
        }
        long admin = 0;
        // count(*) always produces one row, so this read does not depend on any membership
        // existing.
        admin = c.getLong(c.getColumnIndex("count"));
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return admin;
    }

    public List<CallerDetails> getGroupMembers(String groupId) {
        // Joins caller a to group_contacts b on number equals member number, so members without a
        // caller row are not listed. Unqualified syncAction and callerType resolve to the caller
        // table, since group_contacts has no columns with those names, and SELECT * brings b's
        // isAdmin into the cursor for getContacts.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " a," + TABLE_GROUP_CONTACTS +
                " b WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and " + KEY_CALLER_TYPE + "<>'IMS Group'"
                + " and a." + KEY_CALLER_PHONE_NO + "=b." + KEY_GROUP_CALLER_ID
                + " AND b." + KEY_GROUP_ID + "=? "
                + " AND b." + KEY_GROUP_STATUS + "<>'D' order by " + KEY_CALLER_NAME;
        return getContacts(selectQuery, new String[]{String.valueOf(groupId)});
    }

    public List<CallerDetails> getOnlyContacts() {
        // Callers not marked 'D' and not of type 'IMS Group'; a NULL callerType fails the '<>'
        // test, so untyped callers are left out here.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and " + KEY_CALLER_TYPE + "<>'IMS Group'"
                + "  order by " + KEY_CALLER_NAME;
        return getContacts(selectQuery);
    }

    public List<CallerDetails> getUnknownContacts() {
        // Non-deleted callers that are neither 'Personal' nor created by 'PUBLIC', sorted by
        // number.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')<>'Personal' "
                + " and ifnull(" + KEY_CREATED_BY + ",'')<>'PUBLIC' order by " + KEY_CALLER_PHONE_NO;
        return getContacts(selectQuery);
    }

    public List<CallerDetails> getPublicContacts() {
        // Non-deleted, non-personal callers created by 'PUBLIC', sorted by number.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE " + KEY_SYNC_ACTION + "<>'D'"
                + " and ifnull(" + KEY_CALLER_TYPE + ",'')<>'Personal'"
                + " and ifnull(" + KEY_CREATED_BY + ",'')='PUBLIC' order by " + KEY_CALLER_PHONE_NO;
        return getContacts(selectQuery);
    }


    // Todo get callers to creatge list page.
    public List<CallerDetails> getContacts(String selectQuery) {
        // Public entry for queries built elsewhere; the query must return every caller column the
        // mapper reads by name, since it looks each one up with getColumnIndex and only isAdmin is
        // optional.
        return getContacts(selectQuery, null);
    }

    // Runs a caller query with optional bind arguments
    private List<CallerDetails> getContacts(String selectQuery, String[] selectionArgs) {

        // Shared mapper for all caller list queries: one bean per row, in the order the query
        // returns, and an empty list when nothing matches.
        List<CallerDetails> callers = new ArrayList<CallerDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);

        // looping through all rows and adding to list
        if (c != null && c.moveToFirst()) {
            do {
                CallerDetails caller = new CallerDetails();
                caller.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                caller.setCallerName((c.getString(c.getColumnIndex(KEY_CALLER_NAME))));
                caller.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
                caller.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
                caller.setCallerPhoneNo((c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO))));
                caller.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                caller.setCallerSubType((c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE))));
                caller.setCreatedBy((c.getString(c.getColumnIndex(KEY_CREATED_BY))));
                caller.setSyncAction((c.getString(c.getColumnIndex(KEY_SYNC_ACTION))));
                caller.setIsSync((c.getString(c.getColumnIndex(KEY_IS_SYNC))));
                caller.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));

                // isAdmin is present only when the query joins group_contacts, as getGroupMembers
                // does; otherwise getColumnIndex returns -1 and the field is left unset.
                if (c.getColumnIndex(KEY_GROUP_IS_ADMIN) != -1)
                    caller.setIsAdmin((c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN))));

                caller.setPublicKey((c.getString(c.getColumnIndex(KEY_CALLER_PUBLIC_KEY))));
                caller.setPrivateKey((c.getString(c.getColumnIndex(KEY_CALLER_PRIVATE_KEY))));
                caller.setMobileNo((c.getString(c.getColumnIndex(KEY_CALLER_MOBILE_NO))));
                caller.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
                caller.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));
                // Mute end text is parsed as UTC, matching how createCaller and updatedCaller
                // store it.
                caller.setMuteEndsOn((getUTCDateTime(c.getString(c.getColumnIndex(KEY_CALLER_MUTE_ENDS_ON)))));
                caller.setIsBlocked((c.getString(c.getColumnIndex(KEY_IS_BLOCKED))));
                caller.setIsReported((c.getString(c.getColumnIndex(KEY_CALLER_IS_REPORTED))));
                caller.setGroupConfig((c.getString(c.getColumnIndex(KEY_CALLER_GROUP_CONFIG))));
                caller.setAppVersion((c.getString(c.getColumnIndex(KEY_CALLER_APP_VERSION))));
                caller.setDisappearing((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING))));
                caller.setDisappearingDur((c.getString(c.getColumnIndex(KEY_CALLER_DISAPPEARING_DURATION))));
                caller.setContentProtection((c.getString(c.getColumnIndex(KEY_CALLER_CONTENT_PROTECTION))));
                caller.setStatus((c.getString(c.getColumnIndex(KEY_CALLER_STATUS))));
                callers.add(caller);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return callers;
    }

    // Todo deleting caller
    public long deleteCallers(long call_id) {
        // Marks instead of deleting: syncAction 'D' hides the row from the list queries, and
        // isSync 'N' makes getAllNonSyncCallers return it. The result is the number of rows
        // changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_IS_SYNC, "N");
        values.put(KEY_SYNC_ACTION, "D");

        // updating row
        return db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[]{String.valueOf(call_id)});

    }

    // Todo delete callers
    public void removeCallers(long call_id) {
        // Removes the row outright, so unlike deleteCallers nothing is left for the sync queries
        // to find.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CALLER, KEY_CALLER_ID + " = ?",
                new String[]{String.valueOf(call_id)});
        if (db != null && db.isOpen()) {
            db.close();
        }

    }

    // Todo delete callers
    public void clearCallerDetails() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every caller whose type differs from Constant.IMS_GROUP; rows with a NULL type
        // are kept, because NULL <> value is not true in SQL.
        db.delete(TABLE_CALLER, KEY_CALLER_TYPE + " <> ?", new String[]{Constant.IMS_GROUP});
        if (db != null && db.isOpen()) {
            db.close();
        }

    }


    // ======================================================================================
    // Message details table method
    // --------------------------------------------------------------------------------------


    public long createMessage(MessageDetails details) {
        // Inserts one message and returns its rowid, or -1 if the insert failed.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // With no creation time the column is left out, and the CURRENT_TIMESTAMP default fills
        // it, also in UTC.
        if (details.getMessageCreatedOn() != null)
            values.put(KEY_MESSAGE_CREATED_ON, getUTCStrDateTime(details.getMessageCreatedOn()));

        // A zero id lets SQLite assign messageId; a non-zero id that already exists makes the
        // insert fail.
        if (details.getMessageId() != 0)
            values.put(KEY_MESSAGE_ID, details.getMessageId());

        values.put(KEY_NO, details.getNo());
        values.put(KEY_FROM_NO, details.getFromNo());
        values.put(KEY_TO_NO, details.getToNo());
        values.put(KEY_MESSAGE, details.getMessage());
        values.put(KEY_STATUS, details.getStatus());
        values.put(KEY_SENT_TO_GROUP_BY, details.getSentToGroupBy());
        values.put(KEY_IS_GROUP_MESSAGE, details.getIsGroupMessage());
        values.put(KEY_MESSAGE_TYPE, details.getMessageType());
        values.put(KEY_SERVER_MESSAGE_ID, details.getServerMessageId());
        values.put(KEY_EXPIRE_DURATION, details.getExpireDuration());
        values.put(KEY_MESSAGE_PRIORITY, details.getMessagePriority());
        long todo_id = db.insert(TABLE_MESSAGE_DETAILS, null, values);
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    /**
     * Rewrites only the message text of the row with this local id and returns the number of rows
     * changed.
     */
    public long updateMessage(MessageDetails todo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_MESSAGE, todo.getMessage());
        // updating row
        long todo_id = db.update(TABLE_MESSAGE_DETAILS, values, KEY_MESSAGE_ID + " = ?",
                new String[]{String.valueOf(todo.getMessageId())});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    /**
     * Sets status and server message id by local id, which links the local row to the server id
     * that delivery reports use later.
     */
    public long updateMessageDetails(MessageDetails todo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_STATUS, todo.getStatus());
        values.put(KEY_SERVER_MESSAGE_ID, todo.getServerMessageId());
        // updating row
        long todo_id = db.update(TABLE_MESSAGE_DETAILS, values, KEY_MESSAGE_ID + " = ?",
                new String[]{String.valueOf(todo.getMessageId())});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    /**
     * Sets the status on every row carrying this server message id and returns how many rows
     * changed, 0 when none matches.
     */
    public long updateMessageDeliveryReport(String msgId, String status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_STATUS, status);
        // updating row
        long todo_id = db.update(TABLE_MESSAGE_DETAILS, values, KEY_SERVER_MESSAGE_ID + " = ?",
                new String[]{msgId});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    /**
     * Applies one status to all messages whose server id appears in a comma-separated list, with
     * every id bound as its own argument.
     */
    public long updateMessageDeliveryReportBatch(String msgId, String status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_STATUS, status);
        // updating row
        List<String> ids = splitIdList(msgId);
        // Builds one '?' per id, so "'m1','m2'" becomes the ids m1 and m2 and the clause 'in
        // (?,?)'; the marks and the array stay the same length.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        // The result is the total number of rows changed across all listed ids.
        long todo_id = db.update(TABLE_MESSAGE_DETAILS, values, KEY_SERVER_MESSAGE_ID + " in (" + placeholders + ")",
                ids.toArray(new String[0]));
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    // Splits a comma separated list of message ids into single values
    private static List<String> splitIdList(String ids) {
        // Null input gives an empty list rather than an exception.
        List<String> values = new ArrayList<String>();
        if (ids == null)
            return values;
        // Splitting is on every comma, so an id that itself contains a comma is cut in two even
        // when it is quoted.
        for (String part : ids.split(",")) {
            String value = part.trim();
            // Ids may come bare or as quoted SQL literals: "'m1'" loses its quotes and "'it''s'"
            // becomes it's, while a bare id is only trimmed.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
                value = value.substring(1, value.length() - 1).replace("''", "'");
            // Empty parts are dropped, so "'m1', ,''" gives just [m1].
            if (!value.isEmpty())
                values.add(value);
        }
        return values;
    }

    public long updateMessageReadStatus(String no) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Moves every message of one conversation to 'X' unless its type is 'O' or 'ON' or its
        // status is already 'R' or 'X'; rows with a NULL type or status fail these tests and are
        // not changed. Returns rows changed.
        ContentValues values = new ContentValues();

        values.put(KEY_STATUS, "X");
        // updating row
        long todo_id = db.update(TABLE_MESSAGE_DETAILS, values, KEY_NO + " = ?"
                        + " AND " + KEY_MESSAGE_TYPE + " not in ('O','ON') and " + KEY_STATUS + "<>'R' and  " + KEY_STATUS + "<>'X'",
                new String[]{no});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    public List<MessageDetails> getReadMessages() {
        // Messages that updateMessageReadStatus moved to 'X', again excluding types 'O' and 'ON'.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " where " + KEY_MESSAGE_TYPE + " not in ('O','ON') and " + KEY_STATUS + "='X'";

        return getMessageDetails(selectQuery);
    }

    // Todo get message method
    public MessageDetails getMessageDetails(long todo_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // With no row, null is returned.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " WHERE "
                + KEY_MESSAGE_ID + " = " + todo_id;

        Cursor c = db.rawQuery(selectQuery, null);

        if (!c.moveToFirst()) {
            c.close();
            db.close();
            return null;
        }

        MessageDetails msg = new MessageDetails();
        msg.setMessageId(c.getLong(c.getColumnIndex(KEY_MESSAGE_ID)));
        msg.setFromNo(c.getString(c.getColumnIndex(KEY_FROM_NO)));
        msg.setToNo((c.getString(c.getColumnIndex(KEY_TO_NO))));
        msg.setMessage((c.getString(c.getColumnIndex(KEY_MESSAGE))));
        msg.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
        // Creation time is read with getDateTime in the device's zone, and the conversation
        // number, expire duration and priority are not filled by this reader.
        msg.setMessageCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_MESSAGE_CREATED_ON))));
        msg.setServerMessageId(c.getString(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
        msg.setSentToGroupBy(c.getString(c.getColumnIndex(KEY_SENT_TO_GROUP_BY)));
        msg.setIsGroupMessage(c.getString(c.getColumnIndex(KEY_IS_GROUP_MESSAGE)));
        msg.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return msg;
    }

    // Todo get message method
    public MessageDetails getMessageDetailsByServerId(String msgId) {
        // Looks a message up by its server id rather than its local id.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " WHERE "
                + KEY_SERVER_MESSAGE_ID + " = ?";

        // The first row with this server id is used. With no row, null is returned.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(msgId)});

        if (!c.moveToFirst()) {
            c.close();
            db.close();
            return null;
        }

        MessageDetails msg = new MessageDetails();
        msg.setMessageId(c.getLong(c.getColumnIndex(KEY_MESSAGE_ID)));
        msg.setFromNo(c.getString(c.getColumnIndex(KEY_FROM_NO)));
        msg.setToNo((c.getString(c.getColumnIndex(KEY_TO_NO))));
        msg.setMessage((c.getString(c.getColumnIndex(KEY_MESSAGE))));
        msg.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
        // Same mapping as getMessageDetails by local id, including the device-zone reading of the
        // creation time.
        msg.setMessageCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_MESSAGE_CREATED_ON))));
        msg.setServerMessageId(c.getString(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
        msg.setSentToGroupBy(c.getString(c.getColumnIndex(KEY_SENT_TO_GROUP_BY)));
        msg.setIsGroupMessage(c.getString(c.getColumnIndex(KEY_IS_GROUP_MESSAGE)));
        msg.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return msg;
    }

    public List<MessageDetails> getWeaitingMessageDetailsByNo(String no) {
        // Messages of one conversation whose text starts with Constant.INVALID_MESSAGE, placed
        // inside quotes in the SQL, so a '%' or '_' in it acts as a wildcard. The LEFT JOIN keeps
        // messages with no caller for sentToGroupBy, and adds that caller's name for the mapper.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " a "
                + " LEFT JOIN " + TABLE_CALLER + " b on a." + KEY_SENT_TO_GROUP_BY + "=b." + KEY_CALLER_PHONE_NO
                + " and b." + KEY_SYNC_ACTION + "<>'D'" + " WHERE ("
                + KEY_NO + " = ?) AND ifnull(a." + KEY_MESSAGE_TYPE + ",'NN')<>'S'"
                + " AND ifnull(a." + KEY_MESSAGE + ",'NN') like '" + Constant.INVALID_MESSAGE + "%'";

        return getMessageDetails(selectQuery, new String[]{String.valueOf(no)});
    }

    // Todo get messages method
    public List<MessageDetails> getMessageDetailsByNo(String no) {
        // All messages of one conversation except type 'S', joined to the sender caller so its
        // name becomes sentToGroupByName; the query has no ORDER BY.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " a "
                + " LEFT JOIN " + TABLE_CALLER + " b on a." + KEY_SENT_TO_GROUP_BY + "=b." + KEY_CALLER_PHONE_NO
                + " and b." + KEY_SYNC_ACTION + "<>'D' WHERE (" + KEY_NO + " = ?) AND ifnull(a." + KEY_MESSAGE_TYPE + ",'NN')<>'S'";

        return getMessageDetails(selectQuery, new String[]{String.valueOf(no)});
    }

    // Todo get messages method
    public List<MessageDetails> getNewMessageDetailsByNo(String no) {
        // Messages of type 'I' with status 'D' in one conversation, sorted by creation time;
        // 'yyyy-MM-dd HH:mm:ss' text sorts in time order.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " WHERE " + KEY_NO + " = ?" + " and " + KEY_STATUS + "='D' " + " AND " + KEY_MESSAGE_TYPE + "='I' order by " + KEY_MESSAGE_CREATED_ON;

        return getMessageDetails(selectQuery, new String[]{String.valueOf(no)});
    }

    // Todo get messages method
    public List<MessageDetails> getPendingMessageDetails() {
        // Messages from the Util.getIMSNo() number with status 'N'; that number is placed inside
        // quotes in the SQL.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " WHERE (" + KEY_FROM_NO + " = '" + Util.getIMSNo() + "' and " + KEY_STATUS + "='N')";

        return getMessageDetails(selectQuery);
    }

    // Todo get messages method
    public List<MessageDetails> getAllMessageDetails() {
        // Every message row, with no filter and no order.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS;

        return getMessageDetails(selectQuery);
    }

    // Todo get messages for a query
    public List<MessageDetails> getMessageDetails(String selectQuery) {
        // Public entry for queries built elsewhere; the query must return the message columns read
        // by name, including messagePriority, while callerName and expireDuration are read only
        // when present.
        return getMessageDetails(selectQuery, null);
    }

    // Runs a message query with optional bind arguments
    private List<MessageDetails> getMessageDetails(String selectQuery, String[] selectionArgs) {
        // Shared mapper for the message list queries, returning an empty list when nothing
        // matches.
        SQLiteDatabase db = this.getReadableDatabase();

        List<MessageDetails> messages = new ArrayList<MessageDetails>();

        Cursor c = db.rawQuery(selectQuery, selectionArgs);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                MessageDetails msg = new MessageDetails();
                msg.setNo(c.getString(c.getColumnIndex(KEY_NO)));
                msg.setMessageId(c.getLong(c.getColumnIndex(KEY_MESSAGE_ID)));
                msg.setFromNo(c.getString(c.getColumnIndex(KEY_FROM_NO)));
                msg.setToNo((c.getString(c.getColumnIndex(KEY_TO_NO))));
                msg.setMessage((c.getString(c.getColumnIndex(KEY_MESSAGE))));

                // Creation time goes UTC text, then Date through getUTCDateTime, then local text
                // through getLocalDateTime, then Date again through getDateTime; the result is the
                // instant parsed as UTC, and a missing or bad value stays null at each step.
                Date utcGmtDateTime = getUTCDateTime(c.getString(c.getColumnIndex(KEY_MESSAGE_CREATED_ON)));
                String currentLocalTime = getLocalDateTime(utcGmtDateTime);

                msg.setMessageCreatedOn((getDateTime(currentLocalTime)));
                msg.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
                msg.setSentToGroupBy(c.getString(c.getColumnIndex(KEY_SENT_TO_GROUP_BY)));

                // callerName exists only in queries that join the caller table, which then fills
                // the sender's display name.
                if (c.getColumnIndex(KEY_CALLER_NAME) != -1)
                    msg.setSentToGroupByName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));

                if (c.getColumnIndex(KEY_EXPIRE_DURATION) != -1)
                    msg.setExpireDuration(c.getInt(c.getColumnIndex(KEY_EXPIRE_DURATION)));

                // Priority is read without a presence check, so every query passed here must
                // include the messagePriority column.
                msg.setMessagePriority(c.getInt(c.getColumnIndex(KEY_MESSAGE_PRIORITY)));
                msg.setServerMessageId(c.getString(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
                msg.setIsGroupMessage(c.getString(c.getColumnIndex(KEY_IS_GROUP_MESSAGE)));
                msg.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));
                messages.add(msg);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return messages;
    }

    /**
     * Counts messages in one conversation with status 'D', excluding types 'O', 'ON' and 'S'; a
     * NULL type fails NOT IN and is not counted. count(*) always gives one row, so 0 is returned
     * when none match.
     */
    public long getGetUnreadMessageCount(String no) {
        String selectQuery = "SELECT  count(*) as count FROM " + TABLE_MESSAGE_DETAILS + " WHERE " + KEY_NO + " = ?" + " and " + KEY_STATUS + "='D' " + " AND " + KEY_MESSAGE_TYPE + " not in ('O','ON','S')";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(no)});

        if (c != null)
            c.moveToFirst();
        long count = 0;
        count = c.getLong(c.getColumnIndex("count"));
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return count;
    }

    /**
     * Builds the conversation list with one summary message per conversation number, enriched with
     * the matching caller's name, type, id, mute and pin flags and picture.
     */
    public List<MessageDetails> getAllGroupedCallDetails() {

        List<MessageDetails> messages = new ArrayList<MessageDetails>();

        // Opened read-only for the grouped summary query below.
        SQLiteDatabase db = this.getReadableDatabase();

        // Produces one row per conversation number. With max() in the select list SQLite takes
        // the other columns of each group from its row with the highest message id, the last
        // message stored. Conversations whose caller is pinned ('Y') sort before unpinned ones
        // because 'Y' > 'N'. Within each of those two sets, rows are ordered by creation time,
        // newest first.
        String q = "SELECT  *, max(a." + KEY_MESSAGE_ID + ") FROM " + TABLE_MESSAGE_DETAILS + " a"
                + " LEFT JOIN " + TABLE_CALLER + " b on ifnull(a." + KEY_NO + ",'NN')=ifnull(b." + KEY_CALLER_PHONE_NO + ",'NN') and ifnull(b." + KEY_SYNC_ACTION + ",'NN')<>'D'"
                + " AND ifnull(a." + KEY_NO + ",'NN')<>'#IMS_SYSTEM'"
                + " where ifnull(a." + KEY_MESSAGE_TYPE + ",'NN')<>'S' "
                + " AND ifnull(a." + KEY_MESSAGE_TYPE + ",'NN')<>'M'"
                + " group by a." + KEY_NO + " ORDER BY ifnull(b." + KEY_IS_PINED + ",'N') DESC ,a." + KEY_MESSAGE_CREATED_ON + " DESC";
        // The '#IMS_SYSTEM' test sits in the LEFT JOIN's ON clause, not in WHERE, so that
        // conversation is still listed, only with NULL caller columns; callerId then reads as 0
        // and the pin flag as NULL.
        Cursor c = db.rawQuery(q, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                MessageDetails msg = new MessageDetails();
                msg.setFromNo(c.getString(c.getColumnIndex(KEY_FROM_NO)));
                msg.setToNo((c.getString(c.getColumnIndex(KEY_TO_NO))));
                msg.setMessage((c.getString(c.getColumnIndex(KEY_MESSAGE))));
                msg.setNo((c.getString(c.getColumnIndex(KEY_NO))));
                msg.setMessageId(c.getLong(c.getColumnIndex(KEY_MESSAGE_ID)));
                // The column has a default of 0, so rows never given a duration read as 0.
                msg.setExpireDuration(c.getInt(c.getColumnIndex(KEY_EXPIRE_DURATION)));

                Date utcGmtDateTime = getUTCDateTime(c.getString(c.getColumnIndex(KEY_MESSAGE_CREATED_ON)));
                String currentLocalTime = getLocalDateTime(utcGmtDateTime);

                msg.setMessageCreatedOn((getDateTime(currentLocalTime)));
                msg.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
                msg.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
                msg.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));
                msg.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                // getLong returns 0 for the NULL callerId of a conversation with no matching
                // caller row.
                msg.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                msg.setSentToGroupBy(c.getString(c.getColumnIndex(KEY_SENT_TO_GROUP_BY)));
                msg.setIsMute((c.getString(c.getColumnIndex(KEY_IS_MUTE))));
                msg.setIsPinned((c.getString(c.getColumnIndex(KEY_IS_PINED))));
                if (c.getColumnIndex(KEY_CALLER_NAME) != -1)
                    msg.setSentToGroupByName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
                msg.setIsGroupMessage(c.getString(c.getColumnIndex(KEY_IS_GROUP_MESSAGE)));

                msg.setCallerPic((c.getString(c.getColumnIndex(KEY_CALLER_PICTURE))));
                messages.add(msg);
            } while (c.moveToNext());

        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return messages;
    }

    // Todo deleting message
    public void removeMessage(long todo_id) {
        // Hard-deletes one message by local id.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGE_DETAILS, KEY_MESSAGE_ID + " = ?",
                new String[]{String.valueOf(todo_id)});
        if (db != null && db.isOpen()) {
            db.close();
        }

    }

    // Todo deleting message
    public void removeMessageByNo(String no) {
        // Deletes every message of one conversation number.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGE_DETAILS, KEY_NO + " = ?",
                new String[]{no});
        if (db != null && db.isOpen()) {
            db.close();
        }

    }

    // Todo deleting message
    public void removeMessageByFromNo(String fromNo) {
        // Deletes every message sent from the given number, across all conversations.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGE_DETAILS, KEY_FROM_NO + " = ?",
                new String[]{fromNo});
        if (db != null && db.isOpen()) {
            db.close();
        }

    }

    // Todo deleting message
    public void clearMessages() {
        // A null where clause deletes every message row.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGE_DETAILS, null, null);
        if (db != null && db.isOpen()) {
            db.close();
        }

    }


    // ======================================================================================
    // PROPERTY_CONFIG table method
    // --------------------------------------------------------------------------------------

    // Todo create PROPERTY_CONFIG
    public long createPropertyConfig(PropertyConfig config) {
        // Inserts a new setting and returns its rowid, or -1 when the key already exists, since
        // propertyKey is the primary key; existing keys are changed through updatedPropertyConfig.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PROPERTY_KEY, config.getKey());
        values.put(KEY_PROPERTY_VALUE, config.getValue());

        // insert row
        long todo_id = db.insert(TABLE_PROPERTY_CONFIG, null, values);
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    /**
     * Same insert as createPropertyConfig from a plain key and value, with the same -1 result on a
     * duplicate key.
     */
    public long insertPropertyConfig(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PROPERTY_KEY, key);
        values.put(KEY_PROPERTY_VALUE, value);

        // insert row
        long todo_id = db.insert(TABLE_PROPERTY_CONFIG, null, values);
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    // Todo upadted PROPERTY_CONFIG
    public long updatedPropertyConfig(PropertyConfig config) {
        // Changes the value of an existing key and returns rows changed; 0 means the key was
        // absent and nothing was created.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_PROPERTY_VALUE, config.getValue());

        // updating row
        long todo_id = db.update(TABLE_PROPERTY_CONFIG, values, KEY_PROPERTY_KEY + " = ?",
                new String[]{String.valueOf(config.getKey())});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    // Todo upadted PROPERTY_CONFIG
    public long updatedPropertyValue(String key, String value) {
        // String form of updatedPropertyConfig with the same 0 result for a missing key.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_PROPERTY_VALUE, value);

        // updating row
        long todo_id = db.update(TABLE_PROPERTY_CONFIG, values, KEY_PROPERTY_KEY + " = ?",
                new String[]{String.valueOf(key)});
        if (db != null && db.isOpen()) {
            db.close();
        }
        return todo_id;
    }

    /**
     * Runs one SQL statement through execSQL and returns nothing; an exception from the statement
     * reaches the caller before the close below.
     */
    public void runSqlQuery(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Returns a PropertyConfig in every case rather than null.
     */
    public PropertyConfig getPropertyConfig(String key) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_PROPERTY_CONFIG + " WHERE "
                + KEY_PROPERTY_KEY + " = ?";

        // With no matching row, reading the columns throws, and the catch returns this object with
        // key text 'NULL' and a null value, which callers can test for.
        PropertyConfig config = new PropertyConfig();
        try {

            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(key)});

            if (c != null)
                c.moveToFirst();

            config.setKey(c.getString(c.getColumnIndex(KEY_PROPERTY_KEY)));
            config.setValue(c.getString(c.getColumnIndex(KEY_PROPERTY_VALUE)));

            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) {
            // The key becomes the text 'NULL', not a null reference.
            config.setKey("NULL");
            config.setValue(null);
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return config;
    }

    /**
     * Returns the stored value or null; a missing key and a stored NULL value both give null.
     */
    public String getPropertyValue(String key) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_PROPERTY_CONFIG + " WHERE "
                + KEY_PROPERTY_KEY + " = ?";
        String value = null;
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(key)});

        // reading the first matching row
        if (c != null && c.moveToFirst()) {
            // propertyKey is unique, so at most one row can match.
            value = c.getString(c.getColumnIndex(KEY_PROPERTY_VALUE));
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return value;
    }

    /**
     * Reads every setting in table order into a list, empty when none are stored.
     */
    public List<PropertyConfig> getAllPropertyConfig() {
        String selectQuery = "SELECT  * FROM " + TABLE_PROPERTY_CONFIG;

        List<PropertyConfig> configs = new ArrayList<PropertyConfig>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                PropertyConfig td = new PropertyConfig();
                td.setKey(c.getString(c.getColumnIndex(KEY_PROPERTY_KEY)));
                td.setValue((c.getString(c.getColumnIndex(KEY_PROPERTY_VALUE))));
                configs.add(td);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return configs;
    }

    // Todo deleting PROPERTY_CONFIG
    public void deletePropertyConfig(long todo_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns the number into its decimal text, so 5 deletes only the setting
        // whose key is exactly '5'.
        db.delete(TABLE_PROPERTY_CONFIG, KEY_PROPERTY_KEY + " = ?", new String[]{String.valueOf(todo_id)});
        if (db != null && db.isOpen()) {
            db.close();
        }

    }


}
