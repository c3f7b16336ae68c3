/*
 * Stands in for the account backend host (/account/...), which can't be had here: the server's side of
 * the account module's protocol. InitSession hands out an RSA public key (Modulus/Exponent, base64) and
 * a SessionId; SetKey carries the client's 24-char 3DES key, RSA-encrypted; later bodies are 3DES
 * (DESede/ECB/PKCS5) with that key, and replies go back the same way (BodyEncryptType 6) or plain (0).
 * On success the reply JSON is the body and also, URL-encoded, the ResultMessage header; on failure the
 * ResultMessage header and the body carry the error text. ResultCode 1 = session unknown/expired.
 * Sign is not checked.
 */
package stub.server;

import stub.server.LocalServer.Reply;
import stub.server.LocalServer.Req;
import stub.server.LocalServer.User;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import static stub.server.LocalServer.num;
import static stub.server.LocalServer.obj;
import static stub.server.LocalServer.str;

final class Account {

    static final class Session {
        String id, key;
        long uid;
    }

    /** The code's default 3DES key (ApiClient) for bodies sent with encrypt type 5. */
    private static final String DEFAULT_KEY = "REPLACE_WITH_24BYTE_KEY_";
    private static final String PASSWORD = "[0-9A-Za-z_.]{6,18}", EXPIRED = "会话已过期，请重新登录";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final LocalServer s;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, String> sessionCodes = new LinkedHashMap<>(), registerTokens = new LinkedHashMap<>();
    private final Map<String, Long> thirdParty = new LinkedHashMap<>();
    private KeyPair rsa;
    private long visitors;
    /** The request being answered (requests are handled one at a time under the server's lock). */
    private Session se;
    private int enc;

    Account(LocalServer s) { this.s = s; }

    Session session(String id) { return id == null || id.isEmpty() ? null : sessions.get(id); }

    /** The signed-in user of a session id (the SessionId header of every app request), or 0. */
    long userOf(String sessionId) {
        Session x = session(sessionId);
        return x == null ? 0 : x.uid;
    }

    User addUser(long id, String phone, String password, String nick) {
        User u = new User();
        u.id = id;
        u.username = u.phone = phone;
        u.password = password;
        u.token = token();
        u.info.put("nickname", nick);
        String face = "face_" + Math.abs(id) + "_100x100.png";
        s.files.put(face, LocalServer.png(100, 100, 0x3366cc ^ (int) (id * 0x9e3779b1L)));
        u.info.put("faceicon", s.url(face));
        s.users.put(id, u);
        s.social.welcome(u);
        return u;
    }

    Reply handle(String name, Req r) throws Exception {
        se = session(r.header("SessionId"));
        int[] e = {0};
        String text = decode(r.body, se, e);
        enc = e[0];
        Map<String, Object> p = new LinkedHashMap<>();
        try {
            Object o = text.isBlank() ? null : LocalServer.Json.parse(text);
            if (o instanceof Map) ((Map<?, ?>) o).forEach((k, v) -> p.put(String.valueOf(k), v));
        } catch (RuntimeException ignored) {
            // not JSON: no parameters
        }
        String n = name.toLowerCase(), phone = str(p, "phonenumber");
        if (n.equals("initsession")) {
            if (rsa == null) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                rsa = g.generateKeyPair();
            }
            se = new Session();
            se.id = token();
            sessions.put(se.id, se);
            RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
            return ok("Modulus", Base64.getEncoder().encodeToString(pub.getModulus().toByteArray()),
                    "Exponent", Base64.getEncoder().encodeToString(pub.getPublicExponent().toByteArray()), "SessionId", se.id,
                    "ForceVerifyId", 0);
        }
        if (n.equals("sendverifycode")) {
            if (!phone.isEmpty() && !phone.matches("\\d{11,}")) return fail(4007, "手机号格式不正确");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            codes.put(phone, code);
            if (se != null) sessionCodes.put(se.id, code);
            return ok();
        }
        if (se == null || enc < 0) return fail(1, EXPIRED);
        if (n.equals("setkey")) {
            if (str(p, "Des3Key").length() < 24) return fail(4008, "密钥无效");
            se.key = str(p, "Des3Key");
            return ok();
        }
        User me = s.users.get(se.uid);
        switch (n) {
            case "checksession": return me != null ? ok() : fail(1, EXPIRED);
            case "login": return signIn(find(str(p, "username"), str(p, "password")), 4001, "账号或密码错误");
            case "autologin": {
                User u = s.users.get(num(p, "UserId", 0));
                return signIn(u != null && u.token.equals(str(p, "AutoLoginToken")) ? u : null, 4009, "自动登录失败，请重新登录");
            }
            case "visitorlogin":
                visitors++;
                return signIn(addUser(-visitors, "", "", "游客" + visitors), 0, "");
            case "register": {
                String bad = !phone.matches("\\d{11,}") ? "手机号格式不正确" : find(phone, null) != null ? "该手机号已注册"
                        : !codeOk(phone, p) ? "验证码错误" : !str(p, "password").matches(PASSWORD) ? "密码格式不正确" : null;
                return bad != null ? fail(4002, bad)
                        : signIn(addUser(s.nextId(), phone, str(p, "password"), "用户" + phone.substring(phone.length() - 4)), 0, "");
            }
            case "visitorbind": return me != null ? ok() : fail(4005, "请先登录");
            case "resetpassword": {
                User u = find(phone, null);
                if (u == null) return fail(4004, "该手机号未注册");
                if (!codeOk(phone, p)) return fail(4002, "验证码错误");
                if (!str(p, "newpassword").matches(PASSWORD)) return fail(4006, "密码格式不正确");
                u.password = str(p, "newpassword");
                return ok();
            }
            case "thirdpartlogin": {
                Object info = p.get("accountinfo");
                Map<?, ?> ai = info instanceof Map ? (Map<?, ?>) info : Map.of();
                if (num(p, "accounttype", 0) == 1)
                    return signIn(find(String.valueOf(ai.get("user91name")), String.valueOf(ai.get("pass91word"))), 4001,
                            "账号或密码错误", "RegisterToken", "", "IsEditInfo", 0);
                String key = str(p, "accounttype") + ":" + LocalServer.Json.write(info);
                if (thirdParty.containsKey(key))
                    return signIn(s.users.get(thirdParty.get(key)), 0, "", "RegisterToken", "", "IsEditInfo", 0);
                String t = token();
                registerTokens.put(t, key);
                return ok("userid", 0, "SessionId", se.id, "AutoLoginToken", "", "RegisterToken", t, "IsEditInfo", 1);
            }
            case "thirdpartregister": {
                String key = registerTokens.get(str(p, "registertoken"));
                if (key == null) return fail(4010, "注册凭证无效");
                if (!phone.isEmpty() && !codeOk(phone, p)) return fail(4002, "验证码错误");
                if (!phone.isEmpty() && find(phone, null) != null) return fail(4003, "该手机号已注册");
                registerTokens.remove(str(p, "registertoken"));
                long id = s.nextId();
                thirdParty.put(key, id);
                return signIn(addUser(id, phone, "", "用户" + id), 0, "");
            }
            default: break;
        }
        if (me == null) return fail(4005, "请先登录");
        switch (n) {
            case "binduserphone": {
                String to = str(p, "newnumber");
                if (!codeOk(to, p)) return fail(4002, "验证码错误");
                User other = find(to, null);
                if (other != null && other != me) return fail(4003, "该手机号已绑定其他账号");
                me.phone = to;
                if (me.username.isEmpty()) me.username = to;
                return ok();
            }
            case "changepassword":
                if (!me.password.equals(str(p, "oldpassword"))) return fail(4001, "原密码错误");
                if (!str(p, "newpassword").matches(PASSWORD)) return fail(4006, "密码格式不正确");
                me.password = str(p, "newpassword");
                return ok();
            case "getcurrentuserinfo": {
                String face = me.info.getOrDefault("faceicon", "");
                Reply rep = ok("userid", me.id, "username", me.username, "nickname", LocalServer.enc(me.nick()), "faceicon", face,
                        "smallfaceicon", face, "middlefaceicon", face, "originalfaceicon", face,
                        "phonecountrycode", me.phone.isEmpty() ? "" : "86", "phonenumber", me.phone);
                Map<String, Object> m = obj();
                for (String k : new String[]{"signature", "mail", "birthday", "province", "city", "qq", "website"})
                    m.put(k, me.info.getOrDefault(k, ""));
                return merge(rep, m);
            }
            case "updateuserinfo":
                p.forEach((k, v) -> { if (!k.isEmpty() && v != null) me.info.put(k, String.valueOf(v)); });
                return ok();
            case "uploaduserheadimg": {
                byte[] img;
                try {
                    img = Base64.getMimeDecoder().decode(str(p, "PhotoData"));
                } catch (IllegalArgumentException ex) {
                    img = new byte[0];
                }
                if (img.length == 0) return fail(4011, "头像数据为空");
                String file = "head_" + Math.abs(me.id) + "_" + s.nextId() + (img[0] == (byte) 0x89 ? ".png" : ".jpg");
                s.files.put(file, img);
                me.info.put("faceicon", s.url(file));
                return ok("faceicon", s.url(file));
            }
            case "cancel":
                se.uid = 0;
                return ok();
            default: return fail(4040, "不支持的接口: " + name);
        }
    }

    private Reply signIn(User u, int code, String message, Object... extra) {
        if (u == null) return fail(code, message);
        se.uid = u.id;
        return merge(ok("userid", u.id, "SessionId", se.id, "AutoLoginToken", u.token), obj(extra));
    }

    /** A user by user name or phone, with this password when one is given. */
    private User find(String name, String password) {
        for (User u : s.users.values())
            if (!name.isEmpty() && (name.equals(u.username) || name.equals(u.phone)) && (password == null || password.equals(u.password)))
                return u;
        return null;
    }

    private boolean codeOk(String phone, Map<String, Object> p) {
        String code = str(p, "validateCode").isEmpty() ? str(p, "validatecode") : str(p, "validateCode");
        return !code.isEmpty() && (code.equals(codes.get(phone)) || se != null && code.equals(sessionCodes.get(se.id)));
    }

    private Reply fail(int code, String message) {
        Reply r = reply(code, message);
        r.message = message;
        return r;
    }

    private Reply ok(Object... kv) { return reply(0, LocalServer.Json.write(obj(kv))); }

    @SuppressWarnings("unchecked")
    private Reply merge(Reply r, Map<String, Object> more) {
        Map<String, Object> m = (Map<String, Object>) LocalServer.Json.parse(r.message);
        m.putAll(more);
        return reply(0, LocalServer.Json.write(m));
    }

    /** text is the reply JSON (or error text): body, encoded like the request, and ResultMessage header. */
    private Reply reply(int code, String text) {
        Reply r = new Reply();
        r.code = code;
        r.enc = enc == 6 && se != null && se.key != null || enc == 5 ? enc : 0;
        r.message = text;
        r.body = text.getBytes(StandardCharsets.UTF_8);
        try {
            if (r.enc != 0) r.body = des3(r.enc == 6 ? se.key : DEFAULT_KEY, r.body, Cipher.ENCRYPT_MODE);
        } catch (Exception ex) {
            r.enc = 0;
        }
        return r;
    }

    /**
     * Request body to text: plain or gzip JSON (0), 3DES with the session key (6) or the default key
     * (5) or RSA with this server's key (4). A body none of these fits comes back as text, -1 in encOut.
     */
    String decode(byte[] body, Session x, int[] encOut) {
        if (body == null || body.length == 0) return "";
        byte[] f = LocalServer.gunzip(body), d = null;
        int e = json(f) ? 0 : x != null && x.key != null && (d = tryDes(x.key, f)) != null ? 6
                : (d = tryDes(DEFAULT_KEY, f)) != null ? 5 : rsa != null && (d = tryRsa(f)) != null ? 4 : -1;
        if (encOut != null) encOut[0] = e;
        return new String(e == 0 ? f : e < 0 ? body : d, StandardCharsets.UTF_8);
    }

    private static boolean json(byte[] b) {
        String t = new String(b, StandardCharsets.UTF_8).trim();
        try {
            return t.isEmpty() || (t.startsWith("{") || t.startsWith("[")) && LocalServer.Json.parse(t) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] tryDes(String key, byte[] b) {
        try {
            byte[] d = b.length % 8 != 0 ? null : LocalServer.gunzip(des3(key, b, Cipher.DECRYPT_MODE));
            return d != null && json(d) ? d : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** RSA blocks of the key size, PKCS#1 padded or raw (leading zeros dropped). */
    private byte[] tryRsa(byte[] b) {
        int k = (((RSAPublicKey) rsa.getPublic()).getModulus().bitLength() + 7) / 8;
        for (String mode : new String[]{"RSA/ECB/PKCS1Padding", "RSA/ECB/NoPadding"}) {
            try {
                Cipher c = Cipher.getInstance(mode);
                c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                for (int i = 0; i + k <= b.length && b.length % k == 0; i += k) {
                    byte[] blk = c.doFinal(b, i, k);
                    int z = 0;
                    while (mode.endsWith("NoPadding") && z < blk.length && blk[z] == 0) z++;
                    o.write(blk, z, blk.length - z);
                }
                if (o.size() > 0 && json(o.toByteArray())) return o.toByteArray();
            } catch (Exception ignored) {
                // try the next padding
            }
        }
        return null;
    }

    private static byte[] des3(String key, byte[] b, int mode) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return c.doFinal(b);
    }

    private static String token() { return new BigInteger(80, RANDOM).toString(36); }
}
