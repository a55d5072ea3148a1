// Stand-in for the NDT P2P library's calls to the push subscription servers (the query server and
// the subscribe servers), with a small working server behind them. The run names the servers in the
// "push" part of the "p2p.settings" property (see com.bellaLio.NativePlayer.readSettings):
// "push":[{"aes":"<key the app encrypts with>","query":["<query server DID>",...],"subs":["<DID>",...]}].
package com.ndt.ppcs_api;

import com.bellaLio.NativePlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class NDT_API {

    private static final NdtHelper helper = new NdtHelper();
    /** Subscriptions held, "DID:CH" -> the subscribers' tokens (INFO). */
    private static final Map<String, Set<String>> subs = new LinkedHashMap<>();
    /** Replies waiting per handle (null once read). */
    private static final Map<Integer, byte[]> replies = new HashMap<>();
    private static JSONArray servers;
    private static boolean initialized;
    private static int nextHandle;

    /** 0, or -1 when already initialized. */
    public static synchronized int NDT_PPCS_Initialize(String initString, int port, String server, String key) {
        if (initialized) return -1;
        initialized = true;
        servers = NativePlayer.readSettings(null).optJSONArray("push");
        return 0;
    }

    public static synchronized int NDT_PPCS_DeInitialize() {
        initialized = false;
        replies.clear();
        return 0;
    }

    /**
     * Hands the encrypted "key=value&" request to the server of that DID; its reply waits for
     * NDT_PPCS_RecvFrom. Returns the handle, -1 before initialize, -6 for a DID no server has.
     */
    public static synchronized int NDT_PPCS_SendToByServer(String did, byte[] buf, int len, int mode, String initString, String key) {
        if (!initialized) return -1;
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject region = servers.optJSONObject(i);
            boolean query = has(region.optJSONArray("query"), did);
            if (!query && !has(region.optJSONArray("subs"), did)) continue;
            byte[] aes = region.optString("aes").getBytes();
            byte[] plain = new byte[len];
            helper.decrypt(aes, buf, plain, plain.length);
            String text = new String(plain, StandardCharsets.UTF_8);
            String reply = answer(query, region.optJSONArray("subs"), text.indexOf(0) < 0 ? text : text.substring(0, text.indexOf(0)));
            byte[] out = null;
            if (reply != null) {
                out = new byte[1280];
                helper.encrypt(aes, reply.getBytes(), out, out.length);
            }
            replies.put(nextHandle, out);
            return nextHandle++;
        }
        return -6;
    }

    private static boolean has(JSONArray list, String did) {
        for (int i = 0; list != null && i < list.length(); i++) if (list.optString(i).equals(did)) return true;
        return false;
    }

    /** The server's reply to one request, or null (no reply) when it cannot read it. */
    private static String answer(boolean query, JSONArray subServers, String request) {
        Map<String, String> values = new HashMap<>();
        for (String field : request.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) values.put(field.substring(0, eq), field.substring(eq + 1));
        }
        String did = values.get("DID"), act = values.get("ACT"), entry = did + ":" + values.get("CH");
        String utct = "UTCT=0x" + Long.toHexString(System.currentTimeMillis() / 1000) + "&";
        if (did == null) return null;
        if (query) {
            StringBuilder list = new StringBuilder("RET=OK&Subs=" + subServers.length());
            for (int i = 0; i < subServers.length(); i++) list.append(',').append(subServers.optString(i));
            return list + "&" + utct;
        }
        Set<String> tokens = subs.containsKey(entry) ? subs.get(entry) : new LinkedHashSet<String>();
        if ("Subscribe".equals(act)) {
            tokens.add(values.get("INFO"));
            subs.put(entry, tokens);
            return "RET=OK&" + utct;
        }
        if ("UnSubscribe".equals(act)) {
            boolean held = tokens.remove(values.get("INFO"));
            if (tokens.isEmpty()) subs.remove(entry);
            return (held ? "RET=OK&" : "RET=NotSubscribed&") + utct;
        }
        if ("ChkSubscribe".equals(act)) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, Set<String>> e : subs.entrySet())
                if (e.getValue().contains(values.get("INFO"))) list.append(list.length() > 0 ? "," : "").append(e.getKey());
            return "List=" + list + "&" + utct;
        }
        return "RET=UnknownAction&" + utct;
    }

    /** 0 with the reply in buf (len[0] its length); -3 when no reply waits, -36 for a closed handle. */
    public static synchronized int NDT_PPCS_RecvFrom(int handle, byte[] buf, int[] len, int timeoutMs) {
        if (!replies.containsKey(handle)) return -36;
        byte[] reply = replies.put(handle, null);
        if (reply == null) return -3;
        len[0] = Math.min(Math.min(len[0], buf.length), reply.length);
        System.arraycopy(reply, 0, buf, 0, len[0]);
        return 0;
    }

    public static synchronized int NDT_PPCS_CloseHandle(int handle) {
        replies.remove(handle);
        return 0;
    }

    /** The subscriptions the server holds, "DID:CH" -> tokens; a test may read or clear it. */
    public static synchronized Map<String, Set<String>> subscriptions() {
        return subs;
    }
}
