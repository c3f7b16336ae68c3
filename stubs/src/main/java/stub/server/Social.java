/*
 * Stands in for the app's content backends (social/forum socialpostaction, business businessaction,
 * user-info service userinfoaction, content themeaction, upload-api/service wallpaperaction and
 * commonaction 14/15), which can't be had here: posts, comments, votes, reports, messages, topics and
 * the segmented upload, kept in memory. Replies are the JSON objects the app's ResponseParser reads.
 * Message type flags used here: 1 official, 2 notice, 32 comment/reply, 64 like.
 */
package stub.server;

import stub.server.LocalServer.Reply;
import stub.server.LocalServer.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static stub.server.LocalServer.err;
import static stub.server.LocalServer.num;
import static stub.server.LocalServer.obj;
import static stub.server.LocalServer.ok;
import static stub.server.LocalServer.str;

final class Social {

    static final int OFFICIAL = 1, NOTICE = 2, COMMENTED = 32, LIKED = 64;
    private static final int SEG_SIZE = 256 * 1024;

    /** A post (post == 0) or a comment on post `post`; a reply has the top-level comment as parent. */
    static final class Item {
        long id, post, parent, uid, toUid, time;
        /** A post's recommend score, fixed by rank(). */
        long score;
        String text;
        int topic;
        List<Map<String, Object>> res;
        final Map<Long, Integer> votes = new LinkedHashMap<>();
        boolean deleted;
    }

    static final class Msg {
        long id, to, from, time;
        int type;
        String title, content, icon, action = "";
        boolean read;
    }

    static final class Upload {
        String id;
        long uid, resId;
        Map<String, Object> params;
        byte[][] parts;
        int status;
    }

    private final LocalServer s;
    private final Map<Long, Item> items = new LinkedHashMap<>();
    private final Map<Long, Msg> messages = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<Integer, Object[]> categories = new TreeMap<>(), topics = new TreeMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();

    Social(LocalServer s) { this.s = s; }

    Reply action(String action, int id, Map<String, Object> p, long viewer) {
        long actor = viewer != 0 ? viewer : num(p, "uid", num(p, "PandaUid", 0));
        switch (action + "/" + id) {
            case "socialpostaction/2001": return publish(p, viewer, new ArrayList<>());
            case "socialpostaction/2002": return delete(num(p, "PostId", 0), viewer, true);
            case "socialpostaction/2003":
                // A reading of the feed starts at page 1, which fixes every post's score (rank()); later pages
                // sort by the fixed scores, so a vote or comment between pages moves no post across a page
                // boundary. A post stored since scores 0 until page 1 is asked again.
                if (num(p, "PageIndex", 1) <= 1) rank();
                return postList(p, viewer, posts(null, Comparator.comparingLong((Item x) -> -x.score).thenComparingLong(x -> -x.time)));
            case "socialpostaction/2004": {
                long type = num(p, "PostResType", 0), max = num(p, "MaxPubTimeStamp", 0);
                return postList(p, viewer, posts(x -> (type == 0 || resType(x.res) == type - 2) && (max == 0 || x.time <= max), null));
            }
            case "socialpostaction/2005": {
                List<String> uids = Arrays.asList(str(p, "AuthorPandaUids").split("\\s*,\\s*"));
                return postList(p, viewer, posts(x -> uids.contains(String.valueOf(x.uid)), null));
            }
            case "socialpostaction/2007":
                return viewer == 0 ? err(10002, "请先登录") : postList(p, viewer, posts(x -> x.uid == viewer, null));
            case "socialpostaction/2011": {
                long uid = num(p, "PandaUid", viewer);
                return postList(p, viewer, posts(x -> Integer.valueOf(1).equals(x.votes.get(uid)), null));
            }
            case "socialpostaction/2006": {
                Item x = live(num(p, "PostId", 0), true);
                return x == null ? gone(2006001) : ok(postJson(x, viewer));
            }
            case "socialpostaction/2010": {
                boolean post = num(p, "ObjectType", 1) == 1;
                Item o = live(num(p, "ObjectId", num(p, post ? "PostId" : "CommentId", 0)), post);
                if (o == null) return gone();
                Map<String, Object> m = page(p, children(o, num(p, "SortType", 2)), 10, c -> commentJson(c, viewer), "List");
                m.put("PostId", post ? o.id : o.post);
                return ok(m);
            }
            case "socialpostaction/2012": {
                Item c = live(num(p, "CommentId", 0), false);
                return c == null ? gone(2012001) : ok(commentJson(c, viewer));
            }
            case "socialpostaction/2014":
                return viewer == 0 ? err(10002, "请先登录") : ok(page(p, select(c -> c.post != 0 && c.uid == viewer, null), 10,
                        c -> commentJson(c, viewer), "List"));
            case "socialpostaction/2017": {
                User u = s.users.get(num(p, "uid", viewer));
                if (u == null) return err(10004, "用户不存在");
                List<Item> own = posts(x -> x.uid == u.id, null);
                return ok(obj("NickName", u.nick(), "FaceIcon", face(u), "PostCount", own.size(), "DigCount",
                        own.stream().mapToInt(this::likes).sum(), "UserSign", u.info.getOrDefault("signature", "")));
            }
            case "socialpostaction/2018": {
                // the video pages after a video: the comments that hold a video
                Item o = live(num(p, "ParentResId", 0), num(p, "ParentResType", 1) == 1);
                if (o == null) return gone();
                List<Item> videos = children(o, num(p, "SortType", 2)).stream().filter(c -> resType(c.res) == 75003).collect(Collectors.toList());
                return ok(page(p, videos, 50, c -> obj("CommentId", c.id, "VoteType",
                        c.votes.getOrDefault(viewer, 0), "UpVoteNum", likes(c), "DownVoteNum", count(c, 2), "ResList", c.res), "List"));
            }
            case "businessaction/1023": return delete(num(p, "commentid", 0), viewer, false);
            case "businessaction/1025": return vote(p, actor);
            case "businessaction/1026": {
                Map<String, Object> r = new LinkedHashMap<>(p);
                r.putAll(obj("reporter", actor, "time", System.currentTimeMillis()));
                reports.add(r);
                return ok(obj("data", obj()));
            }
            case "userinfoaction/6009": {
                List<Msg> l = inbox(num(p, "PandaUid", viewer), num(p, "Type", 0));
                Reply r = ok(page(p, l, 10, this::msgJson, "MessageList"));
                long ps = Math.max(1, num(p, "PageSize", 10));
                l.stream().skip((Math.max(1, num(p, "PageIndex", 1)) - 1) * ps).limit(ps).forEach(m -> m.read = true);
                return r;
            }
            case "userinfoaction/6011": {
                int n = 0;
                for (String mid : str(p, "MessageIds").split("\\s*,\\s*")) {
                    Msg m = messages.get(lng(mid));
                    if (m != null && m.to == actor && messages.remove(m.id) != null) n++;
                }
                return n == 0 ? err(10005, "消息不存在") : ok(obj("data", obj()));
            }
            case "userinfoaction/6022":
                return ok(obj("NoReadNum", inbox(actor, num(p, "Type", 0)).stream().filter(m -> !m.read).count()));
            case "userinfoaction/6035": {
                List<Msg> l = inbox(viewer, 0), liked = inbox(viewer, LIKED);
                Reply r = ok(obj("HasNext", 0, "MessageList", l.stream().map(this::msgJson).collect(Collectors.toList()),
                        "VoteInfo", LocalServer.Json.write(obj("existvote", liked.isEmpty() ? 0 : 1,
                                "newvotecount", liked.stream().filter(m -> !m.read).count()))));
                l.forEach(m -> m.read = true);
                return r;
            }
            case "themeaction/4011":
                return ok(obj("ParentCatList", categories.entrySet().stream().map(e -> obj("CatId", e.getKey(),
                        "Name", e.getValue()[0], "CoverUrl", e.getValue()[1])).collect(Collectors.toList())));
            case "themeaction/4031":
                return ok(obj("TagList", topics.entrySet().stream().map(e -> obj("TagId", e.getKey(), "TagName",
                        e.getValue()[0], "CataId", e.getValue()[2], "IconUrl", e.getValue()[1])).collect(Collectors.toList())));
            case "wallpaperaction/7064": return uploadSession(p, viewer);
            case "wallpaperaction/7065": {
                Upload u = uploads.get(str(p, "FileId"));
                return u == null ? err(10006, "文件不存在")
                        : ok(obj("Status", u.status, "ResId", u.resId, "OperationType", num(u.params, "OperationType", 2)));
            }
            case "commonaction/14": return uploadTarget(p);
            case "commonaction/15": return uploadReport(p);
            default: return null;
        }
    }

    // ---- posts and comments ----

    private static Reply gone() { return gone(10001); }

    private static Reply gone(int code) { return err(code, "内容不存在或已删除"); }

    /** A post (post = true) or comment that exists and is not deleted, nor is anything above it. */
    private Item live(long id, boolean post) {
        Item i = items.get(id);
        return i != null && (i.post == 0) == post && alive(i) ? i : null;
    }

    private boolean alive(Item i) {
        return !i.deleted && (i.post == 0 || alive(items.get(i.post)) && (i.parent == 0 || alive(items.get(i.parent))));
    }

    /** Live items matching f, newest first unless another order is given. */
    private List<Item> select(Predicate<Item> f, Comparator<Item> order) {
        return items.values().stream().filter(i -> alive(i) && f.test(i))
                .sorted(order != null ? order : Comparator.comparingLong((Item i) -> -i.time)).collect(Collectors.toList());
    }

    private List<Item> posts(Predicate<Item> f, Comparator<Item> order) {
        return select(i -> i.post == 0 && (f == null || f.test(i)), order);
    }

    /** Top-level comments of a post, or the replies to a comment; SortType 4 = most liked first. */
    private List<Item> children(Item o, long sortType) {
        return select(c -> o.post == 0 ? c.post == o.id && c.parent == 0 : c.parent == o.id, sortType != 4 ? null
                : Comparator.comparingInt((Item c) -> -likes(c)).thenComparingLong(c -> -c.time));
    }

    private Reply postList(Map<String, Object> p, long viewer, List<Item> l) {
        return ok(page(p, l, 10, x -> postJson(x, viewer), "List"));
    }

    private <T> Map<String, Object> page(Map<String, Object> p, List<T> l, int size, Function<T, Object> f, String key) {
        long pi = Math.max(1, num(p, "PageIndex", 1)), ps = Math.max(1, num(p, "PageSize", size));
        return obj("HasNext", pi * ps < l.size() ? 1 : 0, key, l.stream().skip((pi - 1) * ps).limit(ps).map(f).collect(Collectors.toList()));
    }

    private int likes(Item i) { return count(i, 1); }

    private static int count(Item i, int type) { return (int) i.votes.values().stream().filter(v -> v == type).count(); }

    private long commentCount(long postId) { return select(c -> c.post == postId, null).size(); }

    /** Fixes every post's recommend score: its likes and comments now. */
    private void rank() { items.values().forEach(x -> x.score = x.post == 0 ? likes(x) + commentCount(x.id) : 0); }

    /** 75002 picture / 75003 video, from the first resource (comment types 75006/75007 included). */
    private static long resType(List<Map<String, Object>> res) {
        long t = res.isEmpty() ? 0 : num(res.get(0), "ResType", 0);
        return t == 75002 || t == 75006 ? 75002 : t == 75003 || t == 75007 ? 75003 : 0;
    }

    private Map<String, Object> postJson(Item x, long viewer) {
        User u = s.users.get(x.uid);
        Object[] t = topics.get(x.topic);
        return obj("PostId", x.id, "PublishTime", x.time, "PostDesc", x.text, "ShareNum", 0, "CommentNum", commentCount(x.id),
                "VoteType", x.votes.getOrDefault(viewer, 0), "UpVoteNum", likes(x), "DownVoteNum", count(x, 2),
                "TopicId", x.topic, "TopicName", t == null ? "" : t[0], "AuthorPandaUid", x.uid, "NickName", nick(u),
                "FaceIcon", face(u), "ResList", x.res, "CheckState", 3);
    }

    private Map<String, Object> commentJson(Item c, long viewer) {
        User u = s.users.get(c.uid), to = s.users.get(c.toUid);
        List<Item> kids = children(c, 2);
        List<Object> replies = new ArrayList<>();
        for (Item k : kids.subList(0, Math.min(3, kids.size()))) {
            User ku = s.users.get(k.uid), kt = s.users.get(k.toUid);
            replies.add(obj("CommentId", k.id, "CommentContent", k.text, "ResType", resType(k.res) + (k.res.isEmpty() ? 0 : 4),
                    "AuthorPandaUid", k.uid, "NickName", nick(ku), "FaceIcon", face(ku),
                    "ToAuthorPandaUid", k.toUid, "ToNickName", nick(kt), "ToFaceIcon", face(kt)));
        }
        Item o = items.get(c.parent != 0 ? c.parent : c.post);
        return obj("CommentId", c.id, "PostId", c.post, "PublishTime", c.time, "CommentContent", c.text, "ShareNum", 0,
                "ReplyNum", kids.size(), "VoteType", c.votes.getOrDefault(viewer, 0), "UpVoteNum", likes(c),
                "DownVoteNum", count(c, 2), "AuthorPandaUid", c.uid, "NickName", nick(u), "FaceIcon", face(u),
                "ToAuthorPandaUid", c.toUid, "ToNickName", nick(to), "ToFaceIcon", face(to), "ResList", c.res,
                "ReplyList", replies, "CommentObjectDetail", obj("ObjectType", o.post == 0 ? 1 : 2, "ObjectId", o.id,
                        "Desc", o.text, "IsDeleted", alive(o) ? 0 : 1, "ResList", o.res));
    }

    private static String nick(User u) { return u == null ? "" : u.nick(); }

    private static String face(User u) { return u == null ? "" : u.info.getOrDefault("faceicon", ""); }

    /** socialpostaction 2001 (text check, text post or comment) and the end of an upload (with res). */
    private Reply publish(Map<String, Object> p, long uid, List<Map<String, Object>> res) {
        String desc = str(p, "Desc");
        if (desc.length() > 240) return err(10007, "内容不能超过240字");
        if ("1".equals(str(p, "IsCheck"))) return ok(obj());
        if (uid == 0) return err(10002, "请先登录");
        if (desc.isEmpty() && res.isEmpty()) return err(10008, "内容不能为空");
        Item i = new Item();
        boolean comment = !str(p, "CommentToResId").isEmpty() || num(p, "OperationType", 2) == 3;
        Item x = comment ? live(num(p, "CommentToResId", 0), true) : null;
        if (comment && x == null) return gone();
        if (comment && !str(p, "ParentCommentId").isEmpty()) {
            Item target = live(num(p, "ParentCommentId", 0), false);
            if (target == null || target.post != x.id) return gone();
            i.parent = target.parent == 0 ? target.id : target.parent;
            i.toUid = target.uid;
        }
        i.id = s.nextId();
        i.post = comment ? x.id : 0;
        i.uid = uid;
        i.time = System.currentTimeMillis();
        i.text = desc;
        i.topic = comment ? 0 : (int) num(p, "TopicId", 0);
        i.res = res;
        items.put(i.id, i);
        if (comment) message(i.parent == 0 ? x.uid : i.toUid, uid, COMMENTED,
                (i.parent == 0 ? "评论了你的帖子：" : "回复了你的评论：") + desc, thumb(x.res), "intent.post.detail.comment", i.id);
        return ok(obj("ResId", i.id, "IsComment", comment ? 1 : 0));
    }

    /** Delete a post (its author) or a comment (its author or the post's author). */
    private Reply delete(long id, long viewer, boolean post) {
        Item i = live(id, post);
        if (i == null) return gone();
        if (i.uid != viewer && (post || items.get(i.post).uid != viewer)) return err(10009, "只能删除自己发布的内容");
        i.deleted = true;
        return ok(obj("data", obj()));
    }

    /** poid, votetype (0 none / 1 like / 2 unlike), restype (75 post / 72 comment), action (1 new / 2 cancel). */
    private Reply vote(Map<String, Object> p, long uid) {
        if (uid == 0) return err(10002, "请先登录");
        long type = num(p, "votetype", 0);
        Item i = live(num(p, "poid", 0), num(p, "restype", 75) == 75);
        if (i == null) return gone();
        if (num(p, "action", 1) == 2 || type != 1 && type != 2) {
            i.votes.remove(uid);
        } else if (!Integer.valueOf((int) type).equals(i.votes.put(uid, (int) type)) && type == 1) {
            message(i.uid, uid, LIKED, i.post == 0 ? "赞了你的帖子" : "赞了你的评论：" + i.text, thumb(i.res),
                    i.post == 0 ? "intent.post.detail" : "intent.post.detail.comment", i.id);
        }
        return ok(obj("data", obj()));
    }

    private static String thumb(List<Map<String, Object>> res) { return res.isEmpty() ? "" : str(res.get(0), "IconUrl"); }

    private static long lng(String v) {
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ---- messages ----

    /** Stores a message for `to`; its action opens `func` (IntentRouter JSON) with resid when given. */
    private void message(long to, long from, int type, String content, String icon, String func, long resId) {
        if (to == 0 || to == from) return;
        Msg m = new Msg();
        m.id = s.nextId();
        m.to = to;
        m.from = from;
        m.type = type;
        m.time = System.currentTimeMillis();
        m.title = type == OFFICIAL || type == NOTICE ? content.substring(0, content.indexOf('：')) : "";
        m.content = content.substring(m.title.isEmpty() ? 0 : m.title.length() + 1);
        m.icon = icon;
        if (func != null) {
            Map<String, Object> a = obj("func", func);
            if (resId != 0) a.put("resid", resId);
            m.action = LocalServer.Json.write(List.of(obj("action", LocalServer.Json.write(a), "title", "")));
        }
        messages.put(m.id, m);
    }

    /** The messages of a user whose type has a flag in mask (0 = all), newest first. */
    private List<Msg> inbox(long uid, long mask) {
        return messages.values().stream().filter(m -> uid != 0 && m.to == uid && (mask == 0 || (m.type & mask) != 0))
                .sorted(Comparator.comparingLong((Msg m) -> -m.time).thenComparingLong(m -> -m.id)).collect(Collectors.toList());
    }

    private Map<String, Object> msgJson(Msg m) {
        User f = s.users.get(m.from);
        return obj("messageid", m.id, "bussinesstype", m.type, "messagecontent", m.content, "messagetitle", m.title,
                "smallresourceicon", m.icon, "readstatus", m.read ? 1 : 0, "messagetimestamp", m.time,
                "messagetimetext", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.time)), "fromsourceid", 0,
                "list", f == null ? List.of() : List.of(obj("userid", f.id, "nickname", f.nick(), "faceicon", face(f))),
                "messageaction", m.action);
    }

    /** Official messages every new account receives. */
    void welcome(User u) {
        message(u.id, 0, OFFICIAL, "欢迎：欢迎加入！发布你的第一条帖子，和大家分享身边的快乐吧。", "", null, 0);
        message(u.id, 0, OFFICIAL, "社区公约：发帖前请阅读用户协议，文明交流。", "", "intent.post.user.protocol", 0);
    }

    // ---- segmented upload: 7064 session, 14 target, PUT bytes, 15 report, 7065 status ----

    private Reply uploadSession(Map<String, Object> p, long viewer) {
        if (viewer == 0) return err(10002, "请先登录");
        long total = num(p, "TotalBytes", 0);
        if (total <= 0 || str(p, "FileMd5").isEmpty()) return err(10012, "文件信息不完整");
        Upload u = uploads.values().stream().filter(x -> x.uid == viewer && x.status == 0
                && str(x.params, "FileMd5").equals(str(p, "FileMd5")) && num(x.params, "TotalBytes", 0) == total).findFirst().orElse(null);
        if (u == null) {
            u = new Upload();
            u.id = "F" + s.nextId();
            u.uid = viewer;
            u.params = new LinkedHashMap<>(p);
            u.parts = new byte[(int) ((total + SEG_SIZE - 1) / SEG_SIZE)][];
            uploads.put(u.id, u);
        }
        return ok(obj("SegSize", SEG_SIZE, "TotalSec", u.parts.length, "QueryInterval", 1, "FileId", u.id, "ExtraUploadInfo", u.id));
    }

    @SuppressWarnings("unchecked")
    private Reply uploadTarget(Map<String, Object> p) {
        Map<String, Object> up = p.get("UrlParam") instanceof Map ? (Map<String, Object>) p.get("UrlParam") : Map.of();
        Upload u = uploads.get(str(up, "ExtraUploadInfo"));
        long sec = num(up, "SecNo", 0);
        if (u == null || sec < 1 || sec > u.parts.length) return err(10006, "文件不存在");
        String target = u.id + "/" + sec;
        return ok(obj("Headers", obj("Content-Type", "application/octet-stream"), "Method", "PUT", "Timeout", 30,
                "Url", s.baseUrl() + "/upload/" + target, "Data", "", "ExtraData", target));
    }

    /** The segment bytes themselves, sent to the URL handed out by commonaction 14. */
    Reply segment(String fileId, String secNo, byte[] body) {
        Upload u = uploads.get(fileId);
        long sec = lng(secNo);
        if (u == null || sec < 1 || sec > u.parts.length || u.status != 0) return LocalServer.status(404);
        u.parts[(int) sec - 1] = body;
        Reply r = ok(obj("FileId", fileId, "SecNo", sec, "Length", body.length));
        r.type = "application/json; charset=utf-8";
        return r;
    }

    private Reply uploadReport(Map<String, Object> p) {
        String[] t = (str(p, "ExtraData") + "/").split("/");
        Upload u = uploads.get(t[0]);
        long sec = t.length > 1 ? lng(t[1]) : 0;
        if (u == null || sec < 1 || sec > u.parts.length) return err(10006, "文件不存在");
        if (num(p, "HttpCode", 0) != 200 || u.parts[(int) sec - 1] == null) return err(10013, "分段上传失败");
        if (u.status == 0 && Arrays.stream(u.parts).allMatch(b -> b != null)) finish(u);
        return ok(obj("Data", obj("Url", s.baseUrl() + "/upload/" + u.id + "/" + sec)));
    }

    /** All segments in: unpack the zip (entries 1.ext, 2.ext ...) and publish the post or comment. */
    private void finish(Upload u) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : u.parts) all.writeBytes(b);
        boolean comment = num(u.params, "OperationType", 2) == 3;
        TreeMap<Long, Map<String, Object>> res = new TreeMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(all.toByteArray()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName().replaceAll(".*/", "");
                if (e.isDirectory() || n.isEmpty()) continue;
                int dot = n.indexOf('.');
                long no = lng(dot < 0 ? n : n.substring(0, dot));
                no = no > 0 && !res.containsKey(no) ? no : res.size() + 1000;
                res.put(no, resource(u.id + "_" + no, dot < 0 ? "" : n.substring(dot + 1).toLowerCase(), z.readAllBytes(), comment));
            }
        } catch (IOException e) {
            res.clear();
        }
        Reply r = res.isEmpty() ? null : publish(u.params, u.uid, new ArrayList<>(res.values()));
        u.status = r == null || r.code != 0 ? 2 : 1;
        u.resId = u.status == 1 ? lastId() : 0;
    }

    private long lastId() {
        long id = 0;
        for (long k : items.keySet()) id = k;
        return id;
    }

    private Map<String, Object> resource(String name, String ext, byte[] data, boolean comment) {
        boolean video = Arrays.asList("mp4", "3gp", "mov", "avi", "mkv", "webm", "flv", "m4v", "ts").contains(ext);
        int[] wh = video ? new int[]{320, 240} : size(data);
        String file = name + (video || wh == null ? "" : "_" + wh[0] + "x" + wh[1]) + (ext.isEmpty() ? "" : "." + ext);
        String icon = video ? name + "_cover_320x240.png" : file;
        if (video) s.files.put(icon, LocalServer.png(320, 240, 0x202020));
        s.files.put(file, data);
        return resJson(s.url(icon), s.url(file), (video ? 75003 : 75002) + (comment ? 4 : 0),
                video ? 0 : ext.equals("gif") ? 2 : wh != null && wh[1] > 3 * wh[0] ? 3 : 1);
    }

    private Map<String, Object> resJson(String icon, String url, int resType, int picType) {
        return obj("ResId", s.nextId(), "IconUrl", icon, "PreviewUrl", resType % 2 == 1 ? icon : url, "DownLoadUrl", url,
                "PlayNum", 0, "VideoTimeLength", 0, "ResType", resType, "PicType", picType);
    }

    /** Width and height from a PNG or JPEG header, or null. */
    private static int[] size(byte[] b) {
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return new int[]{be(b, 16, 4), be(b, 20, 4)};
        for (int i = 2; b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && i + 9 < b.length && (b[i] & 0xff) == 0xff; ) {
            int m = b[i + 1] & 0xff;
            if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) return new int[]{be(b, i + 7, 2), be(b, i + 5, 2)};
            i += 2 + be(b, i + 2, 2);
        }
        return null;
    }

    private static int be(byte[] b, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | (b[at + i] & 0xff);
        return v;
    }

    // ---- starting data ----

    void seed() {
        String[] cats = {"搞笑", "生活", "萌宠"};
        for (int c = 1; c <= 3; c++) categories.put(c, new Object[]{cats[c - 1], image("cat_" + c, 200, 120)});
        String[] tags = {"101今日份快乐", "102沙雕日常", "201美食分享", "202旅行", "301猫咪", "302狗狗"};
        for (String t : tags) {
            int id = Integer.parseInt(t.substring(0, 3));
            topics.put(id, new Object[]{t.substring(3), image("topic_" + id, 120, 120), id / 100});
        }
        User a = s.account.addUser(1001, "13800000001", "123456", "小雨");
        User b = s.account.addUser(1002, "13800000002", "123456", "阿木");
        User c = s.account.addUser(1003, "13800000003", "123456", "糖糖");
        a.info.put("signature", "喜欢拍晚霞");
        long h = 3600_000L;
        Item p1 = seedItem(a, 30 * h, obj("Desc", "周末的晚霞，太美了", "TopicId", 202), pics("sunset", 3, 480, 360));
        Item p2 = seedItem(b, 20 * h, obj("Desc", "我家猫会自己开门了", "TopicId", 301), video("cat_door"));
        Item p3 = seedItem(c, 10 * h, obj("Desc", "第一次做蛋糕，成功！", "TopicId", 201), pics("cake", 1, 360, 480));
        seedItem(a, 5 * h, obj("Desc", "今天的沙雕日常", "TopicId", 102), video("daily"));
        seedItem(b, 2 * h, obj("Desc", "遛狗遇到的小伙伴", "TopicId", 302), pics("dogs", 2, 480, 480));
        seedItem(c, h, obj("Desc", "分享一句话：开心最重要", "TopicId", 101), new ArrayList<>());
        Item c1 = seedItem(b, 29 * h, obj("Desc", "好看！", "CommentToResId", p1.id), new ArrayList<>());
        Item c2 = seedItem(c, 28 * h, obj("Desc", "在哪里拍的？", "CommentToResId", p1.id), new ArrayList<>());
        seedItem(a, 27 * h, obj("Desc", "海边", "CommentToResId", p1.id, "ParentCommentId", c2.id), new ArrayList<>());
        seedItem(a, 19 * h, obj("Desc", "哈哈哈哈太聪明了", "CommentToResId", p2.id), new ArrayList<>());
        seedItem(b, 9 * h, obj("Desc", "看起来很好吃", "CommentToResId", p3.id), new ArrayList<>());
        vote(obj("poid", p1.id, "votetype", 1), b.id);
        vote(obj("poid", p1.id, "votetype", 1), c.id);
        vote(obj("poid", p2.id, "votetype", 1), a.id);
        vote(obj("poid", c1.id, "votetype", 1, "restype", 72), a.id);
        message(c.id, 0, NOTICE, "审核通知：你的帖子「第一次做蛋糕，成功！」已通过审核", thumb(p3.res),
                "intent.post.detail", p3.id);
        rank();
    }

    long addPost(long uid, String desc, long resType) {
        long n = s.nextId();
        publish(obj("Desc", desc), uid, resType == 75003 ? video("added" + n) : resType == 75002 ? pics("added" + n, 1, 240, 240) : new ArrayList<>());
        return lastId();
    }

    private Item seedItem(User u, long age, Map<String, Object> p, List<Map<String, Object>> res) {
        publish(p, u.id, res);
        Item i = items.get(lastId());
        i.time = System.currentTimeMillis() - age;
        return i;
    }

    private String image(String name, int w, int h) {
        String file = name + "_" + w + "x" + h + ".png";
        s.files.put(file, LocalServer.png(w, h, name.hashCode() & 0xffffff));
        return s.url(file);
    }

    private List<Map<String, Object>> pics(String name, int n, int w, int h) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (int i = 1; i <= n; i++) l.add(resJson(image(name + i, w, h), s.url(name + i + "_" + w + "x" + h + ".png"), 75002, 1));
        return l;
    }

    /** A seed video: a generated cover picture and a bare MP4 header (no frames) at a served path. */
    private List<Map<String, Object>> video(String name) {
        s.files.put(name + ".mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        return new ArrayList<>(List.of(resJson(image(name + "_cover", 320, 240), s.url(name + ".mp4"), 75003, 0)));
    }

    // ---- views for the read methods ----

    List<Map<String, Object>> postsView() { return view(i -> i.post == 0, i -> postJson(i, 0)); }

    List<Map<String, Object>> commentsView() { return view(i -> i.post != 0, i -> commentJson(i, 0)); }

    private List<Map<String, Object>> view(Predicate<Item> f, Function<Item, Map<String, Object>> json) {
        return items.values().stream().filter(f).map(i -> {
            Map<String, Object> m = json.apply(i);
            m.putAll(obj("ParentCommentId", i.parent, "Deleted", !alive(i)));
            return m;
        }).collect(Collectors.toList());
    }

    List<Map<String, Object>> votesView() {
        List<Map<String, Object>> l = new ArrayList<>();
        items.values().forEach(i -> i.votes.forEach((u, v) -> l.add(obj("restype", i.post == 0 ? 75 : 72, "resid", i.id,
                "uid", u, "votetype", v))));
        return l;
    }

    List<Map<String, Object>> messagesView() {
        return messages.values().stream().map(m -> {
            Map<String, Object> j = msgJson(m);
            j.put("touid", m.to);
            return j;
        }).collect(Collectors.toList());
    }
}
