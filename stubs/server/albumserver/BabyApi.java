// Stand-in for the app's backend (replacement server, in memory): babies, family and invitation endpoints.
package albumserver;

import static albumserver.Http.fail;
import static albumserver.Http.flag;
import static albumserver.Http.map;
import static albumserver.Http.ok;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Babies, family members and invitations. */
final class BabyApi {

    private BabyApi() {
    }

    static void register(Http http) {
        Store s = http.store;
        registerMobiles(http);

        http.on("/baby/baby/registerSucessCallBack", r -> {
            Store.User u = r.user();
            u.device = r.p("umeng_device_token");
            Store.Relation rel = s.relation(parseId(r.p("baby_id")), u.uid);
            if (rel != null) {
                rel.visits++;
            }
            return ok(null);
        });

        http.on("/baby/baby/getSideMoreInfo", r -> {
            Store.User u = r.user();
            List<Object> list = new ArrayList<>();
            for (Store.Relation rel : s.relationsOf(u.uid)) {
                Store.Baby b = s.babies.get(rel.babyId);
                int chosen = 0;
                for (Store.Photo p : s.livePhotos(b.id)) {
                    chosen += p.choiceness ? 1 : 0;
                }
                List<Object> family = new ArrayList<>();
                for (Store.Relation m : s.members(b.id)) {
                    family.add(map("name", m.name, "tag", Store.relationTag(m.name)));
                }
                list.add(map("id", String.valueOf(b.id), "name", b.name, "sex", b.sex, "birthday", b.birthday,
                        "avatar", s.avatar(b.avatar), "tagAlbumNums", String.valueOf(TagApi.tagAlbums(s, b.id, u.uid).size()),
                        "choicenessAlbumNums", String.valueOf(chosen), "relationshipList", family));
            }
            return ok(map("babyList", list));
        });

        http.on("/baby/baby/getUserBabyList", r -> {
            Store.User u = r.user();
            List<Object> list = new ArrayList<>();
            for (Store.Relation rel : s.relationsOf(u.uid)) {
                Store.Baby b = s.babies.get(rel.babyId);
                list.add(map("baby_id", String.valueOf(b.id), "name", b.name, "avatar", s.avatar(b.avatar)));
            }
            return ok(map("list", list));
        });

        http.on("/baby/baby/getBabyDetailInfo", r -> {
            Store.User u = r.user();
            Store.Relation rel = follow(s, u, r.id("baby_id"));
            Store.Baby b = s.babies.get(rel.babyId);
            List<Object> data = new ArrayList<>();
            data.add(map("id", String.valueOf(b.id), "name", b.name, "birthday", b.birthday, "sex", b.sex,
                    "avatar", s.avatar(b.avatar), "relationship", rel.name, "create_uid", String.valueOf(b.createUid),
                    "is_admin", flag(rel.admin)));
            return ok(data);
        });

        http.on("/baby/baby/getRelationshipList", r -> {
            Store.User u = r.user();
            long babyId = follow(s, u, r.id("baby_id")).babyId;
            List<Object> list = new ArrayList<>();
            String adminUid = "";
            Instant weekAgo = Instant.now().minus(Duration.ofDays(7));
            for (Store.Relation m : s.members(babyId)) {
                if (m.admin) {
                    adminUid = String.valueOf(m.uid);
                }
                list.add(map("id", String.valueOf(m.id), "name", m.name, "tag", Store.relationTag(m.name),
                        "is_admin", m.admin ? 1 : 0, "is_new", m.joined.isAfter(weekAgo) ? 1 : 0,
                        "avatar", s.avatar(s.users.get(m.uid).avatar), "visits", String.valueOf(m.visits)));
            }
            return ok(map("list", list, "admin_uid", adminUid));
        });

        http.on("/baby/baby/cancelBabyRp", r -> {
            Store.User u = r.user();
            Store.Relation mine = follow(s, u, r.id("baby_id"));
            if (r.p("rp_id").isEmpty()) {
                leave(s, mine);
                return ok("已取消关注", null);
            }
            if (!mine.admin) {
                throw fail("11002", "只有管理员可以移除家人");
            }
            Store.Relation other = s.relations.get(parseId(r.p("rp_id")));
            if (other == null || other.babyId != mine.babyId) {
                throw fail("11005", "该家人已不在宝宝的家庭中");
            }
            if (other == mine) {
                throw fail("11002", "不能移除自己");
            }
            leave(s, other);
            Store.Baby b = s.babies.get(mine.babyId);
            s.push(other.uid, push(4, "您已被移出" + b.name + "的家庭", Store.relationTag(other.name), s.avatar(b.avatar), b.id, "", ""));
            return ok("已移除" + other.name, null);
        });

        http.on("/baby/baby/getInvitationRpList", r -> {
            Store.User u = r.user();
            long babyId = follow(s, u, r.id("baby_id")).babyId;
            List<Store.Relation> members = s.members(babyId);
            List<Object> list = new ArrayList<>();
            for (String[] std : Store.RELATIONS) {
                Store.Relation holder = null;
                for (Store.Relation m : members) {
                    holder = m.name.equals(std[0]) ? m : holder;
                }
                list.add(map("id", holder == null ? "0" : String.valueOf(holder.id), "name", std[0], "tag", std[1],
                        "rp_status", flag(holder != null)));
            }
            for (Store.Relation m : members) {
                if (Store.relationTag(m.name).isEmpty()) {
                    list.add(map("id", String.valueOf(m.id), "name", m.name, "tag", "", "rp_status", "1"));
                }
            }
            return ok(map("rp_list", list));
        });

        http.on("/baby/baby/sendInvitation", r -> {
            Store.User u = r.user();
            Store.Relation mine = follow(s, u, r.id("baby_id"));
            Store.Invitation inv = invite(s, mine, r.p("relationship"), r.p("type"), "");
            Store.Baby b = s.babies.get(mine.babyId);
            Map<String, Object> body = ok("邀请已生成", null);
            body.put("invite_code", inv.code);
            body.put("send_msg", inviteText(mine, b, inv));
            body.put("share_url", "http://photo.app.example/app.html?&baby_id=" + b.id + "&code=" + inv.code
                    + "&relationship=" + URLEncoder.encode(inv.relationship, StandardCharsets.UTF_8));
            return body;
        });

        http.on("/baby/baby/sendInvitationMsg", r -> {
            Store.User u = r.user();
            Store.Relation mine = follow(s, u, r.id("baby_id"));
            String mobile = r.need("mobile");
            if (!mobile.matches("1\\d{10}")) {
                throw fail("10006", "请输入正确的手机号");
            }
            Store.User invitee = s.userByMobile(mobile);
            if (invitee != null && s.relation(mine.babyId, invitee.uid) != null) {
                throw fail("11004", "TA已经是宝宝的家人了");
            }
            String relation = r.p("relationship");
            if (!relation.isEmpty() && taken(s, mine.babyId, relation)) {
                throw fail("11004", "这位亲属已经加入宝宝亲属大军");
            }
            Store.Invitation inv = invite(s, mine, relation, "1", mobile);
            PassportApi.sms(s, mobile, "【示例公司】" + inviteText(mine, s.babies.get(mine.babyId), inv));
            return ok("邀请成功", null);
        });

        http.on("/baby/baby/verifyInvitation", r -> {
            Store.User u = r.user();
            Store.Invitation inv = s.invitations.get(r.p("code").trim());
            Store.Baby b = inv == null || inv.used ? null : s.babies.get(inv.babyId);
            if (b == null) {
                throw fail("11003", "邀请码无效或已被使用");
            }
            if (s.relation(b.id, u.uid) != null) {
                throw fail("11004", "您已经是" + b.name + "的家人了");
            }
            String relation = r.p("relationship").isEmpty() ? inv.relationship : r.p("relationship");
            if (relation.isEmpty()) {
                throw fail("10003", "请选择您与宝宝的关系");
            }
            if (taken(s, b.id, relation)) {
                throw fail("11004", b.name + "的" + relation + "已经加入了");
            }
            inv.used = true;
            for (Store.Relation m : s.members(b.id)) {
                s.push(m.uid, push(1, relation + "_" + b.name, Store.relationTag(relation), s.avatar(b.avatar), b.id, "", ""));
            }
            s.addRelation(b.id, u.uid, relation, false);
            return ok("您已成功加入" + b.name + "的家庭", map("baby_id", String.valueOf(b.id), "birthday", b.birthday,
                    "name", b.name, "avatar", s.avatar(b.avatar)));
        });
    }

    /** The mobiles of the baby's family members, which the SMS invite's contact picker marks as joined. */
    private static void registerMobiles(Http http) {
        Store s = http.store;
        http.on("/baby/baby/getBabyRpUserMobiles", r -> {
            long babyId = follow(s, r.user(), r.id("baby_id")).babyId;
            List<Object> list = new ArrayList<>();
            for (Store.Relation m : s.members(babyId)) {
                list.add(s.users.get(m.uid).mobile);
            }
            return ok(map("list", list));
        });
    }

    /** /baby/baby/edit (ActivityChildDetail): the admin edits the baby; any member may rename its own relation. */
    static void registerEdit(Http http) {
        Store s = http.store;
        http.on("/baby/baby/edit", r -> {
            Store.Relation mine = follow(s, r.user(), r.id("baby_id"));
            Store.Baby b = s.babies.get(mine.babyId);
            String name = r.need("name");
            String birthday = r.need("birthday").replace('/', '-');
            String sex = r.p("sex").matches("[MFU]") ? r.p("sex") : b.sex;
            String relation = r.need("relationship");
            try {
                birthday = java.time.LocalDate.parse(birthday).toString();
            } catch (java.time.format.DateTimeParseException e) {
                throw fail("10006", "生日格式不对");
            }
            if (!mine.admin && !(name.equals(b.name) && birthday.equals(b.birthday) && sex.equals(b.sex))) {
                throw fail("11002", "只有管理员可以修改宝宝资料");
            }
            if (!relation.equals(mine.name) && taken(s, b.id, relation)) {
                throw fail("11004", b.name + "的" + relation + "已经加入了");
            }
            b.name = name;
            b.birthday = birthday;
            b.sex = sex;
            mine.name = relation;
            return ok("修改成功", null);
        });
    }

    /** The caller's relation to the baby; fails when the baby is gone or not followed. */
    static Store.Relation follow(Store s, Store.User u, long babyId) {
        Store.Relation rel = s.relation(babyId, u.uid);
        if (rel == null || !s.babies.containsKey(babyId)) {
            throw fail("11001", "宝宝不存在或您不是宝宝的家人");
        }
        return rel;
    }

    static long parseId(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A push payload in the shape the app's push handler reads. */
    static String push(int type, String content, String header, String babyPhoto, long babyId, String photoId, String albumId) {
        return Http.GSON.toJson(map("type", type, "message_content", content, "header_photo", header,
                "baby_photo", babyPhoto, "photo_id", photoId, "album_id", albumId, "baby_id", babyId));
    }

    private static boolean taken(Store s, long babyId, String relation) {
        for (Store.Relation m : s.members(babyId)) {
            if (m.name.equals(relation)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the relation; an admin who leaves hands the admin flag to the earliest remaining member. */
    private static void leave(Store s, Store.Relation rel) {
        s.relations.remove(rel.id);
        List<Store.Relation> rest = s.members(rel.babyId);
        if (rel.admin && !rest.isEmpty()) {
            rest.get(0).admin = true;
        }
    }

    private static Store.Invitation invite(Store s, Store.Relation inviter, String relation, String type, String mobile) {
        Store.Invitation inv = new Store.Invitation();
        do {
            inv.code = String.valueOf(100000 + s.random.nextInt(900000));
        } while (s.invitations.containsKey(inv.code));
        inv.babyId = inviter.babyId;
        inv.inviterUid = inviter.uid;
        inv.relationship = relation;
        inv.type = type;
        inv.mobile = mobile;
        s.invitations.put(inv.code, inv);
        return inv;
    }

    private static String inviteText(Store.Relation inviter, Store.Baby b, Store.Invitation inv) {
        String as = inv.relationship.isEmpty() ? "" : "，身份是" + inv.relationship;
        return b.name + "的" + inviter.name + "邀请您加入宝宝的家庭相册" + as + "，邀请码：" + inv.code + "，快来一起见证宝宝的成长吧。";
    }
}
