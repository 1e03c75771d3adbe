package com.welvorix.stubs.web;

import com.welvorix.stubs.StubData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for the community web service's data and answers: users (the intercom stand-in's
 * accounts, each with a community _id), posts with images, likes, replies, follows, shields,
 * letters, SMS codes and opened doors, all in memory. Answers are maps and lists for gson.
 */
final class WebStore {
    static final class User {
        String id, name, nickname, headimg = "";
        final Set<String> focus = new LinkedHashSet<String>(), shield = new LinkedHashSet<String>();
    }

    static final class Post {
        long seq, time;
        String author, content, cid, community;
        List<String> urls = new ArrayList<String>(), good = new ArrayList<String>();
        List<Reply> replies = new ArrayList<Reply>();
    }

    static final class Reply { long id, time; String uid, content; int type; }

    static final class Letter { long id, time; String from, to, content; boolean read; }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final List<Post> posts = new ArrayList<Post>();
    final List<Letter> letters = new ArrayList<Letter>();
    /** "owner|other" → time up to which owner deleted that conversation. */
    final Map<String, Long> cleared = new HashMap<String, Long>();
    /** "dir/name.type" → file bytes. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, String> smsCodes = new HashMap<String, String>();
    final List<String> openedDoors = new ArrayList<String>();
    private long seq = 1000, lastTime;
    private final Random random = new Random();

    WebStore() {
        for (StubData.User s : StubData.get().users) {
            User u = new User();
            u.id = "u" + s.user;
            u.name = s.user;
            u.nickname = s.nickname == null ? "" : s.nickname;
            users.put(u.id, u);
        }
    }

    /** The user with this community _id or this account name, or null. */
    User user(String key) {
        User u = users.get(key);
        if (u != null) return u;
        for (User x : users.values()) {
            if (x.name.equals(key)) return x;
        }
        return null;
    }

    /** The answer for a path, or null for an unknown path. */
    Object answer(String path, WebStub.Req q) {
        switch (path) {
            case "/uinfo": return uinfo(q);
            case "/msg/info": return feed(q);
            case "/unceasing": return unceasing(q);
            case "/good": return good(q);
            case "/detailTopic": return detail(q);
            case "/comment": return comment(q);
            case "/upd/opUInfo": return userInfo(q);
            case "/upd/publish": return publish(q);
            case "/delTopic": return delete(q);
            case "/focusu": return relation(q, true);
            case "/shieldu": return relation(q, false);
            case "/focuslist": return relationList(q, true);
            case "/shieldlist": return relationList(q, false);
            case "/msg/myinfo": return space(q);
            case "/chat/info": return conversations(q);
            case "/chat/reci": return letters(q);
            case "/chat/send": return send(q);
            case "/chat/unceasing": return unread(q);
            case "/chat/btcdel": return clear(q);
            case "/sms/verify": return smsVerify(q);
            case "/sms/reset": return smsReset(q);
            case "/lc/openlock": return openLock(q);
            default: return null;
        }
    }

    private Object uinfo(WebStub.Req q) {
        User u = user(q.get("un"));
        StubData.User s = StubData.get().user(q.get("un"));
        if (u == null || s == null) return report(1, "no such user");
        if (!WebStub.md5(s.password).equals(q.get("pwd"))) return report(1, "wrong password");
        return obj("error", 0, "what", "", "obj", u(u, null));
    }

    private Object feed(WebStub.Req q) {
        User me = user(q.get("uid"));
        if (me == null) return report(1, "no such user");
        if (me.nickname.equals("")) return report(3, "no nickname yet");
        List<Object> info = new ArrayList<Object>();
        for (Post p : page(community(q.get("cid"), me), q)) {
            info.add(obj("user", u(user(p.author), me), "topic", topic(p)));
        }
        if (info.isEmpty() && !q.get("sort").equals("-1")) return report(2, "nothing here");
        return obj("error", 0, "what", "", "mainuser", u(me, null), "info", info);
    }

    private Object unceasing(WebStub.Req q) {
        long newid = num(q.get("newid"), 0);
        int count = 0;
        for (Post p : community(q.get("cid"), user(q.get("uid")))) {
            if (p.seq > newid) count++;
        }
        return obj("error", 0, "what", "", "count", count);
    }

    private Object good(WebStub.Req q) {
        Post p = post(q.get("tid"));
        if (p == null) return report(2, "this post was deleted");
        String uid = q.get("uid");
        p.good.remove(uid);
        if (q.get("type").equals("1")) p.good.add(uid);
        return report(0, "");
    }

    private Object detail(WebStub.Req q) {
        Post p = post(q.get("tid"));
        if (p == null) return report(2, "this post was deleted");
        long newid = q.get("sort").equals("1") ? num(q.get("newid"), 0) : 0;
        List<Object> objs = new ArrayList<Object>();
        for (Reply r : p.replies) {
            if (r.id <= newid || objs.size() >= 10) continue;
            objs.add(obj("comment", obj("_id", r.id, "content", r.content, "time", r.time, "mixid", p.seq,
                    "uid", r.uid, "type", r.type), "user", u(user(r.uid), null)));
        }
        return obj("error", 0, "what", "", "obj", obj("user", u(user(p.author), null), "topic", topic(p),
                "total", p.replies.size()), "objs", objs);
    }

    private Object comment(WebStub.Req q) {
        Post p = post(q.get("tid"));
        User u = user(q.get("uid"));
        if (p == null) return report(2, "this post was deleted");
        if (u == null) return report(1, "no such user");
        Reply r = new Reply();
        r.id = ++seq;
        r.time = now();
        r.uid = u.id;
        r.content = q.get("content");
        r.type = (int) num(q.get("type"), 1);
        p.replies.add(r);
        return report(0, "");
    }

    private Object userInfo(WebStub.Req q) {
        User u = user(q.get("id"));
        if (u == null) return report(1, "no such user");
        if (q.has("name")) u.nickname = q.get("name");
        if (!q.names.isEmpty()) u.headimg = store("head", q.names.get(0), q.files.get(0));
        return report(0, "");
    }

    private Object publish(WebStub.Req q) {
        User u = user(q.has("id") ? q.get("id") : q.get("uid"));
        if (u == null) return report(1, "no such user");
        Post p = new Post();
        p.seq = ++seq;
        p.time = now();
        p.author = u.id;
        p.content = q.get("content");
        p.cid = q.get("cid");
        p.community = communityName(p.cid);
        for (int i = 0; i < q.names.size(); i++) {
            p.urls.add(store("topic", q.names.get(i), q.files.get(i)));
        }
        posts.add(p);
        return report(0, "");
    }

    private Object delete(WebStub.Req q) {
        Post p = post(q.get("tid"));
        if (p == null) return report(2, "this post was deleted");
        if (!p.author.equals(q.get("uid"))) return report(1, "only the author can delete a post");
        posts.remove(p);
        return report(0, "");
    }

    /** Toggles a follow (true) or a shield (false); following clears a shield and the reverse. */
    private Object relation(WebStub.Req q, boolean follow) {
        User me = user(q.get("id")), other = user(q.get("uuid"));
        if (me == null || other == null || me == other) return report(1, "no such user");
        Set<String> set = follow ? me.focus : me.shield;
        if (!set.remove(other.id)) {
            set.add(other.id);
            (follow ? me.shield : me.focus).remove(other.id);
        }
        return report(0, "");
    }

    private Object relationList(WebStub.Req q, boolean follow) {
        List<Object> list = new ArrayList<Object>();
        User me = user(q.get("uid"));
        if (me != null) {
            for (String id : follow ? me.focus : me.shield) list.add(u(users.get(id), me));
        }
        return list;
    }

    private Object space(WebStub.Req q) {
        User owner = user(q.get("uid")), me = user(q.get("id"));
        if (owner == null) return report(1, "no such user");
        List<Post> mine = new ArrayList<Post>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i).author.equals(owner.id)) mine.add(posts.get(i));
        }
        List<Object> info = new ArrayList<Object>();
        for (Post p : page(mine, q)) info.add(topic(p));
        return obj("error", 0, "what", "", "mainuser", u(owner, me), "info", info);
    }

    private Object conversations(WebStub.Req q) {
        final User me = user(q.get("uid"));
        if (me == null) return report(1, "no such user");
        List<Map<String, Object>> objs = new ArrayList<Map<String, Object>>();
        long time = num(q.get("time"), 0);
        String sort = q.get("sort");
        for (User other : users.values()) {
            List<Letter> list = conversation(me, other);
            if (list.isEmpty()) continue;
            Letter first = list.get(0), last = list.get(list.size() - 1);
            if (sort.equals("1") && last.time <= time || sort.equals("-1") && last.time >= time) continue;
            objs.add(obj("_id", me.id.compareTo(other.id) < 0 ? me.id + "-" + other.id : other.id + "-" + me.id,
                    "users", Arrays.asList(me.id, other.id), "cretime", first.time, "curtime", last.time,
                    "notedataid", "" + last.id, "count", list.size(), "content", last.content,
                    "userinfo", u(other, me)));
        }
        Collections.sort(objs, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare((Long) b.get("curtime"), (Long) a.get("curtime"));
            }
        });
        int page = (int) num(q.get("page"), 10);
        return obj("error", 0, "what", "", "objs", objs.size() > page ? objs.subList(0, page) : objs);
    }

    private Object letters(WebStub.Req q) {
        User me = user(q.get("uid")), other = user(q.get("rid"));
        if (me == null || other == null) return report(1, "no such user");
        List<Letter> all = conversation(me, other);
        List<String> did = q.all("did");
        long time = num(q.get("time"), 0);
        int page = (int) num(q.get("page"), 10);
        String sort = q.get("sort");
        List<Letter> list = new ArrayList<Letter>();
        for (Letter l : all) {
            if (sort.equals("1") && (l.time < time || did.contains("" + l.id))) continue;
            if (sort.equals("-1") && (l.time > time || did.contains("" + l.id))) continue;
            list.add(l);
        }
        // Newer letters are the first page after the anchor; the top and older pages end at it.
        list = sort.equals("1") ? list.subList(0, Math.min(page, list.size()))
                : list.subList(Math.max(0, list.size() - page), list.size());
        List<Object> datas = new ArrayList<Object>();
        for (Letter l : list) {
            datas.add(obj("_id", "" + l.id, "senduser", l.from, "reciuser", l.to, "content", l.content, "time", l.time));
        }
        for (Letter l : all) {
            if (l.to.equals(me.id)) l.read = true;
        }
        return obj("error", 0, "what", "", "info", obj("datas", datas, "userinfo", Arrays.asList(u(me, null), u(other, me))));
    }

    private Object send(WebStub.Req q) {
        User me = user(q.get("uid")), other = user(q.get("rid"));
        if (me == null || other == null) return report(1, "no such user");
        Letter l = new Letter();
        l.id = ++seq;
        l.time = now();
        l.from = me.id;
        l.to = other.id;
        l.content = q.get("content");
        letters.add(l);
        return report(0, "");
    }

    private Object unread(WebStub.Req q) {
        User me = user(q.get("un"));
        if (me == null) return report(1, "no such user");
        int count = 0;
        for (User other : users.values()) {
            for (Letter l : conversation(me, other)) {
                if (l.to.equals(me.id) && !l.read) count++;
            }
        }
        return obj("error", 0, "what", "", "info", obj("count", count));
    }

    private Object clear(WebStub.Req q) {
        User me = user(q.get("uid")), other = user(q.get("rid"));
        if (me == null || other == null) return report(1, "no such user");
        cleared.put(me.id + "|" + other.id, now());
        return report(0, "");
    }

    private Object smsVerify(WebStub.Req q) {
        String fn = q.get("fn");
        if (StubData.get().user(fn) == null) return obj("error", 1, "msg", "This account is not registered", "success", false);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(fn, code);
        System.out.println("SMS code for " + fn + ": " + code);
        return obj("error", 0, "msg", "The code was sent", "success", true);
    }

    private Object smsReset(WebStub.Req q) {
        String fn = q.get("fn");
        String code = smsCodes.get(fn);
        if (code == null || !code.equals(q.get("body"))) return obj("error", 3, "msg", "Wrong code", "success", false);
        smsCodes.remove(fn);
        StubData.get().setPassword(fn, q.get("id"));
        return obj("error", 0, "msg", "", "success", true);
    }

    private Object openLock(WebStub.Req q) {
        String name = q.get("name");
        boolean found = false;
        for (StubData.User u : StubData.get().users) {
            for (StubData.Room r : u.rooms) {
                for (StubData.Door d : r.doors) found |= d.user.equals(name);
            }
        }
        if (found) openedDoors.add(name);
        return obj("operateState", found ? 2 : 1, "rawData", name, "resolveData", found ? "opened" : "no such door",
                "returnTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    /** Letters between me and other, oldest first, without those me deleted. */
    private List<Letter> conversation(User me, User other) {
        Long from = cleared.get(me.id + "|" + other.id);
        List<Letter> list = new ArrayList<Letter>();
        for (Letter l : letters) {
            boolean between = l.from.equals(me.id) && l.to.equals(other.id) || l.from.equals(other.id) && l.to.equals(me.id);
            if (between && (from == null || l.time > from)) list.add(l);
        }
        return list;
    }

    /** Posts of community cid, newest first, without those of users me shields. */
    private List<Post> community(String cid, User me) {
        List<Post> list = new ArrayList<Post>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            if (p.cid.equals(cid) && (me == null || !me.shield.contains(p.author))) list.add(p);
        }
        return list;
    }

    /** One page of a newest-first list: sort 1 newer than newid, -1 older, otherwise the top. */
    private static List<Post> page(List<Post> list, WebStub.Req q) {
        long newid = num(q.get("newid"), 0);
        String sort = q.get("sort");
        List<Post> page = new ArrayList<Post>();
        for (Post p : list) {
            if (page.size() >= num(q.get("page"), 10)) break;
            if (sort.equals("1") && p.seq <= newid || sort.equals("-1") && p.seq >= newid) continue;
            page.add(p);
        }
        return page;
    }

    private Post post(String tid) {
        for (Post p : posts) {
            if (("" + p.seq).equals(tid)) return p;
        }
        return null;
    }

    private String communityName(String cid) {
        for (StubData.User u : StubData.get().users) {
            for (StubData.Room r : u.rooms) {
                if (("" + r.cid).equals(cid)) return r.community;
            }
        }
        return "";
    }

    /** Keeps an uploaded file and returns its download string "n=NAME&dir=DIR&type=EXT". */
    private String store(String dir, String fileName, byte[] data) {
        int dot = fileName.lastIndexOf('.');
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        String type = dot > 0 ? fileName.substring(dot + 1) : "jpeg";
        files.put(dir + "/" + name + "." + type, data);
        return "n=" + name + "&dir=" + dir + "&type=" + type;
    }

    private Map<String, Object> topic(Post p) {
        return obj("_id", "" + p.seq, "content", p.content, "urls", p.urls, "time", p.time, "good", p.good,
                "bad", new ArrayList<String>(), "comment", p.replies.size(), "communityname", p.community, "communityid", p.cid);
    }

    /** A user as every parser reads it: "_id"/"username" and "muserid"/"userid"; focus and shield as seen by viewer. */
    private static Map<String, Object> u(User u, User viewer) {
        return obj("_id", u.id, "username", u.name, "nickname", u.nickname, "headimg", u.headimg,
                "focus", viewer != null && viewer.focus.contains(u.id) ? 1 : 0,
                "shield", viewer != null && viewer.shield.contains(u.id) ? 1 : 0, "muserid", u.id, "userid", u.name);
    }

    private long now() {
        long t = System.currentTimeMillis();
        lastTime = t > lastTime ? t : lastTime + 1;
        return lastTime;
    }

    private static Map<String, Object> report(int error, String what) {
        return obj("error", error, "what", what);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long num(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
