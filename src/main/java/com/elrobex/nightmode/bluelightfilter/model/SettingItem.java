/*
 * Mutable holder for one settings row, filled through setters after construction. Until something
 * is set, the numbers are 0 and the flags false, while title and detail start as non-null strings.
 */
package com.elrobex.nightmode.bluelightfilter.model;

/**
 * A settings row. Type 0 is plain, 2 has a switch, 5 is a section subtitle. The detail is never
 * null: "" means none.
 */
public class SettingItem {
    /**
     * Row kind, one of the values the class comment lists; nothing here checks it.
     */
    private int type;
    /**
     * Stored and returned unchanged; this class gives the value no meaning of its own.
     */
    private int actionId;
    private String title = "";
    private String detail = "";
    private int iconRes;
    private boolean checked;
    private boolean visible;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The never-null rule for detail rests on callers: this setter stores whatever it is given.
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
