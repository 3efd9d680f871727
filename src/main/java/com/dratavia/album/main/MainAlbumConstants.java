/*
 * Holds two string constants, each equal to its own field name.
 */
package com.dratavia.album.main;

public class MainAlbumConstants {

    /**
     * 右侧菜单家庭页 空item
     */
    public static final String HomePageEmptyItem = "HomePageEmptyItem";

    /**
     * 右侧菜单家庭页家庭item
     */
    public static final String HomePageFamilyItem = "HomePageFamilyItem";

}
