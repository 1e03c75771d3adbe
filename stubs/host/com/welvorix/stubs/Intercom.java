package com.welvorix.stubs;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.lib.content.DpRunEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the intercom native library (libdpcall): its state, the replies it sends through
 * the registered JniClass.MsgSend, and the door-side events a run triggers (callIn,
 * hangUpFromDoor, kick). ShadowJniClass forwards the native calls here. Replies are JSON as GBK
 * bytes, computed from StubData and the request.
 */
public class Intercom {
    private static JniClass sJni;
    private static boolean sInit;
    private static String sUser;
    private static int sLastSession;
    private static final Set<Integer> sLive = new HashSet<Integer>();
    private static final List<String> sCalls = new ArrayList<String>();
    private static final List<String> sOpened = new ArrayList<String>();
    private static long sPcm;
    private static boolean sOffline;

    /** Forgets all state (the registered instance, login, calls and records). */
    public static synchronized void reset() {
        sJni = null;
        sInit = false;
        sUser = null;
        sLastSession = 0;
        sLive.clear();
        sCalls.clear();
        sOpened.clear();
        sPcm = 0;
        sOffline = false;
    }

    // ---- what a run reads ----

    /** Every native call so far, as "Name(arg,...)". */
    public static synchronized List<String> calls() { return new ArrayList<String>(sCalls); }

    /** How many times the native method with this name was called. */
    public static synchronized int count(String name) {
        int n = 0;
        for (String c : sCalls) {
            if (c.startsWith(name + "(")) n++;
        }
        return n;
    }

    public static synchronized String loggedInUser() { return sUser; }

    public static synchronized boolean isInitialised() { return sInit; }

    /** Door users whose lock was opened, in order. */
    public static synchronized List<String> openedDoors() { return new ArrayList<String>(sOpened); }

    /** PCM bytes pushed through callback. */
    public static synchronized long pcmBytes() { return sPcm; }

    /** The newest call session not yet hung up, or 0. */
    public static synchronized int currentSession() { return sLive.contains(sLastSession) ? sLastSession : 0; }

    public static synchronized boolean isLive(int session) { return sLive.contains(session); }

    // ---- what a run triggers ----

    /** A door station calls in: 1102 with a JPEG snapshot, then 1600 with a new session. Returns the session. */
    public static int callIn(String doorUser) {
        int session;
        synchronized (Intercom.class) {
            session = ++sLastSession;
            sLive.add(session);
        }
        send(1102, session, 0, jpeg(320, 240, doorUser.hashCode()));
        send(1600, session, 0, gbk(doorUser));
        return session;
    }

    /** callIn from the logged-in user's first door. */
    public static int callIn() {
        String door = null;
        synchronized (Intercom.class) {
            StubData.User u = StubData.get().user(sUser);
            if (u != null) {
                for (StubData.Room r : u.rooms) {
                    if (!r.doors.isEmpty()) {
                        door = r.doors.get(0).user;
                        break;
                    }
                }
            }
        }
        if (door == null) throw new IllegalStateException("no logged-in user with a door");
        return callIn(door);
    }

    /** The door hangs up the current call: 1602 with its session. Returns the session. */
    public static int hangUpFromDoor() {
        int session;
        synchronized (Intercom.class) {
            session = currentSession();
            sLive.remove(session);
        }
        send(1602, session, 0, null);
        return session;
    }

    /** The link to the intercom server goes down (true) or comes back: while down, requests fail to send. */
    public static synchronized void offline(boolean down) { sOffline = down; }

    /** The account logs in elsewhere: 1607 with code 21 to the logged-in session. */
    public static void kick() {
        synchronized (Intercom.class) {
            if (sUser == null) return;
            sUser = null;
        }
        send(1607, 0, 21, null);
    }

    // ---- the native methods (through ShadowJniClass) ----

    static synchronized void register(JniClass jni) {
        sJni = jni;
        record("Init_MsgCb");
    }

    static synchronized boolean init(String dir, int log) {
        record("DPCallInit", dir, log);
        sInit = true;
        return true;
    }

    static synchronized void unInit() {
        record("DPCallUnInit");
        sInit = false;
        sUser = null;
        sLive.clear();
    }

    static boolean login(String name, String pwd, String ip, int port) {
        int code;
        synchronized (Intercom.class) {
            record("DPLogin", name, ip, port);
            sUser = null;
            StubData.User u = StubData.get().user(name);
            code = u == null ? 8 : !u.password.equals(pwd) ? 1 : 0;
            if (code == 0) sUser = name;
        }
        send(1607, 0, code, null);
        return true;
    }

    static synchronized void logout() {
        record("DPLogout");
        sUser = null;
    }

    static synchronized void natCheck() { record("NatCheck"); }

    static synchronized int wakeUp() {
        record("WakeUp");
        return sInit ? 0 : -1;
    }

    static boolean sendSync(String json, int code) {
        int arg2 = 0;
        JsonObject reply;
        synchronized (Intercom.class) {
            record("DpSendMsgToSync", json, code);
            StubData.User u = StubData.get().user(sUser);
            if (u == null || sOffline) return false;
            JsonObject req = JsonParser.parseString(json).getAsJsonObject();
            String cmd = str(req, "cmd");
            if (code == 12296 && "getRoomList".equals(cmd)) {
                reply = rooms(u, req);
            } else if (code == 6560 && "getdoorlist".equals(cmd)) {
                reply = doors(u, req);
            } else if (code == 6561 && "getMessageList".equals(cmd)) {
                reply = messages(u, req);
            } else if (code == 6562 && "getmsg".equals(cmd)) {
                reply = message(u, req);
            } else if (code == 6563 && "update".equals(cmd)) {
                reply = update(req);
            } else {
                return false;
            }
            if (reply == null) {
                // the user has no such data: echo the request
                arg2 = 32;
                reply = req;
            }
        }
        send(code, 0, arg2, gbk(reply.toString()));
        return true;
    }

    static boolean recordMsg(String json, int code) {
        int arg2 = 0;
        JsonObject reply;
        synchronized (Intercom.class) {
            record("DPGetRecordMsg", json, code);
            StubData.User u = StubData.get().user(sUser);
            if (u == null || sOffline || code != 6564) return false;
            JsonObject req = JsonParser.parseString(json).getAsJsonObject();
            reply = callLog(u, req);
            if (reply == null) {
                arg2 = 32;
                reply = req;
            }
        }
        send(code, 0, arg2, gbk(reply.toString()));
        return true;
    }

    static synchronized boolean recordImg(String savePath, String cmd, int id, int code) {
        record("DPGetRecordImg", savePath, cmd, id, code);
        StubData.User u = StubData.get().user(sUser);
        if (u == null) return false;
        for (StubData.Room r : u.rooms) {
            for (StubData.CallLog c : r.calllog) {
                if (c.id == id) {
                    try {
                        FileOutputStream out = new FileOutputStream(savePath);
                        try {
                            out.write("getCallLogImgSmall".equals(cmd) ? jpeg(96, 72, id) : jpeg(320, 240, id));
                        } finally {
                            out.close();
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    static int sendMessage(int type, int msgid, String text, String door) {
        boolean ok;
        synchronized (Intercom.class) {
            record("DPSendMessage", type, msgid, text, door);
            StubData.User u = StubData.get().user(sUser);
            if (u == null || msgid != 1100) return -1;
            ok = doorOf(u, door) != null;
            if (ok) sOpened.add(door);
        }
        // arg1 == 0: the lock opened
        send(1100, ok ? 0 : 1, 0, null);
        return 0;
    }

    static synchronized boolean ring(int session) {
        record("DPCallRing", session);
        return sLive.contains(session);
    }

    static boolean accept(int session, int mode) {
        synchronized (Intercom.class) {
            record("DPCallAccept", session, mode);
            if (!sLive.contains(session)) return false;
        }
        // arg2: the native audio target the app pushes its PCM to
        send(10086, session, audioPointer(session), null);
        return true;
    }

    /** The non-zero audio pointer handed out in 10086 for a session. */
    public static int audioPointer(int session) { return 0x5000 + session; }

    static synchronized void pcm(int ptr, Object pcm, int len) {
        sPcm += len;
    }

    static synchronized boolean hangup(int session) {
        record("DPCallHangup", session);
        return sLive.remove(session);
    }

    // ---- replies ----

    private static JsonObject rooms(StubData.User u, JsonObject req) {
        if (!u.user.equals(str(req, "user"))) return null;
        JsonArray a = new JsonArray();
        for (StubData.Room r : u.rooms) {
            JsonObject o = new JsonObject();
            o.addProperty("oid", r.oid);
            o.addProperty("cid", r.cid);
            o.addProperty("community", r.community);
            o.addProperty("area", r.area);
            o.addProperty("build", r.build);
            o.addProperty("unit", r.unit);
            o.addProperty("no", r.no);
            o.addProperty("admin", r.admin);
            o.addProperty("admintel", r.admintel);
            a.add(o);
        }
        JsonObject o = ok();
        o.add("room", a);
        return o;
    }

    private static JsonObject doors(StubData.User u, JsonObject req) {
        StubData.Room r = roomOf(u, req);
        if (r == null) return null;
        JsonArray a = new JsonArray();
        for (StubData.Door d : r.doors) {
            JsonObject o = new JsonObject();
            o.addProperty("user", d.user);
            o.addProperty("pos", d.pos);
            o.addProperty("type", d.type);
            a.add(o);
        }
        JsonObject o = ok();
        o.addProperty("oid", r.oid);
        o.add("door", a);
        return o;
    }

    private static JsonObject messages(StubData.User u, JsonObject req) {
        StubData.Room r = roomOf(u, req);
        if (r == null) return null;
        List<Long> ids = new ArrayList<Long>();
        for (StubData.Message m : r.messages) ids.add(m.id);
        JsonArray a = new JsonArray();
        for (long id : page(ids, req)) {
            for (StubData.Message m : r.messages) {
                if (m.id != id) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("type", m.type);
                o.addProperty("title", m.title);
                o.addProperty("summary", m.summary);
                o.addProperty("time", m.time);
                a.add(o);
            }
        }
        JsonObject o = paged(r, req);
        o.add("msg", a);
        return o;
    }

    private static JsonObject callLog(StubData.User u, JsonObject req) {
        StubData.Room r = roomOf(u, req);
        if (r == null) return null;
        List<Long> ids = new ArrayList<Long>();
        for (StubData.CallLog c : r.calllog) ids.add(c.id);
        JsonArray a = new JsonArray();
        for (long id : page(ids, req)) {
            for (StubData.CallLog c : r.calllog) {
                if (c.id != id) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("type", c.type);
                o.addProperty("time", c.time);
                o.addProperty("timelen", c.timelen);
                o.addProperty("pos", c.pos);
                o.addProperty("pic", "Visitor" + c.id);
                a.add(o);
            }
        }
        JsonObject o = paged(r, req);
        o.add("list", a);
        return o;
    }

    private static JsonObject message(StubData.User u, JsonObject req) {
        long id = req.get("id").getAsLong();
        String body = "";
        if (StubData.get().message(id) != null) {
            boolean mine = false;
            for (StubData.Room r : u.rooms) {
                for (StubData.Message m : r.messages) {
                    if (m.id == id) mine = true;
                }
            }
            if (!mine) return null;
            body = DpRunEnvironment.WEB_DYNAMIC_IP + "/lifemsg/" + id;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("body", body);
        JsonObject o = new JsonObject();
        o.add("msg", msg);
        return o;
    }

    private static JsonObject update(JsonObject req) {
        StubData.Update up = StubData.get().update;
        if (compareVersions(str(req, "appver"), up.appver) >= 0) return ok();
        JsonObject o = new JsonObject();
        o.addProperty("result", "download");
        o.addProperty("must", up.must);
        o.addProperty("appver", up.appver);
        o.addProperty("url", DpRunEnvironment.WEB_DYNAMIC_IP + "/update?file=600Android.7z");
        return o;
    }

    /** Dotted versions compared part by part as numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The ids of one page, newest first: "top" the newest num, "new" the num next newer than
     * start, "old" the num next older than start.
     */
    private static List<Long> page(List<Long> ids, JsonObject req) {
        String dir = str(req, "direction");
        long start = req.has("start") ? req.get("start").getAsLong() : 0;
        int num = req.has("num") ? req.get("num").getAsInt() : 20;
        List<Long> sel = new ArrayList<Long>();
        for (long id : ids) {
            if ("top".equals(dir) || "new".equals(dir) && id > start || "old".equals(dir) && id < start) sel.add(id);
        }
        Collections.sort(sel, new Comparator<Long>() {
            @Override
            public int compare(Long p, Long q) { return q.compareTo(p); }
        });
        if (sel.size() > num) {
            sel = "new".equals(dir) ? new ArrayList<Long>(sel.subList(sel.size() - num, sel.size()))
                    : new ArrayList<Long>(sel.subList(0, num));
        }
        return sel;
    }

    private static JsonObject paged(StubData.Room r, JsonObject req) {
        JsonObject o = ok();
        o.addProperty("oid", r.oid);
        o.addProperty("direction", str(req, "direction"));
        return o;
    }

    /** The user's room named by the request's oid (and user), or null. */
    private static StubData.Room roomOf(StubData.User u, JsonObject req) {
        if (!u.user.equals(str(req, "user")) || !req.has("oid")) return null;
        long oid = req.get("oid").getAsLong();
        for (StubData.Room r : u.rooms) {
            if (r.oid == oid) return r;
        }
        return null;
    }

    private static StubData.Door doorOf(StubData.User u, String door) {
        for (StubData.Room r : u.rooms) {
            for (StubData.Door d : r.doors) {
                if (d.user.equals(door)) return d;
            }
        }
        return null;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- plumbing ----

    private static void record(String name, Object... args) {
        StringBuilder b = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) b.append(',');
            b.append(args[i]);
        }
        sCalls.add(b.append(')').toString());
    }

    /** Calls the registered instance's real MsgSend, as the native library does. */
    private static void send(int id, int msgtype, int param, byte[] bytes) {
        JniClass jni;
        synchronized (Intercom.class) {
            jni = sJni;
        }
        if (jni == null) throw new IllegalStateException("Init_MsgCb was not called");
        jni.MsgSend(id, msgtype, param, bytes);
    }

    private static byte[] gbk(String s) {
        try {
            return s.getBytes("GBK");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain solid JPEG whose colour follows seed. */
    static byte[] jpeg(int w, int h, long seed) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF000000 | (int) (seed * 2654435761L) & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bmp.recycle();
        return out.toByteArray();
    }
}
