/*
 * Describes one row of the settings list: a display name, a row type that picks the holder layout,
 * and an id. Each static factory sets the type and fills the fields that kind of row uses. Headers
 * and the trainer row get id -1, and the trainer row is given no name.
 */
package com.torritix.myetraining.v2.settings.holders;

public class SettingItem {
    // item types for the recycler view
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_PLAIN = 1;
    public static final int TYPE_TRAINER = 2;
    public static final int TYPE_DISCLOSABLE = 3;
    public static final int TYPE_ACTION = 4;
    public static final int TYPE_SWITCH = 5;
    public static final int TYPE_DELETE_SETTING = 4;

    private String name;
    private int type;
    /**
     * Identifier supplied by the caller for the setting. The value -1 marks rows built without
     * one, which are the header and trainer rows.
     */
    private int id;

    public static SettingItem newHeader(String name) {
        SettingItem item = new SettingItem();
        item.type = TYPE_HEADER;
        item.name = name;
        item.id = -1;
        return item;
    }

    public static SettingItem newSetting(String name, int id) {
        SettingItem item = new SettingItem();
        item.type = TYPE_PLAIN;
        item.name = name;
        item.id = id;
        return item;
    }

    /**
     * The name is left null, so binding code for this type can't rely on getName.
     */
    public static SettingItem newTrainer() {
        SettingItem item = new SettingItem();
        item.type = TYPE_TRAINER;
        item.id = -1;
        return item;
    }

    public static SettingItem newAction(String name, int id) {
        SettingItem item = new SettingItem();
        item.type = TYPE_ACTION;
        item.name = name;
        item.id = id;
        return item;
    }

    public static SettingItem newDisclosable(String name, int id) {
        SettingItem item = new SettingItem();
        item.type = TYPE_DISCLOSABLE;
        item.name = name;
        item.id = id;
        return item;
    }

    public static SettingItem newSwitch(String name, int id) {
        SettingItem item = new SettingItem();
        item.type = TYPE_SWITCH;
        item.name = name;
        item.id = id;
        return item;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    /**
     * Changing the type after creation leaves the name and id set by the factory unchanged.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
