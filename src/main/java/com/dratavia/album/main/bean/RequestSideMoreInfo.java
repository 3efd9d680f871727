/*
 * Response whose data holds a list of babies, each with string profile details, album counts and a
 * list of relationship name-and-tag pairs. SideMoreInfo and its nested classes are inner rather
 * than static, so each instance needs an enclosing instance.
 */
package com.dratavia.album.main.bean;

import com.dratavia.album.base.RequestBaseItem;

import java.util.ArrayList;

public class RequestSideMoreInfo extends RequestBaseItem {

    public SideMoreInfo data;

    public class SideMoreInfo{
        public ArrayList<BabyInfo> babyList;
        public class RelationshipInfo{
            public String name;
            public String tag;
        }
        public class BabyInfo{
            public String sex;
            public String name;
            public String id;
            public String tagAlbumNums;
            public String birthday;
            public String avatar;
            public String choicenessAlbumNums;
           public ArrayList<RelationshipInfo> relationshipList;
        }
    }

}
