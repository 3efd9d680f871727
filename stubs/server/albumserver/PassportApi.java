// Stand-in for the app's backend (replacement server, in memory): registration, login and password endpoints.
package albumserver;

import static albumserver.Http.fail;
import static albumserver.Http.map;
import static albumserver.Http.ok;

import java.time.Instant;

/** Registration, SMS codes, login and password reset. */
final class PassportApi {

    private PassportApi() {
    }

    static void register(Http http) {
        Store s = http.store;

        http.on("/passport/mobile/checkMobile", r -> {
            if (s.userByMobile(r.need("mobile")) != null) {
                throw fail("10001", "该手机号已注册");
            }
            return ok("该手机号未注册", null);
        });

        http.on("/passport/mobile/vcode", r -> {
            String mobile = r.need("mobile");
            String action = action(r);
            checkAccount(s, mobile, action);
            int digits = 4 + s.random.nextInt(3);
            String code = String.valueOf((int) Math.pow(10, digits - 1) + s.random.nextInt(9 * (int) Math.pow(10, digits - 1)));
            Store.SmsCode c = new Store.SmsCode();
            c.code = code;
            c.expires = Instant.now().plusSeconds(600);
            s.codes.put(mobile + "|" + action, c);
            sms(s, mobile, "【示例公司】您的验证码是：" + code + "，10分钟内有效，请勿告诉他人。");
            return ok("验证码已发送", null);
        });

        http.on("/passport/mobile/bind", r -> {
            String mobile = r.need("mobile");
            String action = action(r);
            Store.SmsCode c = s.codes.get(mobile + "|" + action);
            if (c == null || !c.code.equals(r.p("vcode")) || Instant.now().isAfter(c.expires)) {
                throw fail("10002", "验证码错误或已过期");
            }
            s.codes.remove(mobile + "|" + action);
            s.verified.add(mobile + "|" + action);
            return ok("验证成功", null);
        });

        http.on("/passport/user/nosdkRegister", r -> {
            String mobile = r.need("username");
            if (s.userByMobile(mobile) != null) {
                throw fail("10001", "该手机号已注册");
            }
            String password = password(r);
            if (!s.verified.remove(mobile + "|reg")) {
                throw fail("10002", "请先验证手机号");
            }
            return session(s, s.addUser(mobile, password, r.p("nickname")), "注册成功");
        });

        http.on("/passport/user/nosdkLogin", r -> {
            Store.User u = s.userByMobile(r.need("username"));
            if (u == null || !u.password.equals(r.p("password"))) {
                throw fail("10004", "手机号或密码错误");
            }
            return session(s, u, "登录成功");
        });

        http.on("/passport/user/nosdkResetPassword", r -> {
            String mobile = r.need("username");
            Store.User u = s.userByMobile(mobile);
            if (u == null) {
                throw fail("10004", "该手机号未注册");
            }
            String password = password(r);
            if (!s.verified.remove(mobile + "|edit_pwd")) {
                throw fail("10002", "请先验证手机号");
            }
            u.password = password;
            return session(s, u, "密码已重置");
        });
    }

    /** "Sends" an SMS: prints its text and keeps it in the store. */
    static void sms(Store s, String mobile, String text) {
        s.sentSms.add(mobile + " " + text);
        System.out.println("[SMS to " + mobile + "] " + text);
    }

    private static String action(Http.Req r) {
        String action = r.p("action");
        if (!action.equals("reg") && !action.equals("edit_pwd")) {
            throw fail("10006", "参数错误");
        }
        return action;
    }

    private static void checkAccount(Store s, String mobile, String action) {
        boolean exists = s.userByMobile(mobile) != null;
        if (action.equals("reg") && exists) {
            throw fail("10001", "该手机号已注册");
        }
        if (action.equals("edit_pwd") && !exists) {
            throw fail("10004", "该手机号未注册");
        }
    }

    private static String password(Http.Req r) {
        String password = r.p("password");
        if (password.length() < 6 || password.length() > 18 || !password.equals(r.p("confirmpassword"))) {
            throw fail("10006", "密码须为6到18位，且两次输入一致");
        }
        return password;
    }

    private static Object session(Store s, Store.User u, String msg) {
        String token = s.issueToken(u);
        return ok(msg, map("token", token, "uid", String.valueOf(u.uid), "nickname", u.nickname));
    }
}
