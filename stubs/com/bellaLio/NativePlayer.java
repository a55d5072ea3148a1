// Stand-in for the native door bell player library (its P2P sessions to door bells and relays, with
// the devices behind them): the 42 calls DoorBell makes, answered from per-device state that a run
// names in the "p2p.settings" system property (a JSON file path or the JSON itself; see load()).
package com.bellaLio;

import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NativePlayer {

    /** One device of the settings; what the app sets is kept here and read back. */
    public static class Dev {
        public String did, admin;
        public boolean online;
        /** The device's entry in the settings. */
        public JSONObject cfg;
        /** What getStatus returns, plus "rssi" (dBm) and "battery" (power state) / "percent";
         * getStatus's "low_battery" is the power state less one. */
        public JSONObject st;
        /** yyyyMMdd -> [{"file":"HHmmss","type":n,"last":"seconds"}]. */
        public JSONObject records;
        /** user id (the app's UUID) -> user name; share code -> user name. */
        public final Map<String, String> users = new LinkedHashMap<>(), codes = new HashMap<>();
        public long speakBytes, timeOffset;
        /** The last viewport a session set: x, y, width, height, dimension, model. */
        public int[] viewport;
    }

    /** One handle's session. */
    private static class Session {
        DoorBell cb;
        Dev dev;
        boolean logged, admin, video, talk, paused, started;
        JSONObject rec;
        int pos, len;
        ScheduledFuture<?> live, play;
        OutputStream out;
    }

    private static final Map<String, Dev> devs = new HashMap<>();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "NativePlayer");
        t.setDaemon(true);
        return t;
    });
    private static final Random random = new Random();
    private static int nextHandle = 1, tickMs = 1000;
    private static boolean loaded;

    /**
     * Replaces every device with those of the settings (null: the "p2p.settings" property) and drops
     * the open sessions. Settings: {"tick_ms":1000, "devices":[{"did", "type", "admin", "online",
     * "users":[{"name","user_id"}], "max_users", "max_clients", "width", "height", "kbps",
     * "status":{getStatus keys}, "records":{day:[files]}, "sub_devices":[{"did","type","status"}],
     * "wifi_list":[{"ssid","pwd"}]}]}.
     */
    public static synchronized void load(String settings) {
        for (Session s : sessions.values()) end(s);
        devs.clear();
        loaded = true;
        try {
            JSONObject all = readSettings(settings);
            tickMs = all.optInt("tick_ms", 1000);
            JSONArray list = all.optJSONArray("devices");
            for (int i = 0; list != null && i < list.length(); i++) {
                Dev d = new Dev();
                d.cfg = list.getJSONObject(i);
                d.did = d.cfg.getString("did");
                d.admin = d.cfg.optString("admin", "");
                d.online = d.cfg.optBoolean("online", true);
                d.records = d.cfg.has("records") ? d.cfg.getJSONObject("records") : new JSONObject();
                JSONArray users = d.cfg.optJSONArray("users");
                for (int u = 0; users != null && u < users.length(); u++)
                    d.users.put(users.getJSONObject(u).getString("user_id"), users.getJSONObject(u).getString("name"));
                d.st = obj("sw_ver", "V1.0.DB01.0001", "mac", String.format("02:00:00:00:%02x:%02x", i / 256, i % 256), "tz", "UTC",
                        "low_power_mode", false, "upg_ver", "", "function_flag", 1, "rssi", -50);
                if (d.cfg.optInt("type", 1) == 3) {
                    d.st.put("ssid", array(d, "wifi_list").length() > 0 ? array(d, "wifi_list").getJSONObject(0).getString("ssid") : "");
                } else {
                    d.st.put("rec_on", 15).put("sd_total", 7600).put("sd_used", 0).put("pir_on", 2).put("light_sensitivity", 6)
                            .put("ring_volume", 10).put("intercom_volume", 5).put("scene", 0).put("led_on", true)
                            .put("battery", 1).put("percent", 100);
                }
                JSONObject over = d.cfg.optJSONObject("status");
                for (Iterator<String> k = over == null ? null : over.keys(); k != null && k.hasNext(); ) {
                    String key = k.next();
                    d.st.put(key, over.get(key));
                }
                devs.put(d.did, d);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("p2p.settings: " + e.getMessage(), e);
        }
    }

    /** Reads settings given as JSON text or as the path of a JSON file; null reads "p2p.settings". */
    public static JSONObject readSettings(String settings) {
        String s = settings != null ? settings : System.getProperty("p2p.settings", "{}");
        try {
            if (!s.trim().startsWith("{"))
                s = new String(Files.readAllBytes(Paths.get(s)), StandardCharsets.UTF_8);
            return new JSONObject(s);
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("p2p.settings: " + e.getMessage(), e);
        }
    }

    /** The device of that DID, for a test to read or change; null when the settings do not name it. */
    public static synchronized Dev getDevice(String did) {
        if (!loaded) load(null);
        return devs.get(did);
    }

    /**
     * Takes a device on or off line. Going off line breaks its sessions: each DoorBell gets
     * noDataCallback (when playing a recording) and playAbnormalCallback, from another thread.
     */
    public static synchronized void setOnline(String did, boolean online) {
        Dev d = getDevice(did);
        d.online = online;
        for (Session s : sessions.values()) {
            if (online || s.dev != d) continue;
            final boolean playing = s.rec != null;
            final DoorBell cb = s.cb;
            end(s);
            timer.execute(() -> {
                if (playing) cb.noDataCallback();
                cb.playAbnormalCallback();
            });
        }
    }

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Changes one status key; returns 0. */
    private static int set(Dev d, String key, Object value) {
        try {
            d.st.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return 0;
    }

    private static JSONArray array(Dev d, String key) {
        JSONArray a = d.cfg.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static void end(Session s) {
        stopRec(s);
        if (s.live != null) s.live.cancel(false);
        closeOut(s);
        s.dev = null;
        s.logged = s.admin = s.video = s.talk = false;
    }

    private static void stopRec(Session s) {
        if (s.play != null) s.play.cancel(false);
        s.rec = null;
    }

    private static void closeOut(Session s) {
        try {
            if (s.out != null) s.out.close();
        } catch (IOException ignored) {
        }
        s.out = null;
    }

    /** Appends one tick of the playing stream to the local recording, if one is open. */
    private static void write(Session s) {
        try {
            if (s.out != null) s.out.write(new byte[(int) (s.dev.cfg.optDouble("kbps", 120) * 1024)]);
        } catch (IOException e) {
            closeOut(s);
        }
    }

    /** The session when connected to a device that is on line, else null. */
    private static Session on(int h) {
        Session s = sessions.get(h);
        return s == null || s.dev == null || !s.dev.online ? null : s;
    }

    /** The session when also logged in, else null. */
    private static Session live(int h) {
        Session s = on(h);
        return s == null || !s.logged ? null : s;
    }

    private static int clients(Dev d) {
        int n = 0;
        for (Session s : sessions.values()) if (s.dev == d && s.logged) n++;
        return n;
    }

    /** -116 when another client watches live, -115 when another plays a recording, else 0. */
    private static int busy(Session s) {
        for (Session o : sessions.values()) {
            if (o == s || o.dev != s.dev) continue;
            if (o.video) return -116;
            if (o.rec != null) return -115;
        }
        return 0;
    }

    /** Fills a caller's buffer with the NUL-terminated reply, cut to the buffer as the device would. */
    private static int put(byte[] out, Object reply) {
        byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
        Arrays.fill(out, (byte) 0);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length - 1));
        return 0;
    }

    private static JSONObject findFile(Dev d, String day, String file) {
        JSONArray list = d.records.optJSONArray(day);
        for (int i = 0; list != null && i < list.length(); i++)
            if (file.equals(list.optJSONObject(i).optString("file"))) return list.optJSONObject(i);
        return null;
    }

    public static synchronized int createPlayer(DoorBell cb, int from) {
        Session s = new Session();
        s.cb = cb;
        sessions.put(nextHandle, s);
        return nextHandle++;
    }

    /** -3 (no answer) for a DID the settings do not name, -6 for a device that is off line. */
    public static synchronized int connectPlayer(int h, String did) {
        Session s = sessions.get(h);
        Dev d = getDevice(did);
        if (s == null) return -1;
        if (d == null) return -3;
        if (!d.online) return -6;
        end(s);
        s.dev = d;
        return 0;
    }

    /** The first user of a device with none becomes "admin"; other unknown users get -101. */
    public static synchronized int login(int h, String user, String version, String uuid) {
        Session s = on(h);
        if (s == null) return -13;
        if (clients(s.dev) >= s.dev.cfg.optInt("max_clients", 4)) return -103;
        if (s.dev.users.isEmpty()) s.dev.users.put(uuid, "admin");
        if (!s.dev.users.containsKey(uuid)) return -101;
        s.logged = true;
        return 0;
    }

    /** Accepts, once, a share code getAuthCode issued for that user name. */
    public static synchronized int doAuth(int h, String user, String code, String uuid) {
        Session s = on(h);
        if (s == null) return -13;
        s.logged = s.dev.users.containsKey(uuid);
        if (s.logged) return -109;
        if (!user.equals(s.dev.codes.get(code))) return -107;
        if (s.dev.users.size() >= s.dev.cfg.optInt("max_users", 8)) return -106;
        s.dev.codes.remove(code);
        s.dev.users.put(uuid, user);
        s.logged = true;
        return 0;
    }

    /** On a relay session: wakes (brings on line) one of the relay's sub devices. */
    public static synchronized int wakeSubDevice(int h, String did) {
        Session s = live(h);
        if (s == null) return -13;
        JSONArray subs = array(s.dev, "sub_devices");
        for (int i = 0; i < subs.length(); i++) {
            if (devs.containsKey(did) && did.equals(subs.optJSONObject(i).optString("did"))) {
                devs.get(did).online = true;
                return 0;
            }
        }
        return -113;
    }

    public static synchronized int connectBreak(int h) {
        return sessions.containsKey(h) ? 0 : -1;
    }

    public static synchronized int disConnectPlayer(int h) {
        Session s = sessions.get(h);
        if (s == null) return -1;
        end(s);
        return 0;
    }

    public static synchronized int destroy(int h) {
        Session s = sessions.remove(h);
        if (s != null) end(s);
        return 0;
    }

    public static synchronized int setExitFlag(int h, int flag) {
        return sessions.containsKey(h) ? 0 : -1;
    }

    /** A wrong admin password gives -101. */
    public static synchronized int adminLogin(int h, String pwd) {
        Session s = live(h);
        if (s == null) return -13;
        s.admin = s.dev.admin.equals(pwd);
        return s.admin ? 0 : -101;
    }

    /** The share calls need adminLogin first (-119 otherwise). */
    public static synchronized int getAuthCode(int h, String user, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        if (!s.admin) return -119;
        String code = String.format("%06d", random.nextInt(1000000));
        s.dev.codes.put(code, user);
        return put(out, code);
    }

    /** [{"name":..,"user_id":..}], in the order the users were added. */
    public static synchronized int getAuthUser(int h, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        if (!s.admin) return -119;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> u : s.dev.users.entrySet()) list.put(obj("name", u.getValue(), "user_id", u.getKey()));
        return put(out, list);
    }

    public static synchronized int removeAuthUser(int h, String user) {
        Session s = live(h);
        if (s == null) return -13;
        if (!s.admin) return -119;
        return s.dev.users.values().removeAll(Collections.singleton(user)) ? 0 : -113;
    }

    /** ["2024",...] */
    public static synchronized int getRecYearList(int h, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        int busy = busy(s);
        if (busy != 0) return busy;
        TreeSet<String> years = new TreeSet<>();
        for (Iterator<String> k = s.dev.records.keys(); k.hasNext(); ) years.add(k.next().substring(0, 4));
        return put(out, new JSONArray(years));
    }

    /** For a year {"year":Y,"datelist":[{"month":M,"date":[d,...]}]}; for null [{"folder":"yyyyMMdd"}]. */
    public static synchronized int getRecDayList(int h, String year, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        int busy = busy(s);
        if (busy != 0) return busy;
        TreeSet<String> days = new TreeSet<>();
        for (Iterator<String> k = s.dev.records.keys(); k.hasNext(); ) days.add(k.next());
        JSONArray folders = new JSONArray(), dateList = new JSONArray();
        TreeMap<Integer, JSONArray> months = new TreeMap<>();
        for (String day : days) {
            folders.put(obj("folder", day));
            if (year == null || !day.startsWith(year)) continue;
            int m = Integer.parseInt(day.substring(4, 6));
            if (!months.containsKey(m)) months.put(m, new JSONArray());
            months.get(m).put(Integer.parseInt(day.substring(6, 8)));
        }
        if (year == null) return put(out, folders);
        for (Map.Entry<Integer, JSONArray> m : months.entrySet()) dateList.put(obj("month", m.getKey(), "date", m.getValue()));
        return put(out, obj("year", Integer.parseInt(year), "datelist", dateList));
    }

    /** [{"file":"HHmmss","type":n,"last":"seconds"}] */
    public static synchronized int getRecFileList(int h, String day, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        JSONArray list = s.dev.records.optJSONArray(day);
        return put(out, list == null ? "[]" : list);
    }

    /**
     * Plays one recording from another thread: gotIFrameCallback(1) and recordCallback(0, length)
     * first, then recordCallback(1, position) each tick and recPlayOverCallback(0) at the end.
     */
    public static synchronized int startRecPlay(int h, String day, String file) {
        Session s = live(h);
        if (s == null) return -13;
        int busy = busy(s);
        if (busy != 0) return busy;
        JSONObject rec = findFile(s.dev, day, file);
        if (rec == null) return -113;
        stopRec(s);
        s.rec = rec;
        s.len = Integer.parseInt(rec.optString("last", "15"));
        s.pos = 0;
        s.paused = s.started = false;
        s.play = timer.scheduleAtFixedRate(() -> playTick(s, rec), tickMs / 10, tickMs, TimeUnit.MILLISECONDS);
        return 0;
    }

    private static void playTick(Session s, JSONObject rec) {
        boolean first, over;
        int pos, len;
        synchronized (NativePlayer.class) {
            if (s.rec != rec || (s.paused && s.started)) return;
            first = !s.started;
            s.started = true;
            if (!first) s.pos++;
            pos = s.pos;
            len = s.len;
            over = pos >= len;
            write(s);
            if (over) stopRec(s);
        }
        if (first) {
            s.cb.gotIFrameCallback(1);
            s.cb.recordCallback(0, len);
        }
        s.cb.recordCallback(1, pos);
        if (over) s.cb.recPlayOverCallback(0);
    }

    public static synchronized int pauseRecPlay(int h, int stat) {
        Session s = live(h);
        if (s == null || s.rec == null) return -113;
        s.paused = true;
        return 0;
    }

    public static synchronized int reStartRecPlay(int h) {
        Session s = live(h);
        if (s == null || s.rec == null) return -113;
        s.paused = false;
        return 0;
    }

    public static synchronized int seekRecPlay(int h, int sec) {
        Session s = live(h);
        if (s == null || s.rec == null || sec < 0 || sec > s.len) return -113;
        s.pos = sec;
        return 0;
    }

    /** Writes the whole recording to the path at once. */
    public static synchronized int startDownloadRec(int h, String day, String file, String path, int flag) {
        Session s = live(h);
        JSONObject rec = s == null ? null : findFile(s.dev, day, file);
        if (rec == null) return -113;
        try (OutputStream o = new FileOutputStream(path)) {
            o.write(new byte[(int) (Integer.parseInt(rec.optString("last", "15")) * s.dev.cfg.optDouble("kbps", 120) * 1024)]);
        } catch (IOException e) {
            return -113;
        }
        return 0;
    }

    public static synchronized int stopDownloadRec(int h) {
        return sessions.containsKey(h) ? 0 : -1;
    }

    /**
     * ch 0 video (gotIFrameCallback(1), then showKbpsCallback each tick, from another thread),
     * 1 audio, 2 talk; -115 / -117 while another client plays a recording / talks.
     */
    public static synchronized int startPlay(int h, int ch) {
        Session s = live(h);
        if (s == null) return -13;
        for (Session o : sessions.values()) {
            if (o == s || o.dev != s.dev) continue;
            if (ch == 0 && o.rec != null) return -115;
            if (ch == 2 && o.talk) return -117;
        }
        if (ch == 0 && !s.video) {
            s.video = true;
            final boolean[] first = {true};
            s.live = timer.scheduleAtFixedRate(() -> {
                double kbps;
                synchronized (NativePlayer.class) {
                    if (!s.video) return;
                    kbps = s.dev.cfg.optDouble("kbps", 120);
                    write(s);
                }
                if (first[0]) s.cb.gotIFrameCallback(1);
                first[0] = false;
                s.cb.showKbpsCallback(kbps);
            }, tickMs / 10, tickMs, TimeUnit.MILLISECONDS);
        } else if (ch == 2) {
            s.talk = true;
        } else if (ch < 0 || ch > 2) {
            return -113;
        }
        return 0;
    }

    /** ch 0 video, 1 audio, 2 talk, 3 recording playback. */
    public static synchronized int stopPlay(int h, int ch) {
        Session s = sessions.get(h);
        if (s == null) return -1;
        if (ch == 0) {
            s.video = false;
            if (s.live != null) s.live.cancel(false);
        } else if (ch == 2) {
            s.talk = false;
        } else if (ch == 3) {
            stopRec(s);
        }
        return 0;
    }

    public static synchronized int getStatus(int h, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        try {
            JSONObject st = new JSONObject(s.dev.st.toString());
            return put(out, st.has("battery") ? st.put("low_battery", st.getInt("battery") - 1) : st);
        } catch (JSONException e) {
            return -25;
        }
    }

    /** The setting keys by attribute number, as DoorBell's P2P_ATTR_* name them. */
    private static String key(int attribute) {
        switch (attribute) {
            case 6: return "low_power_mode";
            case 9: return "rec_on";
            case 10: return "led_on";
            case 11: return "pir_on";
            case 12: return "light_sensitivity";
            case 13: return "ring_volume";
            case 14: return "intercom_volume";
            case 15: return "scene";
            case 20: return "utn_open";
            default: return null;
        }
    }

    /**
     * {"attribute":N} -> 5 {"low_battery":(power state << 16) | percent}, 17 {"client":n},
     * 22 {"rssi":dBm * 100}, other attributes {key:value}.
     */
    public static synchronized int getStatuByKey(int h, String json, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        int attribute;
        try {
            attribute = new JSONObject(json).getInt("attribute");
        } catch (JSONException e) {
            return -25;
        }
        JSONObject st = s.dev.st;
        if (attribute == 5) return put(out, obj("low_battery", st.optInt("battery") << 16 | st.optInt("percent")));
        if (attribute == 17) return put(out, obj("client", clients(s.dev)));
        if (attribute == 22) return put(out, obj("rssi", st.optInt("rssi") * 100));
        return key(attribute) == null || !st.has(key(attribute)) ? -113 : put(out, obj(key(attribute), st.opt(key(attribute))));
    }

    /** Sets the named settings (and "tz"); on/off keys are kept as booleans, as getStatus sends them. */
    public static synchronized int setConfig(int h, String json) {
        Session s = live(h);
        if (s == null) return -13;
        try {
            JSONObject c = new JSONObject(json);
            for (Iterator<String> k = c.keys(); k.hasNext(); ) {
                String key = k.next();
                boolean known = key.equals("tz");
                for (int a = 0; a < 23; a++) known |= key.equals(key(a));
                if (!known || !s.dev.st.has(key)) return -113;
            }
            for (Iterator<String> k = c.keys(); k.hasNext(); ) {
                String key = k.next();
                Object v = c.get(key);
                s.dev.st.put(key, s.dev.st.get(key) instanceof Boolean && v instanceof Number ? ((Number) v).intValue() != 0 : v);
            }
        } catch (JSONException e) {
            return -25;
        }
        return 0;
    }

    /** {"sd_format":1} empties the SD card. */
    public static synchronized int sendCommand(int h, String json) {
        Session s = live(h);
        if (s == null) return -13;
        if (!json.replace(" ", "").equals("{\"sd_format\":1}") || s.dev.st.optInt("sd_total") == 0) return -113;
        s.dev.records = new JSONObject();
        return set(s.dev, "sd_used", 0);
    }

    /** Installs upg_ver as sw_ver; -120 on a low battery (power state 2), -113 with nothing to install. */
    public static synchronized int upgrade(int h) {
        Session s = live(h);
        if (s == null) return -13;
        String next = s.dev.st.optString("upg_ver");
        if (next.isEmpty()) return -113;
        if (s.dev.st.optInt("battery") == 2) return -120;
        set(s.dev, "sw_ver", next);
        return set(s.dev, "upg_ver", "");
    }

    /** Keeps the device clock as an offset from this host's clock. */
    public static synchronized int setDeviceTime(int h, int epochSec) {
        Session s = live(h);
        if (s == null) return -13;
        s.dev.timeOffset = epochSec - System.currentTimeMillis() / 1000;
        return 0;
    }

    public static int setSurface(int h, Surface surface) {
        return 0;
    }

    public static int deleteSurface(int h) {
        return 0;
    }

    public static synchronized int setViewport(int h, int x, int y, int w, int hgt, int dimension, int model) {
        Session s = on(h);
        if (s != null) s.dev.viewport = new int[]{x, y, w, hgt, dimension, model};
        return 0;
    }

    /** One RGB_565 frame of getVideoWidth x getVideoHeight while video or a recording plays, else null. */
    public static synchronized byte[] snap(int h) {
        Session s = live(h);
        if (s == null || (!s.video && s.rec == null)) return null;
        byte[] frame = new byte[getVideoWidth(h) * getVideoHeight(h) * 2];
        Arrays.fill(frame, (byte) s.dev.did.hashCode());
        return frame;
    }

    /** Counts the talk audio the device receives (Dev.speakBytes). */
    public static synchronized int putSpeakData(int h, byte[] data) {
        Session s = live(h);
        if (s == null || !s.talk) return -113;
        s.dev.speakBytes += data.length;
        return 0;
    }

    /** Opens the file at the path; each tick of the playing stream is appended until stopLocalRec. */
    public static synchronized int startLocalRec(int h, String path) {
        Session s = live(h);
        if (s == null || (!s.video && s.rec == null)) return -113;
        closeOut(s);
        try {
            s.out = new FileOutputStream(path);
        } catch (IOException e) {
            return -113;
        }
        write(s);
        return 0;
    }

    public static synchronized int stopLocalRec(int h) {
        Session s = sessions.get(h);
        if (s == null) return -1;
        closeOut(s);
        return 0;
    }

    public static synchronized int getVideoWidth(int h) {
        Session s = sessions.get(h);
        return s == null || s.dev == null ? 0 : s.dev.cfg.optInt("width", 1280);
    }

    public static synchronized int getVideoHeight(int h) {
        Session s = sessions.get(h);
        return s == null || s.dev == null ? 0 : s.dev.cfg.optInt("height", 720);
    }

    /** {"dev_list":[{"status","did","type"}]} */
    public static synchronized int getRelaySubDevices(int h, byte[] out) {
        Session s = live(h);
        return s == null ? -13 : put(out, obj("dev_list", array(s.dev, "sub_devices")));
    }

    /** {"wifi_list":[{"ssid"}]} */
    public static synchronized int getRelayWifiList(int h, byte[] out) {
        Session s = live(h);
        if (s == null) return -13;
        JSONArray list = new JSONArray(), wifi = array(s.dev, "wifi_list");
        for (int i = 0; i < wifi.length(); i++) list.put(obj("ssid", wifi.optJSONObject(i).optString("ssid")));
        return put(out, obj("wifi_list", list));
    }

    /** Joins a listed network whose password (when the settings give one) matches; status "ssid" follows. */
    public static synchronized int switchRelayWifi(int h, String ssid, String pwd) {
        Session s = live(h);
        if (s == null) return -13;
        JSONArray wifi = array(s.dev, "wifi_list");
        for (int i = 0; i < wifi.length(); i++) {
            JSONObject w = wifi.optJSONObject(i);
            if (w.optString("ssid").equals(ssid) && (!w.has("pwd") || w.optString("pwd").equals(pwd)))
                return set(s.dev, "ssid", ssid);
        }
        return -113;
    }
}
