/*
 * Drives one native player handle to reach a remote camera device over P2P, either directly or by
 * first waking it through a relay, and then offers live video, audio and intercom, playback and
 * download of recorded clips, settings writes and status queries. Outcomes reach the app as
 * DeviceRecord events on the default EventBus, told apart by the number passed to the DeviceRecord
 * constructor, while boolean and int returns give some calls a synchronous answer. Connecting and
 * the list, auth and status queries run on a single-thread executor; play, config and upgrade
 * calls block the caller. Almost every operation needs a nonzero handle and the CONNECTED state,
 * which only the connect thread sets. disConnect() and destroy() set their flags under mLock, and
 * the connect thread checks those flags under the same lock before tearing down or posting. Public
 * callback methods forward player events as further DeviceRecord posts.
 */
package com.bellaLio;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Surface;

import com.welleren.smarthome.R;
import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one player handle from construction until destroy(); once destroy() has
 * zeroed mPlayerHandler, every method guarded by mPlayerHandler != 0 falls into its not-connected
 * branch, which for the query methods still posts a reply event.
 */
public class DoorBell {

    /**
     * CONNECT_SUCC and CONNECT_FAILED are the levels of the DeviceRecord(1) that ends a connect
     * attempt, posted either by connectRunnable or directly by connect().
     */
    public static final int CONNECT_SUCC = 1;
    public static final int CONNECT_FAILED = 2;
    public static final int CONNECT_NOT_ONLINE = 3;
    /**
     * Native return codes compared against player results. ERROR_P2P_LOGIN_MAX_USERS,
     * ERROR_P2P_INVALID_SHARE_CODE and ERROR_P2P_MAX_VERIFY_USER can also become the level of
     * DeviceRecord(1) through connectEnd(); a login that returns ERROR_P2P_MAX_SESSION is reported
     * as ERROR_P2P_LOGIN_MAX_USERS.
     */
    public static final int ERROR_P2P_USER_NOT_AUTHEN = -101;
    public static final int ERROR_P2P_MAX_SESSION = -17;
    public static final int ERROR_P2P_LOGIN_MAX_USERS = -103;
    public static final int ERROR_P2P_HAVE_VERIFYED = -109;
    public static final int ERROR_P2P_INVALID_SHARE_CODE = -107;
    public static final int ERROR_P2P_MAX_SHARE_USER = -105;
    public static final int ERROR_P2P_MAX_VERIFY_USER = -106;
    /**
     * setExitFlag 使用的标志
     */
    public static final int P2P_FLAG_CONN_PRE_EXIT = 0x01;
    /**
     * The connect thread clears the flag with P2P_FLAG_NONE right after a successful login, and
     * playAbnormalCallback() raises P2P_FLAG_CONN_PRE_EXIT.
     */
    public static final int P2P_FLAG_NONE = 0x00;
    /**
     * 发送config通道，属性标识定义
     */
    public static final int P2P_ATTR_LB = 0x05;
    /**
     * setConfig() turns the attributes it knows into JSON keys, while getStatuByKey() sends any id
     * as {"attribute":n} with n in decimal, so P2P_WIFI_SIGNAL_STRENTH (0x16), which statuByJson()
     * uses for the RSSI query, goes out as {"attribute":22}.
     */
    public static final int P2P_ATTR_LPM = 0x06;
    public static final int P2P_ATTR_REC_ON = 0x09;
    public static final int P2P_ATTR_LED_ON = 0x0A;
    public static final int P2P_ATTR_PIR_ON = 0x0B;
    public static final int P2P_ATTR_LIGHT_SENS = 0x0C;
    public static final int P2P_ATTR_RING_VOL = 0x0D;
    public static final int P2P_ATTR_INTERCOM_VOL = 0x0E;
    public static final int P2P_ATTR_SCENE = 0x0F;
    public static final int P2P_ATTR_CLIENT = 0x11;
    public static final int P2P_ATTR_UTN_OPEN = 0x14;
    public static final int P2P_WIFI_SIGNAL_STRENTH = 0x16;
    /**
     * Both devices are set by the caller before connect(). A mDevice.sid of -1 selects a direct
     * connection; any other value makes connectRunnable log in to mRelay first, so mRelay must
     * then be set.
     */
    public Device mRelay;
    public Device mDevice;
    /**
     * TIME_OUT, SESSION_CLOSED_TIMEOUT and DEVICE_RETURN_WRONG_DATA are checked together by most
     * calls and usually turn into a DeviceRecord of type 13, while OTHER_PLAYING_LIVE and
     * OTHER_PLAYING_REC usually turn into type 15.
     */
    private static final int ERROR_P2P_TIME_OUT = -3;
    private static final int ERROR_P2P_SESSION_CLOSED_TIMEOUT = -13;
    private static final int ERROR_P2P_DEVICE_RETURN_WRONG_DATA = -25;
    private static final int ERROR_P2P_OTHER_PLAYING_LIVE = -116;
    private static final int ERROR_P2P_OTHER_PLAYING_REC = -115;
    private static final int ERROR_P2P_OTHER_INTERCOM = -117;
    private static final int ERROR_P2P_OPERATION_IS_FORBIDDEN = -119;
    private static final int ERROR_P2P_OPERATE_FAIL = -113;
    private static final int CONNECT_STATE_IDLE = 1;//空闲状态(连接断开/失败)
    private static final int CONNECT_STATE_CONNECTING = 2;//连接状态
    private static final int CONNECT_STATE_CONNECTED = 3;//连接成功
    public static final int POWER_STATE_UNKNOW = 0;
    public static final int POWER_STATE_NORMAL = 1;
    public static final int POWER_STATE_LOW_ALARM = 2;
    public static final int POWER_STATE_CHARGING = 3;
    public static final int POWER_STATE_CHARGEND = 4;
    public static final int POWER_STATE_WIRE = 5;
    private static final String TAG = "DoorBell";
    /**
     * 0 means there is no player, either because createPlayer returned 0 or because destroy()
     * released it; connect() checks it and posts CONNECT_FAILED at once when it is 0.
     */
    private int mPlayerHandler;
    /**
     * Set once by destroy() and never cleared, so after destroy() connect() returns at once and
     * the connect thread stops at its next innerConnectBreak() check.
     */
    private boolean isDestroy = false;
    /**
     * Set by disConnect() and cleared only when connectRunnable starts; it ends the retry loops in
     * innerConnect() and connectRunnable and suppresses the final connect event.
     */
    private boolean isStopConnect;
    public int mFrom;
    /**
     * Track which streams this object started, so a repeated start is only logged; stop calls
     * clear them, and a stop while not connected clears them without a native call.
     */
    private boolean isVideoStart, isAudioStart, isTalkingStart;
    /**
     * Guards pause, resume, seek and stop of clip playback; startRecPlay() sets it only on a
     * successful start and stopRecPlay() clears it.
     */
    private boolean isRecPlayStart;
    /**
     * Moves from IDLE to CONNECTING on the connect thread, and to CONNECTED only once login and
     * the status query succeed. disConnect(), connectEnd(), a failed attempt and a stop seen in
     * innerConnectBreak() put it back to IDLE.
     */
    private int mConnectState = CONNECT_STATE_IDLE;
    /**
     * Serializes the flag writes in disConnect() and destroy() with the connect thread's locked
     * teardowns and its final check-then-post, so a disConnect() cannot slip between the
     * isStopConnect check and the post.
     */
    private Lock mLock = new ReentrantLock();
    /**
     * One worker thread, so connect attempts and every queued query run one at a time in
     * submission order. destroy() shuts it down and sets it to null.
     */
    private ExecutorService mSingleExecutor = Executors.newSingleThreadExecutor();

    /**
     * The player receives this object along with from; a returned handle of 0 is kept and makes
     * connect() fail at once.
     */
    public DoorBell(int from) {
        mPlayerHandler = NativePlayer.createPlayer(this, from);
    }

    /**
     * Runs on mSingleExecutor. Each round calls innerConnect(), which makes up to 8 tries, and at
     * most two rounds run: the first failure sleeps 100 ms and retries, the second posts
     * CONNECT_FAILED. Success queries status, sets the device clock when deviceMode is 1, marks
     * CONNECTED and posts CONNECT_SUCC. A -2 from innerConnect() means connectEnd() already
     * posted, so the thread returns without a second post.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // The same guard as connect(), checked again because the state may change while the
            // task waits in the queue: two quick connect() calls both pass connect()'s check while
            // the state is IDLE, and the second task then finds CONNECTED and returns, or, if the
            // first attempt failed, tries again.
            if (mDevice == null || mConnectState == CONNECT_STATE_CONNECTING || mConnectState == CONNECT_STATE_CONNECTED || isDestroy)
                return;
            LogUtil.logError(TAG, "connecting", false);
            // Clears a stop left by an earlier disConnect(), which would otherwise end this
            // attempt before its first try.
            isStopConnect = false;
            int ret;
            int errorNum = 0;
            // One record is reused for every round, so the posted event carries the title of the
            // last failed step and the status of the last successful query; data lets receivers
            // tell which DoorBell it came from.
            DeviceRecord deviceRecord = new DeviceRecord(1);
            deviceRecord.data = DoorBell.this;
            do {
                mConnectState = CONNECT_STATE_CONNECTING;
                // A sid of -1 means a direct login to mDevice; any other value takes the relay
                // path below.
                if (mDevice.sid == -1) {
                    ret = innerConnect(mDevice, deviceRecord);
                    LogUtil.logInfo(TAG, "connect did : " + mDevice.devCode + " , ret : " + ret);
                    if (ret == -2)
                        return;
                } else {
                    // Relay path: log in to mRelay, wake mDevice by its code through the relay,
                    // close the relay session, then log in to mDevice on the same handle.
                    ret = innerConnect(mRelay, deviceRecord);
                    LogUtil.logInfo(TAG, " relay connect did : " + mRelay.devCode + " , ret : " + ret);
                    if (ret == -2)
                        return;
                    if (innerConnectBreak()) return;
                    if (ret == 0) {
                        // ret is replaced by the wake result, so a failed wake counts as a failed
                        // round even though the relay login succeeded.
                        ret = NativePlayer.wakeSubDevice(mPlayerHandler, mDevice.devCode);
                        LogUtil.logInfo(TAG, " wakeSubDevice did : " + mDevice.devCode + " , ret : " + ret);
                        // The relay session is closed before connecting to mDevice because both
                        // use the one handle; the lock keeps this teardown from interleaving with
                        // disConnect() or destroy().
                        mLock.lock();
                        NativePlayer.connectBreak(mPlayerHandler);
                        NativePlayer.disConnectPlayer(mPlayerHandler);
                        mLock.unlock();
                        if (ret == 0) {
                            ret = innerConnect(mDevice, deviceRecord);
                            LogUtil.logInfo(TAG, "connect did : " + mDevice.devCode + " , ret : " + ret);
                            if (ret == -2)
                                return;
                        } else {
                            // Only a failed wake records its own error string here; a failed relay
                            // connect leaves whatever title innerConnect() set.
                            deviceRecord.title = getErrorDidStr(mDevice.devCode, ret);
                        }
                    }
                }

                // A stop or destroy during the attempt must win over its result, so this check
                // comes before the state is marked CONNECTED.
                if (innerConnectBreak()) return;

                if (ret == 0) {//成功
                    // Called on the handle directly: setExitFlag() does nothing until CONNECTED.
                    NativePlayer.setExitFlag(mPlayerHandler, P2P_FLAG_NONE);
                    //连接成功后查询设备状态
                    statuByJson(deviceRecord, false);
                    // Uses mDevice.deviceMode, not the device_mode that statuByJson() stores in
                    // the record; the time is whole seconds since the epoch, so 1,234,567 ms
                    // becomes 1,234.
                    if (mDevice.deviceMode == 1) {
                        setDeviceTime((int) (System.currentTimeMillis() / 1000));
                    }
                    // CONNECTED is set only after the status query and clock write, so
                    // setExitFlag() and the other guarded methods stay inactive until here.
                    mConnectState = CONNECT_STATE_CONNECTED;
                    deviceRecord.level = CONNECT_SUCC;
                    errorNum = 0;
                } else {//连接失败
                    // Trace: a first failure gives errorNum 1, which tears down, sleeps and loops;
                    // a second failure gives 2, which exceeds 1 and breaks with CONNECT_FAILED. A
                    // success resets errorNum to 0, which ends the loop.
                    errorNum++;
                    LogUtil.logError(TAG, " errorNum : " + errorNum, true);
                    // The failed session is torn down before the retry so the next connectPlayer
                    // starts from a closed handle.
                    mLock.lock();
                    NativePlayer.connectBreak(mPlayerHandler);
                    NativePlayer.disConnectPlayer(mPlayerHandler);
                    mLock.unlock();
                    if (errorNum > 1) {
                        mConnectState = CONNECT_STATE_IDLE;
                        deviceRecord.level = CONNECT_FAILED;
                        LogUtil.logError(TAG, "errorNum : " + errorNum + " connect break;", false);
                        break;
                    }
                    SystemClock.sleep(100);
                }
            } while (errorNum > 0 && ret != 0 && !isStopConnect);
            // The check and the post share the lock, so a disConnect() or destroy() that completes
            // first always suppresses the event.
            mLock.lock();
            if (!isStopConnect && !isDestroy)
                EventBus.getDefault().post(deviceRecord);
            mLock.unlock();
        }
    };

    /**
     * Connection is asynchronous. The outcome arrives as DeviceRecord(1) with level CONNECT_SUCC,
     * CONNECT_FAILED or a P2P error code.
     */
    public void connect() {
        // When the handle is 0 the failure is posted synchronously on the caller's thread instead
        // of being queued.
        if (mDevice == null || mConnectState == CONNECT_STATE_CONNECTING || mConnectState == CONNECT_STATE_CONNECTED || isDestroy)
            return;
        if (mPlayerHandler != 0) {
            mSingleExecutor.execute(connectRunnable);
        } else {
            mConnectState = CONNECT_STATE_IDLE;
            DeviceRecord deviceRecord = new DeviceRecord(1);
            deviceRecord.data = this;
            deviceRecord.level = CONNECT_FAILED;
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * @param device 连接作为参数传入此函数，可以是門铃，也可以是中继
     * @return 0 成功，-1 失败，-2 连接已结束
     */
    private int innerConnect(Device device, DeviceRecord deviceRecord) {
        // Returns 0 on login, -1 after 8 failed tries or a stop, and -2 when connectEnd() has
        // already posted a final error that must not be retried. deviceRecord.title keeps the error
        // string of the last failed step.
        int count = 0;
        int ret = -1;
        // Each pass is one try and counts toward the limit of 8, whether it failed at connect,
        // login or authorization; a stop is seen only at the loop test or before login.
        while (count < 8 && ret != 0 && !isStopConnect) {
            ret = NativePlayer.connectPlayer(mPlayerHandler, device.devCode);
            LogUtil.logInfo(TAG, " connect ret ：" + ret + " count : " + count);
            if (ret == 0 && !isStopConnect) {
                // The same stored UUID is passed as both the first and last login argument and as
                // the last doAuth argument.
                String uuid = PrefsUtil.getString("UUID");
                ret = NativePlayer.login(mPlayerHandler, uuid, "1.0.0", uuid);
                LogUtil.logInfo(TAG, " login ret ：" + ret + " count : " + count);
                // Both limits are final: connectEnd() posts ERROR_P2P_LOGIN_MAX_USERS, and -2
                // stops the retries here and in connectRunnable.
                if (ret == ERROR_P2P_LOGIN_MAX_USERS || ret == ERROR_P2P_MAX_SESSION) {
                    connectEnd(device.devCode, deviceRecord, ERROR_P2P_LOGIN_MAX_USERS);
                    return -2;
                } else if (ret == ERROR_P2P_USER_NOT_AUTHEN) {
                    //用户未授权，需要授权
                    String didVerifyCode = PrefsUtil.getString(device.devCode);
                    LogUtil.logInfo(TAG, " didVerifyCode exists : " + (didVerifyCode != null && !didVerifyCode.equals("")));
                    // The verify code is stored in preferences under the device code itself;
                    // without one, authorization cannot be tried and the share-code error is
                    // posted as final.
                    if (didVerifyCode == null || didVerifyCode.equals("")) {
                        connectEnd(device.devCode, deviceRecord, ERROR_P2P_INVALID_SHARE_CODE);
                        return -2;
                    } else {
                        String userName, authCode;
                        // Two stored formats are read: a JSON object with "name" and "code", and,
                        // when parsing fails, a query-style string, e.g. "c=abc&d=1&n=user1&t=2"
                        // gives authCode "abc" and userName "user1".
                        try {
                            JSONObject jsonObject = new JSONObject(didVerifyCode);
                            userName = jsonObject.getString("name");
                            authCode = jsonObject.getString("code");
                        } catch (JSONException e) {
                            authCode = didVerifyCode.substring(didVerifyCode.indexOf("c=") + 2, didVerifyCode.indexOf("&d="));
                            userName = didVerifyCode.substring(didVerifyCode.indexOf("&n=") + 3, didVerifyCode.indexOf("&t="));
                        }
                        ret = NativePlayer.doAuth(mPlayerHandler, userName, authCode, uuid);
                        LogUtil.logInfo(TAG, " userName : " + userName + " , ret : " + ret);
                        // A device that reports the user as already verified is treated as logged
                        // in, so ret 0 ends the loop with success.
                        if (ret == ERROR_P2P_HAVE_VERIFYED) {
                            ret = 0;//已经验证过，此时认为成功
                        } else if (ret == ERROR_P2P_INVALID_SHARE_CODE) {
                            connectEnd(device.devCode, deviceRecord, ERROR_P2P_INVALID_SHARE_CODE);
                            return -2;
                        } else if (ret == ERROR_P2P_MAX_VERIFY_USER) {
                            connectEnd(device.devCode, deviceRecord, ERROR_P2P_MAX_VERIFY_USER);
                            return -2;
                        } else if (ret != 0) {//授权失败，断开后重连
                            NativePlayer.connectBreak(mPlayerHandler);
                            NativePlayer.disConnectPlayer(mPlayerHandler);
                        }
                    }
                } else if (ret != 0) {
                    // 登录过程异常，需要重连
                    NativePlayer.connectBreak(mPlayerHandler);
                    NativePlayer.disConnectPlayer(mPlayerHandler);
                }
            } else {
                // Only a failed connectPlayer stores an error string here; login and auth failures
                // that are retried leave the title unchanged.
                deviceRecord.title = getErrorDidStr(device.devCode, ret);
            }
            count++;
        }
        // Collapses every non-zero native code to -1. The specific code survives only in
        // deviceRecord.title.
        return ret == 0 ? 0 : -1;
    }

    /**
     * Ends the attempt for good: stores the error string, tears the session down, returns to IDLE
     * and posts the record itself with level errCode. Callers then return -2, so neither
     * innerConnect() nor connectRunnable posts a second time.
     */
    private void connectEnd(String did, DeviceRecord deviceRecord, int errCode) {
        deviceRecord.title = getErrorDidStr(did, errCode);
        NativePlayer.connectBreak(mPlayerHandler);
        NativePlayer.disConnectPlayer(mPlayerHandler);
        mConnectState = CONNECT_STATE_IDLE;
        deviceRecord.level = errCode;
        EventBus.getDefault().post(deviceRecord);
    }

    /**
     * Returns true when the connect thread must quit. A stop tears down the session and resets the
     * state; destroy only returns, since destroy() has already released the handle under the same
     * lock and zeroed mPlayerHandler.
     */
    private boolean innerConnectBreak() {
        mLock.lock();
        if (isStopConnect) {
            LogUtil.logError(TAG, " isStopConnect", false);
            NativePlayer.connectBreak(mPlayerHandler);
            NativePlayer.disConnectPlayer(mPlayerHandler);
            mConnectState = CONNECT_STATE_IDLE;
            mLock.unlock();
            return true;
        } else if (isDestroy) {
            mLock.unlock();
            return true;
        }
        mLock.unlock();
        return false;
    }

    /**
     * Builds the error string for a failed step. A code with three dash-separated parts keeps its
     * middle part, then the error code, then "A" or "B" when mDevice's code contains "TOSEE" or
     * "TOUSA": "AB-123456-CD" with ret -3 gives "123456-3". Any other code is used whole: "XYZ"
     * with -3 gives "XYZ-3".
     */
    private String getErrorDidStr(String deviceCode, int ret) {
        String[] parts = deviceCode.split("-");
        if (parts.length == 3) {
            String type = "";
            if (mDevice.devCode.contains("TOSEE")) {
                type = "A";
            } else if (mDevice.devCode.contains("TOUSA")) {
                type = "B";
            }
            return String.format(Locale.getDefault(), "%s%d%s", parts[1], ret, type);
        } else {
            return String.format(Locale.getDefault(), "%s%d", deviceCode, ret);
        }
    }

    public boolean isConnected() {
        return mConnectState == CONNECT_STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mConnectState == CONNECT_STATE_CONNECTING;
    }

    /**
     * Sets isStopConnect first so a connect in progress quits at its next check, then tears down
     * and marks IDLE, all under mLock. Returns the disConnectPlayer result; the connectBreak
     * result is only logged.
     */
    public int disConnect() {
        int ret;
        mLock.lock();
        isStopConnect = true;
        ret = NativePlayer.connectBreak(mPlayerHandler);
        LogUtil.logInfo(TAG, " ConnectBreak ,ret : " + ret);
        ret = NativePlayer.disConnectPlayer(mPlayerHandler);
        LogUtil.logInfo(TAG, " disConnectPlayer ,ret : " + ret);
        mConnectState = CONNECT_STATE_IDLE;
        mLock.unlock();
        return ret;
    }

    /**
     * Irreversible: sets isDestroy, stops the executor with shutdownNow(), which interrupts a
     * running task, and releases the handle, all under mLock so it cannot interleave with the
     * connect thread's locked teardowns or final post. Later queries check mPlayerHandler, now 0,
     * before reaching the nulled executor.
     */
    public void destroy() {
        mLock.lock();
        isDestroy = true;
        if (mSingleExecutor != null) {
            if (!mSingleExecutor.isShutdown()) {
                mSingleExecutor.shutdownNow();
                mSingleExecutor = null;
            }
        }
        if (mPlayerHandler != 0) {
            NativePlayer.destroy(mPlayerHandler);
            mPlayerHandler = 0;
            LogUtil.logInfo(TAG, " destroy");
        }
        mLock.unlock();
    }

    /**
     * 设置退出标志
     *
     * @param flag P2P_FLAG_NONE 或 P2P_FLAG_CONN_PRE_EXIT
     */
    public void setExitFlag(int flag) {
        // Does nothing unless CONNECTED, so during CONNECTING the connect thread calls the native
        // function directly, and playAbnormalCallback() raises the flag only on a connected
        // session.
        if (mPlayerHandler != 0 && isConnected()) {
            LogUtil.logInfo(TAG, "PPCS setExitFlag flag :  " + flag);
            NativePlayer.setExitFlag(mPlayerHandler, flag);
        }
    }

    public void adminLogin(String admin) {
        // Synchronous. It always posts DeviceRecord(2), with level -1 when not connected, and
        // otherwise with the native return code.
        DeviceRecord deviceRecord = new DeviceRecord(2);
        int ret;
        if (mPlayerHandler != 0 && isConnected()) {
            ret = NativePlayer.adminLogin(mPlayerHandler, admin);
            LogUtil.logError(TAG, " adminLogin , ret :" + ret, false);
            deviceRecord.level = ret;
            EventBus.getDefault().post(deviceRecord);
        } else {
            LogUtil.logError(TAG, "adminLogin --- not connected!", false);
            deviceRecord.level = -1;
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Runs on the executor and posts DeviceRecord(3): level is the native code, type becomes 15
     * when the operation is forbidden, and title holds the code only on success. Not connected
     * posts at once with level -1.
     */
    public void getAuthCode(final String username) {
        final DeviceRecord deviceRecord = new DeviceRecord(3);
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                byte[] authCode = new byte[128];
                int ret = NativePlayer.getAuthCode(mPlayerHandler, username, authCode);
                deviceRecord.level = ret;
                if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                    deviceRecord.type = 15;
                } else if (ret == 0) {
                    // trim() strips the unused tail of the buffer because zero bytes are
                    // characters below U+0020; if the player writes 6 bytes, the other 122 zeros
                    // of the 128-byte buffer are removed.
                    deviceRecord.title = new String(authCode).trim();
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "getAuthCode not connected!", false);
            deviceRecord.level = -1;
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * The executor runs one shared Runnable for this query, so repeated calls queue the same task
     * again.
     */
    public void getAuthUsers() {
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(getAuthUserRunnable);
        } else {
            LogUtil.logError(TAG, "getAuthUsers --- not connected!", false);
            // A not-connected reply carries no subtitle. Receivers must treat a null subtitle as
            // failure.
            DeviceRecord deviceRecord = new DeviceRecord(4);
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Posts DeviceRecord(4) without ever setting level; on success subtitle holds the trimmed list
     * from a 1024-byte buffer, and a forbidden operation sets type 15 instead.
     */
    private Runnable getAuthUserRunnable = new Runnable() {
        @Override
        public void run() {
            //获取认证用戶列表
            DeviceRecord deviceRecord = new DeviceRecord(4);
            byte[] userList = new byte[1024];
            int ret = NativePlayer.getAuthUser(mPlayerHandler, userList);
            LogUtil.logError(TAG, "getAuthUsers , ret : " + ret, false);
            if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                deviceRecord.type = 15;
            } else if (ret == 0) {
                deviceRecord.subtitle = new String(userList).trim();
            }
            EventBus.getDefault().post(deviceRecord);
        }
    };

    /**
     * Posts DeviceRecord(5) with level set to the native code and type 15 when forbidden; not
     * connected posts level -1 at once.
     */
    public void removeAuthUser(final String userName) {
        final DeviceRecord deviceRecord = new DeviceRecord(5);
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                int ret = NativePlayer.removeAuthUser(mPlayerHandler, userName);
                deviceRecord.level = ret;
                if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                    deviceRecord.type = 15;
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "removeAuthUser --- not connected!", false);
            deviceRecord.level = -1;
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Year list in a 10 KB buffer posted as DeviceRecord(8). Three outcomes: OTHER_PLAYING_* gives
     * type 15 with level and title unset; the TIME_OUT group gives type 13 and level -1; any other
     * code, failures included, sets level to it and title to the trimmed buffer, which is "" if
     * nothing was written.
     */
    public void getRecYearList() {
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                DeviceRecord deviceRecord = new DeviceRecord(8);
                byte[] yearList = new byte[10 * 1024];
                int ret = NativePlayer.getRecYearList(mPlayerHandler, yearList);
                if (ret == DoorBell.ERROR_P2P_OTHER_PLAYING_LIVE || ret == DoorBell.ERROR_P2P_OTHER_PLAYING_REC) {
                    deviceRecord.type = 15;
                } else if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    deviceRecord.type = 13;
                    deviceRecord.level = -1;
                    LogUtil.logError(TAG, " getRecDayList TYPE_PLAY_ABNORMAL! ret : " + ret, false);
                } else {
                    deviceRecord.level = ret;
                    deviceRecord.title = new String(yearList).trim();
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            // Not connected gives level -1 with title "" rather than null.
            LogUtil.logError(TAG, "getRecDayList --- not connected!", false);
            DeviceRecord deviceRecord = new DeviceRecord(8);
            deviceRecord.level = -1;
            deviceRecord.title = "";
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Same three outcomes as getRecYearList(), but for the month named by yearMonth, in a 25 KB
     * buffer, posted as DeviceRecord(9).
     */
    public void getRecDayList(final String yearMonth) {
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                DeviceRecord deviceRecord = new DeviceRecord(9);
                byte[] dataList = new byte[25 * 1024];
                int ret = NativePlayer.getRecDayList(mPlayerHandler, yearMonth, dataList);
                if (ret == DoorBell.ERROR_P2P_OTHER_PLAYING_LIVE || ret == DoorBell.ERROR_P2P_OTHER_PLAYING_REC) {
                    deviceRecord.type = 15;
                } else if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    deviceRecord.type = 13;
                    deviceRecord.level = -1;
                    LogUtil.logError(TAG, " getRecDayList TYPE_PLAY_ABNORMAL! ret : " + ret, false);
                } else {
                    deviceRecord.level = ret;
                    deviceRecord.title = new String(dataList).trim();
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "getRecDayList --- not connected!", false);
            DeviceRecord deviceRecord = new DeviceRecord(9);
            deviceRecord.level = -1;
            deviceRecord.title = "";
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Unlike the year and day lists, level is never set on success. Receivers read only subtitle,
     * which is empty when not connected.
     */
    public void getRecFileList(final String mmdd) {
        final DeviceRecord deviceRecord = new DeviceRecord(10);
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                byte[] recList = new byte[61 * 1024];
                int ret = NativePlayer.getRecFileList(mPlayerHandler, mmdd, recList);
                // There is no OTHER_PLAYING_* check here, so those codes take the else branch and
                // set subtitle from the 61 KB buffer.
                if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    deviceRecord.type = 13;
                    deviceRecord.level = -1;
                    LogUtil.logError(TAG, " getRecFileList TYPE_PLAY_ABNORMAL! ret : " + ret, false);
                } else {
                    deviceRecord.subtitle = new String(recList).trim();
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "getRecFileList --- not connected!", false);
            deviceRecord.subtitle = "";
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Synchronous; returns isRecPlayStart, so it is also true when playback was already running
     * and no native call was made. Native codes 0 and 3 both count as started; OTHER_PLAYING_*
     * posts DeviceRecord(15), the TIME_OUT group posts 13, any other code posts 1111, and each of
     * these leaves the flag false.
     */
    public boolean startRecPlay(String mmdd, String filename) {
        if (mPlayerHandler != 0 && isConnected()) {
            if (!isRecPlayStart) {
                int ret = NativePlayer.startRecPlay(mPlayerHandler, mmdd, filename);
                if (ret == DoorBell.ERROR_P2P_OTHER_PLAYING_LIVE || ret == DoorBell.ERROR_P2P_OTHER_PLAYING_REC) {
                    LogUtil.logError(TAG, " startRecPlay ERROR_P2P_OTHER_PLAYING_LIVE! ret : " + ret, false);
                    final DeviceRecord deviceRecord = new DeviceRecord(15);
                    EventBus.getDefault().post(deviceRecord);
                } else if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    final DeviceRecord deviceRecord = new DeviceRecord(13);
                    EventBus.getDefault().post(deviceRecord);
                    LogUtil.logError(TAG, String.format(Locale.getDefault(), "Start folderName : %s , fileName : %s ret : %d", mmdd, filename, ret), false);
                } else if (ret != 0 && ret != 3) {
                    final DeviceRecord deviceRecord = new DeviceRecord(1111);
                    EventBus.getDefault().post(deviceRecord);
                    LogUtil.logError(TAG, String.format(Locale.getDefault(), "Start folderName : %s , fileName : %s ret : %d", mmdd, filename, ret), false);
                } else {
                    LogUtil.logError(TAG, " startRecPlay success! ret : " + ret, false);
                    isRecPlayStart = true;
                }
            } else {
                LogUtil.logError(TAG, " startRecPlay is start !!", false);
            }
        } else {
            LogUtil.logError(TAG, "startRecPlay --- not connected!", false);
        }
        return isRecPlayStart;
    }

    /**
     * Pause and resume act only while isRecPlayStart is set; stat is passed through unchanged and
     * neither native result is checked.
     */
    public void pauseRecPlay(int stat) {
        if (mPlayerHandler != 0 && isConnected()) {
            if (isRecPlayStart) {
                NativePlayer.pauseRecPlay(mPlayerHandler, stat);
            } else {
                LogUtil.logError(TAG, " rec video not start !!", false);
            }
        } else {
            LogUtil.logError(TAG, "pauseRecPlay --- not connected!", false);
        }
    }

    public void reStartRecPlay() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (isRecPlayStart) {
                NativePlayer.reStartRecPlay(mPlayerHandler);
            } else {
                LogUtil.logError(TAG, " rec video not start !!", false);
            }
        } else {
            LogUtil.logError(TAG, "reStartRecPlay --- not connected!", false);
        }
    }

    /**
     * second is passed to the player as is. ERROR_P2P_OPERATE_FAIL shows a toast instead of an
     * event; any other failure posts DeviceRecord(13).
     */
    public void seekRecPlay(int second) {
        if (mPlayerHandler != 0 && isConnected()) {
            if (isRecPlayStart) {
                int ret = NativePlayer.seekRecPlay(mPlayerHandler, second);
                if (ret != 0) {
                    if (ret == ERROR_P2P_OPERATE_FAIL) {
                        UiUtil.showToast(UiUtil.getContext().getString(R.string.p2p_operate_fail), false);
                    } else {
                        final DeviceRecord deviceRecord = new DeviceRecord(13);
                        EventBus.getDefault().post(deviceRecord);
                        LogUtil.logError(TAG, String.format(Locale.getDefault(), "seek failed : %d", ret), false);
                    }
                } else {
                    LogUtil.logError(TAG, " seek success! ret : " + ret, false);
                }
            } else {
                LogUtil.logError(TAG, " rec video not start !!", false);
            }
        } else {
            LogUtil.logError(TAG, "seekRecPlay --- not connected!", false);
        }
    }

    /**
     * The download starts with a fixed last argument of 0 and its result is ignored, so failures
     * are not reported from here.
     */
    public void startDownloadRec(final String mmdd, final String filename, final String filePath) {
        if (mPlayerHandler != 0 && isConnected()) {
            NativePlayer.startDownloadRec(mPlayerHandler, mmdd, filename, filePath, 0);
        } else {
            LogUtil.logError(TAG, "startDownloadRec --- not connected!", false);
        }
    }

    public void stopDownloadRec() {
        if (mPlayerHandler != 0 && isConnected()) {
            NativePlayer.stopDownloadRec(mPlayerHandler);
        } else {
            LogUtil.logError(TAG, "stopDownloadRec --- not connected!", false);
        }
    }

    /**
     * stopPlay modes used in this class are 0 with video, 1 with audio, 2 with intercom and 3 with
     * clips; the flag is cleared whatever stopPlay returns, so a later startRecPlay() issues a new
     * start.
     */
    public void stopRecPlay() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (isRecPlayStart) {
                int ret = NativePlayer.stopPlay(mPlayerHandler, 3);
                if (ret != 0) {
                    LogUtil.logError(TAG, "Stop play failed , ret : " + ret, false);
                } else {
                    LogUtil.logError(TAG, " stopRecPlay success! ret : " + ret, false);
                }
            } else {
                LogUtil.logError(TAG, "RecPlay is stop!", false);
            }
            isRecPlayStart = false;
        } else {
            isRecPlayStart = false;
            LogUtil.logError(TAG, "stopRecPlay --- not connected!", false);
        }
    }

    /**
     * Posts DeviceRecord(6) after statuByJson() fills it on the executor; when not connected the
     * record is posted with deviceStatus never set.
     */
    public void getStatus(final boolean isQueryRssi) {
        final DeviceRecord deviceRecord = new DeviceRecord(6);
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                statuByJson(deviceRecord, isQueryRssi);
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "getStatus --- not connected!", false);
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Blocking. It runs on the connect thread or the executor. Leaves deviceRecord.deviceStatus null
     * on a non-timeout error or when a required key is missing.
     */
    public void statuByJson(DeviceRecord deviceRecord, boolean isQueryRSSI) {
        // The TIME_OUT group still parses whatever the 2049-byte buffer holds, marking type 13;
        // any other nonzero code returns with deviceStatus null.
        byte[] statu = new byte[2049];
        int ret = NativePlayer.getStatus(mPlayerHandler, statu);
        String statuJson = null;
        if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
            LogUtil.logError(TAG, " statuByJson TYPE_PLAY_ABNORMAL , ret : " + ret, false);
            deviceRecord.type = 13;
            statuJson = new String(statu).trim();
        } else if (ret == 0) {
            statuJson = new String(statu).trim();
        } else {
            deviceRecord.deviceStatus = null;
            return;
        }
        LogUtil.logError(TAG, "statu json : " + statuJson, false);
        DevStatus devStatus = new DevStatus();
        try {
            JSONObject devStatusJson = new JSONObject(statuJson);
            // Keys read with a plain get are required: a missing sw_ver, mac, tz, low_power_mode
            // or upg_ver throws JSONException and the outer catch leaves deviceStatus null. Keys
            // wrapped in their own try fall back to a default instead.
            devStatus.sw_ver = devStatusJson.getString("sw_ver");
            try {
                devStatus.mcu_ver = devStatusJson.getString("mcu_ver");
            } catch (Exception ignored) {
                devStatus.mcu_ver = "(null)";
            }
            devStatus.mac = devStatusJson.getString("mac");
            devStatus.tz = devStatusJson.getString("tz");
            devStatus.b_dtim_on = devStatusJson.getBoolean("low_power_mode");
            devStatus.upg_ver = devStatusJson.getString("upg_ver");
            try {
                devStatus.function_flag = devStatusJson.getInt("function_flag");
            } catch (Exception ignored) {
                devStatus.function_flag = 0;
            }
            try {
                devStatus.deviceMode = devStatusJson.getInt("device_mode");
            } catch (Exception ignored) {
                devStatus.deviceMode = 0;
            }
            // devType 3 reads only rssi and ssid beyond the common keys and returns, so its rssi
            // comes straight from the status JSON without the /100 scaling below, and no separate
            // RSSI query is made.
            if (mDevice.devType == 3) {
                devStatus.rssi = devStatusJson.getInt("rssi");
                devStatus.ssid = devStatusJson.getString("ssid");
                deviceRecord.deviceStatus = devStatus;
                return;
            }
            // Some keys may hold either a number or a boolean: getInt throws JSONException on true
            // or false, and the fallback reads the boolean. rec_on true becomes 15 and false 0;
            // pir_on and light_sensitivity become 1 or 0.
            try {
                devStatus.rec_time = devStatusJson.getInt("rec_on");
            } catch (JSONException e) {
                devStatus.rec_time = devStatusJson.getBoolean("rec_on") ? 15 : 0;
            }
            devStatus.sd_total = devStatusJson.getInt("sd_total");
            devStatus.sd_used = devStatusJson.getInt("sd_used");
            try {
                devStatus.pir = devStatusJson.getInt("pir_on");
            } catch (JSONException e) {
                devStatus.pir = devStatusJson.getBoolean("pir_on") ? 1 : 0;
            }

            try {
                devStatus.light = devStatusJson.getInt("light_sensitivity");
            } catch (JSONException e) {
                devStatus.light = devStatusJson.getBoolean("light_sensitivity") ? 1 : 0;
            }
            devStatus.ring_vol = devStatusJson.getInt("ring_volume");
            devStatus.intercom_vol = devStatusJson.getInt("intercom_volume");
            devStatus.scene = devStatusJson.getInt("scene");

            // low_battery is shifted up by one, so 0 becomes 1 and 1 becomes 2; a missing key
            // gives -1.
            try {
                devStatus.low_power = devStatusJson.getInt("low_battery");
                devStatus.low_power++;
            } catch (JSONException e) {
                devStatus.low_power = -1;
            }
            devStatus.led_on = devStatusJson.getBoolean("led_on");
            try {
                devStatus.sd_stat = devStatusJson.getInt("sd_stat");
            } catch (Exception ignored) {
                devStatus.sd_stat = 0;
            }
            try {
                devStatus.utn_open = devStatusJson.getInt("utn_open");
            } catch (Exception ignored) {
                devStatus.utn_open = -1;
            }

            // -100000 marks an RSSI that was not queried or could not be parsed.
            devStatus.rssi = -100000;
            if (isQueryRSSI) {
                int rssiResult;
                byte[] wifi = new byte[128];
                // A nonzero result from this query keeps the -100000 mark, since only a 0 result
                // is parsed.
                rssiResult = NativePlayer.getStatuByKey(mPlayerHandler, "{\"attribute\":" + DoorBell.P2P_WIFI_SIGNAL_STRENTH + "}", wifi);
                if (rssiResult == 0) {
                    statuJson = new String(wifi).trim();
                    try {
                        JSONObject wifiJson = new JSONObject(statuJson);
                        // Integer division truncates toward zero: -4550 becomes -45, and -99
                        // becomes 0.
                        devStatus.rssi = wifiJson.getInt("rssi") / 100;
                    } catch (Exception e) {
                        e.printStackTrace();
                        devStatus.rssi = -100000;
                    }
                }
            }

            LogUtil.logInfo(TAG, devStatus.toString());
            deviceRecord.deviceStatus = devStatus;
        } catch (JSONException e) {
            e.printStackTrace();
            deviceRecord.deviceStatus = null;
        }
    }

    /**
     * Posts DeviceRecord(14) with code set to gpos, so the reply carries the caller's gpos back.
     * The TIME_OUT group sets type 13 and leaves level and subtitle unset.
     */
    public void getStatuByKey(final int attribute, final int gpos) {
        final DeviceRecord deviceRecord = new DeviceRecord(14);
        deviceRecord.code = gpos;
        if (mPlayerHandler != 0 && isConnected() && !isDestroy) {
            mSingleExecutor.execute(() -> {
                String sendAttr = "{\"attribute\":" + attribute + "}";
                LogUtil.logError(TAG, " getstatuBykey sendAttr : " + sendAttr, false);
                byte[] resp = new byte[128];
                int ret = NativePlayer.getStatuByKey(mPlayerHandler, sendAttr, resp);
                if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    LogUtil.logError(TAG, " getStatuByKey TYPE_PLAY_ABNORMAL , ret : " + ret, true);
                    deviceRecord.type = 13;
                } else if (ret == 0) {
                    // On success level carries the queried attribute, not the native code, so one
                    // receiver can tell replies apart. Failure gives -1.
                    deviceRecord.level = attribute;
                    String statu = new String(resp).trim();
                    LogUtil.logError(TAG, " getstatuBykey statu : " + statu, false);
                    deviceRecord.subtitle = statu;
                } else {
                    LogUtil.logError(TAG, " getStatuByKey failed , ret : " + ret, false);
                    deviceRecord.level = -1;
                    deviceRecord.subtitle = "";
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "getStatuByKey --- not connected!", false);
            deviceRecord.level = -1;
            deviceRecord.subtitle = "";
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Synchronous. Writes one attribute as a one-key JSON object, e.g.
     * setConfig(P2P_ATTR_RING_VOL, 5) sends {"ring_volume":5}. An attribute not in the switch,
     * such as P2P_ATTR_LB or P2P_ATTR_CLIENT, leaves the map empty, so {} is sent.
     */
    public boolean setConfig(int attribute, int value) {
        int ret;
        if (mPlayerHandler != 0 && isConnected()) {
            HashMap<String, Integer> hashMap = new HashMap<>();
            switch (attribute) {
                case P2P_ATTR_LPM:
                    hashMap.put("low_power_mode", value);
                    break;
                case P2P_ATTR_REC_ON:
                    hashMap.put("rec_on", value);
                    break;
                case P2P_ATTR_LED_ON:
                    hashMap.put("led_on", value);
                    break;
                case P2P_ATTR_PIR_ON:
                    hashMap.put("pir_on", value);
                    break;
                case P2P_ATTR_LIGHT_SENS:
                    hashMap.put("light_sensitivity", value);
                    break;
                case P2P_ATTR_RING_VOL:
                    hashMap.put("ring_volume", value);
                    break;
                case P2P_ATTR_INTERCOM_VOL:
                    hashMap.put("intercom_volume", value);
                    break;
                case P2P_ATTR_SCENE:
                    hashMap.put("scene", value);
                    break;
                case P2P_ATTR_UTN_OPEN:
                    hashMap.put("utn_open", value);
                default:
                    break;
            }
            String cmdJson = new JSONObject(hashMap).toString();
            LogUtil.logError(TAG, "setConfig json : " + cmdJson, false);
            ret = NativePlayer.setConfig(mPlayerHandler, cmdJson);
            // Checked first: P2P_ATTR_UTN_OPEN failing with -1 returns false with no event or
            // toast. Otherwise a forbidden operation posts DeviceRecord(15),
            // ERROR_P2P_OPERATE_FAIL shows a toast, and any other nonzero code posts 13; true
            // means 0.
            if (attribute == P2P_ATTR_UTN_OPEN && ret == -1) {
                return false;
            } else if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                DeviceRecord deviceRecord = new DeviceRecord(15);
                EventBus.getDefault().post(deviceRecord);
                return false;
            } else if (ret == ERROR_P2P_OPERATE_FAIL) {
                UiUtil.showToast(UiUtil.getContext().getString(R.string.p2p_operate_fail), false);
                return false;
            } else if (ret != 0) {
                LogUtil.logError(TAG, " setConfig TYPE_PLAY_ABNORMAL , ret : " + ret, false);
                DeviceRecord deviceRecord = new DeviceRecord(13);
                EventBus.getDefault().post(deviceRecord);
                return false;
            }
            return true;
        } else {
            LogUtil.logError(TAG, "setConfig --- not connected!", false);
            return false;
        }
    }

    public boolean setTimeZone(String timeZone) {
        int ret;
        if (mPlayerHandler != 0 && isConnected()) {
            // The value is placed between quotes as given, e.g. "UTC+8" sends {"tz":"UTC+8"};
            // failures are handled as in setConfig().
            String json = "{\"tz\":\"" + timeZone + "\"}";
            ret = NativePlayer.setConfig(mPlayerHandler, json);
            LogUtil.logError(TAG, "send tz json : " + json + " ret : " + ret, false);
            if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                DeviceRecord deviceRecord = new DeviceRecord(15);
                EventBus.getDefault().post(deviceRecord);
                return false;
            } else if (ret == ERROR_P2P_OPERATE_FAIL) {
                UiUtil.showToast(UiUtil.getContext().getString(R.string.p2p_operate_fail), false);
                return false;
            } else if (ret != 0) {
                LogUtil.logError(TAG, " setTimeZone TYPE_PLAY_ABNORMAL , ret : " + ret, false);
                DeviceRecord deviceRecord = new DeviceRecord(13);
                EventBus.getDefault().post(deviceRecord);
                return false;
            }
            return true;
        } else {
            LogUtil.logError(TAG, "setTimeZone --- not connected!", false);
            return false;
        }
    }

    public boolean setSDFormat() {
        int ret;
        if (mPlayerHandler != 0 && isConnected()) {
            // Goes through sendCommand rather than setConfig, with the fixed body {"sd_format":1};
            // the reply handling matches setConfig().
            ret = NativePlayer.sendCommand(mPlayerHandler, "{\"sd_format\":1}");
            LogUtil.logError(TAG, "send sd_format json : {\"sd_format\":1} ret : " + ret, false);
            if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                DeviceRecord deviceRecord = new DeviceRecord(15);
                EventBus.getDefault().post(deviceRecord);
                return false;
            } else if (ret == ERROR_P2P_OPERATE_FAIL) {
                UiUtil.showToast(UiUtil.getContext().getString(R.string.p2p_operate_fail), false);
                return false;
            } else if (ret != 0) {
                LogUtil.logError(TAG, "setSDFormat TYPE_PLAY_ABNORMAL , ret : " + ret, false);
                DeviceRecord deviceRecord = new DeviceRecord(13);
                EventBus.getDefault().post(deviceRecord);
                return false;
            }
            return true;
        } else {
            LogUtil.logError(TAG, "setSDFormat --- not connected!", false);
            return false;
        }
    }

    /**
     * silence suppresses the event or toast on failure but the native code is still returned; not
     * connected returns -1.
     */
    public int startUpgrade(boolean silence) {
        int ret;
        if (mPlayerHandler != 0 && isConnected()) {
            ret = NativePlayer.upgrade(mPlayerHandler);
            LogUtil.logError(TAG, "upgrade ret : " + ret, false);
            if (!silence) {
                if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                    DeviceRecord deviceRecord = new DeviceRecord(15);
                    EventBus.getDefault().post(deviceRecord);
                } else if (ret == ERROR_P2P_OPERATE_FAIL) {
                    UiUtil.showToast(UiUtil.getContext().getString(R.string.p2p_operate_fail), false);
                } else if (ret != 0) {
                    LogUtil.logError(TAG, " startUpgrade TYPE_PLAY_ABNORMAL , ret : " + ret, false);
                    DeviceRecord deviceRecord = new DeviceRecord(13);
                    EventBus.getDefault().post(deviceRecord);
                }
            }
        } else {
            LogUtil.logError(TAG, "startUpgrade --- not connected!", false);
            ret = -1;
        }
        return ret;
    }

    /**
     * Checks only the handle, not the state, so the connect thread can call it before CONNECTED is
     * set. Returns -1 without a handle, otherwise the native code.
     */
    public int setDeviceTime(int timeStamp) {
        int ret = -1;
        if (mPlayerHandler != 0) {
            ret = NativePlayer.setDeviceTime(mPlayerHandler, timeStamp);
        }
        return ret;
    }

    /**
     * Guarded only by the handle, so a surface can be attached before or during connecting.
     */
    public void setSurface(Surface surface) {
        if (mPlayerHandler != 0)
            NativePlayer.setSurface(mPlayerHandler, surface);
    }

    public void deleteSurface() {
        NativePlayer.deleteSurface(mPlayerHandler);
    }

    /**
     * Stream mode 0. OTHER_PLAYING_REC posts 15, the TIME_OUT group posts 13 with level left
     * unset, and any other failure posts 13 with level -1, so receivers can tell the two cases
     * apart by level. isVideoStart is set only on 0.
     */
    public void startVideo() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (!isVideoStart) {
                int ret = NativePlayer.startPlay(mPlayerHandler, 0);
                if (ret == DoorBell.ERROR_P2P_OTHER_PLAYING_REC) {
                    final DeviceRecord deviceRecord = new DeviceRecord(15);
                    EventBus.getDefault().post(deviceRecord);
                } else if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    LogUtil.logError(TAG, "Start play video TYPE_PLAY_ABNORMAL , ret : " + ret, false);
                    final DeviceRecord deviceRecord = new DeviceRecord(13);
                    EventBus.getDefault().post(deviceRecord);
                } else if (ret != 0) {
                    LogUtil.logError(TAG, " Start play video failed , ret : " + ret, false);
                    final DeviceRecord deviceRecord = new DeviceRecord(13);
                    deviceRecord.level = -1;
                    EventBus.getDefault().post(deviceRecord);
                } else {
                    LogUtil.logInfo(TAG, "video start success!");
                    isVideoStart = true;
                }
            } else {
                LogUtil.logError(TAG, "video is started!", false);
            }
        } else {
            LogUtil.logError(TAG, "VideoStrat --- not connected!", false);
        }
    }

    /**
     * RGB_565 uses 2 bytes per pixel, so data must hold width × height × 2 bytes at the current
     * video size: 640 × 480 needs 614,400. copyPixelsFromBuffer() throws a RuntimeException when
     * the buffer is smaller. An empty array returns null.
     */
    private Bitmap bytesToBitmap(byte[] data) {
        if (data.length == 0)
            return null;
        Bitmap bmp = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.RGB_565);
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
        buffer.rewind();
        bmp.copyPixelsFromBuffer(buffer);
        return bmp;
    }

    /**
     * Returns null when not connected, when the player returns no data, or when the data is empty;
     * otherwise a new Bitmap sized by the current video dimensions.
     */
    public Bitmap snap() {
        if (mPlayerHandler != 0 && isConnected()) {
            byte[] data = NativePlayer.snap(mPlayerHandler);
            Bitmap bitmap;
            if (data != null) {
                bitmap = bytesToBitmap(data);
                if (bitmap != null) {
                    return bitmap;
                } else {
                    LogUtil.logError(TAG, "snap map is null !", false);
                }
            }
        } else {
            LogUtil.logError(TAG, "snap --- not connected!", false);
        }
        return null;
    }

    /**
     * isVideoStart ends up false after every call, whether stopPlay failed, the stream was not
     * started or the device is not connected, so the next startVideo() calls the player again.
     */
    public void stopVideo() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (isVideoStart) {
                int ret = NativePlayer.stopPlay(mPlayerHandler, 0);
                if (ret != 0)
                    LogUtil.logError(TAG, "Stop play failed , ret : " + ret, false);
                isVideoStart = false;
            } else {
                LogUtil.logError(TAG, "video is stoped!", false);
            }
        } else {
            isVideoStart = false;
            LogUtil.logError(TAG, "stopVideo not connected!", false);
        }
    }

    /**
     * Stream mode 1. Only the TIME_OUT group posts an event (13, level -1); other failures are
     * only logged, and the flag is set only on 0.
     */
    public void startAudio() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (!isAudioStart) {
                int ret = NativePlayer.startPlay(mPlayerHandler, 1);
                if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    LogUtil.logError(TAG, " Start play audio TYPE_PLAY_ABNORMAL , ret : " + ret, false);
                    final DeviceRecord deviceRecord = new DeviceRecord(13);
                    deviceRecord.level = -1;
                    EventBus.getDefault().post(deviceRecord);
                } else if (ret != 0)
                    LogUtil.logError(TAG, "Start play audio failed , ret : " + ret, false);
                else {
                    isAudioStart = true;
                }
            } else {
                LogUtil.logError(TAG, "audio is started!", false);
            }
        } else {
            LogUtil.logError(TAG, "startAudio --- not connected!", false);
        }
    }

    public void stopAudio() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (isAudioStart) {
                int ret = NativePlayer.stopPlay(mPlayerHandler, 1);
                if (ret != 0)
                    LogUtil.logError(TAG, "Stop play audio failed , ret : " + ret, false);
                isAudioStart = false;
            } else {
                LogUtil.logError(TAG, "audio is stoped!", false);
            }
        } else {
            isAudioStart = false;
            LogUtil.logError(TAG, "stopAudio --- not connected!", false);
        }
    }

    /**
     * Returns 1 only when the intercom starts; an already running intercom, a failure or no
     * connection all return -1. ERROR_P2P_OTHER_INTERCOM and other failures show different toasts.
     */
    public int startTalk() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (!isTalkingStart) {
                int ret = NativePlayer.startPlay(mPlayerHandler, 2);
                if (ret == ERROR_P2P_OTHER_INTERCOM) {
                    UiUtil.showToast(UiUtil.getContext().getString(R.string.speak_error_many_prople), false);
                } else if (ret != 0) {
                    UiUtil.showToast(UiUtil.getContext().getString(R.string.p2p_operate_fail), false);
                    LogUtil.logError(TAG, "Start speaker failed , ret : " + ret, false);
                } else {
                    isTalkingStart = true;
                    return 1;
                }
            } else {
                LogUtil.logError(TAG, "speaker is started!", false);
            }
        } else {
            LogUtil.logError(TAG, "startTalk --- not connected!", false);
        }
        return -1;
    }

    /**
     * Audio is dropped without notice unless the intercom was started through startTalk().
     */
    public void sendTalkData(byte[] audioData) {
        if (mPlayerHandler != 0 && isConnected() && isTalkingStart) {
            NativePlayer.putSpeakData(mPlayerHandler, audioData);
        }
    }

    /**
     * Stream mode 2; the flag is cleared whatever stopPlay returns.
     */
    public void stopTalk() {
        if (mPlayerHandler != 0 && isConnected()) {
            if (isTalkingStart) {
                int ret = NativePlayer.stopPlay(mPlayerHandler, 2);
                if (ret != 0)
                    LogUtil.logError(TAG, "Stop speaker failed , ret : " + ret, false);
            } else {
                LogUtil.logError(TAG, "speaker is stoped!", false);
            }
            isTalkingStart = false;
        } else {
            isTalkingStart = false;
            LogUtil.logError(TAG, "stopTalk --- not connected!", false);
        }
    }

    /**
     * Local recording and viewport calls return nothing and post nothing, and do nothing when not
     * connected.
     */
    public void startLocalRecoder(String path) {
        if (mPlayerHandler != 0 && isConnected()) {
            NativePlayer.startLocalRec(mPlayerHandler, path);
        }
    }

    public void stopLocalRecoder() {
        if (mPlayerHandler != 0 && isConnected()) {
            NativePlayer.stopLocalRec(mPlayerHandler);
        }
    }

    public void setViewport(int x, int y, int width, int height, int dimension, int model) {
        if (mPlayerHandler != 0 && isConnected()) {
            NativePlayer.setViewport(mPlayerHandler, x, y, width, height, dimension, model);
        }
    }

    /**
     * Read from the player at call time; bytesToBitmap() sizes the snapshot with them.
     */
    public int getVideoWidth() {
        return NativePlayer.getVideoWidth(mPlayerHandler);
    }

    public int getVideoHeight() {
        return NativePlayer.getVideoHeight(mPlayerHandler);
    }

    /**
     * Posts DeviceRecord(20) with data set to this; level is the native code in every executor
     * outcome, and title holds the list only on 0. Not connected posts title "" with level unset.
     */
    public void getRelaySubDevices() {
        final DeviceRecord deviceRecord = new DeviceRecord(20);
        deviceRecord.data = this;
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                byte[] subDevices = new byte[20 * 1024];
                int ret = NativePlayer.getRelaySubDevices(mPlayerHandler, subDevices);
                deviceRecord.level = ret;
                if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    deviceRecord.type = 13;
                    LogUtil.logError(TAG, " getRelaySubDevices TYPE_PLAY_ABNORMAL! ret : " + ret, false);
                } else if (ret == 0) {
                    deviceRecord.title = new String(subDevices).trim();
                    LogUtil.logError(TAG, " getRelaySubDevices : " + deviceRecord.title + " , ret : " + ret, false);
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "getRelaySubDevices --- not connected!", false);
            deviceRecord.title = "";
            EventBus.getDefault().post(deviceRecord);
        }

    }

    /**
     * Posts DeviceRecord(21); unlike getRelaySubDevices(), any code outside the TIME_OUT group,
     * failures included, sets title from the 20 KB buffer, and level is never set.
     */
    public void getRelayWifiList() {
        final DeviceRecord deviceRecord = new DeviceRecord(21);
        if (mPlayerHandler != 0 && isConnected()) {
            mSingleExecutor.execute(() -> {
                byte[] wifiList = new byte[20 * 1024];
                int ret = NativePlayer.getRelayWifiList(mPlayerHandler, wifiList);
                if (ret == DoorBell.ERROR_P2P_DEVICE_RETURN_WRONG_DATA || ret == DoorBell.ERROR_P2P_TIME_OUT || ret == DoorBell.ERROR_P2P_SESSION_CLOSED_TIMEOUT) {
                    deviceRecord.type = 13;
                    LogUtil.logError(TAG, " getRelayWifiList TYPE_PLAY_ABNORMAL! ret : " + ret, false);
                } else {
                    deviceRecord.title = new String(wifiList).trim();
                    LogUtil.logError(TAG, " getRelayWifiList ret : " + ret, false);
                }
                EventBus.getDefault().post(deviceRecord);
            });
        } else {
            LogUtil.logError(TAG, "getRelayWifiList --- not connected!", false);
            deviceRecord.title = "";
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Synchronous; failure handling matches setConfig(): 15 for forbidden, a toast for
     * ERROR_P2P_OPERATE_FAIL, 13 for any other nonzero code.
     */
    public boolean switchRelayWifi(String ssid, String password) {
        int ret;
        if (mPlayerHandler != 0 && isConnected()) {
            ret = NativePlayer.switchRelayWifi(mPlayerHandler, ssid, password);
            if (ret == ERROR_P2P_OPERATION_IS_FORBIDDEN) {
                DeviceRecord deviceRecord = new DeviceRecord(15);
                EventBus.getDefault().post(deviceRecord);
                return false;
            } else if (ret == ERROR_P2P_OPERATE_FAIL) {
                UiUtil.showToast(UiUtil.getContext().getString(R.string.p2p_operate_fail), false);
                return false;
            } else if (ret != 0) {
                LogUtil.logError(TAG, "switchRelayWifi TYPE_PLAY_ABNORMAL , ret : " + ret, false);
                DeviceRecord deviceRecord = new DeviceRecord(13);
                EventBus.getDefault().post(deviceRecord);
                return false;
            }
            return true;
        } else {
            LogUtil.logError(TAG, "switchRelayWifi --- not connected!", false);
            return false;
        }
    }

    /**
     * Forwards ret unchanged as the level of DeviceRecord(12).
     */
    public void gotIFrameCallback(int ret) {
        DeviceRecord record = new DeviceRecord(12);
        record.level = ret;
        EventBus.getDefault().post(record);
    }

    /**
     * Mode 0 posts DeviceRecord(11) and mode 1 posts 1111, the same number startRecPlay() posts
     * for an unlisted failure; other modes are only logged.
     */
    public void recPlayOverCallback(int mode) {
        LogUtil.logInfo(TAG, " recPlayOverCallback type : " + mode);
        if (mode == 0) {
            DeviceRecord deviceRecord = new DeviceRecord(11);
            EventBus.getDefault().post(deviceRecord);
        } else if (mode == 1) {
            DeviceRecord deviceRecord = new DeviceRecord(1111);
            EventBus.getDefault().post(deviceRecord);
        }
    }

    /**
     * Ignored while IDLE. In CONNECTING the exit flag is not raised, since setExitFlag() needs
     * CONNECTED, but DeviceRecord(13) with data set to this is still posted.
     */
    public void playAbnormalCallback() {
        if (mConnectState != CONNECT_STATE_IDLE) {
            setExitFlag(P2P_FLAG_CONN_PRE_EXIT);
            LogUtil.logError(TAG, "playAbnormalCallback TYPE_PLAY_ABNORMAL", false);
            DeviceRecord deviceRecord = new DeviceRecord(13);
            deviceRecord.data = this;
            EventBus.getDefault().post(deviceRecord);
        }
    }

    public void recordCallback(int state, int recordTime) {
        DeviceRecord deviceRecord;
        // State 0 posts 16 and any other state posts 17. level carries the record time in either
        // case.
        if (state == 0) {
            deviceRecord = new DeviceRecord(16);
        } else {
            deviceRecord = new DeviceRecord(17);
        }
        deviceRecord.level = recordTime;
        EventBus.getDefault().post(deviceRecord);
    }

    public void showKbpsCallback(double kbps) {
        DeviceRecord deviceRecord = new DeviceRecord(18);
        // Rounds half up to two decimals, e.g. 123.456 becomes 123.46. new BigDecimal(double)
        // takes the exact binary value, so 1.005, stored just below 1.005, becomes 1.0.
        deviceRecord.ratio = new BigDecimal(kbps).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        EventBus.getDefault().post(deviceRecord);
    }

    public void noDataCallback() {
        // The record carries no fields beyond its number.
        DeviceRecord deviceRecord = new DeviceRecord(19);
        EventBus.getDefault().post(deviceRecord);
    }
}
