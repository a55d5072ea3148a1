/*
 * Registers and removes push-notification subscriptions for devices with regional subscription
 * servers reached through the NDT PPCS API, sending the Firebase token as the INFO field. A lazily
 * created singleton holds the token and, per region (SE = 0, USA = 1), a server list, a server
 * count and a server clock. The public calls only queue tasks on one single-thread executor, so
 * all network work and this shared state are handled one task at a time, in the order the tasks
 * were queued. A subscribe task initialises NDT, queries the region's server list once, drops
 * devices whose subscription is under 60 days old, then subscribes the rest. An unsubscribe task
 * clears the local record first and then notifies the servers.
 */
package com.welleren.smarthome.push;

import android.os.SystemClock;

import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.SerialKeys;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ndt.ppcs_api.NDT_API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.grandcentrix.tray.AppPreferences;

public class FcmPushManager {

    /**
     * Server clocks per region, in seconds, parsed from the hex UTCT field of each decoded reply.
     * lastRecvTime is the wall-clock millisecond of the last successful receive from either
     * region. Each request sends the region's server time plus the whole seconds elapsed since
     * that receive as its own UTCT.
     */
    private long seServerTime,usaServerTime,lastRecvTime;
    /**
     * Filled only by a ChkSubscribe reply that decodes and parses. The key is the part before ':'
     * in each List entry and is compared with a device code; the value is the part after it and is
     * compared with the push channel. A later entry with the same key overwrites an earlier one,
     * so one channel per code is kept.
     */
    Map<String, String> subscribedChannels = new HashMap<>();
    /**
     * Counts consecutive receive results of -27, -29 or -3 on the current handle; at 3 the receive
     * loop gives up on that server. Every exit path resets it to 0, so the next handle starts from
     * zero.
     */
    private int recvErrorCount = 0;
    /**
     * Decoded text of the last successful server-list query per region, read by queryServer right
     * after sendQuery returns.
     */
    private String seResponse = "", usaResponse = "";
    /**
     * Set only after a query reply containing Subs= has been parsed. Nothing resets them, so each
     * region's server list is fetched at most once per instance and later subscribe tasks reuse
     * it.
     */
    private boolean seQueried = false, usaQueried = false;
    private String[] seServers = null, usaServers = null;
    /**
     * Counts parsed from the number after Subs=, used as the modulus when rotating through
     * seServers or usaServers.
     */
    private int seServerCount = 0, usaServerCount = 0;
    private static FcmPushManager instance;
    /**
     * Assigned only in getInstance; while it is empty, subscribe and unsubscribe queue nothing.
     */
    private static String fcmToken = "";
    private ExecutorService executor;
    private String lastResponse = "";
    /**
     * Handles returned by the last NDT_PPCS_SendToByServer call; a value below 0 means the send
     * failed.
     */
    private int queryHandle = -1,sendHandle = -1;
    /**
     * Sent as the AG field of Subscribe requests; unsubscribe and the check build their own "FCM"
     * literal.
     */
    private String appGroup = "FCM";

    /**
     * The single-thread executor runs the queued subscribe and unsubscribe tasks one after
     * another, in submission order.
     */
    private FcmPushManager() {
        if(executor == null) executor = Executors.newSingleThreadExecutor();
    }


    /**
     * Double-checked locking creates the singleton once. The token lookup runs only during that
     * creation, so a token that becomes available later is never read into fcmToken.
     */
    public static FcmPushManager getInstance() {
        if(instance == null) {
            synchronized (FcmPushManager.class) {
                if(instance == null) {
                    instance = new FcmPushManager();
                    // The stored token is used first. Firebase is asked only when it is empty and
                    // the AppPreferences flag "ISFCMOK" is true. Any exception leaves the token
                    // empty.
                    fcmToken = PrefsUtil.getString("FCM_TOKEN");
                    if((fcmToken == null || fcmToken.equals("")) && new AppPreferences(UiUtil.getContext()).getBoolean("ISFCMOK", false)) {
                        try {
                            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                            if(instanceId != null) {
                                String token = instanceId.getToken();
                                // A null token from Firebase is stored as empty, which makes
                                // subscribe and unsubscribe do nothing.
                                fcmToken = token == null ? "" : token;
                            }
                        }catch (Exception e) {
                            fcmToken = "";
                        }
                    }
                    LogUtil.logInfo("PushFCM","token----"+fcmToken);
                }
            }
        }
        return instance;
    }

    /**
     * Copies the list so the removals below and in doSubscribe leave the caller's list untouched.
     * It drops devices with deviceMode 1 and queues one SubscribeTask for the rest. isCheck
     * selects whether doSubscribe asks the server which channels are already subscribed or relies
     * only on the locally stored times. Nothing is queued for an empty list, a list of only mode-1
     * devices or an empty token, and no result is reported back.
     */
    public void subscribe(List<Device> devices, int serverType, boolean isCheck) {

        if (devices.size() == 0)
            return;

        List<Device> didList = new ArrayList<>(devices);
        for (int index = 0; index < didList.size(); ++index) {

            // Decrementing index after a removal makes the loop re-examine the element that
            // shifted into this slot. Example: with modes [1,1,0], both leading entries are
            // removed and only the third stays.
            if (didList.get(index).deviceMode == 1) {
                didList.remove(index--);
            }
        }

        if (didList.size()==0)
            return;

        if(!fcmToken.equals("")) {
            executor.execute(new SubscribeTask(didList, serverType, isCheck));
        }

    }

    /**
     * Mode-1 devices are skipped as in subscribe; otherwise one UnsubscribeTask is queued behind
     * any pending subscribe tasks.
     */
    public void unsubscribe(Device device, int serverType) {

        if (device.deviceMode == 1) {
            return;
        }

        if(!fcmToken.equals("")) {
            executor.execute(new UnsubscribeTask(device, serverType));
        }
    }


    /**
     * Carries the filtered list, the region type and the check flag onto the executor thread;
     * doSubscribe removes entries from this same list.
     */
    private class SubscribeTask implements Runnable {
        private List<Device> devices;
        private int type;
        private boolean isCheck;
        private SubscribeTask(List<Device> devices, int type, boolean isCheck) {
            this.devices = devices;
            this.type = type;
            this.isCheck = isCheck;
        }
        @Override
        public void run() {
            doSubscribe(devices, type, isCheck);
        }
    }

    /**
     * Runs the full subscribe flow for one region on the executor thread. It makes up to 3 NDT
     * initialisations 100 ms apart and up to 3 server-list queries. It then filters out devices
     * that need no renewal and calls sendSubscribe once for each device that remains. A type other
     * than 0 or 1 skips both the query and the subscriptions.
     */
    private void doSubscribe(List<Device> devices, int type, boolean isCheck) {

        int tries = 0;
        boolean isOK = false;

        while(!isOK && tries < 3) {
            // Return values 0 and -1 both count as a usable NDT state; any other code is logged
            // and retried after 100 ms.
            int ret = NDT_API.NDT_PPCS_Initialize("YOUR_PPCS_INIT_STRING_SE", 0, null, "YOUR_PPCS_KEY_SE");
            if(ret == 0 || ret == -1) {
                LogUtil.logInfo("PushFCM", " NDT_PPCS_Initialize Success");
                isOK = true;
            }else {
                LogUtil.logError("PushFCM", " NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码", true);
                SystemClock.sleep(100);
            }
            tries++;
        }

        // Query attempts stop as soon as queryServer sets the region flag. They are skipped
        // entirely when an earlier task has already set it.
        if(isOK) {

            tries = 0;
            if(type == 0) { //SE
                while(!seQueried && tries < 3) {
                    // The query is keyed by the first device's code only; the parsed server list
                    // then serves every device in the list.
                    queryServer(type, devices.get(0).getDevCode());
                    tries++;
                }
            }else if(type == 1) { //USA
                while(!usaQueried && tries < 3) {
                    queryServer(type, devices.get(0).getDevCode());
                    tries++;
                }
            }
        }

        // The decision rests on the region flag, not on the init result. A flag set by an earlier
        // task lets this run continue even if initialisation failed this time.
        isOK = false;
        if(type == 0) { //SE
            if(seQueried) isOK = true;
        }else if(type == 1) { //USA
            if(usaQueried)isOK = true;
        }

        if(isOK) {

            LogUtil.logInfo("PushFCM", " isCheck : " + (isCheck == true ? "true":"false"));

            if (isCheck) {//确认是否已订阅

                // Only the first device is sent in the check; the reply's List, stored in
                // subscribedChannels, is then matched against every device in the list.
                int nCheckRet = checkSubscribe(devices.get(0), fcmToken, type);

                if(nCheckRet >= 0) {

                    // For each subscribed (code, channel) pair, a device is dropped when its code
                    // equals the key, its channel equals the value and its stored subscribe time
                    // is under 60 days old. Devices that match no pair stay and are subscribed
                    // below.
                    Iterator iterator = this.subscribedChannels.keySet().iterator();
                    while(iterator.hasNext()) {

                        if (devices.size() == 0)//list集合中的数据已经全部比对完成了
                            break;

                        String key = (String) iterator.next();
                        String value = this.subscribedChannels.get(key);

                        for (int i = 0; i < devices.size(); i++) {//遍历已订阅的设备列表
                            int eventCh = devices.get(i).getPushEventCH();

                            LogUtil.logInfo("PushFCM", " value :" + value + " , eventCh : " + eventCh);
                            // Comparing as a long first means a value above Integer.MAX_VALUE
                            // fails the test instead of making Integer.parseInt throw. Both parses
                            // still need the value to be numeric.
                            if (Long.parseLong(value) <= Integer.MAX_VALUE && Integer.parseInt(value) == eventCh && devices.get(i).getDevCode().equals(key)) {
                                // This is the same key that sendSubscribe writes on success, code
                                // + "fcm," + channel, and it holds epoch seconds.
                                long didSubscribeTime = PrefsUtil.getLong(devices.get(i).getDevCode() + "fcm," + eventCh);
                                long now = System.currentTimeMillis() / 1000;

                                LogUtil.logInfo("PushFCM", " DID:" + key + ", EventCH:" + eventCh + " 已訂閱 , didSubscribeTime : " + didSubscribeTime);
                                // 60 * 60 * 24 * 60 = 5,184,000 seconds. Example: a time stored 30
                                // days ago gives 2,592,000, below the limit, so the device is
                                // dropped. At 61 days the device stays and is subscribed again.
                                if (now - didSubscribeTime < 60 * 60 * 24 * 60) {//订阅未超60天
                                    LogUtil.logInfo("PushFCM", " DID:" + key + ", EventCH:" + eventCh + " 未超出订阅时限.");
                                    // Removing from devices also shrinks the list that the
                                    // subscribe loop below walks; i-- revisits the element shifted
                                    // into index i.
                                    devices.remove(i);
                                    i--;
                                }
                            }
                        }
                    }

                }else {
                    //WiPN_ChkSubscribe 错误
                    LogUtil.logError("PushFCM", " WiPN_ChkSubscribe fail, ret:" + nCheckRet + ", 请查看 NDT 错误码", true);
                }

            }else {
                // Without the server check only the local record decides: any device whose stored
                // time is within 60 days is skipped.
                for (int i = 0; i < devices.size(); i++) { //遍歷設備列表,如果該設備已關注,則去掉這個設備
                    Device device = devices.get(i);
                    String code = device.getDevCode();
                    long didSubscribeTime = PrefsUtil.getLong(code + "fcm," + device.getPushEventCH());
                    LogUtil.logInfo("PushFCM", " DID:" + code + ", didSubscribeTime : " + didSubscribeTime);
                    long now = System.currentTimeMillis() / 1000;
                    if (now - didSubscribeTime < 60 * 60 * 24 * 60) {//订阅未超60天
                        LogUtil.logInfo("PushFCM", " DID:" + code + ", EventCH:" + device.getPushEventCH() + " 未超出订阅时限.");
                        devices.remove(i);
                        i--;
                    }
                }
            }

            //订阅
            for (int i = 0; i < devices.size(); i++) //遍歷要訂閱事件的設備列表,訂閱需要訂閱的設備
                sendSubscribe(devices.get(i), type);

        }
        // The pause holds the executor for one second after each subscribe task, so the next
        // queued task starts no sooner.
        SystemClock.sleep(1000);
    }

    /**
     * Carries one device and its region type to sendUnsubscribe on the executor thread.
     */
    private class UnsubscribeTask implements Runnable {
        private Device device;
        private int type;
        private UnsubscribeTask(Device device, int type) {
            this.device = device;
            this.type = type;
        }
        @Override
        public void run() {
            sendUnsubscribe(device, type);
        }
    }

    /**
     * Fetches and parses the server list for one region. sendQuery returns the send handle, not
     * the receive result, so success is judged from the stored response: Subs= must appear after
     * index 0. A missing marker, including in the empty initial response, logs and sleeps 100 ms
     * without setting the flag, so doSubscribe's loop may try again.
     */
    private void queryServer(int serverType, String did) {

        int nRet;

        if(serverType == 0) {//SE
            // The query goes to the fixed server arrays in SerialKeys. Later subscribe, check and
            // unsubscribe requests use the lists parsed from its reply instead.
            nRet = sendQuery(did, SerialKeys.primarySerials, serverType, "YOUR_PPCS_INIT_STRING_SE", "YOUR_PPCS_KEY_SE");
        }else if(serverType == 1) {//USA
            nRet = sendQuery(did, SerialKeys.secondarySerials, serverType, "YOUR_PPCS_INIT_STRING_USA", "YOUR_PPCS_KEY_USA");
        }else {
            nRet = -1;
        }

        if(nRet >= 0) {
            String queryResponse = "";

            if(serverType == 0) queryResponse = seResponse;
            else if(serverType == 1) queryResponse = usaResponse;

            int nSplitIndex = queryResponse.indexOf("Subs=");
            if(nSplitIndex <= 0) {
                LogUtil.logError("PushFCM", "WiPN_QueryByServer fail, ret:" + nRet + ", 请查看错误码" + "QSResponse ： " + queryResponse, true);
                SystemClock.sleep(100);

            } else {//解析查询结果

                // Parsing runs before the flag is set, so an exception inside parseSubsResponse
                // leaves the flag false.
                parseSubsResponse(serverType, queryResponse);
                if(serverType == 0) { //SE
                    seQueried = true;
                }else if(serverType == 1) { //USA
                    usaQueried = true;
                }
            }

        } else {
            LogUtil.logError("PushFCM","WiPN_QueryByServer fail, ret:" + nRet + ", 请查看错误码", true);
            SystemClock.sleep(100);
        }
    }

    /**
     * Sends Subscribe for one device in up to 3 rounds 200 ms apart; each round walks all known
     * servers of the region, starting just past a random index. The first RET=OK reply closes the
     * handle, stores the current epoch seconds under code + "fcm," + channel and returns. That key
     * is the one doSubscribe reads. Any other outcome moves on to the next server.
     */
    private void sendSubscribe(Device device, int serverType) {

        String didString = device.getDevCode();
        int nCh = device.getPushEventCH();

        LogUtil.logInfo("PushFCM", "sendScribeCmd"+ "  DID:" + didString + ", EventCH:" + nCh);

        int nSubTime = 0;
        int nSubscribeRetryTimes = 3;

        do {
            final int RECV_BUFFERSIZE = 1280;
            byte PPCS_Key[] = null;
            String[] servers = null;
                if(serverType == 0) { //SE
                    servers = seServers;
                    PPCS_Key = "YOUR_AES_KEY_SE".getBytes();
                }else if(serverType == 1){ //USA
                    servers = usaServers;
                    PPCS_Key = "YOUR_AES_KEY_USA".getBytes();
                }

            // The whole 1280-byte send buffer is transmitted whatever the request length. The
            // lengths are passed to the API as one-element arrays.
            byte[] bySendBuf = new byte[RECV_BUFFERSIZE];
            byte[] byRecvBuf = new byte[RECV_BUFFERSIZE];
            byte[] byParseBuf = new byte[RECV_BUFFERSIZE];
            Arrays.fill(bySendBuf, (byte) 0);
            Arrays.fill(byRecvBuf, (byte) 0);
            Arrays.fill(byParseBuf, (byte) 0);

            int[] nLenEn = new int[1];
            int[] nLenDe = new int[1];
            nLenEn[0] = bySendBuf.length;
            nLenDe[0] = byRecvBuf.length;

            // Fields are key=value pairs each ending in '&'. UTCT is appended for each server
            // inside the loop, so every attempt carries a fresh time.
            String subString = "DID=" + didString + "&" + "CH=" + nCh + "&" + "AG=" + appGroup + "&" + "APP=Welleren&INFO=" +fcmToken+"&ACT=Subscribe&";

            LogUtil.logInfo("PushFCM", subString);
            int serverIndex = 0;
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            int serverCount=0;
            long utct = 0;
            if(serverType == 0) { //SE
                utct = seServerTime;
                servers = seServers;
                serverCount =  seServerCount;
            }else if(serverType == 1){ //USA
                utct = usaServerTime;
                servers = usaServers;
                serverCount =  usaServerCount;
            }

            if (serverCount != 0) {
                // Masking the sign bit keeps the modulus non-negative. Example: nextInt() = -5
                // masks to 2147483643, which % 3 gives 0, and the increment below then tries
                // indices 1, 2 and 0. With a count of 0 the loop below never runs and the round
                // only logs failure.
                serverIndex = (random.nextInt() & 0x7FFFFFFF) % serverCount;
            }

            int m=0;
            for (m = 0; m < serverCount; m++) {
                try {

                    LogUtil.logInfo("PushFCM", utct+"   "+lastRecvTime);
                    // UTCT estimates the server's current clock as the last parsed server time
                    // plus the whole seconds since the last receive. Example: server time 4096 and
                    // a receive 30 s ago give 4126, sent as UTCT=0x101e&.
                    String send_data = subString+"UTCT=0x"+ Long.toHexString(utct + ((System.currentTimeMillis() - lastRecvTime) / 1000)) +"&";
                    LogUtil.logInfo("PushFCM", send_data);
                    if(serverType == 0) { //SE
                        SerialKeys.ndtHelper.encrypt(PPCS_Key, send_data.getBytes(), bySendBuf, nLenEn[0]);
                    }else if(serverType == 1){ //USA
                        SerialKeys.ndtHelper.encrypt(PPCS_Key, send_data.getBytes(), bySendBuf, nLenEn[0]);
                    }

                    // Because the index advances before the send, the randomly chosen start index
                    // itself is tried last in the round.
                    serverIndex++;
                    serverIndex = (serverIndex % serverCount);
                    if(serverType == 0) { //SE
                        sendHandle = NDT_API.NDT_PPCS_SendToByServer(servers[serverIndex], bySendBuf, bySendBuf.length, 1, "YOUR_PPCS_INIT_STRING_SE", "YOUR_PPCS_KEY_SE");
                    }else if(serverType == 1){ //USA
                        sendHandle = NDT_API.NDT_PPCS_SendToByServer(servers[serverIndex], bySendBuf, bySendBuf.length, 1, "YOUR_PPCS_INIT_STRING_USA", "YOUR_PPCS_KEY_USA");
                    }

                    if (sendHandle >= 0) {

                        // Loops on the same handle with a 5 s receive timeout. A reply that parses
                        // without error ends the loop. Codes -27, -29 and -3 retry until
                        // recvErrorCount reaches 3, and any other code ends the loop at once. An
                        // exception is printed and the receive is repeated.
                        while (true) {
                            try {
                                int ret = NDT_API.NDT_PPCS_RecvFrom(sendHandle, byRecvBuf, nLenDe, 5000);
                                if (ret == 0) {//成功收到订阅服务器的响应
                                    lastRecvTime = System.currentTimeMillis();
                                    if(serverType == 0) {//SE
                                        SerialKeys.ndtHelper.decrypt(PPCS_Key, byRecvBuf, byParseBuf, byParseBuf.length);
                                    }else if(serverType == 1){//USA
                                        SerialKeys.ndtHelper.decrypt(PPCS_Key, byRecvBuf, byParseBuf, byParseBuf.length);
                                    }
                                    // The string spans the whole decoded buffer, so fields are
                                    // found by markers: UTCT is read up to the last '&', and RET
                                    // from its marker up to the first '&'. Example:
                                    // "RET=OK&UTCT=0x101e&" gives server time 0x101e = 4126 and
                                    // the result OK.
                                    lastResponse = new String(byParseBuf);//响应内容
                                    LogUtil.logInfo("PushFCM", lastResponse);
                                    String headString = "UTCT=";
                                    int nUtctIndex = lastResponse.indexOf(headString);
                                    int nUtctTailIndex = lastResponse.lastIndexOf("&");
                                    String utctString = lastResponse.substring(nUtctIndex + headString.length(), nUtctTailIndex);
                                    LogUtil.logInfo("PushFCM", utctString);
                                    if(serverType == 0) { //SE
                                        // substring(2) drops the 0x prefix before the hex parse;
                                        // the new time feeds the UTCT of the next request.
                                        seServerTime = Long.parseLong(utctString.substring(2), 16);
                                    }else if(serverType == 1){ //USA
                                        usaServerTime = Long.parseLong(utctString.substring(2), 16);
                                    }

                                    headString = "RET=";
                                    nUtctIndex = lastResponse.indexOf(headString);
                                    nUtctTailIndex = lastResponse.indexOf("&");
                                    utctString = lastResponse.substring(nUtctIndex + headString.length(), nUtctTailIndex);
                                    LogUtil.logInfo("PushFCM", "str = " + utctString);

                                    if (utctString.equals("OK")) {//订阅成功
                                        LogUtil.logInfo("PushFCM", " DID:" + didString + ", EventCH:" + nCh + " 订阅成功.");
                                        NDT_API.NDT_PPCS_CloseHandle(sendHandle);
                                        // Stored in seconds to match the 60-day comparison in
                                        // doSubscribe.
                                        PrefsUtil.putLong(didString + "fcm" + "," + nCh, System.currentTimeMillis() / 1000);
                                        recvErrorCount = 0;
                                        return;

                                    } else {//订阅失败
                                        LogUtil.logError("PushFCM", " DID:" + didString + ", EventCH:" + nCh + " 订阅失败！请看下面错误原因." + lastResponse, true);
                                    }
                                    recvErrorCount = 0;
                                    break;

                                } else {

                                    if (ret == -27 || ret == -29 || ret == -3) {
                                        if (++recvErrorCount == 3) {
                                            recvErrorCount = 0;
                                            break;
                                        }
                                    } else {
                                        recvErrorCount = 0;//重置重试次数
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached after any non-OK outcome; the OK path closes the handle itself
                        // before returning.
                        NDT_API.NDT_PPCS_CloseHandle(sendHandle);
                    }
                    else {
                        LogUtil.logInfo("PushFCM", " Subscribe SendTo Fail,SubHandle = " + sendHandle);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            // The for loop has no break of its own, so reaching this check means every server in
            // the round was tried without an OK reply.
            if (m == serverCount) {
                LogUtil.logError("PushFCM", didString + " 订阅失败！", true);
            }

            SystemClock.sleep(200);

        } while (++nSubTime < nSubscribeRetryTimes);
    }

    /**
     * Clears the local subscribe record first, so a later doSubscribe finds no recent time for
     * this device even if no server confirms. It then initialises NDT up to 3 times and returns if
     * all attempts fail. Otherwise it sends UnSubscribe in up to 3 rounds, like sendSubscribe, and
     * returns on the first RET=OK.
     */
    private void sendUnsubscribe(Device device, int serverType){

        String strAG = "FCM";

        String didString = device.getDevCode();
        int nCh =  device.getPushEventCH();

        LogUtil.logInfo("PushFCM", "UnSubscribe"+ "  DID:" + didString + ", EventCH:" + nCh);

        // Channel 0 also clears the key without the channel suffix, code + "fcm".
        if(nCh == 0)
            PrefsUtil.remove(didString + "fcm");

        PrefsUtil.remove(didString + "fcm" + "," + nCh);


        int tries = 0;
        boolean isOK = false;

        while(!isOK && tries < 3) {
            int ret = NDT_API.NDT_PPCS_Initialize("YOUR_PPCS_INIT_STRING_SE", 0, null, "YOUR_PPCS_KEY_SE");
            if(ret == 0 || ret == -1) {
                isOK = true;
                LogUtil.logInfo("PushFCM", "NDT_PPCS_Initialize Success");
            }else {
                LogUtil.logError("PushFCM", "NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码", true);
                SystemClock.sleep(100);
            }
            tries++;
        }

        if(!isOK)
            return;

        int retrys = 0;

        do{

            final int RECV_BUFFERSIZE = 1280;
            byte PPCS_Key[] = null;
            String[] servers = null;

                    if(serverType == 0) { //SE
                        servers = seServers;
                        PPCS_Key = "YOUR_AES_KEY_SE".getBytes();
                    }else if(serverType == 1){ //USA
                        servers = usaServers;
                        PPCS_Key = "YOUR_AES_KEY_USA".getBytes();
                    }

            byte[] bySendBuf = new byte[RECV_BUFFERSIZE];
            byte[] byRecvBuf = new byte[RECV_BUFFERSIZE];
            byte[] byParseBuf = new byte[RECV_BUFFERSIZE];
            Arrays.fill(bySendBuf, (byte) 0);
            Arrays.fill(byRecvBuf, (byte) 0);
            Arrays.fill(byParseBuf, (byte) 0);

            int[] nLenEn = new int[1];
            int[] nLenDe = new int[1];
            nLenEn[0] = bySendBuf.length;
            nLenDe[0] = byRecvBuf.length;

            // ACT=UnSubscribe is appended after the per-attempt UTCT field here, while Subscribe
            // places ACT before it.
            String subString = "DID=" + didString + "&" + "CH=" + nCh + "&" + "AG=" + strAG + "&" + "APP=Welleren&INFO="+fcmToken+"&";

            LogUtil.logInfo("PushFCM", "WiPN_UnSubscribe, Cmd:" + subString);
            int serverIndex = 0;
            Random random = new Random();

            random.setSeed(System.currentTimeMillis());
            int serverCount=0;
            long utct = 0;

                    // The clock and count come from the last query or reply for this region. A
                    // count of 0 means no server is tried and the round only logs failure.
                    if(serverType == 0) { //SE
                        servers = seServers;
                        PPCS_Key = "YOUR_AES_KEY_SE".getBytes();
                        utct = seServerTime;
                        serverCount = seServerCount;
                    }else if(serverType == 1){ //USA
                        servers = usaServers;
                        PPCS_Key = "YOUR_AES_KEY_USA".getBytes();
                        utct = usaServerTime;
                        serverCount = usaServerCount;
                    }

            if (serverCount != 0) {
                serverIndex = (random.nextInt() & 0x7FFFFFFF) % serverCount;
            }

            int m=0;
            for (m = 0; m < serverCount; m++) {
                try {

                    // Same UTCT estimate as in sendSubscribe, recomputed for each server attempt.
                    String send_data = subString+"UTCT=0x"+ Long.toHexString(utct + ((System.currentTimeMillis() - lastRecvTime) / 1000)) +"&ACT=UnSubscribe&";
                    if(serverType == 0) { //SE
                        SerialKeys.ndtHelper.encrypt(PPCS_Key, send_data.getBytes(), bySendBuf, nLenEn[0]);
                    }else if(serverType == 1){ //USA
                        SerialKeys.ndtHelper.encrypt(PPCS_Key, send_data.getBytes(), bySendBuf, nLenEn[0]);
                    }

                    serverIndex++;
                    serverIndex = (serverIndex % serverCount);
                    if(serverType == 0) { //SE
                        sendHandle = NDT_API.NDT_PPCS_SendToByServer(servers[serverIndex], bySendBuf, bySendBuf.length, 1, "YOUR_PPCS_INIT_STRING_SE", "YOUR_PPCS_KEY_SE");
                    }else if(serverType == 1){ //USA
                        sendHandle = NDT_API.NDT_PPCS_SendToByServer(servers[serverIndex], bySendBuf, bySendBuf.length, 1, "YOUR_PPCS_INIT_STRING_USA", "YOUR_PPCS_KEY_USA");
                    }

                    if (sendHandle >= 0) {

                        int ret;

                        // Follows the same receive rules as sendSubscribe: a parsed reply ends the
                        // loop, -27, -29 and -3 retry up to 3 times, other codes stop, and
                        // exceptions repeat the receive.
                        while (true) {

                            try {
                                ret = NDT_API.NDT_PPCS_RecvFrom(sendHandle, byRecvBuf, nLenDe, 5000);

                                if (ret == 0) {
                                    lastRecvTime = System.currentTimeMillis();
                                    if(serverType == 0) { //SE
                                        SerialKeys.ndtHelper.decrypt(PPCS_Key, byRecvBuf, byParseBuf, byParseBuf.length);
                                    }else if(serverType == 1){ //USA
                                        SerialKeys.ndtHelper.decrypt(PPCS_Key, byRecvBuf, byParseBuf, byParseBuf.length);
                                    }
                                    lastResponse = new String(byParseBuf);
                                    LogUtil.logInfo("PushFCM", lastResponse);
                                    String headString = "UTCT=";
                                    int nUtctIndex = lastResponse.indexOf(headString);
                                    int nUtctTailIndex = lastResponse.lastIndexOf("&");
                                    String utctString = lastResponse.substring(nUtctIndex + headString.length(), nUtctTailIndex);
                                    LogUtil.logInfo("PushFCM", utctString);
                                    if(serverType == 0) { //SE
                                        seServerTime = Long.parseLong(utctString.substring(2), 16);
                                    }else if(serverType == 1){ //USA
                                        usaServerTime = Long.parseLong(utctString.substring(2), 16);
                                    }

                                    headString = "RET=";
                                    nUtctIndex = lastResponse.indexOf(headString);
                                    nUtctTailIndex = lastResponse.indexOf("&");
                                    LogUtil.logInfo("PushFCM", "Start : " + nUtctIndex);
                                    LogUtil.logInfo("PushFCM", "end : " + nUtctTailIndex);
                                    utctString = lastResponse.substring(nUtctIndex + headString.length(), nUtctTailIndex);
                                    LogUtil.logInfo("PushFCM", " str = " + utctString);

                                    // Success only closes the handle and returns; nothing is
                                    // written, since the local record was already removed at the
                                    // start.
                                    if (utctString.equals("OK")) {
                                        LogUtil.logInfo("PushFCM", " DID:" + didString + ", EventCH:" + nCh + " 取消订阅成功.");
                                        NDT_API.NDT_PPCS_CloseHandle(sendHandle);
                                        recvErrorCount = 0;
                                        return;
                                    } else {
                                        LogUtil.logError("PushFCM", "DID:" + didString + ", EventCH:" + nCh + " 取消订阅失败." + lastResponse, true);
                                    }
                                    recvErrorCount = 0;
                                    break;

                                } else if (ret == -27 || ret == -29 || ret == -3) {
                                    if (++recvErrorCount == 3) {
                                        recvErrorCount = 0;
                                        break;
                                    }

                                } else {
                                    recvErrorCount = 0;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Closes the handle after a failed or non-OK exchange before the next
                        // server is tried.
                        NDT_API.NDT_PPCS_CloseHandle(sendHandle);
                    }
                    else {
                        LogUtil.logError("PushFCM", " UnSubscribe SendTo Fail,UnSubHandle = " + sendHandle, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            // As in sendSubscribe, this is reached only after all servers in the round were tried.
            if (m == serverCount) {

                LogUtil.logError("PushFCM", " 取消订阅失败！", true);
            }
            SystemClock.sleep(200);

        } while (++retrys < 3);
    }

    /**
     * Sends the encrypted "DID=...&" query to the given server array and stores the decoded reply
     * in seResponse or usaResponse. It returns the last send handle, which is non-negative once
     * any send succeeded, even when no reply arrived. The handle is closed before returning.
     */
    private int sendQuery(String did, String[] servers, int serverType, String authKey, String aesKey) {

        // Reset so the loop below starts in its send phase.
        queryHandle = -1;
        // The query buffer is 256 bytes, smaller than the 1280 used for other requests, and is
        // sent whole.
        byte bySendBuf[] = new byte[256];
        Arrays.fill(bySendBuf, (byte) 0);
        String send_cmd = "DID=" + did + "&";
        if(serverType == 0) { //SE
            SerialKeys.ndtHelper.encrypt("YOUR_AES_KEY_SE".getBytes(), send_cmd.getBytes(), bySendBuf, bySendBuf.length);
        }else if(serverType == 1){ //USA
            SerialKeys.ndtHelper.encrypt("YOUR_AES_KEY_USA".getBytes(), send_cmd.getBytes(), bySendBuf, bySendBuf.length);
        }

        int serverIndex = 0;
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int retrytimes = 0;
        // servers must not be empty, since its length is the modulus here.
        serverIndex = (random.nextInt() & 0x7FFFFFFF) % servers.length;


        // Each pass either tries the send on servers in turn until one returns a handle, or, once
        // a handle exists, waits up to 10 s for the reply. retrytimes rises after every pass and
        // also on -27, -29 or -3. Trace: a send pass leaves it at 1; a receive that returns -27
        // then raises it to 2 and 3, so the loop ends after that single receive.
        do {
            try {
                if(queryHandle < 0) {// 轮询服务器列表试错
                    for (int k = 0; k < servers.length; k++)
                    {
                        serverIndex++;
                        serverIndex = (serverIndex % servers.length);
                        queryHandle = NDT_API.NDT_PPCS_SendToByServer(servers[serverIndex], bySendBuf, bySendBuf.length, 1, authKey, aesKey);
                        LogUtil.logError("PushFCM", String.format(Locale.getDefault(), "WiPN_QueryByServer NDT_API.NDT_PPCS_SendToByServer(%s, Enc, %d, %d, %s, %s); , QueryHandle : %d",
                                servers[serverIndex], bySendBuf.length, 1, "***", "***", queryHandle), false);

                        if (queryHandle >= 0) {
                            break;
                        }
                    }
                }
                else {
                    LogUtil.logInfo("PushFCM", " 查询中...");
                    LogUtil.logInfo("PushFCM", " NDT_PPCS_SendTo() ret = " + queryHandle);
                    byte[] byRecvBuf = new byte[1280];
                    byte[] byParseBuf = new byte[1280];
                    int[] nLenDe = new int[1];
                    Arrays.fill(byRecvBuf, (byte) 0);
                    nLenDe[0] = byRecvBuf.length;

                    int ret = NDT_API.NDT_PPCS_RecvFrom(queryHandle, byRecvBuf, nLenDe, 10000);

                    if (ret == 0) {

                        lastRecvTime = System.currentTimeMillis();
                        if(serverType == 0) {
                            SerialKeys.ndtHelper.decrypt("YOUR_AES_KEY_SE".getBytes(), byRecvBuf, byParseBuf, byParseBuf.length);
                            seResponse = new String(byParseBuf);
                            LogUtil.logInfo("PushFCM", "QSTOSEEResponse:" + seResponse);
                            LogUtil.logInfo("PushFCM", "WiPN Query Success");
                        }else if(serverType == 1) {
                            SerialKeys.ndtHelper.decrypt("YOUR_AES_KEY_USA".getBytes(), byRecvBuf, byParseBuf, byParseBuf.length);
                            usaResponse = new String(byParseBuf);
                            LogUtil.logInfo("PushFCM", "QSTOUSAResponse:" + usaResponse);
                            LogUtil.logInfo("PushFCM", "WiPN Query Success");
                        }
                        break;
                    }
                    else if (ret == -27 || ret == -29 || ret == -3) {
                        if (++retrytimes == 3) {
                            LogUtil.logError("PushFCM", " Query Fail! ret = " + ret, true);
                            break;
                        }
                    }
                    else if (-36 == ret) {
                        LogUtil.logInfo("PushFCM", "QueryServer already call CloseHandle().");
                        break;
                    }
                    else {
                        retrytimes = 0;
                        LogUtil.logError("PushFCM", " Query Fail! ret = " + ret, true);
                        break;
                    }
                }
                retrytimes++;
                SystemClock.sleep(200);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } while (retrytimes < 3);

        // Called on every exit, including when no send succeeded and the handle is still -1.
        NDT_API.NDT_PPCS_CloseHandle(queryHandle);
        return queryHandle;
    }

    /**
     * Asks one server which channels the token is subscribed for, using the first device's code
     * and channel. On a parsed reply it rebuilds subscribedChannels and returns 0. Otherwise it
     * returns the most recent RecvFrom result, or 0 when no receive happened because the count was
     * 0 or every send failed. doSubscribe treats any value of 0 or more as success.
     */
    private int checkSubscribe(Device device, String token, int serverType) {

        int retValue = 0;
        String strAG = "FCM";

        final int RECV_BUFFERSIZE = 1280;
        byte PPCS_Key[] = null;

        byte[] bySendBuf = new byte[RECV_BUFFERSIZE];
        byte[] byRecvBuf = new byte[RECV_BUFFERSIZE];
        byte[] byParseBuf = new byte[RECV_BUFFERSIZE];
        Arrays.fill(bySendBuf, (byte) 0);
        Arrays.fill(byRecvBuf, (byte) 0);
        Arrays.fill(byParseBuf, (byte) 0);

        int[] nLenEn = new int[1];
        int[] nLenDe = new int[1];
        nLenEn[0] = bySendBuf.length;
        nLenDe[0] = byRecvBuf.length;

        String subString = "DID=" + device.getDevCode() + "&" + "CH=" + device.getPushEventCH() + "&" + "AG=" + strAG + "&" + "APP=Welleren&INFO="+token+"&ACT=ChkSubscribe&";

        LogUtil.logInfo("PushFCM", subString);
        int serverIndex = 0;
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int m;

        String[] serList = null;
        int serListNum = 0;
        long utctNum = 0;

                if(serverType == 0) { //SE
                    PPCS_Key = "YOUR_AES_KEY_SE".getBytes();
                    serList = seServers;
                    serListNum = seServerCount;
                    utctNum = seServerTime;
                }else if(serverType == 1){ //USA
                    PPCS_Key = "YOUR_AES_KEY_USA".getBytes();
                    serList = usaServers;
                    serListNum = usaServerCount;
                    utctNum = usaServerTime;
                }

        if (serListNum != 0) {
            serverIndex = (random.nextInt() & 0x7FFFFFFF) % serListNum;
        }
        for (m = 0; m < serListNum; m++) {
            try {
                String send_data = subString + "UTCT=0x" + Long.toHexString(utctNum + ((System.currentTimeMillis() - lastRecvTime) / 1000)) + "&";
                LogUtil.logInfo("PushFCM", send_data);
                if(serverType == 0) { //SE
                    SerialKeys.ndtHelper.encrypt(PPCS_Key, send_data.getBytes(), bySendBuf, nLenEn[0]);
                }else if(serverType == 1){ //USA
                    SerialKeys.ndtHelper.encrypt(PPCS_Key, send_data.getBytes(), bySendBuf, nLenEn[0]);
                }

                serverIndex++;
                serverIndex = (serverIndex % serListNum);
                if(serverType == 0) { //SE
                    sendHandle = NDT_API.NDT_PPCS_SendToByServer(serList[serverIndex], bySendBuf, bySendBuf.length, 1, "YOUR_PPCS_INIT_STRING_SE", "YOUR_PPCS_KEY_SE");
                }else if(serverType == 1){ //USA
                    sendHandle = NDT_API.NDT_PPCS_SendToByServer(serList[serverIndex], bySendBuf, bySendBuf.length, 1, "YOUR_PPCS_INIT_STRING_USA", "YOUR_PPCS_KEY_USA");
                }

                LogUtil.logInfo("PushFCM", String.format(Locale.getDefault(), "WiPN_ChkSubscribe NDT_API.NDT_PPCS_SendTo(%s, Enc, %d, %d); , SubHandle : %d", serList[serverIndex], bySendBuf.length, 1, sendHandle));

                if (sendHandle >= 0) {

                    int ret;

                    while (true) {

                        try {
                            ret = NDT_API.NDT_PPCS_RecvFrom(sendHandle, byRecvBuf, nLenDe, 5000);
                            // Recording each receive result here gives the value returned when no
                            // server yields a parsed reply.
                            retValue = ret;
                            if (ret == 0) {
                                lastRecvTime = System.currentTimeMillis();
                                if(serverType == 0) { //SE
                                    SerialKeys.ndtHelper.decrypt(PPCS_Key, byRecvBuf, byParseBuf, byParseBuf.length);
                                }else if(serverType == 1){ //USA
                                    SerialKeys.ndtHelper.decrypt(PPCS_Key, byRecvBuf, byParseBuf, byParseBuf.length);
                                }
                                lastResponse = new String(byParseBuf);
                                LogUtil.logInfo("PushFCM", " resp:" + lastResponse);
                                String headString = "UTCT=";
                                int nUtctIndex = lastResponse.indexOf(headString);
                                int nUtctTailIndex = lastResponse.lastIndexOf("&");
                                String utctString = lastResponse.substring(nUtctIndex + headString.length(), nUtctTailIndex);
                                if(serverType == 0) { //SE
                                    seServerTime = Long.parseLong(utctString.substring(2), 16);
                                }else if(serverType == 1){ //USA
                                    usaServerTime = Long.parseLong(utctString.substring(2), 16);
                                }

                                // List is read from its marker up to the first '&', so it must be
                                // the first field. Example: "List=A:0,B:1&UTCT=0x5F&" yields {A=0,
                                // B=1}; entries without ':' are skipped.
                                headString = "List=";
                                nUtctIndex = lastResponse.indexOf(headString);
                                nUtctTailIndex = lastResponse.indexOf("&");
                                utctString = lastResponse.substring(nUtctIndex + headString.length(), nUtctTailIndex);
                                LogUtil.logInfo("PushFCM", "str = " + utctString);
                                String entries[] = utctString.split(",");
                                // Cleared only after a reply has been decoded, so the previous
                                // entries survive a failed check.
                                subscribedChannels.clear();
                                for (String item : entries) {
                                    String[] pair = item.split(":");
                                    if(pair.length > 1) {
                                        subscribedChannels.put(pair[0], pair[1]);
                                        System.out.println(pair[0] + ":" + pair[1]);
                                    }
                                }

                                NDT_API.NDT_PPCS_CloseHandle(sendHandle);
                                return 0;

                            } else {

                                if (ret == -27 || ret == -29 || ret == -3) {
                                    if (++recvErrorCount == 3) {
                                        recvErrorCount = 0;
                                        break;
                                    }

                                } else {
                                    recvErrorCount = 0;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    NDT_API.NDT_PPCS_CloseHandle(sendHandle);

                } else {
                    LogUtil.logError("PushFCM", " ChkSubscribe SendTo Fail,DID=" + serList[serverIndex] + "SubHandle = " + sendHandle, true);
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

        }
        // The loop has no break, so this runs whenever no server returned a parsed reply.
        if (m == serListNum) {
            LogUtil.logError("PushFCM", " ChkSubscribe 失败！", true);
        }

        return retValue;
    }

    /**
     * Splits a query reply into the region's server count, server list and clock. Example: for
     * "Subs=2,A,B&UTCT=0x5F&", the text between '=' and the first ',' gives count 2. The text from
     * after that comma to one character before UTCT= gives "A,B", split into [A, B]. The UTCT
     * value up to the last '&' gives 0x5F = 95.
     */
    private void parseSubsResponse(int serverType, String queryResponse) {
        LogUtil.logInfo("PushFCM", "Split_String:" + queryResponse);
        String subsString = queryResponse.substring(queryResponse.indexOf("Subs="));
        LogUtil.logInfo("PushFCM", " SubscribeServerString = " + subsString);
        int nHeadIndex = subsString.indexOf("=");
        int nTailIndex = subsString.indexOf(",");
        String countText = subsString.substring(nHeadIndex + 1, nTailIndex);
        // A non-numeric count makes Integer.valueOf throw NumberFormatException, which leaves
        // queryServer's flag unset.
        int subNum = Integer.valueOf(countText);

        if(serverType == 0) {
            seServerCount = subNum;
        }else if(serverType == 1) {
            usaServerCount = subNum;
        }
        LogUtil.logInfo("PushFCM", " SubNum = " + subNum);

        nHeadIndex = queryResponse.indexOf("UTCT=");
        // The -1 drops the single separator character just before UTCT=.
        String subDidString = subsString.substring(nTailIndex + 1, subsString.indexOf("UTCT=") - 1);
        LogUtil.logInfo("PushFCM", "subDidString = " + subDidString);

         if(serverType == 0) {
            seServers = subDidString.split(",");
        }else if(serverType == 1) {
            usaServers = subDidString.split(",");
        }

        // nHeadIndex was taken from the full reply, so the UTCT value is cut from queryResponse
        // rather than subsString; +5 skips "UTCT=".
        nTailIndex = queryResponse.lastIndexOf("&");
        subDidString = queryResponse.substring(nHeadIndex + 5, nTailIndex);
        LogUtil.logInfo("PushFCM", " UTCT:" + subDidString);

        if(serverType == 0) {
            seServerTime = Long.valueOf(subDidString.substring(2), 16);
        }else if(serverType == 1) {
            usaServerTime = Long.valueOf(subDidString.substring(2), 16);
        }
    }
}
