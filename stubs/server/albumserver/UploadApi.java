// Stand-in for the app's backend (replacement server, in memory): upload token, file check, upload and image endpoints.
package albumserver;

import static albumserver.Http.fail;
import static albumserver.Http.map;
import static albumserver.Http.ok;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Upload tokens, /fileinfo, /upload (photo, new baby, user avatar), the after-upload notice and stored images. */
final class UploadApi {

    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})");

    private UploadApi() {
    }

    static void register(Http http) {
        Store s = http.store;

        http.on("/policy/policy/getUploadToken", r -> {
            Store.UploadToken t = new Store.UploadToken();
            t.type = r.p("type");
            if (t.type.equals("uploadPhotos")) {
                t.babyId = r.id("baby_id");
                if (!s.babies.containsKey(t.babyId)) {
                    throw fail("11001", "宝宝不存在");
                }
            } else if (t.type.equals("addAvatar") || t.type.equals("uploadBabyRpAvatar")) {
                t.uid = r.user().uid;
            } else {
                throw fail("10006", "参数错误");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            s.uploadTokens.put(token, t);
            Map<String, Object> body = ok(null);
            body.put("uploadToken", token);
            return body;
        });

        http.on("/fileinfo", r -> {
            Map<String, Object> body = ok(null);
            String sha1 = r.p("sha1").toLowerCase();
            if (s.files.containsKey(sha1)) {
                body.put("hash", sha1);
            }
            return body;
        });

        http.on("/upload", r -> {
            Store.UploadToken t = s.uploadTokens.get(r.p("uploadToken"));
            if (t == null) {
                throw fail("50001", "上传凭证无效");
            }
            if (t.type.equals("addAvatar")) {
                return newBaby(s, r);
            }
            if (t.type.equals("uploadBabyRpAvatar")) {
                Store.User u = r.user();
                u.avatar = s.fileUrl(store(s, r));
                Map<String, Object> body = ok("头像已更新", null);
                body.put("avatar", u.avatar);
                return body;
            }
            return photo(s, r, t);
        });

        http.on("/baby/baby/uploadAfterCallBack", r -> {
            Store.User u = r.user();
            Store.Relation rel = BabyApi.follow(s, u, r.id("baby_id"));
            List<Long> ids = u.unannounced.remove(rel.babyId);
            if (ids != null && !ids.isEmpty()) {
                Store.Photo last = s.photos.get(ids.get(ids.size() - 1));
                String text = rel.name + "上传了" + ids.size() + "张新照片";
                for (Store.Relation m : s.members(rel.babyId)) {
                    if (m.uid != u.uid) {
                        s.push(m.uid, BabyApi.push(3, text, Store.relationTag(rel.name), s.fileUrl(last.sha1),
                                rel.babyId, String.valueOf(last.id), String.valueOf(last.albumId)));
                    }
                }
            }
            return ok(null);
        });

        http.on("/user/user/getAvatar", r -> {
            Map<String, Object> body = ok(null);
            body.put("avatar", s.avatar(r.user().avatar));
            return body;
        });

        http.onPrefix("/img/", r -> {
            String name = r.ex.getRequestURI().getPath().substring(5).replaceAll("\\.[^.]*$", "")
                    .replaceAll("(_\\d+x\\d+)+$", "");
            Store.StoredFile f = s.files.get(name);
            if (f == null) {
                Http.send(r.ex, 404, "text/plain", new byte[0]);
            } else {
                String type = f.ext.equals("png") ? "image/png" : f.ext.equals("gif") ? "image/gif" : "image/jpeg";
                Http.send(r.ex, 200, type, f.bytes);
            }
            return null;
        });
    }

    /** Stores a photo into the baby's album for its shoot day (one album per uploader and day). */
    private static Object photo(Store s, Http.Req r, Store.UploadToken t) {
        Store.User u = r.user();
        long babyId = r.p("x:baby_id").isEmpty() ? t.babyId : r.id("x:baby_id");
        Store.Relation rel = BabyApi.follow(s, u, babyId);
        String sha1 = r.file("file") != null ? store(s, r) : r.p("sha1").toLowerCase();
        if (!s.files.containsKey(sha1)) {
            throw fail("50002", "文件不存在，请重新上传");
        }
        Store.Photo same = s.liveBySha1(babyId, sha1);
        if (same != null) {
            return ok("照片已上传过", map("photo_id", "-1", "album_id", String.valueOf(same.albumId), "hash", sha1));
        }
        String time = AlbumApi.shootTime(r.decoded("x:shoot_time"));
        if (time == null) {
            time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        Store.Album a = s.album(babyId, u.uid, time.substring(0, 10));
        Store.Photo p = new Store.Photo();
        p.id = s.nextId();
        p.babyId = babyId;
        p.albumId = a.id;
        p.uid = u.uid;
        p.sha1 = sha1;
        p.shootTime = time;
        s.photos.put(p.id, p);
        s.touch(a);
        u.unannounced.computeIfAbsent(babyId, k -> new ArrayList<>()).add(p.id);
        for (Store.Relation m : s.members(rel.babyId)) {
            if (m.uid != u.uid) {
                s.users.get(m.uid).lately.add(p.id);
            }
        }
        return ok("上传成功", map("photo_id", String.valueOf(p.id), "album_id", String.valueOf(a.id), "hash", sha1));
    }

    /** Creates a baby with the caller as its admin and the uploaded picture as its avatar. */
    private static Object newBaby(Store s, Http.Req r) {
        Store.User u = r.user();
        String name = r.decoded("x:name").trim();
        String relation = r.decoded("x:relationship").trim();
        Matcher m = DATE.matcher(r.p("x:birthday"));
        if (name.isEmpty() || !m.find()) {
            throw fail("10006", "请填写宝宝的昵称和生日");
        }
        if (relation.isEmpty()) {
            throw fail("10003", "请选择您与宝宝的关系");
        }
        String birthday = String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        String sex = r.p("x:sex").matches("[MFU]") ? r.p("x:sex") : "U";
        String avatar = r.file("file") == null ? s.defaultAvatar : s.fileUrl(store(s, r));
        Store.Baby b = s.addBaby(u, name, birthday, sex, avatar, relation);
        return ok("添加成功", map("baby_id", String.valueOf(b.id), "avatar", b.avatar));
    }

    /** Stores the "file" part and returns its SHA-1. */
    private static String store(Store s, Http.Req r) {
        byte[] bytes = r.file("file");
        if (bytes == null || bytes.length == 0) {
            throw fail("50002", "请选择要上传的图片");
        }
        String name = r.decoded("filename").isEmpty() ? r.fileName("file") : r.decoded("filename");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        return s.putFile(bytes, ext.matches("[a-z0-9]{1,5}") ? ext : "jpg");
    }
}
