// Stand-in for the door bell's end of the Wi-Fi configuration link (the TCP server the device runs
// on its own hotspot; the device is not available here). It answers "##Get_wifi_list" with its
// Wi-Fi list and a configuration JSON with its did, type and sub_chan, and keeps the last
// configuration it was sent. It listens on the loopback address only; port 0 takes a free port.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class HotspotDevice implements Closeable {
    /** The app's charset on this link (DeviceUtils). */
    private static final String CHARSET = "GBK";

    private final ServerSocket server;
    private final String wifiList;
    private final String reply;
    private volatile String config;

    public HotspotDevice(int port, List<String> ssids, int feature, String did, int type, int subChan)
            throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (String ssid : ssids) list.put(new JSONObject().put("ssid", ssid));
        wifiList = new JSONObject().put("wifi_list", list).put("Feature", feature).toString();
        reply = new JSONObject().put("did", did).put("type", type).put("sub_chan", subChan).toString();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "HotspotDevice");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The last configuration JSON the app sent, or null. */
    public String getConfig() {
        return config;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "HotspotDevice-link");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Like the device, it takes each read as one message. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String message = new String(buffer, 0, n, CHARSET).trim();
                String answer = null;
                if (message.startsWith("##Get_wifi_list")) {
                    answer = wifiList;
                } else {
                    try {
                        new JSONObject(message);
                        config = message;
                        answer = reply;
                    } catch (JSONException ignored) {
                    }
                }
                if (answer != null) {
                    s.getOutputStream().write(answer.getBytes(CHARSET));
                    s.getOutputStream().flush();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
