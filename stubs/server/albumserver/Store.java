// Stand-in for the app's backend (replacement server, in memory): the in-memory data.
package albumserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The server's in-memory data. Every request runs while holding this object's lock; a test that
 * reads or seeds the data while the app runs should synchronize on it too.
 */
public final class Store {

    /** Where stored files are served; thumbnail suffixes "_WxH" before the extension are accepted. */
    public static final String IMAGE_BASE = "http://photo.example/img/";

    static final String[][] RELATIONS = {{"妈妈", "MATHER"}, {"爸爸", "FATHER"}, {"爷爷", "YEYE"},
            {"奶奶", "NAINAI"}, {"外公", "WAIGONG"}, {"外婆", "WAIPO"}, {"阿姨", "AYI"}, {"叔叔", "SHUSHU"},
            {"姑姑", "GUGU"}, {"舅舅", "JIUJIU"}};

    public static final class User {
        public long uid;
        public String mobile, password, nickname = "", avatar = "", token = "", device = "";
        /** Photos others uploaded to this user's babies since the user last cleared them. */
        public final Set<Long> lately = new LinkedHashSet<>();
        /** Per baby, this user's uploads not yet announced by uploadAfterCallBack. */
        public final Map<Long, List<Long>> unannounced = new HashMap<>();
    }

    public static final class Baby {
        public long id, createUid;
        public String name, birthday, sex, avatar;
    }

    /** A user following a baby, under a relation name such as "妈妈". */
    public static final class Relation {
        public long id, babyId, uid;
        public String name;
        public boolean admin;
        public Instant joined = Instant.now();
        public int visits;
    }

    public static final class Invitation {
        public String code, type, relationship = "", mobile = "";
        public long babyId, inviterUid;
        public boolean used;
    }

    /** The photos one uploader took of one baby on one day. */
    public static final class Album {
        public long id, babyId, uid, seq;
        public String day, story = "";
        public int praiseNums;
        public final List<Mark> tags = new ArrayList<>();
    }

    public static final class Photo {
        public long id, babyId, albumId, uid;
        public String sha1, shootTime;
        public boolean deleted, choiceness;
        public final Set<Long> praisers = new LinkedHashSet<>();
        public final List<Mark> tags = new ArrayList<>();
        public final Set<Long> reporters = new HashSet<>();
    }

    /** A tag name put on a photo or an album by its owner. */
    public static final class Mark {
        public long id, owner;
        public String name;
    }

    /** A tag in a user's own tag list. */
    public static final class Tag {
        public long id, uid;
        public String name;
    }

    public static final class StoredFile {
        public byte[] bytes;
        public String ext;
    }

    public static final class UploadToken {
        public String type;
        public long uid, babyId;
    }

    public static final class SmsCode {
        public String code;
        public Instant expires;
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    /** Every token ever issued; only the user's latest one is valid. */
    public final Map<String, User> tokens = new HashMap<>();
    /** Keyed "mobile|action". */
    public final Map<String, SmsCode> codes = new HashMap<>();
    public final Set<String> verified = new HashSet<>();
    /** Every SMS "sent", as "mobile text". */
    public final List<String> sentSms = new ArrayList<>();
    public final Map<Long, Baby> babies = new LinkedHashMap<>();
    public final Map<Long, Relation> relations = new LinkedHashMap<>();
    public final Map<String, Invitation> invitations = new LinkedHashMap<>();
    public final Map<Long, Album> albums = new LinkedHashMap<>();
    public final Map<Long, Photo> photos = new LinkedHashMap<>();
    public final Map<Long, Tag> tags = new LinkedHashMap<>();
    /** Stored files by SHA-1. */
    public final Map<String, StoredFile> files = new HashMap<>();
    public final Map<String, UploadToken> uploadTokens = new HashMap<>();
    /** Push payloads (JSON, as the app's push handler reads them) per receiving uid. */
    public final Map<Long, List<String>> pushes = new HashMap<>();
    public final Map<String, String> shortLinks = new HashMap<>();
    /** Paths the server answers with just this HTTP status and no body, as a backend that is down. */
    public final Map<String, Integer> down = new HashMap<>();
    public final String defaultAvatar;

    final SecureRandom random = new SecureRandom();
    private long lastId = 10000;
    private long lastSeq;

    Store() {
        defaultAvatar = fileUrl(putFile(defaultPng(), "png"));
    }

    public long nextId() {
        return ++lastId;
    }

    /** Marks the album as changed, so the next albumListNew after the old cursor returns it. */
    public void touch(Album a) {
        a.seq = ++lastSeq;
    }

    public User addUser(String mobile, String password, String nickname) {
        User u = new User();
        u.uid = nextId();
        u.mobile = mobile;
        u.password = password;
        u.nickname = nickname;
        users.put(u.uid, u);
        return u;
    }

    /** Issues a new token; the user's earlier token stops working (status "-2"). */
    public String issueToken(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
        return u.token;
    }

    public User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    public Baby addBaby(User creator, String name, String birthday, String sex, String avatar, String relation) {
        Baby b = new Baby();
        b.id = nextId();
        b.createUid = creator.uid;
        b.name = name;
        b.birthday = birthday;
        b.sex = sex;
        b.avatar = avatar;
        babies.put(b.id, b);
        addRelation(b.id, creator.uid, relation, true);
        return b;
    }

    public Relation addRelation(long babyId, long uid, String name, boolean admin) {
        Relation r = new Relation();
        r.id = nextId();
        r.babyId = babyId;
        r.uid = uid;
        r.name = name;
        r.admin = admin;
        relations.put(r.id, r);
        return r;
    }

    public Relation relation(long babyId, long uid) {
        for (Relation r : relations.values()) {
            if (r.babyId == babyId && r.uid == uid) {
                return r;
            }
        }
        return null;
    }

    public List<Relation> members(long babyId) {
        List<Relation> list = new ArrayList<>();
        for (Relation r : relations.values()) {
            if (r.babyId == babyId) {
                list.add(r);
            }
        }
        return list;
    }

    public List<Relation> relationsOf(long uid) {
        List<Relation> list = new ArrayList<>();
        for (Relation r : relations.values()) {
            if (r.uid == uid) {
                list.add(r);
            }
        }
        return list;
    }

    /** The relation name of uid to the baby, "" when uid does not follow it. */
    String relationName(long babyId, long uid) {
        Relation r = relation(babyId, uid);
        return r == null ? "" : r.name;
    }

    static String relationTag(String name) {
        for (String[] r : RELATIONS) {
            if (r[0].equals(name)) {
                return r[1];
            }
        }
        return "";
    }

    /** The album of this uploader for this baby and day, made when missing. */
    public Album album(long babyId, long uid, String day) {
        for (Album a : albums.values()) {
            if (a.babyId == babyId && a.uid == uid && a.day.equals(day)) {
                return a;
            }
        }
        Album a = new Album();
        a.id = nextId();
        a.babyId = babyId;
        a.uid = uid;
        a.day = day;
        albums.put(a.id, a);
        return a;
    }

    /** Photos of the album, deleted ones included. */
    List<Photo> albumPhotos(Album a) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.albumId == a.id) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((Photo p) -> p.shootTime).thenComparingLong(p -> p.id));
        return list;
    }

    int liveCount(Album a) {
        int n = 0;
        for (Photo p : albumPhotos(a)) {
            if (!p.deleted) {
                n++;
            }
        }
        return n;
    }

    /** The baby's photos that are not deleted, newest shoot time first. */
    List<Photo> livePhotos(long babyId) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.babyId == babyId && !p.deleted) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((Photo p) -> p.shootTime).thenComparingLong(p -> p.id).reversed());
        return list;
    }

    Photo liveBySha1(long babyId, String sha1) {
        for (Photo p : photos.values()) {
            if (p.babyId == babyId && !p.deleted && p.sha1.equals(sha1)) {
                return p;
            }
        }
        return null;
    }

    Tag userTag(long uid, String name) {
        for (Tag t : tags.values()) {
            if (t.uid == uid && t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    Tag addUserTag(long uid, String name) {
        Tag t = new Tag();
        t.id = nextId();
        t.uid = uid;
        t.name = name;
        tags.put(t.id, t);
        return t;
    }

    List<Tag> userTags(long uid) {
        List<Tag> list = new ArrayList<>();
        for (Tag t : tags.values()) {
            if (t.uid == uid) {
                list.add(t);
            }
        }
        return list;
    }

    static Mark mark(List<Mark> marks, String name) {
        for (Mark m : marks) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        return null;
    }

    /** Stores the bytes (once per content) and returns their SHA-1. */
    public String putFile(byte[] bytes, String ext) {
        String sha1 = sha1(bytes);
        if (!files.containsKey(sha1)) {
            StoredFile f = new StoredFile();
            f.bytes = bytes;
            f.ext = ext;
            files.put(sha1, f);
        }
        return sha1;
    }

    public String fileUrl(String sha1) {
        return IMAGE_BASE + sha1 + "." + files.get(sha1).ext;
    }

    String avatar(String url) {
        return url == null || url.isEmpty() ? defaultAvatar : url;
    }

    void push(long uid, String json) {
        pushes.computeIfAbsent(uid, k -> new ArrayList<>()).add(json);
    }

    static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain 64x64 pink PNG, the avatar of whoever uploaded none. */
    private static byte[] defaultPng() {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0);
            for (int x = 0; x < 64; x++) {
                raw.write(0xF6);
                raw.write(0xD5);
                raw.write(0xDC);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(new byte[] {8, 2, 0, 0, 0}).array());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
