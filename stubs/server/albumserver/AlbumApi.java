// Stand-in for the app's backend (replacement server, in memory): album, photo, collection and short-link endpoints.
package albumserver;

import static albumserver.Http.fail;
import static albumserver.Http.flag;
import static albumserver.Http.map;
import static albumserver.Http.ok;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Album sync, albums, photos, collection ("choiceness"), praise, new family photos and sharing. */
final class AlbumApi {

    static final int PAGE_SIZE = 20;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AlbumApi() {
    }

    static void register(Http http) {
        Store s = http.store;

        http.on("/baby/baby/albumListNew", r -> {
            long babyId = BabyApi.follow(s, r.user(), r.id("baby_id")).babyId;
            long cursor = Math.max(0, BabyApi.parseId(r.p("operate_time")));
            List<Store.Album> changed = new ArrayList<>();
            for (Store.Album a : s.albums.values()) {
                if (a.babyId == babyId && a.seq > cursor && (cursor > 0 || s.liveCount(a) > 0)) {
                    changed.add(a);
                }
            }
            changed.sort((a, b) -> Long.compare(a.seq, b.seq));
            List<Object> list = new ArrayList<>();
            for (Store.Album a : changed.subList(0, Math.min(PAGE_SIZE, changed.size()))) {
                list.add(albumItem(s, a));
                cursor = a.seq;
            }
            return ok(map("list", list, "next_page", changed.size() > PAGE_SIZE ? "1" : "-1",
                    "operate_time", String.valueOf(cursor)));
        });

        http.on("/baby/baby/getAlbumPhotosNew", r -> {
            Store.Album a = album(s, r);
            List<Object> list = new ArrayList<>();
            list.add(albumItem(s, a));
            return ok(map("list", list, "next_page", "-1"));
        });

        http.on("/album/album/getAlbumStatus", r -> {
            Store.User u = r.user();
            Store.Album a = s.albums.get(r.id("album_id"));
            if (a != null) {
                BabyApi.follow(s, u, a.babyId);
            }
            return ok(map("is_deleted", flag(a == null || s.liveCount(a) == 0)));
        });

        http.on("/album/album/saveAlbumStory", r -> {
            Store.Album a = album(s, r);
            editable(s, r.user(), a.babyId, a.uid);
            if (r.p("story").length() > 100) {
                throw fail("10006", "故事不能超过100个字");
            }
            a.story = r.p("story");
            s.touch(a);
            return ok("保存成功", null);
        });

        http.on("/album/album/albumPraise", r -> {
            Store.Album a = album(s, r);
            a.praiseNums++;
            s.touch(a);
            return ok("亲了一下", map("praiseNums", String.valueOf(a.praiseNums)));
        });

        http.on("/album/album/batchDelPhoto", r -> {
            Store.User u = r.user();
            List<Store.Photo> list = new ArrayList<>();
            for (long id : Http.idList(r.need("photo_ids"))) {
                Store.Photo p = photo(s, u, id);
                editable(s, u, p.babyId, p.uid);
                list.add(p);
            }
            for (Store.Photo p : list) {
                delete(s, p);
            }
            return ok("删除成功", null);
        });

        http.on("/album/album/photoDel", r -> {
            Store.User u = r.user();
            Store.Photo p = photo(s, u, r.id("photo_id"));
            editable(s, u, p.babyId, p.uid);
            delete(s, p);
            return ok("删除成功", null);
        });

        http.on("/album/album/modifyPhotoShoottime", r -> {
            Store.User u = r.user();
            Store.Photo p = photo(s, u, r.id("photo_id"));
            editable(s, u, p.babyId, p.uid);
            String time = shootTime(r.p("shoot_time"));
            if (time == null) {
                throw fail("10006", "时间格式不正确");
            }
            s.touch(s.albums.get(p.albumId));
            Store.Album to = s.album(p.babyId, p.uid, time.substring(0, 10));
            p.albumId = to.id;
            p.shootTime = time;
            s.touch(to);
            return ok("修改成功", null);
        });

        http.on("/album/album/photoReport", r -> {
            photo(s, r.user(), r.id("photo_id")).reporters.add(r.user().uid);
            return ok("举报成功，我们会尽快处理", null);
        });

        http.on("/album/album/photoDetail", r -> {
            Store.User u = r.user();
            Store.Photo p = photo(s, u, r.id("photo_id"));
            List<String> tags = new ArrayList<>();
            for (Store.Mark m : p.tags) {
                tags.add(m.name);
            }
            String url = s.fileUrl(p.sha1);
            return ok(map("photo_id", String.valueOf(p.id), "photo", url, "small_photo", url,
                    "create_user", s.relationName(p.babyId, p.uid), "praiseNums", String.valueOf(p.praisers.size()),
                    "taglist", tags, "is_choiceness", flag(p.choiceness),
                    "shoot_time", String.valueOf(LocalDateTime.parse(p.shootTime, TIME).atZone(ZoneId.systemDefault()).toEpochSecond()),
                    "praiseUserList", praisers(s, p)));
        });

        http.on("/album/album/getPhotoPraiseUser", r ->
                ok(map("user_list", praisers(s, photo(s, r.user(), r.id("photo_id"))))));

        http.on("/album/album/photoPraise", r -> {
            Store.User u = r.user();
            Store.Photo p = photo(s, u, r.id("photo_id"));
            if (!p.praisers.add(u.uid)) {
                throw fail("11004", "您已经亲过了");
            }
            s.touch(s.albums.get(p.albumId));
            return ok("亲了一下", null);
        });

        http.on("/album/album/addChoicenessPhoto", r -> choose(s, r, true));
        http.on("/album/album/delChoicenessPhoto", r -> choose(s, r, false));

        http.on("/album/album/choicenessPhotoList", r -> {
            Store.User u = r.user();
            long babyId = BabyApi.follow(s, u, r.id("baby_id")).babyId;
            List<Store.Photo> chosen = new ArrayList<>();
            for (Store.Photo p : s.livePhotos(babyId)) {
                if (p.choiceness) {
                    chosen.add(p);
                }
            }
            int page = page(r);
            List<Object> list = new ArrayList<>();
            for (Store.Photo p : slice(chosen, page)) {
                list.add(map("id", String.valueOf(p.id), "photo", s.fileUrl(p.sha1), "is_praise", flag(p.praisers.contains(u.uid))));
            }
            return ok(map("list", list, "nextPage", next(chosen.size(), page)));
        });

        http.on("/baby/baby/getShareContent", r -> {
            Store.User u = r.user();
            Store.Baby b = s.babies.get(BabyApi.follow(s, u, r.id("baby_id")).babyId);
            String day = r.p("photo_id").isEmpty() ? album(s, r).day : photo(s, u, r.id("photo_id")).shootTime.substring(0, 10);
            return ok(map("title", age(b.birthday, day)));
        });

        http.on("/album/album/getBabyAlbumListUrl", r -> {
            long babyId = BabyApi.follow(s, r.user(), r.id("baby_id")).babyId;
            return ok(map("url", "http://photo.example/baby/baby/showBabyAlbum?baby_id=" + babyId));
        });

        http.on("/baby/baby/getBabyLatelyPhoto", r -> {
            Store.User u = r.user();
            Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
            for (long id : u.lately) {
                Store.Photo p = s.photos.get(id);
                if (p.deleted || s.relation(p.babyId, u.uid) == null) {
                    continue;
                }
                Map<String, Object> g = groups.computeIfAbsent(p.babyId + "|" + p.uid, k -> map(
                        "uploader", s.relationName(p.babyId, p.uid), "baby_id", String.valueOf(p.babyId),
                        "babyName", s.babies.get(p.babyId).name, "photo_list", new ArrayList<Object>()));
                @SuppressWarnings("unchecked")
                List<Object> photos = (List<Object>) g.get("photo_list");
                photos.add(map("photo_id", String.valueOf(p.id), "photo", s.fileUrl(p.sha1),
                        "is_praise", p.praisers.contains(u.uid) ? 1 : 0, "is_choiceness", p.choiceness ? 1 : 0));
            }
            return ok(map("list", new ArrayList<Object>(groups.values())));
        });

        http.on("/baby/baby/clearBabyLatelyUpload", r -> {
            Store.User u = r.user();
            List<Long> babyIds = Http.idList(r.p("baby_ids"));
            u.lately.removeIf(id -> babyIds.contains(s.photos.get(id).babyId));
            return ok(null);
        });

        http.on("/create.php", r -> {
            String code;
            do {
                code = Integer.toString(s.random.nextInt(Integer.MAX_VALUE), 36);
            } while (s.shortLinks.containsKey(code));
            s.shortLinks.put(code, r.need("url"));
            Map<String, Object> body = ok(null);
            body.put("tinyurl", "http://" + r.host() + "/s/" + code);
            return body;
        });

        http.onPrefix("/s/", r -> {
            String url = s.shortLinks.get(r.ex.getRequestURI().getPath().substring(3));
            if (url == null) {
                Http.send(r.ex, 404, "text/plain", new byte[0]);
            } else {
                r.ex.getResponseHeaders().set("Location", url);
                Http.send(r.ex, 302, "text/plain", new byte[0]);
            }
            return null;
        });
    }

    /** A shoot time as "yyyy-MM-dd HH:mm:ss" (EXIF "yyyy:MM:dd HH:mm:ss" accepted); null when unreadable. */
    static String shootTime(String text) {
        String t = text.trim();
        if (t.matches("\\d{4}:\\d{2}:\\d{2} .*")) {
            t = t.substring(0, 10).replace(':', '-') + t.substring(10);
        }
        try {
            return LocalDateTime.parse(t, TIME).format(TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static int page(Http.Req r) {
        int page = (int) BabyApi.parseId(r.p("page"));
        return Math.max(page, 1);
    }

    static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min((page - 1) * PAGE_SIZE, all.size());
        return all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
    }

    /** The next page number, or "-1" after the last page. */
    static String next(int total, int page) {
        return page * PAGE_SIZE < total ? String.valueOf(page + 1) : "-1";
    }

    /** A live photo of a baby the caller follows. */
    static Store.Photo photo(Store s, Store.User u, long id) {
        Store.Photo p = s.photos.get(id);
        if (p == null || p.deleted) {
            throw fail("11005", "照片不存在或已被删除");
        }
        BabyApi.follow(s, u, p.babyId);
        return p;
    }

    /** Only the uploader or the baby's admin may change a photo or album. */
    static void editable(Store s, Store.User u, long babyId, long ownerUid) {
        if (u.uid != ownerUid && !BabyApi.follow(s, u, babyId).admin) {
            throw fail("11002", "只有上传者或管理员可以修改");
        }
    }

    private static Store.Album album(Store s, Http.Req r) {
        Store.Album a = s.albums.get(r.id("album_id"));
        if (a == null) {
            throw fail("11005", "相册不存在");
        }
        BabyApi.follow(s, r.user(), a.babyId);
        return a;
    }

    /** An album as albumListNew sends it: album fields plus every picture, deleted ones flagged. */
    private static Map<String, Object> albumItem(Store s, Store.Album a) {
        List<Object> pics = new ArrayList<>();
        for (Store.Photo p : s.albumPhotos(a)) {
            pics.add(map("id", String.valueOf(p.id), "pic_url", s.fileUrl(p.sha1), "hash", p.sha1, "shoot_time", p.shootTime,
                    "is_deleted", flag(p.deleted), "is_choiceness", flag(p.choiceness),
                    "praise_nums", String.valueOf(p.praisers.size())));
        }
        List<String> labels = new ArrayList<>();
        for (Store.Mark m : a.tags) {
            labels.add(m.name);
        }
        int live = s.liveCount(a);
        return map("album_id", String.valueOf(a.id), "owner", s.relationName(a.babyId, a.uid),
                "create_uid", String.valueOf(a.uid), "label", labels, "photo_number", String.valueOf(live),
                "story", a.story, "is_deleted", flag(live == 0), "album_praise_nums", String.valueOf(a.praiseNums),
                "albunPicItem", pics);
    }

    private static List<Object> praisers(Store s, Store.Photo p) {
        List<Object> list = new ArrayList<>();
        for (long uid : p.praisers) {
            String name = s.relationName(p.babyId, uid);
            list.add(map("uid", String.valueOf(uid), "relationship", name, "avatar", s.avatar(s.users.get(uid).avatar),
                    "relationship_tag", Store.relationTag(name)));
        }
        return list;
    }

    private static void delete(Store s, Store.Photo p) {
        p.deleted = true;
        p.choiceness = false;
        s.touch(s.albums.get(p.albumId));
    }

    private static Object choose(Store s, Http.Req r, boolean on) {
        Store.Photo p = photo(s, r.user(), r.id("photo_id"));
        p.choiceness = on;
        s.touch(s.albums.get(p.albumId));
        return ok(on ? "已加入精选" : "已取消精选", null);
    }

    /** The baby's age on the day, as the share title uses it ("3个月"). */
    private static String age(String birthday, String day) {
        LocalDate b = LocalDate.parse(birthday);
        LocalDate d = LocalDate.parse(day);
        if (d.isBefore(b)) {
            return "出生前";
        }
        Period p = Period.between(b, d);
        if (p.toTotalMonths() == 0) {
            return p.getDays() == 0 ? "刚出生" : p.getDays() + "天";
        }
        if (p.getYears() == 0) {
            return p.getMonths() + "个月";
        }
        return p.getYears() + "岁" + (p.getMonths() > 0 ? p.getMonths() + "个月" : "");
    }
}
