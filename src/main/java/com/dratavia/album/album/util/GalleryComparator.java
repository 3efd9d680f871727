/*
 * Orders gallery entries by count, largest first; equal counts compare as 0, so a stable sort
 * keeps their order.
 */
package com.dratavia.album.album.util;

import com.dratavia.album.album.bean.GalleryEntity;

import java.util.Comparator;

public class GalleryComparator implements Comparator<GalleryEntity> {

	@Override
	public int compare(GalleryEntity galleryEntity, GalleryEntity otherEntity) {
		if(galleryEntity.getCount() > otherEntity.getCount()){
            return -1;
        }
        else if(galleryEntity.getCount() < otherEntity.getCount()){
            return 1;
        }
        else
            return 0;
	}

}
