package com.dratavia.album.widget.pttag;

/**
 * A tag as posted to the add-tag APIs; Gson writes it as {"id":..,"tag":".."}.
 */
public class PostTag {

    private int id;
    private String tag;

    public void setId(int id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
