/*
 * Static helpers for the phone and for the device link. The network, SSID, signal, time-zone and
 * calendar helpers hold no state. The configuration link is one shared static socket. connect
 * opens it, sendCommand writes GBK bytes to it, and receive or receiveResponse read the answer.
 * Any write or read failure, or the device closing its end, calls disconnect, so the next connect
 * opens a new socket. Every method that touches the socket is synchronized on the class, so a
 * command and its answer are not interleaved with another thread's command.
 */
package com.welleren.smarthome.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.welleren.smarthome.bean.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Phone and device helpers: device ID, Wi-Fi, network state, time zone, dates, and the
 * configuration link to a device over its hotspot.
 */
public class DeviceUtils {

    /**
     * PrefsUtil keys for the device end of the configuration link. An empty host means the Wi-Fi
     * gateway, which is the device itself while the phone is on its hotspot; an empty port means
     * DEFAULT_PORT.
     */
    public final static String KEY_DEVICE_HOST = "DEVICE_HOST";
    public final static String KEY_DEVICE_PORT = "DEVICE_PORT";
    private final static int DEFAULT_PORT = 8899;
    /**
     * The device works in raw bytes. GBK both ways gives back the device's own bytes for an SSID
     * taken from its list, and the UTF-8 bytes of a typed SSID that ConfigActivity_3 re-decoded as
     * GBK.
     */
    private final static String CHARSET = "GBK";

    /**
     * It is null when no link is open. It is set only after a connect succeeds and cleared by
     * disconnect.
     */
    private static Socket socket;

    public static String getDeviceId() {
        return Settings.Secure.getString(UiUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Devices whose code holds TOSEE go to seList (push channel 0), TOUSA to usaList (channel 1).
     * Type 3 devices are never registered for push, so they go to neither.
     */
    public static void splitDevices(List<Device> devices, List<Device> seList, List<Device> usaList) {
        for (Device device : devices) {
            // A device with a null code goes to neither list, and so does a code that has neither
            // marker.
            if (device.devType == 3 || device.devCode == null) continue;
            if (device.devCode.contains("TOSEE")) {
                seList.add(device);
            } else if (device.devCode.contains("TOUSA")) {
                usaList.add(device);
            }
        }
    }

    /**
     * The current Wi-Fi SSID without quotes; empty when not on Wi-Fi, null when it cannot be read.
     */
    public static String getCurrentSsid() {
        // Not being on Wi-Fi returns "" before WifiManager is asked for anything.
        if (getNetworkState() != 3) return "";
        WifiManager wifiManager = (WifiManager) UiUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android reports WifiManager.UNKNOWN_SSID when it cannot read the SSID, and that case
        // returns null, not "".
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) return null;
        // The length test keeps a lone quote character: a one-character "\"" both starts and ends
        // with a quote, and substring(1, 0) would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 3 Wi-Fi, 4 mobile data, 0 no network.
     */
    public static int getNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) UiUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as no network.
        if (info == null || !info.isConnected()) return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return 3;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return 4;
        // Connected networks of other types, such as Ethernet, also report 0.
        return 0;
    }

    /**
     * 0 (weakest) to levels - 1 (strongest): -100 dBm and below is 0, -55 dBm and above the top
     * level, evenly between.
     */
    public static int getSignalLevel(int rssi, int levels) {
        if (rssi <= -100) return 0;
        if (rssi >= -55) return levels - 1;
        // The division truncates. Example: rssi -70 with 5 levels gives 30 * 4 / 45 = 2. At -56 it
        // gives 44 * 4 / 45 = 3, so only -55 and above reach level 4.
        return (rssi + 100) * (levels - 1) / 45;
    }

    /**
     * The phone's current offset in the form the device's "tz" holds, e.g. "GMT+08:00".
     */
    public static String getTimeZone() {
        // getOffset at the current instant includes daylight saving when it applies.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        // The sign is taken first and the value made positive, so hours and minutes print
        // correctly. Example: -210 minutes gives '-', then 210 becomes "GMT-03:30".
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /**
     * month runs 1 to 12.
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets the time fields, so the result does not depend on the current time.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // getActualMaximum depends on the year: February gives 29 in a leap year and 28 otherwise.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * month runs 0 to 11. Monday is 1 and Sunday 7, the order of the calendar grid's columns.
     */
    public static int getDayOfWeek(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7. Subtracting one maps Monday 2 to 1 and
        // Saturday 7 to 6, and Sunday becomes 7.
        return week == Calendar.SUNDAY ? 7 : week - 1;
    }

    /**
     * Opens the configuration link to the device: 3 when it is open, -1 when it cannot be opened.
     * An open link is kept unless reconnect is true.
     */
    public static synchronized int connect(boolean reconnect) {
        // isConnected stays true after a socket is closed, so isClosed is checked too. A closed
        // socket is replaced.
        if (!reconnect && socket != null && socket.isConnected() && !socket.isClosed()) return 3;
        // Any old socket is closed before a new one is opened, so at most one link exists.
        disconnect();
        try {
            String host = PrefsUtil.getString(KEY_DEVICE_HOST);
            if (host.equals("")) {
                int gateway = ((WifiManager) UiUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway;
                // A gateway of 0 means there is no DHCP information, for example off Wi-Fi, so -1
                // is returned without a connection attempt.
                if (gateway == 0) return -1;
                // The int holds the address lowest byte first. Example: 0x0101A8C0 gives
                // 192.168.1.1. The & 0xFF after the shift removes the sign bits of the top byte.
                host = (gateway & 0xFF) + "." + (gateway >> 8 & 0xFF) + "." + (gateway >> 16 & 0xFF) + "." + (gateway >> 24 & 0xFF);
            }
            String port = PrefsUtil.getString(KEY_DEVICE_PORT);
            Socket s = new Socket();
            // The connect waits at most 3000 ms. A port that is not a number throws
            // NumberFormatException, which the catch below turns into -1.
            s.connect(new InetSocketAddress(host, port.equals("") ? DEFAULT_PORT : Integer.parseInt(port)), 3000);
            // socket is assigned only after connect succeeds, so a failed attempt leaves it null.
            socket = s;
            return 3;
        } catch (Exception e) {
            LogUtil.logError("DeviceUtils", "connect failed : " + e, false);
            return -1;
        }
    }

    public static synchronized void disconnect() {
        if (socket != null) {
            try {
                // Errors while closing are ignored, and socket is cleared in either case, so the
                // link always counts as closed afterwards.
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /**
     * Closes the link and, when reconnect is true, opens it again.
     */
    public static synchronized void resetConnection(boolean reconnect) {
        disconnect();
        if (reconnect) connect(true);
    }

    /**
     * Writes a command on the open link. A failed write closes the link.
     */
    public static synchronized boolean sendCommand(String command) {
        // No link means false at once. This method never connects; sendConfig opens the link
        // first.
        if (socket == null) return false;
        try {
            // The command is encoded with CHARSET, GBK, the same charset read uses to decode the
            // answer.
            socket.getOutputStream().write(command.getBytes(CHARSET));
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            LogUtil.logError("DeviceUtils", "send failed : " + e, false);
            disconnect();
            return false;
        }
    }

    /**
     * Sends the configuration JSON, opening the link first when none is open.
     */
    public static synchronized boolean sendConfig(String config) {
        // The && short-circuits, so nothing is written when connect fails.
        return connect(false) == 3 && sendCommand(config);
    }

    /**
     * The device's answer to a command, at most maxLength bytes; null when none comes within 5 s.
     */
    public static synchronized String receive(int maxLength) {
        return read(maxLength, 5000);
    }

    /**
     * The device's answer to the configuration; it may first apply it, so this waits up to 15 s.
     */
    public static synchronized String receiveResponse(int maxLength) {
        return read(maxLength, 15000);
    }

    /**
     * Reads until maxLength bytes, the end of the stream, or a 500 ms pause once data has come.
     */
    private static String read(int maxLength, int waitMs) {
        // The link must already be open, because read never connects. A maxLength of 0 skips the
        // loop and returns null.
        if (socket == null) return null;
        byte[] buffer = new byte[maxLength];
        int length = 0;
        try {
            InputStream in = socket.getInputStream();
            // The first read waits up to waitMs for the answer to begin.
            socket.setSoTimeout(waitMs);
            while (length < maxLength) {
                int n;
                try {
                    n = in.read(buffer, length, maxLength - length);
                } catch (SocketTimeoutException e) {
                    // A timeout ends the read with whatever has arrived, and the link stays open
                    // for the next command.
                    break;
                }
                if (n < 0) {
                    // The device closed the link: the next connect opens a new one.
                    disconnect();
                    break;
                }
                length += n;
                // After the first bytes arrive, a 500 ms silence marks the end of the answer.
                // Example: receive(1024) gets 300 bytes, then nothing for 500 ms, and returns
                // those 300 bytes decoded.
                socket.setSoTimeout(500);
            }
            // trim drops leading and trailing characters at or below a space, such as CR, LF and
            // NUL padding.
            return length == 0 ? null : new String(Arrays.copyOf(buffer, length), CHARSET).trim();
        } catch (IOException e) {
            LogUtil.logError("DeviceUtils", "receive failed : " + e, false);
            disconnect();
            return null;
        }
    }
}
