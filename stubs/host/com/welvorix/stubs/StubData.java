package com.welvorix.stubs;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in data shared by the intercom stand-in (ShadowJniClass) and the web service stand-in:
 * the accounts, their rooms, door stations, life messages, call logs and the offered update.
 * Read from stubs/data/accounts.json, or from the file named by the system property
 * "stubs.data". Passwords changed through the web stand-in are kept here, so the intercom
 * stand-in logs in against them.
 */
public class StubData {
    public static final String PROPERTY = "stubs.data";

    public static class Door { public String user, pos, type; }

    public static class Message { public long id; public int type; public String title, summary, time, body; }

    public static class CallLog { public long id; public int type; public String time; public int timelen; public String pos; }

    public static class Room {
        public long oid, cid;
        public String community, area, build, unit, no, admin, admintel;
        public List<Door> doors = new ArrayList<Door>();
        public List<Message> messages = new ArrayList<Message>();
        public List<CallLog> calllog = new ArrayList<CallLog>();
    }

    public static class User {
        public String user, password, nickname;
        public List<Room> rooms = new ArrayList<Room>();
    }

    public static class Update { public String appver; public boolean must; }

    public Update update = new Update();
    public List<User> users = new ArrayList<User>();

    private static StubData sInstance;

    public static synchronized StubData get() {
        if (sInstance == null) sInstance = load();
        return sInstance;
    }

    /** Drops the loaded data, so the next get() reads the file again (a run's own reset). */
    public static synchronized void reset() {
        sInstance = null;
    }

    private static StubData load() {
        String path = System.getProperty(PROPERTY);
        try {
            InputStream in = path != null ? new FileInputStream(path)
                    : StubData.class.getResourceAsStream("/stubs/accounts.json");
            if (in == null) in = new FileInputStream("stubs/data/accounts.json");
            try {
                return new Gson().fromJson(new InputStreamReader(in, "UTF-8"), StubData.class);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data not readable: " + e, e);
        }
    }

    public synchronized User user(String name) {
        for (User u : users) {
            if (u.user.equals(name)) return u;
        }
        return null;
    }

    public synchronized void setPassword(String name, String password) {
        User u = user(name);
        if (u != null) u.password = password;
    }

    /** The room with this oid, or null. */
    public synchronized Room room(long oid) {
        for (User u : users) {
            for (Room r : u.rooms) {
                if (r.oid == oid) return r;
            }
        }
        return null;
    }

    /** The life message with this id in any room, or null. */
    public synchronized Message message(long id) {
        for (User u : users) {
            for (Room r : u.rooms) {
                for (Message m : r.messages) {
                    if (m.id == id) return m;
                }
            }
        }
        return null;
    }
}
