package com.dratavia.album.album.bean;

import com.dratavia.album.base.BaseItem;

/**
 * One cell of the photo picker grid. time is the day ("yyyy-MM-dd") and section the sticky header
 * of that day; the camera tile has no PhotoInfo.
 */
public class PhotoGridItem extends BaseItem {

    private String path;
    private String time;
    private PhotoInfo photoInfo;
    private int section;
    private boolean selected;
    private boolean sectionSelected;

    public PhotoGridItem(String path, String time, PhotoInfo photoInfo, int section) {
        this.path = path;
        this.time = time;
        this.photoInfo = photoInfo;
        this.section = section;
    }

    public String getPath() {
        return path;
    }

    public String getTime() {
        return time;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSectionSelected() {
        return sectionSelected;
    }

    public void setSectionSelected(boolean sectionSelected) {
        this.sectionSelected = sectionSelected;
    }
}
