/*
 * Holds one setting as an id, a name, a parent flag and a type id. An object is built through one
 * of two constructors and changed through setters.
 */
package com.bralatix.app.bean;

public class SettingItems {

    private int settingId;
    private String settingName;
    /**
     * The parent flag is a String, not a boolean; any value, including null, is accepted.
     */
    private String settingIsParent;
    private int settingTypeId;


    /**
     * Leaves settingTypeId at its int default of 0, so an object built this way reports type 0.
     */
    public SettingItems(int settingId, String settingName, String settingIsParent) {
        this.settingId = settingId;
        this.settingName = settingName;
        this.settingIsParent = settingIsParent;
    }


    /**
     * Sets all four fields; the order of the assignments does not matter because each writes a
     * different field.
     */
    public SettingItems(int settingId, String settingName, String settingIsParent, int settingTypeId) {
        this.settingTypeId = settingTypeId;
        this.settingId = settingId;
        this.settingName = settingName;
        this.settingIsParent = settingIsParent;
    }



    public int getSettingId() {
        return settingId;
    }

    public void setSettingId(int settingId) {
        this.settingId = settingId;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingIsParent() {
        return settingIsParent;
    }

    public void setSettingIsParent(String settingIsParent) {
        this.settingIsParent = settingIsParent;
    }

    public int getSettingTypeId() {
        return settingTypeId;
    }

    public void setSettingTypeId(int settingTypeId) {
        this.settingTypeId = settingTypeId;
    }
}
