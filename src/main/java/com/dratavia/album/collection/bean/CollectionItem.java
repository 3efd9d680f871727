/*
 * Plain holder for one collected photo: its id, its photo reference and its praise status, all
 * kept as strings.
 */
package com.dratavia.album.collection.bean;

import com.dratavia.album.base.BaseItem;

/**
 * A choiceness (collected) photo from choicenessPhotoList; is_praise is "1" when kissed.
 */
public class CollectionItem extends BaseItem {

    private String id;
    private String photo;
    /**
     * Compared against "1" by CollectionAdapter; any other value, null included, means not kissed.
     */
    private String is_praise;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getIs_praise() {
        return is_praise;
    }

    public void setIs_praise(String is_praise) {
        this.is_praise = is_praise;
    }
}
