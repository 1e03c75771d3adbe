package com.welvorix.stubs.web;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.stubs.StubData;

import SevenZip.Compression.LZMA.Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's community web service (WEB_DYNAMIC_IP, WEB_DYNAMIC_LETTER_IP and
 * WEB_MSG_IP share one base): a small HTTP server on this machine over a WebStore, plus the
 * life-message pages, the update download and the HTTP open-lock.
 */
public final class WebStub implements HttpHandler {
    private static WebStub sRunning;

    private final HttpServer mServer;
    private final String mUrl;
    private WebStore mStore = new WebStore();
    private final byte[] mApk, mUpdate;

    /** A request's form fields (query, form-encoded or multipart, keys may repeat) and uploaded files. */
    static final class Req {
        final Map<String, List<String>> fields = new HashMap<String, List<String>>();
        final List<String> names = new ArrayList<String>();
        final List<byte[]> files = new ArrayList<byte[]>();

        String get(String key) {
            List<String> v = fields.get(key);
            return v == null ? "" : v.get(0);
        }

        boolean has(String key) {
            return fields.containsKey(key);
        }

        List<String> all(String key) {
            List<String> v = fields.get(key);
            return v == null ? Collections.<String>emptyList() : v;
        }

        void add(String key, String value) {
            if (!fields.containsKey(key)) fields.put(key, new ArrayList<String>());
            fields.get(key).add(value);
        }
    }

    private WebStub(String base) throws IOException {
        URI uri = URI.create(base);
        mUrl = base;
        mApk = apk();
        mUpdate = lzma(mApk);
        // Robolectric loads this class again for each kind of test sandbox: a copy from another
        // sandbox still holding the port gives it up, since only one sandbox runs at a time.
        Object other = System.getProperties().get(WebStub.class.getName());
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        mServer.createContext("/", this);
        mServer.start();
        System.getProperties().put(WebStub.class.getName(), mServer);
    }

    /** Starts the server on DpRunEnvironment.WEB_DYNAMIC_IP unless it runs already; returns it. */
    public static synchronized WebStub start() {
        // a copy in another test sandbox may have taken the port over since
        if (sRunning != null && System.getProperties().get(WebStub.class.getName()) != sRunning.mServer) sRunning = null;
        if (sRunning == null) {
            try {
                sRunning = new WebStub(DpRunEnvironment.WEB_DYNAMIC_IP);
            } catch (IOException e) {
                throw new IllegalStateException("web stand-in cannot listen on " + DpRunEnvironment.WEB_DYNAMIC_IP, e);
            }
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    /** Gives the running server a fresh store (users from StubData, nothing posted or sent). */
    public static synchronized void reset() {
        if (sRunning != null) sRunning.fresh();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Web stand-in listening on " + start().url());
        Thread.currentThread().join();
    }

    private synchronized void fresh() {
        mStore = new WebStore();
    }

    public String url() {
        return mUrl;
    }

    /** The last SMS code sent to this account and not yet used, or null. */
    public synchronized String smsCode(String fn) {
        return mStore.smsCodes.get(fn);
    }

    /** The door station ids opened through /lc/openlock, in order. */
    public synchronized List<String> openedDoors() {
        return new ArrayList<String>(mStore.openedDoors);
    }

    /** The community _id of this account, or null. */
    public synchronized String userId(String name) {
        WebStore.User u = mStore.user(name);
        return u == null ? null : u.id;
    }

    /** Posts as this account in its first room's community, as /upd/publish does. */
    public synchronized void publish(String account, String content, byte[]... images) {
        Req q = new Req();
        q.add("uid", account);
        q.add("content", content);
        q.add("cid", "" + StubData.get().user(account).rooms.get(0).cid);
        for (int i = 0; i < images.length; i++) {
            q.names.add(md5(content + i) + ".jpeg");
            q.files.add(images[i]);
        }
        mStore.answer("/upd/publish", q);
    }

    /** The stored posts, newest first, each as "content|author account|image count|liker ids|reply texts". */
    public synchronized List<String> posts() {
        List<String> list = new ArrayList<String>();
        for (int i = mStore.posts.size() - 1; i >= 0; i--) {
            WebStore.Post p = mStore.posts.get(i);
            List<String> replies = new ArrayList<String>();
            for (WebStore.Reply r : p.replies) replies.add(r.content);
            list.add(p.content + "|" + mStore.user(p.author).name + "|" + p.urls.size() + "|" + p.good + "|" + replies);
        }
        return list;
    }

    /** This account's community nickname and the ids of the users it follows. */
    public synchronized String profile(String account) {
        WebStore.User u = mStore.user(account);
        return u == null ? null : u.nickname + "|" + u.focus;
    }

    /** The APK-shaped bytes that /update?file=600Android.7z carries LZMA-packed. */
    public byte[] updateApk() {
        return mApk.clone();
    }

    /** The bytes /update?file=600Android.7z sends. */
    public byte[] updatePackage() {
        return mUpdate.clone();
    }

    public synchronized void handle(HttpExchange x) throws IOException {
        try {
            Req q = read(x);
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/lifemsg/")) {
                // the page of a message in one of the rooms of the account named by un, whose MD5 password is up
                StubData.Message m = null;
                StubData.User u = StubData.get().user(q.get("un"));
                if (u != null && md5(u.password).equals(q.get("up"))) {
                    for (StubData.Room r : u.rooms) {
                        for (StubData.Message e : r.messages) if (e.id == WebStore.num(path.substring(9), -1)) m = e;
                    }
                }
                send(x, m == null ? 404 : 200, "text/html;charset=UTF-8", m == null ? new byte[0] : m.body.getBytes("UTF-8"));
            } else if (path.equals("/update")) {
                boolean ok = q.get("file").equals("600Android.7z");
                send(x, ok ? 200 : 404, "application/octet-stream", ok ? mUpdate : new byte[0]);
            } else if (path.equals("/dfile")) {
                byte[] data = mStore.files.get(q.get("dir") + "/" + q.get("n") + "." + q.get("type"));
                send(x, data == null ? 404 : 200, "image/" + q.get("type"), data == null ? new byte[0] : data);
            } else {
                Object answer = mStore.answer(path, q);
                send(x, answer == null ? 404 : 200, "application/json;charset=UTF-8", answer == null ? new byte[0]
                        : new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes("UTF-8"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Req read(HttpExchange x) throws IOException {
        Req q = new Req();
        form(q, x.getRequestURI().getRawQuery());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = x.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        byte[] body = buf.toByteArray();
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(q, body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            form(q, new String(body, "UTF-8"));
        }
        return q;
    }

    private static void form(Req q, String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            q.add(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\""),
            FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Parts with a filename are files (kept under that name), the others are fields. */
    private static void multipart(Req q, byte[] body, String boundary) throws IOException {
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 1 < body.length && body[pos + delim.length] != '-') {
            int head = pos + delim.length + 2;
            int data = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), head) + 4;
            int next = indexOf(body, delim, data);
            if (data < 4 || next < 0) break;
            String headers = new String(body, head, data - 4 - head, "UTF-8");
            byte[] content = Arrays.copyOfRange(body, data, next - 2);
            Matcher file = FILENAME.matcher(headers), name = NAME.matcher(headers);
            if (file.find()) {
                q.names.add(file.group(1));
                q.files.add(content);
            } else if (name.find()) {
                q.add(name.group(1), new String(content, "UTF-8"));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** An APK-shaped file: a zip holding a manifest entry and a dex entry. */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buf);
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(("<manifest package=\"com.welvorix.cloudlife\" versionName=\"" + StubData.get().update.appver
                + "\"/>").getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write("dex\n035\0".getBytes("ISO-8859-1"));
        zip.close();
        return buf.toByteArray();
    }

    /** LZMA-alone: 5 properties bytes, the 8-byte little-endian size, then the stream. */
    private static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Encoder enc = new Encoder();
        enc.SetDictionarySize(1 << 16);
        enc.WriteCoderProperties(out);
        for (int i = 0; i < 8; i++) out.write((int) ((long) data.length >>> (8 * i)) & 0xFF);
        enc.Code(new ByteArrayInputStream(data), out, -1, -1, null);
        return out.toByteArray();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
