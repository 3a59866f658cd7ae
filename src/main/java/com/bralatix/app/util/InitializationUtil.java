package com.bralatix.app.util;

import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.dao.DatabaseHelper;

/**
 * Seeds the properties that belong to this version of the app, once the account rows have been
 * written. Nothing here talks to the server.
 */
public class InitializationUtil {

    /**
     * The day this version goes out of date, in the "yyyy-MM-dd" form the home screens compare
     * with today. It is part of the version and changes only with a new version.
     */
    private static final String VERSION_EXPIRE_DATE = "2027-12-18";

    public static void initialize(DatabaseHelper databaseHelper) {
        // The expiry row is written with this version's date, whether or not an older version
        // left one behind.
        if (databaseHelper.getPropertyValue(Constant.EXPIRE_DATE) == null) {
            PropertyConfig expireDate = new PropertyConfig();
            expireDate.setKey(Constant.EXPIRE_DATE);
            expireDate.setValue(VERSION_EXPIRE_DATE);
            databaseHelper.createPropertyConfig(expireDate);
        } else {
            databaseHelper.updatedPropertyValue(Constant.EXPIRE_DATE, VERSION_EXPIRE_DATE);
        }

        // The instance id and token are only ever updated, so their rows must exist beforehand.
        // An existing row makes the insert fail and is left as it is.
        PropertyConfig instanceId = new PropertyConfig();
        instanceId.setKey(Constant.INSTANCE_ID);
        databaseHelper.createPropertyConfig(instanceId);

        PropertyConfig instanceToken = new PropertyConfig();
        instanceToken.setKey(Constant.INSTANCE_TOKEN);
        databaseHelper.createPropertyConfig(instanceToken);
    }
}
