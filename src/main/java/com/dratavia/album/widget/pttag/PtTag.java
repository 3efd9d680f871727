package com.dratavia.album.widget.pttag;

/**
 * One tag chip: its server id, its text, its checked state and whether the user may delete it.
 */
public class PtTag {

    private int id;
    private String title;
    private boolean checked;
    private boolean deleteEnable = true;

    public PtTag() {
    }

    public PtTag(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDeleteEnable() {
        return deleteEnable;
    }

    public void setDeleteEnable(boolean deleteEnable) {
        this.deleteEnable = deleteEnable;
    }
}
