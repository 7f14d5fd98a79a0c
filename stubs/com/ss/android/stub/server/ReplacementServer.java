/*
 * Replacement server: a stand-in for the app's remote services (gallery lists, items, comments,
 * account, notices, feedback, stats beacon, picture files, update package), which cannot be
 * reached here. Plain JDK com.sun.net.httpserver; it answers the paths the app builds, in the JSON
 * shapes the app parses. Data is loaded at start from server-data.txt beside this file and kept in
 * memory; every answer is computed from that data and the request.
 *
 * Start alone, from the project dir (JDK 11+ runs the source file as it is):
 *   java stubs/com/ss/android/stub/server/ReplacementServer.java 8080
 * From tests: ReplacementServer.start(0) (a free port), getBaseUrl(), stop().
 * The app is pointed at it by -Dss.api.base=http://127.0.0.1:8080 (NetworkUtils.applyApiBase).
 */
package com.ss.android.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class ReplacementServer {

    static final String DATA_NAME = "server-data.txt";
    /** Where the data file is found when it is not on the classpath (relative to the project dir). */
    static final String DATA_PATH = "stubs/com/ss/android/stub/server/" + DATA_NAME;

    static class Pic {
        long id;
        String tag;
        long behot;
        int width;
        int height;
        boolean gif;
        String desc;
        int digg;
        int bury;
        int favorite;
        int download;
    }

    static class Comment {
        long id;
        long itemId;
        long time;
        User user;
        String platform;
        String text;
        int digg;
        int bury;
    }

    static class User {
        long id;
        String name;
        boolean generated;
    }

    static class Session {
        String key;
        User user;
        /** platform -> expired_time (seconds) */
        final Map<String, Long> platforms = new LinkedHashMap<String, Long>();
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final long mStartTime = System.currentTimeMillis() / 1000;

    /** newest first */
    private final List<Pic> mPics = new ArrayList<Pic>();
    private final Map<Long, Pic> mPicById = new HashMap<Long, Pic>();
    private final List<Comment> mComments = new ArrayList<Comment>();
    private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
    private final Map<String, Session> mSessions = new LinkedHashMap<String, Session>();
    /** actor|item -> "digg" or "bury"; "c"|actor|comment -> "digg" or "bury" */
    private final Map<String, String> mVotes = new HashMap<String, String>();
    /** actor -> item id -> favorite time */
    private final Map<String, LinkedHashMap<Long, Long>> mFavorites = new HashMap<String, LinkedHashMap<Long, Long>>();
    private final List<String[]> mBanners = new ArrayList<String[]>();
    private final List<String[]> mNotices = new ArrayList<String[]>();
    private final List<String[]> mAlerts = new ArrayList<String[]>();
    private String[] mApp;
    private final List<Map<String, Object>> mFeedback = new ArrayList<Map<String, Object>>();
    /** notice(true/false)|uuid|rule_id of notices and alerts already acted upon */
    private final Set<String> mActed = new HashSet<String>();
    private final List<String> mRequests = new ArrayList<String>();
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
    private int mBeaconHits;
    private long mNextId = 90001;

    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    private ReplacementServer(int port) throws IOException {
        load();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", ex -> handle(ex));
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReplacementServer server = start(port);
        System.out.println("ReplacementServer on " + server.getBaseUrl()
                + "  (run the app with -Dss.api.base=" + server.getBaseUrl() + ")");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ---------------------------------------------------------------- what tests can read

    /** Every request received, as "METHOD /path?query" (a POST's form body is shown as its query). */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    /** The item's digg, bury, favorite, download or comment count. */
    public synchronized int getCount(long itemId, String action) {
        Pic pic = mPicById.get(itemId);
        if ("digg".equals(action)) return pic.digg;
        if ("bury".equals(action)) return pic.bury;
        if ("favorite".equals(action)) return pic.favorite;
        if ("download".equals(action)) return pic.download;
        return commentsOf(itemId).size();
    }

    /** Texts of the item's comments, newest first. */
    public synchronized List<String> getCommentTexts(long itemId) {
        List<String> texts = new ArrayList<String>();
        for (Comment c : commentsOf(itemId)) {
            texts.add(c.text);
        }
        return texts;
    }

    /** Contents of the feedback posted so far, oldest first. */
    public synchronized List<String> getFeedbackContents() {
        List<String> list = new ArrayList<String>();
        for (Map<String, Object> f : mFeedback) {
            list.add((String) f.get("content"));
        }
        return list;
    }

    /** Live sessions: session_key -> user name. */
    public synchronized Map<String, String> getSessions() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Session s : mSessions.values()) {
            map.put(s.key, s.user.name);
        }
        return map;
    }

    /** Item ids favorited by the session (or, without a session, by the uuid), newest first. */
    public synchronized List<Long> getFavorites(String sessionKeyOrUuid) {
        String actor = mSessions.containsKey(sessionKeyOrUuid) ? "s:" + sessionKeyOrUuid : "u:" + sessionKeyOrUuid;
        List<Long> ids = new ArrayList<Long>(favoritesOf(actor).keySet());
        Collections.reverse(ids);
        return ids;
    }

    public synchronized int getBeaconHits() {
        return mBeaconHits;
    }

    // ---------------------------------------------------------------- data file

    private void load() throws IOException {
        InputStream in = ReplacementServer.class.getResourceAsStream(DATA_NAME);
        if (in == null) in = new FileInputStream(DATA_PATH);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            List<Comment> comments = new ArrayList<Comment>();
            List<String[]> commentRows = new ArrayList<String[]>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if ("picture".equals(f[0])) {
                    // picture|id|tag|age_minutes|width|height|gif|digg|bury|favorite|desc
                    Pic p = new Pic();
                    p.id = Long.parseLong(f[1]);
                    p.tag = f[2];
                    p.behot = mStartTime - Long.parseLong(f[3]) * 60;
                    p.width = Integer.parseInt(f[4]);
                    p.height = Integer.parseInt(f[5]);
                    p.gif = "1".equals(f[6]);
                    p.digg = Integer.parseInt(f[7]);
                    p.bury = Integer.parseInt(f[8]);
                    p.favorite = Integer.parseInt(f[9]);
                    p.desc = f[10];
                    mPics.add(p);
                    mPicById.put(p.id, p);
                } else if ("user".equals(f[0])) {
                    // user|id|name
                    User u = new User();
                    u.id = Long.parseLong(f[1]);
                    u.name = f[2];
                    mUsers.put(u.id, u);
                } else if ("comment".equals(f[0])) {
                    commentRows.add(f);
                } else if ("banner".equals(f[0])) {
                    mBanners.add(f);
                } else if ("notice".equals(f[0])) {
                    mNotices.add(f);
                } else if ("alert".equals(f[0])) {
                    mAlerts.add(f);
                } else if ("app".equals(f[0])) {
                    mApp = f;
                } else if ("feedback".equals(f[0])) {
                    // feedback|appkey|uuid|age_minutes|type (0 the user's, 1 a reply)|content
                    mFeedback.add(obj("id", String.valueOf(mNextId++), "api_key", f[1], "uuid", f[2],
                            "content", f[5], "pub_date", String.valueOf(mStartTime - Long.parseLong(f[3]) * 60),
                            "type", f[4]));
                }
            }
            for (String[] f : commentRows) {
                // comment|id|item_id|age_minutes|user_id|platform|digg|bury|text
                Comment c = new Comment();
                c.id = Long.parseLong(f[1]);
                c.itemId = Long.parseLong(f[2]);
                c.time = mStartTime - Long.parseLong(f[3]) * 60;
                c.user = mUsers.get(Long.parseLong(f[4]));
                c.platform = f[5];
                c.digg = Integer.parseInt(f[6]);
                c.bury = Integer.parseInt(f[7]);
                c.text = f[8];
                comments.add(c);
            }
            // oldest first, so a posted comment is simply appended
            Collections.sort(comments, (a, b) -> Long.compare(a.time, b.time));
            mComments.addAll(comments);
            // newest first; behot_time is the paging key, so each one is made unique
            Collections.sort(mPics, (a, b) -> Long.compare(b.behot, a.behot));
            for (int i = 1; i < mPics.size(); i++) {
                if (mPics.get(i).behot >= mPics.get(i - 1).behot) {
                    mPics.get(i).behot = mPics.get(i - 1).behot - 1;
                }
            }
        } finally {
            reader.close();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> p = new HashMap<String, String>();
            parseForm(query, p);
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                parseForm(body, p);
                query = query == null ? body : query + "&" + body;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : getBaseUrl();
            synchronized (this) {
                mRequests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }

            if (path.startsWith("/pic/")) {
                byte[] img = picture(path);
                send(ex, img == null ? 404 : 200, path.endsWith(".gif") ? "image/gif" : "image/png", img);
            } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
                download(ex, path.substring("/download/".length(), path.length() - 4));
            } else if (path.equals("/__utm.gif")) {
                synchronized (this) {
                    mBeaconHits++;
                }
                send(ex, 200, "image/gif", image("beacon", 1, 1, true, 0xffffff));
            } else if (path.equals("/auth/login/")) {
                String callback;
                synchronized (this) {
                    callback = login(p);
                }
                ex.getResponseHeaders().set("Location", callback);
                send(ex, 302, "text/plain; charset=utf-8", callback.getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> json;
                synchronized (this) {
                    json = api(path, p, base);
                }
                if (json == null) {
                    send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", toJson(json).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> api(String path, Map<String, String> p, String base) {
        switch (path) {
            case "/gallery/1/recent/": return byTime(p, base, false);
            case "/gallery/1/rank/": return byTime(p, base, true);
            case "/gallery/1/top/": return top(p, base);
            case "/data/get_item_summary/": return summary(p, base);
            case "/data/item_action/": return itemAction(p, false);
            case "/2/data/item_action/": return itemAction(p, true);
            case "/data/get_comments/": return comments(p, base, false);
            case "/2/data/get_comments/": return comments(p, base, true);
            case "/2/data/comment_action/": return commentAction(p);
            case "/data/post_message/": return postMessage(p, base, false);
            case "/2/data/post_message/": return postMessage(p, base, true);
            case "/data/get_favorites/": return favorites(p, base);
            case "/auth/logout/": return unbind(p);
            case "/user/info/": return userInfo(p, base);
            case "/user/logout/": return userLogout(p);
            case "/user/update/": return userUpdate(p);
            case "/service/1/app_notice/": return rules(p, base, mNotices, true);
            case "/service/2/app_alert/": return rules(p, base, mAlerts, false);
            case "/service/1/app_notice_action/": return appAction(p, true);
            case "/service/1/app_alert_action/": return appAction(p, false);
            case "/service/3/app_components/": return components(p, base);
            case "/service/1/app_notify/": return notify(p);
            case "/service/1/app_logout/": return ok();
            case "/service/1/check_version/": return update(p, base);
            case "/feedback/1/list/": return feedbackList(p);
            case "/feedback/1/post_message/": return feedbackPost(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- gallery lists

    /** recent (by tag) and rank (all tags, gif_deny) lists: newest first, paged by time bounds. */
    private Map<String, Object> byTime(Map<String, String> p, String base, boolean rank) {
        String tag = p.get("tag");
        boolean gifDeny = "1".equals(p.get("gif_deny"));
        long min = num(p.get(rank ? "min_rank" : "min_behot_time"));
        long max = num(p.get(rank ? "max_rank" : "max_behot_time"));
        int count = count(p);
        List<Object> data = new ArrayList<Object>();
        int total = 0;
        for (Pic pic : mPics) {
            if (rank ? (gifDeny && pic.gif) : !pic.tag.equals(tag)) continue;
            total++;
            if ((min > 0 && pic.behot <= min) || (max > 0 && pic.behot >= max) || data.size() >= count) continue;
            data.add(picJson(pic, base));
        }
        return ok("total_number", total, "data", data);
    }

    /** hot list of a tag: within the last `days` days when given, hottest first, paged by offset. */
    private Map<String, Object> top(Map<String, String> p, String base) {
        String tag = p.get("tag");
        long days = num(p.get("days"));
        long from = days > 0 ? now() - days * 24 * 3600 : Long.MIN_VALUE;
        List<Pic> list = new ArrayList<Pic>();
        for (Pic pic : mPics) {
            if (pic.tag.equals(tag) && pic.behot >= from) list.add(pic);
        }
        Collections.sort(list, (a, b) -> hot(b) != hot(a) ? Integer.compare(hot(b), hot(a)) : Long.compare(b.behot, a.behot));
        int offset = (int) Math.max(0, num(p.get("offset")));
        List<Object> data = new ArrayList<Object>();
        for (int i = offset; i < list.size() && data.size() < count(p); i++) {
            data.add(picJson(list.get(i), base));
        }
        return ok("total_number", list.size(), "data", data);
    }

    private int hot(Pic pic) {
        return pic.digg + pic.favorite + commentsOf(pic.id).size() - pic.bury;
    }

    private Map<String, Object> picJson(Pic pic, String base) {
        String ext = pic.gif ? ".gif" : ".png";
        String large = base + "/pic/large/" + pic.id + ext;
        return obj("id", pic.id, "verified_tag", pic.tag, "timestamp", pic.behot, "behot_time", pic.behot,
                "rank", pic.behot, "width", pic.width, "height", pic.height,
                "image_width", half(pic.width), "image_height", half(pic.height),
                "large_url", large, "middle_url", base + "/pic/bmiddle/" + pic.id + ext,
                "thumbnail_url", base + "/pic/thumbnail/" + pic.id + ".png", "share_url", large,
                "desc", pic.desc, "digg_count", pic.digg, "bury_count", pic.bury,
                "favorite_count", pic.favorite, "comments_count", commentsOf(pic.id).size(),
                "gif_mark", pic.gif);
    }

    // ---------------------------------------------------------------- items

    private Map<String, Object> summary(Map<String, String> p, String base) {
        Pic pic = mPicById.get(num(p.get("id")));
        if (pic == null) return error("item_not_found");
        String actor = actor(p);
        List<Comment> all = commentsOf(pic.id);
        List<Object> comments = new ArrayList<Object>();
        for (int i = 0; i < all.size() && i < num(p.get("comments_number")); i++) {
            comments.add(commentJson(all.get(i), base, actor, false));
        }
        String vote = mVotes.get(actor + "|" + pic.id);
        return ok("data", obj("comments_total_number", all.size(),
                "actions", obj("digg", pic.digg, "bury", pic.bury, "favorite", pic.favorite),
                "user_actions", obj("user_digg", "digg".equals(vote) ? 1 : 0, "user_bury", "bury".equals(vote) ? 1 : 0,
                        "user_favorite", favoritesOf(actor).containsKey(pic.id) ? 1 : 0),
                "comments", comments));
    }

    /**
     * digg and bury: one vote per actor and item; favorite/repin once, unfavorite/unrepin undoes it;
     * download counts every time. v1 answers total_number (the action's new count) and, when the
     * actor already acted, message "error" with data.action_exist; v2 answers the item's counts
     * with action_exist at the top level.
     */
    private Map<String, Object> itemAction(Map<String, String> p, boolean v2) {
        Pic pic = mPicById.get(num(p.get(v2 ? "tag_id" : "id")));
        String action = p.get("action");
        if (pic == null) return error("item_not_found");
        String actor = actor(p);
        String exist = null;
        int total;
        if ("digg".equals(action) || "bury".equals(action)) {
            exist = mVotes.get(actor + "|" + pic.id);
            if (exist == null) {
                mVotes.put(actor + "|" + pic.id, action);
                if ("digg".equals(action)) pic.digg++; else pic.bury++;
            }
            total = "digg".equals(action) ? pic.digg : pic.bury;
        } else if ("favorite".equals(action) || "repin".equals(action)) {
            if (favoritesOf(actor).containsKey(pic.id)) {
                exist = action;
            } else {
                favoritesOf(actor).put(pic.id, now());
                pic.favorite++;
            }
            total = pic.favorite;
        } else if ("unfavorite".equals(action) || "unrepin".equals(action)) {
            if (favoritesOf(actor).remove(pic.id) != null) pic.favorite--;
            total = pic.favorite;
        } else if ("download".equals(action)) {
            total = ++pic.download;
        } else {
            return error("invalid_action");
        }
        if (v2) {
            return ok("action_exist", exist == null ? "" : exist, "digg_count", pic.digg, "bury_count", pic.bury,
                    "repin_count", pic.favorite, "comment_count", commentsOf(pic.id).size());
        }
        if (exist != null) {
            return obj("message", "error", "total_number", total, "data", obj("action_exist", exist));
        }
        return ok("total_number", total, "data", obj());
    }

    private Map<String, Object> comments(Map<String, String> p, String base, boolean v2) {
        List<Comment> all = commentsOf(num(p.get(v2 ? "tag_id" : "id")));
        if (v2 && "hot".equals(p.get("sort"))) {
            Collections.sort(all, (a, b) -> (b.digg - b.bury) != (a.digg - a.bury)
                    ? Integer.compare(b.digg - b.bury, a.digg - a.bury) : Long.compare(b.time, a.time));
        }
        String actor = actor(p);
        List<Object> data = new ArrayList<Object>();
        int offset = (int) Math.max(0, num(p.get("offset")));
        for (int i = offset; i < all.size() && data.size() < count(p); i++) {
            data.add(commentJson(all.get(i), base, actor, v2));
        }
        return ok("total_number", all.size(), "data", data);
    }

    private Map<String, Object> commentAction(Map<String, String> p) {
        Comment c = null;
        for (Comment each : mComments) {
            if (each.id == num(p.get("comment_id"))) c = each;
        }
        String action = p.get("action");
        if (c == null) return error("comment_not_found");
        if (!"digg".equals(action) && !"bury".equals(action)) return error("invalid_action");
        String key = "c|" + actor(p) + "|" + c.id;
        String exist = mVotes.get(key);
        if (exist == null) {
            mVotes.put(key, action);
            if ("digg".equals(action)) c.digg++; else c.bury++;
        }
        String vote = mVotes.get(key);
        return ok("action_exist", exist == null ? "" : exist, "digg_count", c.digg, "bury_count", c.bury,
                "user_digg", "digg".equals(vote) ? 1 : 0, "user_bury", "bury".equals(vote) ? 1 : 0);
    }

    /**
     * Needs a live session. v1 (id, status) always stores the comment; v2 (tag_id, text) stores it
     * when is_comment=1 and otherwise only answers the shared message.
     */
    private Map<String, Object> postMessage(Map<String, String> p, String base, boolean v2) {
        Session s = mSessions.get(p.get("session_key"));
        if (s == null) return error("session_expired");
        Pic pic = mPicById.get(num(p.get(v2 ? "tag_id" : "id")));
        if (pic == null) return error("item_not_found");
        Comment c = new Comment();
        c.id = mNextId++;
        c.itemId = pic.id;
        c.time = now();
        c.user = s.user;
        String platform = p.get("platform");
        c.platform = platform == null ? "" : platform.split(",")[0];
        c.text = p.get(v2 ? "text" : "status");
        if (!v2 || "1".equals(p.get("is_comment"))) mComments.add(c);
        return ok("data", commentJson(c, base, "s:" + s.key, v2));
    }

    private Map<String, Object> commentJson(Comment c, String base, String actor, boolean v2) {
        Map<String, Object> m = obj("id", c.id, v2 ? "create_time" : "timestamp", c.time,
                "user_name", c.user.name, "text", c.text,
                "user_profile_image_url", base + "/pic/avatar/" + c.user.id + ".png",
                "platform", c.platform, "user_verified", false);
        if (v2) {
            String vote = mVotes.get("c|" + actor + "|" + c.id);
            m.putAll(obj("user_id", c.user.id, "digg_count", c.digg, "bury_count", c.bury,
                    "user_digg", "digg".equals(vote) ? 1 : 0, "user_bury", "bury".equals(vote) ? 1 : 0));
        }
        return m;
    }

    /** favorites of the actor in the tag, newest first, favorited after min_timestamp, by offset. */
    private Map<String, Object> favorites(Map<String, String> p, String base) {
        List<Long> ids = new ArrayList<Long>(favoritesOf(actor(p)).keySet());
        Collections.reverse(ids);
        List<Object> data = new ArrayList<Object>();
        int skip = (int) Math.max(0, num(p.get("offset")));
        for (long id : ids) {
            Pic pic = mPicById.get(id);
            long time = favoritesOf(actor(p)).get(id);
            if ((p.get("tag") != null && !pic.tag.equals(p.get("tag"))) || time <= num(p.get("min_timestamp"))) continue;
            if (skip-- > 0) continue;
            if (data.size() >= count(p)) break;
            Map<String, Object> m = picJson(pic, base);
            m.put("favorite_time", time);
            data.add(m);
        }
        return ok("data", data);
    }

    // ---------------------------------------------------------------- account

    /**
     * The sign-in stand-in: binds the platform to the session given (or to a new session and
     * user) and answers the app's callback URL snssdk<mid>://callback/?session_key=..., as the
     * platform page would.
     */
    private String login(Map<String, String> p) {
        String scheme = "snssdk" + (p.get("mid") == null ? "" : p.get("mid"));
        String platform = p.get("platform");
        if (platform == null || platform.length() == 0) {
            return scheme + "://callback/?error_description=" + enc("no platform given");
        }
        Session s = mSessions.get(p.get("session_key"));
        if (s == null) {
            s = new Session();
            s.key = UUID.randomUUID().toString().replace("-", "");
            s.user = new User();
            s.user.id = mNextId++;
            s.user.name = "guest" + s.user.id;
            s.user.generated = true;
            mUsers.put(s.user.id, s.user);
            mSessions.put(s.key, s);
        }
        s.platforms.put(platform, now() + 30 * 24 * 3600);
        return scheme + "://callback/?session_key=" + enc(s.key) + "&platform=" + enc(platform);
    }

    private Map<String, Object> unbind(Map<String, String> p) {
        Session s = mSessions.get(p.get("session_key"));
        if (s == null) return error("session_expired");
        s.platforms.remove(p.get("platform"));
        return ok();
    }

    private Map<String, Object> userInfo(Map<String, String> p, String base) {
        Session s = mSessions.get(p.get("session_key"));
        if (s == null) return error("session_expired");
        List<Object> connects = new ArrayList<Object>();
        for (Map.Entry<String, Long> e : s.platforms.entrySet()) {
            connects.add(obj("platform", e.getKey(), "expired_time", e.getValue(),
                    "platform_screen_name", s.user.name,
                    "profile_image_url", base + "/pic/avatar/" + s.user.id + ".png"));
        }
        return ok("data", obj("name", s.user.name, "is_generated", s.user.generated, "user_id", s.user.id,
                "connects", connects));
    }

    private Map<String, Object> userLogout(Map<String, String> p) {
        return mSessions.remove(p.get("session_key")) == null ? error("session_expired") : ok();
    }

    private Map<String, Object> userUpdate(Map<String, String> p) {
        Session s = mSessions.get(p.get("session_key"));
        String name = p.get("name");
        if (s == null) return error("session_expired");
        if (name == null || name.trim().length() == 0) return error("invalid_name");
        for (User u : mUsers.values()) {
            if (u != s.user && u.name.equalsIgnoreCase(name)) return error("name_existed");
        }
        s.user.name = name;
        s.user.generated = false;
        return ok("data", obj("name", name));
    }

    // ---------------------------------------------------------------- service

    /** notices (or alerts) that the uuid has not acted upon yet (see appAction). */
    private Map<String, Object> rules(Map<String, String> p, String base, List<String[]> rows, boolean notice) {
        List<Object> list = new ArrayList<Object>();
        for (String[] f : rows) {
            if (mActed.contains(notice + "|" + str(p.get("uuid")) + "|" + f[1])) continue;
            if (notice) {
                // notice|rule_id|show_time|title|ticker|content|action_url|package
                list.add(obj("rule_id", Long.parseLong(f[1]), "show_time", Integer.parseInt(f[2]), "title", f[3],
                        "ticker", f[4], "content", f[5], "action_url", url(base, f[6]), "package", f[7]));
            } else {
                // alert|rule_id|latency|title|content|action_url|package|ok_text|cancel_text
                list.add(obj("rule_id", Long.parseLong(f[1]), "latency", Integer.parseInt(f[2]), "title", f[3],
                        "content", f[4], "action_url", url(base, f[5]), "package", f[6], "ok_text", f[7],
                        "cancel_text", f[8]));
            }
        }
        return ok("datalist", list);
    }

    /** A notice's or alert's action (rule_id, action) by the uuid: that rule is not offered to it again. */
    private Map<String, Object> appAction(Map<String, String> p, boolean notice) {
        if (num(p.get("rule_id")) <= 0) return error("invalid_rule");
        mActed.add(notice + "|" + str(p.get("uuid")) + "|" + num(p.get("rule_id")));
        return ok();
    }

    /** banners for the screen type: image size by density, action urls built from the tag. */
    private Map<String, Object> components(Map<String, String> p, String base) {
        String screen = p.get("screen_type") == null ? "android_hdpi" : p.get("screen_type");
        List<Object> data = new ArrayList<Object>();
        for (String[] f : mBanners) {
            // banner|name|verbose_name|action|package|description|display[|lists: "recent" or "recent,top";
            // by default api channels have both, api_list channels the recent list only]
            List<Object> urls = new ArrayList<Object>();
            if ("download".equals(f[3])) {
                urls.add(base + "/download/" + f[4] + ".apk");
            } else {
                urls.add(base + "/gallery/1/recent/?tag=" + enc(f[1]));
                if (f.length > 7 ? f[7].contains("top") : "api".equals(f[3])) urls.add(base + "/gallery/1/top/?tag=" + enc(f[1]));
            }
            data.add(obj("name", f[1], "verbose_name", f[2], "action", f[3], "package", f[4].length() == 0 ? null : f[4],
                    "description", f[5], "display", f[6], "action_url", urls,
                    "image_url", base + "/pic/banner/" + f[1] + "_" + screen + ".png"));
        }
        return ok("data", data);
    }

    /**
     * New pictures per tag since each tag's timestamp (tag_timestamp "tag__ts___tag__ts"), or in
     * the last `hours` hours; next_time is the next half-hour slot of the day (0..47).
     */
    private Map<String, Object> notify(Map<String, String> p) {
        Map<String, Long> since = new LinkedHashMap<String, Long>();
        String tagTimestamp = p.get("tag_timestamp");
        if (tagTimestamp != null && tagTimestamp.length() > 0) {
            for (String pair : tagTimestamp.split("___")) {
                int i = pair.lastIndexOf("__");
                if (i > 0) since.put(pair.substring(0, i), num(pair.substring(i + 2)));
            }
        } else {
            for (Pic pic : mPics) {
                since.put(pic.tag, now() - Math.max(1, num(p.get("hours"))) * 3600);
            }
        }
        Map<String, Object> numbers = new LinkedHashMap<String, Object>();
        int sum = 0;
        for (Map.Entry<String, Long> e : since.entrySet()) {
            int n = 0;
            for (Pic pic : mPics) {
                if (pic.tag.equals(e.getKey()) && pic.behot > e.getValue()) n++;
            }
            numbers.put(e.getKey(), n);
            sum += n;
        }
        Calendar cal = Calendar.getInstance();
        int slot = cal.get(Calendar.HOUR_OF_DAY) * 2 + cal.get(Calendar.MINUTE) / 30;
        return ok("next_time", (slot + 1) % 48, "data", obj("update_number", sum, "update_numbers", numbers));
    }

    /** The newest version (app|package|version_code|version_name|apk_size|whatsnew) against the caller's version_code. */
    private Map<String, Object> update(Map<String, String> p, String base) {
        int code = Integer.parseInt(mApp[2]);
        return ok("data", obj("version_code", code, "version_name", mApp[3], "has_update", code > num(p.get("version_code")),
                "whatsnew", mApp[5], "apk_size", Integer.parseInt(mApp[4]),
                "download_url", base + "/download/" + mApp[1] + ".apk"));
    }

    // ---------------------------------------------------------------- feedback

    private Map<String, Object> feedbackList(Map<String, String> p) {
        List<Object> data = new ArrayList<Object>();
        for (Map<String, Object> f : mFeedback) {
            if (f.get("api_key").equals(str(p.get("appkey"))) && f.get("uuid").equals(str(p.get("uuid")))) {
                data.add(f);
            }
        }
        return ok("data", data);
    }

    private Map<String, Object> feedbackPost(Map<String, String> p) {
        if (str(p.get("content")).length() == 0) return error("empty_content");
        Map<String, Object> f = obj("id", String.valueOf(mNextId++), "api_key", str(p.get("appkey")),
                "uuid", str(p.get("uuid")), "content", p.get("content"), "pub_date", String.valueOf(now()),
                "type", "0", "contact", str(p.get("contact")));
        mFeedback.add(f);
        return ok("data", f);
    }

    // ---------------------------------------------------------------- files

    /** /pic/{large,bmiddle,thumbnail}/<id>.{png,gif}, /pic/avatar/<user>.png, /pic/banner/<name>_<screen>.png */
    private synchronized byte[] picture(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4) return null;
        String kind = parts[2];
        String name = parts[3].substring(0, Math.max(0, parts[3].lastIndexOf('.')));
        boolean gif = parts[3].endsWith(".gif");
        if ("avatar".equals(kind)) {
            return mUsers.containsKey(num(name)) ? image(path, 48, 48, false, colour(num(name))) : null;
        }
        if ("banner".equals(kind)) {
            int w = name.endsWith("_android_ldpi") ? 240 : name.endsWith("_android_mdpi") ? 320 : 480;
            return image(path, w, w / 4, false, colour(name.hashCode()));
        }
        Pic pic = mPicById.get(num(name));
        if (pic == null || gif != (pic.gif && !"thumbnail".equals(kind))) return null;
        int w = pic.width;
        int h = pic.height;
        if ("bmiddle".equals(kind)) {
            w = half(w);
            h = half(h);
        } else if ("thumbnail".equals(kind)) {
            w = half(half(w));
            h = half(half(h));
        } else if (!"large".equals(kind)) {
            return null;
        }
        // Every picture comes back as a flat colour fill (four flat frames for a GIF) at the data
        // file's size, halved for bmiddle and quartered for thumbnail, unlike a real picture
        // service, which returns the image itself.
        return image(path, w, h, gif, colour(pic.id));
    }

    /** The update package (and other apps' packages): fixed bytes, with Range and If-Match. */
    private void download(HttpExchange ex, String name) throws IOException {
        int size = mApp[1].equals(name) ? Integer.parseInt(mApp[4]) : 32 * 1024;
        byte[] apk = new byte[size];
        // The package is random bytes seeded by its name, so it is the same on every request and
        // Range resumes line up, but unlike a real APK it is not a zip archive an installer could
        // open.
        new Random(name.hashCode()).nextBytes(apk);
        String etag = "\"" + name + "-" + size + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ifMatch != null && !ifMatch.equals(etag)) {
            send(ex, 412, "text/plain", null);
        } else if (range != null && range.startsWith("bytes=")) {
            int from = (int) num(range.substring(6, range.indexOf('-')));
            if (from >= size) {
                send(ex, 416, "text/plain", null);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            send(ex, 206, "application/vnd.android.package-archive", Arrays.copyOfRange(apk, from, size));
        } else {
            send(ex, 200, "application/vnd.android.package-archive", apk);
        }
    }

    /** A solid-colour PNG, or for gif a small animated GIF (four frames, looping). Cached by key. */
    private synchronized byte[] image(String key, int w, int h, boolean gif, int rgb) throws IOException {
        byte[] bytes = mImages.get(key);
        if (bytes != null) return bytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!gif) {
            ImageIO.write(solid(w, h, rgb), "png", out);
        } else {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            int[] frames = {rgb, 0xffffff ^ rgb, (rgb >> 1) & 0x7f7f7f, rgb | 0x808080};
            for (int i = 0; i < frames.length; i++) {
                BufferedImage img = solid(w, h, frames[i]);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", "25");
                gce.setAttribute("transparentColorIndex", "0");
                if (i == 0) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[] {1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(loop);
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
            ios.close();
            writer.dispose();
        }
        bytes = out.toByteArray();
        mImages.put(key, bytes);
        return bytes;
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode) root.item(i);
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    private static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        return img;
    }

    private static int colour(long seed) {
        return java.awt.Color.HSBtoRGB((seed * 37 % 360) / 360f, 0.45f, 0.85f) & 0xffffff;
    }

    // ---------------------------------------------------------------- helpers

    private List<Comment> commentsOf(long itemId) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : mComments) {
            if (c.itemId == itemId) list.add(0, c);
        }
        return list;
    }

    private LinkedHashMap<Long, Long> favoritesOf(String actor) {
        LinkedHashMap<Long, Long> map = mFavorites.get(actor);
        if (map == null) {
            map = new LinkedHashMap<Long, Long>();
            mFavorites.put(actor, map);
        }
        return map;
    }

    /** Who acts: the live session, else the device (uuid), else an anonymous caller. */
    private String actor(Map<String, String> p) {
        if (mSessions.containsKey(p.get("session_key"))) return "s:" + p.get("session_key");
        return "u:" + str(p.get("uuid"));
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int half(int n) {
        return Math.max(1, n / 2);
    }

    private static int count(Map<String, String> p) {
        long n = num(p.get("count"));
        return n > 0 ? (int) n : 20;
    }

    private static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static String url(String base, String s) {
        return s.startsWith("/") ? base + s : s;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.length() == 0) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("message", "success");
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> error(String name) {
        return obj("message", "error", "data", obj("name", name));
    }

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) sb.append(',');
                writeJson(sb, ((List<?>) v).get(i));
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(v);
        }
    }
}
