// Stand-in for the app's backend (replacement server, in memory): tag endpoints.
package albumserver;

import static albumserver.Http.fail;
import static albumserver.Http.flag;
import static albumserver.Http.map;
import static albumserver.Http.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** User tags, tags on photos and albums, and tag albums. Tags are told apart by name. */
final class TagApi {

    private TagApi() {
    }

    static void register(Http http) {
        Store s = http.store;

        http.on("/tag/tag/getUserTag", r -> {
            List<Object> list = new ArrayList<>();
            for (Store.Tag t : s.userTags(r.user().uid)) {
                list.add(map("id", t.id, "name", t.name));
            }
            return ok(list);
        });

        http.on("/tag/tag/addUserTag", r -> {
            Store.User u = r.user();
            String name = r.need("tag").trim();
            if (s.userTag(u.uid, name) != null) {
                throw fail("11004", "标签已存在");
            }
            return ok("添加成功", map("tagId", String.valueOf(s.addUserTag(u.uid, name).id)));
        });

        http.on("/tag/tag/delUserTag", r -> {
            Store.User u = r.user();
            Store.Tag t = s.tags.get(r.id("tag_id"));
            if (t == null || t.uid != u.uid) {
                throw fail("11005", "标签不存在");
            }
            s.tags.remove(t.id);
            for (Store.Photo p : s.photos.values()) {
                p.tags.removeIf(m -> m.owner == u.uid && m.name.equals(t.name));
            }
            for (Store.Album a : s.albums.values()) {
                if (a.tags.removeIf(m -> m.owner == u.uid && m.name.equals(t.name))) {
                    s.touch(a);
                }
            }
            return ok("删除成功", null);
        });

        http.on("/tag/tag/tagAlbumList", r -> {
            Store.User u = r.user();
            long babyId = BabyApi.follow(s, u, r.id("baby_id")).babyId;
            List<Map.Entry<String, List<Store.Photo>>> all = new ArrayList<>(tagAlbums(s, babyId, u.uid).entrySet());
            int page = AlbumApi.page(r);
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, List<Store.Photo>> e : AlbumApi.slice(all, page)) {
                List<String> covers = new ArrayList<>();
                for (Store.Photo p : e.getValue().subList(0, Math.min(4, e.getValue().size()))) {
                    covers.add(s.fileUrl(p.sha1));
                }
                Store.Tag t = s.userTag(u.uid, e.getKey());
                list.add(map("tag", e.getKey(), "tag_id", t == null ? "0" : String.valueOf(t.id),
                        "tagPhotos", String.valueOf(e.getValue().size()), "photo", covers.isEmpty() ? "" : covers.get(0),
                        "photoList", covers));
            }
            return ok(map("list", list, "nextPage", AlbumApi.next(all.size(), page)));
        });

        http.on("/tag/tag/tagPhotoList", r -> {
            Store.User u = r.user();
            List<Store.Photo> tagged = tagged(s, BabyApi.follow(s, u, r.id("baby_id")).babyId, r.need("tag"));
            int page = AlbumApi.page(r);
            List<Object> list = new ArrayList<>();
            for (Store.Photo p : AlbumApi.slice(tagged, page)) {
                list.add(map("photo_id", String.valueOf(p.id), "photo", s.fileUrl(p.sha1), "is_praise", flag(p.praisers.contains(u.uid))));
            }
            return ok(map("photoList", list, "nextPage", AlbumApi.next(tagged.size(), page)));
        });

        http.on("/album/album/getBabyPhotoList", r -> {
            Store.User u = r.user();
            long babyId = BabyApi.follow(s, u, r.id("baby_id")).babyId;
            String name = tagName(s, r);
            Map<String, List<Store.Photo>> days = new LinkedHashMap<>();
            for (Store.Photo p : s.livePhotos(babyId)) {
                days.computeIfAbsent(p.shootTime.substring(0, 10), k -> new ArrayList<>()).add(p);
            }
            List<Map.Entry<String, List<Store.Photo>>> all = new ArrayList<>(days.entrySet());
            int page = AlbumApi.page(r);
            int group = (page - 1) * AlbumApi.PAGE_SIZE;
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, List<Store.Photo>> e : AlbumApi.slice(all, page)) {
                List<Object> pics = new ArrayList<>();
                for (Store.Photo p : e.getValue()) {
                    pics.add(map("id", String.valueOf(p.id), "picUrl", s.fileUrl(p.sha1),
                            "is_selected", flag(Store.mark(p.tags, name) == null)));
                }
                list.add(map("group", group++, "albumName", e.getKey(), "albunPicItem", pics));
            }
            return ok(map("list", list, "nextPage", AlbumApi.next(all.size(), page)));
        });

        http.on("/tag/tag/batchAddPhotoTag", r -> {
            Store.User u = r.user();
            String name = tagName(s, r);
            if (name.isEmpty()) {
                throw fail("10006", "参数错误");
            }
            long babyId = BabyApi.follow(s, u, r.id("baby_id")).babyId;
            List<Store.Photo> photos = photos(s, u, babyId, r.need("photo_ids"));
            for (Store.Photo p : photos) {
                if (Store.mark(p.tags, name) == null) {
                    p.tags.add(newMark(s, u, name));
                }
            }
            return ok("添加成功", map("cover", cover(s, babyId, name)));
        });

        http.on("/tag/tag/delTagPhotoList", r -> {
            Store.User u = r.user();
            Store.Relation rel = BabyApi.follow(s, u, r.id("baby_id"));
            String name = r.need("tag");
            List<Store.Photo> tagged = tagged(s, rel.babyId, name);
            int page = AlbumApi.page(r);
            List<Object> list = new ArrayList<>();
            for (Store.Photo p : AlbumApi.slice(tagged, page)) {
                list.add(map("photo_id", String.valueOf(p.id), "photo", s.fileUrl(p.sha1),
                        "is_selected", removable(Store.mark(p.tags, name), u, rel) ? 1 : 0));
            }
            return ok(map("photoList", list, "nextPage", AlbumApi.next(tagged.size(), page)));
        });

        http.on("/tag/tag/batchDelPhotoTag", r -> {
            Store.User u = r.user();
            Store.Relation rel = BabyApi.follow(s, u, r.id("baby_id"));
            String name = r.need("tag");
            List<Store.Photo> photos = photos(s, u, rel.babyId, r.need("photo_ids"));
            for (Store.Photo p : photos) {
                Store.Mark m = Store.mark(p.tags, name);
                if (m != null && !removable(m, u, rel)) {
                    throw fail("11002", "只能移除自己添加的标签");
                }
            }
            for (Store.Photo p : photos) {
                p.tags.removeIf(m -> m.name.equals(name));
            }
            return ok("移除成功", map("cover", cover(s, rel.babyId, name)));
        });

        http.on("/tag/tag/getPhotoTagList", r -> {
            Store.User u = r.user();
            Store.Photo p = AlbumApi.photo(s, u, r.id("photo_id"));
            return ok(map("photoTag", marks(p.tags, u, s.relation(p.babyId, u.uid)), "commonTag", suggestions(s, u, p.tags)));
        });

        http.on("/tag/tag/getAlbumTag", r -> {
            Store.User u = r.user();
            Store.Album a = album(s, u, r.id("album_id"));
            return ok(map("albumTag", marks(a.tags, u, s.relation(a.babyId, u.uid)), "commonTag", suggestions(s, u, a.tags)));
        });

        http.on("/tag/tag/addPhotoTag", r -> {
            Store.User u = r.user();
            Store.Photo p = AlbumApi.photo(s, u, r.id("photo_id"));
            replace(s, p.tags, r, u, s.relation(p.babyId, u.uid));
            return ok("保存成功", null);
        });

        http.on("/tag/tag/addAlbumTag", r -> {
            Store.User u = r.user();
            Store.Album a = album(s, u, r.id("album_id"));
            replace(s, a.tags, r, u, s.relation(a.babyId, u.uid));
            // An album's tag is its photos' tag: its live photos carry the album's tags.
            for (Store.Photo p : s.albumPhotos(a)) {
                for (Store.Mark m : a.tags) {
                    if (!p.deleted && Store.mark(p.tags, m.name) == null) {
                        p.tags.add(m);
                    }
                }
            }
            s.touch(a);
            return ok("保存成功", null);
        });
    }

    /** The baby's tag albums for the user: the user's tags, then other names on the baby's photos, each with its photos. */
    static Map<String, List<Store.Photo>> tagAlbums(Store s, long babyId, long uid) {
        Map<String, List<Store.Photo>> albums = new LinkedHashMap<>();
        for (Store.Tag t : s.userTags(uid)) {
            albums.put(t.name, new ArrayList<>());
        }
        for (Store.Photo p : s.livePhotos(babyId)) {
            for (Store.Mark m : p.tags) {
                albums.computeIfAbsent(m.name, k -> new ArrayList<>()).add(p);
            }
        }
        return albums;
    }

    private static List<Store.Photo> tagged(Store s, long babyId, String name) {
        List<Store.Photo> list = new ArrayList<>();
        for (Store.Photo p : s.livePhotos(babyId)) {
            if (Store.mark(p.tags, name) != null) {
                list.add(p);
            }
        }
        return list;
    }

    private static String cover(Store s, long babyId, String name) {
        List<Store.Photo> list = tagged(s, babyId, name);
        return list.isEmpty() ? "" : s.fileUrl(list.get(0).sha1);
    }

    /** The tag by name, or by tag_id when no name is sent. */
    private static String tagName(Store s, Http.Req r) {
        String name = r.p("tag").trim();
        Store.Tag t = s.tags.get(BabyApi.parseId(r.p("tag_id")));
        return name.isEmpty() && t != null ? t.name : name;
    }

    private static List<Store.Photo> photos(Store s, Store.User u, long babyId, String ids) {
        List<Store.Photo> list = new ArrayList<>();
        for (long id : Http.idList(ids)) {
            Store.Photo p = AlbumApi.photo(s, u, id);
            if (p.babyId != babyId) {
                throw fail("11005", "照片不存在或已被删除");
            }
            list.add(p);
        }
        return list;
    }

    private static Store.Album album(Store s, Store.User u, long id) {
        Store.Album a = s.albums.get(id);
        if (a == null) {
            throw fail("11005", "相册不存在");
        }
        BabyApi.follow(s, u, a.babyId);
        return a;
    }

    /** A tag the user puts on something; it also goes into the user's own tag list. */
    private static Store.Mark newMark(Store s, Store.User u, String name) {
        if (s.userTag(u.uid, name) == null) {
            s.addUserTag(u.uid, name);
        }
        Store.Mark m = new Store.Mark();
        m.id = s.nextId();
        m.owner = u.uid;
        m.name = name;
        return m;
    }

    private static boolean removable(Store.Mark m, Store.User u, Store.Relation rel) {
        return m.owner == u.uid || rel.admin;
    }

    private static List<Object> marks(List<Store.Mark> marks, Store.User u, Store.Relation rel) {
        List<Object> list = new ArrayList<>();
        for (Store.Mark m : marks) {
            list.add(map("id", String.valueOf(m.id), "tag", m.name, "is_owner", flag(removable(m, u, rel))));
        }
        return list;
    }

    private static List<Object> suggestions(Store s, Store.User u, List<Store.Mark> marks) {
        List<Object> list = new ArrayList<>();
        for (Store.Tag t : s.userTags(u.uid)) {
            if (Store.mark(marks, t.name) == null) {
                list.add(map("tag", t.name));
            }
        }
        return list;
    }

    /** Makes the tag set equal to the sent list, except that tags the user may not remove stay. */
    private static void replace(Store s, List<Store.Mark> marks, Http.Req r, Store.User u, Store.Relation rel) {
        List<String> names = r.p("delete_all").equals("1") ? new ArrayList<>() : Http.tagNames(r.p("tag"));
        marks.removeIf(m -> !names.contains(m.name) && removable(m, u, rel));
        for (String name : names) {
            if (Store.mark(marks, name) == null) {
                marks.add(newMark(s, u, name));
            }
        }
    }
}
