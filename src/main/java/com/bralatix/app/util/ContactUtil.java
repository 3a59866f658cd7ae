/*
 * Moves contact and group-membership data between the local database and the server in both
 * directions. syncContacts sends the unsynced caller and group rows as one delimited string and,
 * on a "CHBP" reply, marks them synced or deletes them locally. pullMyContacts fetches a
 * two-section reply and hands the sections to readGroupDetails and readGroupMemberDetails, which
 * parse records through perseCallerData and pearsGroupMemberData and write them back. Each read
 * method stores its section's first token under LAST_PULLED_ON_KEY before reading the records.
 * readProfilePicDetails and updateCallerDetails apply per-caller profile fields, and pictures are
 * fetched through pullProfilePic.
 */
package com.bralatix.app.util;

import android.content.Context;
import android.util.Log;

import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

public class ContactUtil {
    /**
     * Builds the upload as caller records joined by "@!!", each with eight "~"-separated fields,
     * then "^*^", then group records of five fields. Nothing is posted when both lists are empty,
     * and the result is then "0PUSHED". On "CHBP" it returns the processed count plus "PUSHED", so
     * two callers and one group give "3PUSHED". A "CHNBP" reply gives "" and any other reply gives
     * "CHNBP".
     */
    public static String syncContacts(Context context, DatabaseHelper sqLiteDatabase) {
        List<CallerDetails> contactDetailList = sqLiteDatabase.getNonSyncContacts();
        StringBuilder sb = new StringBuilder();
        int index = 0;
        if (Util.DEBUG) {
            Log.d("SCONTACT", "cALLER list " + contactDetailList.size());
        }
        Iterator<CallerDetails> callers = contactDetailList.iterator();
        int callerCount = 0;
        while (callers.hasNext()) {
            CallerDetails caller = callers.next();
            // The separator goes before every record but the first, so no trailing "@!!" is sent.
            if (callerCount > 0) {
                sb.append("@!!");
            }
            sb.append(caller.getCallerPhoneNo());
            sb.append("~");
            // Only callers of type IMS_GROUP send their name; all others send "NA" in that slot.
            if (Constant.IMS_GROUP.equals(caller.getCallerType())) {
                sb.append(caller.getCallerName());
            } else {
                sb.append("NA");
            }
            sb.append("~");
            sb.append(caller.getCallerLocation());
            sb.append("~");
            sb.append(caller.getCallerCountry());
            sb.append("~");
            // Type and subtype are held locally as display values, so they are mapped back to
            // their keys in Util's lists for upload.
            sb.append(Util.getKeyByValue(Util.getTypeList(), caller.getCallerType()));
            sb.append("~");
            sb.append(Util.getKeyByValue(Util.getSubTypeList(), caller.getCallerSubType()));
            sb.append("~");
            sb.append(caller.getCallerId());
            sb.append("~");
            sb.append(caller.getSyncAction());
            callerCount++;
        }
        List<GroupDetails> groupDetailList = sqLiteDatabase.getNonSyncGrountContacts();
        if (Util.DEBUG) {
            Log.d("SCONTACT", "Group list " + groupDetailList.size());
        }
        // The section marker is written even when either list is empty, so the payload always
        // holds it.
        sb.append("^*^");
        int groupCount = 0;
        Iterator<GroupDetails> groups = groupDetailList.iterator();
        while (groups.hasNext()) {
            GroupDetails group = groups.next();
            if (groupCount > 0) {
                sb.append("@!!");
            }
            sb.append(group.getGroupId());
            sb.append("~");
            sb.append(group.getGroupCallerId());
            sb.append("~");
            sb.append(group.getStatus());
            sb.append("~");
            sb.append(group.getStatus());
            sb.append("~");
            sb.append(group.getIsAdmin());
            groupCount++;
        }
        if (groupDetailList.size() != 0 || contactDetailList.size() != 0) {
            HashMap<String, String> param = new HashMap<String, String>();
            // All three values are encrypted with the sync page constant and the version code
            // combined with that constant; only the number call passes the extra true argument.
            param.put("imsNo", SecurityUtil.nLabsEncrypt(Util.getIMSNo(), Constant.APPS_SYNC_CONTACTS_PAGE, Util.VERSION_CODE_INT + Constant.APPS_SYNC_CONTACTS_PAGE, true));
            param.put("password", SecurityUtil.nLabsEncrypt(Util.imsPassword, Constant.APPS_SYNC_CONTACTS_PAGE, Util.VERSION_CODE_INT + Constant.APPS_SYNC_CONTACTS_PAGE));
            param.put("info", SecurityUtil.nLabsEncrypt(sb.toString(), Constant.APPS_SYNC_CONTACTS_PAGE, Util.VERSION_CODE_INT + Constant.APPS_SYNC_CONTACTS_PAGE));
            String response = ConnectionUtil.postData(context, Constant.APPS_SYNC_CONTACTS_PAGE, param);
            // Local rows change only after the server answers "CHBP", so any other reply leaves
            // them unsynced for the next run.
            if ("CHBP".equals(response)) {
                Iterator<CallerDetails> syncedCallers = contactDetailList.iterator();
                while (syncedCallers.hasNext()) {
                    CallerDetails cd = syncedCallers.next();
                    // Added, updated or unmarked callers are flagged synced and kept, and callers
                    // marked "D" are removed from the database once the server has accepted them.
                    // Every caller is counted, whichever branch it takes.
                    if ("A".equals(cd.getSyncAction()) || "U".equals(cd.getSyncAction()) || "".equals(cd.getSyncAction()) || cd.getSyncAction() == null) {
                        cd.setIsSync("Y");
                        sqLiteDatabase.updatedCallerSyncStatus(cd);
                    } else if ("D".equals(cd.getSyncAction())) {
                        sqLiteDatabase.removeCallers(cd.getCallerId());
                    }
                    index++;
                }
                Iterator<GroupDetails> syncedGroups = groupDetailList.iterator();
                while (syncedGroups.hasNext()) {
                    GroupDetails gd = syncedGroups.next();
                    // Groups use their status field as the sync action; statuses other than A, U
                    // or D leave the row unchanged but are still counted.
                    if ("A".equals(gd.getStatus()) || "U".equals(gd.getStatus())) {
                        gd.setIsSync("Y");
                        sqLiteDatabase.updateGroupDetails(gd);
                    } else if ("D".equals(gd.getStatus())) {
                        sqLiteDatabase.removeGroupDetails(gd.getGroupId(), gd.getGroupCallerId());
                    }
                    index++;
                }
                return "" + index + "PUSHED";
            } else if ("CHNBP".equals(response)) {
                return "";
            } else {
                return "CHNBP";
            }
        } else {
            return "" + index + "PUSHED";
        }
    }

    /**
     * Restores callers and group members from the server. It clears the local caller table first,
     * but only when the reply is not null, "C", "CHNBP" or "Unable to connect".
     */
    public static String pullMyContacts(Context context, DatabaseHelper sqLiteDatabase) {
        String status = null;
        String callerStatus = null;
        try {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("imsNo", SecurityUtil.nLabsEncrypt(Util.getIMSNo(), Constant.APPS_RESTORE_CONTACTS_PAGE, Util.VERSION_CODE_INT + Constant.APPS_RESTORE_CONTACTS_PAGE, true));
            param.put("password", SecurityUtil.nLabsEncrypt(Util.imsPassword, Constant.APPS_RESTORE_CONTACTS_PAGE, Util.VERSION_CODE_INT + Constant.APPS_RESTORE_CONTACTS_PAGE));
            String response = ConnectionUtil.postData(context, Constant.APPS_RESTORE_CONTACTS_PAGE, param);
            if (!(response == null || "C".equals(response.trim()) || "CHNBP".equals(response.trim()) || "Unable to connect".equals(response))) {
                sqLiteDatabase.clearCallerDetails();
                // The reply is split on '^' into the caller section and the member section.
                // StringTokenizer skips empty tokens, and a missing section stays null, which the
                // read methods turn into "#".
                StringTokenizer st = new StringTokenizer(response.trim(), "^");
                String callerSection = st.hasMoreTokens() ? st.nextToken() : null;
                String memberSection = st.hasMoreTokens() ? st.nextToken() : null;
                // Callers are restored, with "SELF" as their creator, before members are read, so
                // a member whose number matches a restored caller finds an existing row instead of
                // getting a placeholder.
                callerStatus = null + readGroupDetails(callerSection, sqLiteDatabase, "SELF");
                status = callerStatus + readGroupMemberDetails(memberSection, sqLiteDatabase);
            }
            // When the restore ran, the result is "0" followed by the count strings of both
            // sections. Any exception, including a member record with too few fields, ends in the
            // error text instead.
            StringBuilder result = new StringBuilder().append("0");
            if (status != null) {
                callerStatus = status;
            }
            return result.append(callerStatus).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "Not my contact(s)found (Error).";
        }
    }

    /**
     * Calls Util.downloadProfilePic once for each caller in the database's pending list, passing
     * the whole row along.
     */
    public static void pullProfilePic(Context context, DatabaseHelper sqLiteDatabase) {
        Iterator<CallerDetails> pendingCallers = sqLiteDatabase.getPendingContactsList().iterator();
        while (pendingCallers.hasNext()) {
            CallerDetails cd = pendingCallers.next();
            Util.downloadProfilePic(cd.getCallerPhoneNo(), sqLiteDatabase, context, cd);
        }
    }

    /**
     * The section's first token is the pull marker; each later "@!!"-separated record is parsed
     * with "~". The result is "#" plus the number of records read, counting those that parse to
     * nothing or carry an unknown status, so four records give "#4". A null section, a bare "G" or
     * a marker with no records gives "#".
     */
    public static String readGroupMemberDetails(String groupDetails, DatabaseHelper sqLiteDatabase) {
        if (groupDetails == null || "G".equals(groupDetails.trim())) {
            return "#";
        }
        // Records are split on the whole "@!!", so a name may hold '@' or '!'.
        Scanner st = new Scanner(groupDetails.trim()).useDelimiter("@!!");
        int index = 0;
        // The marker is saved before any record, so a section holding only the marker still
        // updates it.
        sqLiteDatabase.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, st.next());
        while (st.hasNext()) {
            GroupDetails group = pearsGroupMemberData(st.next(), "~");
            if (group != null) {
                if (Util.DEBUG) {
                    Log.i("GROUP STATUS", "#" + group.getStatus());
                }
                // Statuses other than A, U and D are skipped; D removes the membership row.
                if (!"A".equals(group.getStatus()) && !"U".equals(group.getStatus())) {
                    if ("D".equals(group.getStatus())) {
                        sqLiteDatabase.removeGroupDetails(group.getGroupId(), group.getGroupCallerId());
                        // When the removed member is this device's own number, a local notice
                        // message to and from the group is added, recording the removal in that
                        // chat.
                        if (Util.getIMSNo().equals(group.getGroupCallerId())) {
                            MessageDetails md = new MessageDetails();
                            md.setToNo(group.getGroupId());
                            md.setNo(group.getGroupId());
                            md.setStatus("Y");
                            md.setFromNo(group.getGroupId());
                            md.setMessage("You removed from the group");
                            md.setMessageCreatedOn(new Date());
                            md.setMessageType("N");
                            md.setIsMe(true);
                            md.setUploading(true);
                            sqLiteDatabase.createMessage(md);
                        }
                    }
                } else {
                    // A member with no local caller gets a placeholder caller named after the
                    // record's name, or after its number when the record has none, so that a
                    // caller row exists for the member.
                    if (sqLiteDatabase.getCallerByPhoneNo(group.getGroupCallerId()) == null) {
                        CallerDetails callerDetails = new CallerDetails();
                        if (group.getCallerName() != null) {
                            callerDetails.setCallerName(group.getCallerName());
                        } else {
                            callerDetails.setCallerName(group.getGroupCallerId());
                        }
                        callerDetails.setCallerLocation("0");
                        callerDetails.setCallerCountry("0");
                        callerDetails.setCallerPhoneNo(group.getGroupCallerId());
                        callerDetails.setCallerType(Constant.IMS);
                        callerDetails.setCallerSubType("Group Contact");
                        callerDetails.setIsSync("Y");
                        sqLiteDatabase.createCaller(callerDetails);
                    }
                    group.setIsSync("Y");
                    // isGroupContactExists returns 0 when no row matches the group and member,
                    // which selects an insert; any other value leads to an update.
                    long id = sqLiteDatabase.isGroupContactExists(group.getGroupId(), group.getGroupCallerId());
                    if (id == 0) {
                        long newId = sqLiteDatabase.createGroupDetails(group);
                        if (Util.DEBUG) {
                            Log.i("GROUP status add", "#" + newId);
                        }
                    } else {
                        long updatedRows = sqLiteDatabase.updateGroupDetails(group);
                        if (Util.DEBUG) {
                            Log.i("GROUP status update", "#" + updatedRows);
                        }
                    }
                }
            }
            index++;
        }
        if (index == 0) {
            return "#";
        }
        return "#" + index;
    }

    /**
     * Applies profile records to callers already stored; records for unknown numbers are ignored.
     * Each record is split on the literal "~*~" into number, PIC flag, status, a fourth field this
     * method does not read, app version and public key, and missing trailing fields keep the
     * stored values. Only records flagged "PIC" are counted, so two of them give "#2". The result
     * is "#0" when none are flagged and "#" for a null or bare "P" section.
     */
    public static String readProfilePicDetails(Context context, String callerDetails, DatabaseHelper sqLiteDatabase) {
        if (Util.DEBUG) {
            Log.i("newProfilePic.trim()", "#" + (callerDetails != null ? callerDetails.trim() : null) + "#");
        }
        if (callerDetails == null || "P".equals(callerDetails.trim())) {
            return "#";
        }
        // Unlike the Scanner in the other read methods, StringTokenizer treats '@' and '!' each as
        // a separator, so a record is also cut wherever either character appears, and empty pieces
        // are skipped.
        StringTokenizer st = new StringTokenizer(callerDetails.trim(), "@!!");
        sqLiteDatabase.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, st.nextToken());
        int index = 0;
        while (st.hasMoreTokens()) {
            String record = st.nextToken();
            if (Util.DEBUG) {
                Log.i("profilePic1", "#" + record + "#");
            }
            String[] strArray = record.split("~\\*~");
            CallerDetails cd = sqLiteDatabase.getCallerByPhoneNo(strArray[0]);
            if (cd != null) {
                // A "PIC" flag sets the country field to "1", and it is the only thing counted.
                if (strArray.length > 1 && "PIC".equals(strArray[1])) {
                    index++;
                    cd.setCallerCountry("1");
                }
                if (strArray.length > 2) {
                    cd.setStatus(SecurityUtil.base64decrypt(strArray[2]));
                }
                if (strArray.length > 4) {
                    cd.setAppVersion(strArray[4]);
                }
                if (strArray.length > 5) {
                    cd.setPublicKey(SecurityUtil.base64decrypt(strArray[5]));
                }
                sqLiteDatabase.updatedCaller(cd);
            }
        }
        // Pictures are fetched only after all records are applied, and only when at least one
        // record was flagged.
        if (index > 0) {
            pullProfilePic(context, sqLiteDatabase);
        }
        if (index == 0) {
            return "#0";
        }
        return "#" + index;
    }

    /**
     * After the pull marker, each "@!!"-separated record is parsed by perseCallerData. Records
     * marked "D" delete the local caller with that number if one exists. All others are stored
     * with sync action "P", marked synced, and given createdBy and country "1". Every record is
     * counted, even one that fails to parse, so three records give "#3", while a null or bare "C"
     * section gives "#".
     */
    public static String readGroupDetails(String callerDetails, DatabaseHelper sqLiteDatabase, String createdBy) {
        if (callerDetails == null || "C".equals(callerDetails.trim())) {
            return "#";
        }
        Scanner st = new Scanner(callerDetails.trim()).useDelimiter("@!!");
        int index = 0;
        sqLiteDatabase.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, st.next());
        while (st.hasNext()) {
            CallerDetails callerDetail = perseCallerData(st.next(), "~");
            if (callerDetail != null) {
                CallerDetails existingCallerDetail = sqLiteDatabase.getCallerByPhoneNo(callerDetail.getCallerPhoneNo());
                if ("D".equals(callerDetail.getSyncAction())) {
                    if (existingCallerDetail != null) {
                        sqLiteDatabase.removeCallers(existingCallerDetail.getCallerId());
                    }
                } else {
                    callerDetail.setSyncAction("P");
                    callerDetail.setIsSync("Y");
                    callerDetail.setCreatedBy(createdBy);
                    callerDetail.setCallerCountry("1");
                    // An existing row keeps its local id and private key; the server record
                    // supplies the other fields.
                    if (existingCallerDetail != null) {
                        callerDetail.setCallerId(existingCallerDetail.getCallerId());
                        callerDetail.setPrivateKey(existingCallerDetail.getPrivateKey());
                        sqLiteDatabase.updatedCaller(callerDetail);
                    } else {
                        sqLiteDatabase.createCaller(callerDetail);
                    }
                }
            }
            index++;
        }
        if (index == 0) {
            return "#";
        }
        return "#" + index;
    }

    /**
     * Group id, member number and status must all be present, or nextToken throws
     * NoSuchElementException to the caller; the admin flag and name are optional. StringTokenizer
     * skips empty fields, so "g~m~A~~Ann" puts "Ann" in the admin slot. The result is null only
     * for a record with no token.
     */
    private static GroupDetails pearsGroupMemberData(String callerDetails, String delimiter) {
        GroupDetails group = null;
        StringTokenizer st = new StringTokenizer(callerDetails, delimiter);
        if (st.hasMoreTokens()) {
            group = new GroupDetails();
            group.setGroupId(st.nextToken());
            group.setGroupCallerId(st.nextToken());
            group.setStatus(st.nextToken());
            group.setCreatedBy("PUBLIC");
            group.setIsSync("Y");
            if (st.hasMoreTokens()) {
                group.setIsAdmin(st.nextToken());
            }
            if (st.hasMoreTokens()) {
                group.setCallerName(st.nextToken());
            }
        }
        return group;
    }

    /**
     * Expects at least ten "~"-separated fields: number, name, location, country key, type key,
     * subtype key, server id, local id, a skipped field and sync action. Optional public key,
     * group key and app version follow. Country, type and subtype keys are looked up in Util's
     * lists. A missing field or a non-numeric id throws, and the catch turns that into null.
     */
    private static CallerDetails perseCallerData(String callerDetails, String delimiter) {
        CallerDetails caller = null;
        try {
            StringTokenizer st = new StringTokenizer(callerDetails, delimiter);
            if (Util.DEBUG) {
                Log.i("Caller details", "#" + callerDetails + "#");
            }
            if (st.hasMoreTokens()) {
                caller = new CallerDetails();
                caller.setCallerPhoneNo(st.nextToken());
                caller.setCallerName(st.nextToken());
                caller.setCallerLocation(st.nextToken());
                caller.setCallerCountry(Util.getCountryList().get(st.nextToken()));
                caller.setCallerType(Util.getTypeList().get(st.nextToken()));
                caller.setCallerSubType(Util.getSubTypeList().get(st.nextToken()));
                caller.setServerCallerId(Long.valueOf(st.nextToken()));
                caller.setCallerId(Long.valueOf(st.nextToken()));
                st.nextToken();
                caller.setSyncAction(st.nextToken());
                if (st.hasMoreTokens()) {
                    caller.setPublicKey(st.nextToken());
                }
                if (st.hasMoreTokens()) {
                    caller.setGroup_key(st.nextToken());
                }
                if (st.hasMoreTokens()) {
                    caller.setAppVersion(st.nextToken());
                }
                caller.setIsSync("Y");
            }
        } catch (Exception e) {
            // a malformed record yields no caller
            caller = null;
        }
        return caller;
    }

    /**
     * Fetches one caller's profile through Util.getContactUpdate, strips every "@!!" and splits
     * the reply on "~*~". The reply is applied only when it has at least six fields and its first
     * field equals Util.md5 of the caller's number, ignoring case. Otherwise, or on any exception,
     * the method returns false and stores nothing. A number with no stored caller becomes a new
     * unsynced caller with placeholder location, country, type and subtype, and only such new
     * callers take the decoded name from the fourth field.
     */
    public static boolean updateCallerDetails(Context context, DatabaseHelper dh, String callerNo) {
        boolean isNew;
        try {
            String callerDetails = Util.getContactUpdate(context, callerNo);
            if (callerDetails == null) {
                return false;
            }
            CallerDetails caller = dh.getCallerByPhoneNo(callerNo);
            String[] strArray = callerDetails.replace("@!!", "").split("~\\*~");
            if (caller != null) {
                isNew = false;
            } else {
                caller = new CallerDetails();
                caller.setCallerLocation("0");
                caller.setCallerCountry("0");
                caller.setCallerPhoneNo(callerNo);
                caller.setCallerType(Constant.IMS);
                caller.setCallerSubType("Group Contact");
                caller.setIsSync("N");
                isNew = true;
            }
            if (caller == null || strArray.length <= 5 || !strArray[0].equalsIgnoreCase(Util.md5(caller.getCallerPhoneNo()))) {
                return false;
            }
            if (strArray.length > 1 && "PIC".equals(strArray[1])) {
                caller.setCallerCountry("1");
            }
            if (strArray.length > 2) {
                caller.setStatus(SecurityUtil.base64decrypt(strArray[2]));
            }
            if (isNew && strArray.length > 3) {
                caller.setCallerName(SecurityUtil.base64decrypt(strArray[3]));
            }
            if (strArray.length > 4) {
                caller.setAppVersion(strArray[4]);
            }
            if (strArray.length > 5) {
                caller.setPublicKey(SecurityUtil.base64decrypt(strArray[5]));
            }
            if (isNew) {
                dh.createCaller(caller);
            } else {
                dh.updatedCaller(caller);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
