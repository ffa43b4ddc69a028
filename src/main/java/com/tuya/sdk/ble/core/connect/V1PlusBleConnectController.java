/*
 * Drives a BLE device session: it builds encrypted command requests, parses incoming notifications
 * through the native parser, and reacts by updating mPairBean, caching reported data points,
 * replying to the device or posting handler messages. Pairing runs in a fixed order. getDeviceInfo
 * sends code 0, and the device-info reply stores the device random. requestDevicePair then sends
 * code 1 with the uuid and login key. Every later command uses key 5, which needs that random.
 * Keys are derived on demand by security flag from mPairBean's fields, so a flag and its key must
 * always be chosen together. Firmware upgrade is a loop: the device accepts code 12, handler
 * message 302 starts sendOtaV1Data, each written package schedules the next one, and the device
 * reports the outcome as a BLEOtaBean notification.
 */
package com.tuya.sdk.ble.core.connect;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.analysis.BleOtaStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseSecretBean;
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.channel.ChannelController;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.ota.BLEUpgradeDataModel;
import com.tuya.sdk.ble.core.packet.ISecretKey;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.v1.V1PlusDataReceiver;
import com.tuya.sdk.ble.core.sender.X1Request;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.ble.core.sender.XResponse;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.sdk.ble.core.utils.TimeZoneUtils;
import com.tuya.sdk.ble.core.utils.V1V2Compat;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Implements ISecretKey so that a key for any security flag from 1 to 5 can be produced from the
 * current pairing state. Each outgoing X1Request sets both a key and the flag it was derived with.
 */
public class V1PlusBleConnectController extends AbsConnectController implements ISecretKey {
    private static final String TAG = "tyble_ControllerV1_PLUS";
    /**
     * Takes notifications from the data-channel characteristic. It is given the device address and
     * id once the pair response reports success.
     */
    private ChannelController mChannelController;
    /**
     * Stays null until deviceFirmwareUpgrade creates it. percentOfOTA, the type-12 response and
     * handler message 302 all dereference it, so they require an upgrade to have been started
     * first.
     */
    private BLEUpgradeDataModel mUpgradeModel;
    /**
     * Passed to the native parser with every notification that is not on the data channel.
     */
    private V1PlusDataReceiver dataReceiver;

    public V1PlusBleConnectController() {
        super();
        // The receiver is built with this controller as its constructor argument.
        dataReceiver = new V1PlusDataReceiver(this);
        mChannelController = new ChannelController();
    }

    @Override
    void onNotificationReceived(UUID service, UUID character, byte[] bytes) {
        // Data-channel notifications bypass the native parser and the config log completely and go
        // straight to the channel controller.
        if (TuyaUUIDs.DC_NOTIFY_CHARACTER_UUID.equals(character)) {
            mChannelController.onNotificationReceived(bytes);
            return;
        }
        L.d(TAG, "onCharacteristicChanged.... bytes " + DataParser.bytesToString(bytes));
        saveConfigLog("receive:["+DataParser.bytesToString(bytes)+"]");
        // Each parsed bean type is reduced below to a type code and a sub-result normalRet, and
        // the switch afterwards dispatches on that pair.
        Object ret = BLEJniLib.getInstance().parseReceived(bytes, dataReceiver);
        if (ret == null) {//分包的不处理，认为上一步已经通知过来了
            L.i(TAG, "onNotificationReceived: wait for next package");
            return;
        }
        L.d(TAG, "onCharacteristicChanged  .... ret " + ret.toString());
        saveConfigLog("Parse:["+ret.toString()+"]");
        // A bean matching none of the branches leaves type at -1, which falls to the switch's
        // default case and is ignored.
        int type = -1;
        int normalRet = -1;

        if (ret instanceof BLEDevInfoBean) {
            type = 0;
        } else if (ret instanceof NormalResponseBean) {
            type = ((NormalResponseBean) ret).getType();
            normalRet = ((NormalResponseBean) ret).getData();
        } else if (ret instanceof ExtTypeResponseBean) {
            type = ((ExtTypeResponseBean) ret).type;
            normalRet = ((ExtTypeResponseBean) ret).subType;
        } else if (ret instanceof TimeDpResponseBean) {
            type = ((TimeDpResponseBean) ret).type;
            normalRet = ((TimeDpResponseBean) ret).subType;
        } else if (ret instanceof BLEDpResponseBean) {
            type = ((BLEDpResponseBean) ret).getType();
        } else if (ret instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean bean = (NormalResponseSecretBean) ret;
            type = bean.getType();
            byte[] data = bean.getData();
            if (data != null && data.length != 0) {
                // Masking reads the first payload byte as unsigned, so a byte of -1 gives
                // normalRet 255. A null or empty payload keeps -1, which no case treats as
                // success.
                normalRet = data[0] & 0xff;
            } else {
                normalRet = -1;
            }
        } else if (ret instanceof BLEOtaBean){//ota 1.0  0-success.1-fail
            L.d(TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            saveUpdateLog("notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            // OTA results return before the main switch. Status 0 posts 305. Any other status
            // records BLE_OTA_RESULT_FAIL and posts 304, the same message every OTA failure path
            // in this class posts.
            switch (((BLEOtaBean) ret).getStatus()){
                case 0:
                    saveUpdateLog("[upload][SUCCESS] upgrade success!");
                    //升级成功，更新版本号
                    mHandler.sendEmptyMessage(305);
                    break;
                case 1:
                    saveUpdateLog("[upload][ERROR] upgrade fail");
                    otaErrorMsg = "BLE_OTA_RESULT_FAIL";
                    mHandler.sendEmptyMessage(304);
                    break;
                default:
                    saveUpdateLog("[upload][ERROR] upgrade fail unknown");
                    otaErrorMsg = "BLE_OTA_RESULT_FAIL";
                    mHandler.sendEmptyMessage(304);
                    break;
            }
            return;
        } else if (ret instanceof OTA2AccessBean) {
            type = ((OTA2AccessBean) ret).getType();
            normalRet = ((OTA2AccessBean) ret).getStatus();
        } else if (ret instanceof OTA2IndexBean) {
            type = ((OTA2IndexBean) ret).getType();
            normalRet = ((OTA2IndexBean) ret).getStatus();
        }
        L.d(TAG, "type  " + type + "  normalRet " + normalRet);

        switch (type) {
            case 0: // device info response
                L.d(TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " +normalRet);
                if (ret instanceof BLEDevInfoBean) {
                    BLEDevInfoBean infoBean = (BLEDevInfoBean) ret;
                    // Stores the device version, protocol version, device random and auth key.
                    // srand is merged into keys 2 and 5, so the pair request and every session
                    // command depend on this response arriving first.
                    mPairBean.dv = infoBean.getDeviceVersionString();
                    mPairBean.pv = infoBean.getProtocalVersionString();
                    mPairBean.srand = infoBean.getRandom();
                    mPairBean.authKey = infoBean.getAuthKeyHexString();
                    mPairBean.newAuthKey = true;
                    // The stored fields are the same in both modes; only the follow-up message
                    // differs, 102 in no-config mode and 117 otherwise.
                    if (mPairBean.isNoConfig()) {
                        mHandler.sendEmptyMessage(102);
                    } else {
                        mHandler.sendEmptyMessage(117);
                    }
                }
                break;
            case 1: // pair response
                L.d(TAG, "type  PAIR_RESP " +type + "  normalRet " +normalRet);
                if (normalRet == 0) {
                    mPairBean.isPaired = true;
                    // The channel controller learns the device address and id before message 108
                    // is posted, so a data channel opened afterwards has them.
                    mChannelController.setInfo(mPairBean.address, mPairBean.devId);
                    mHandler.sendEmptyMessage(108);
                    saveConfigLog("[SUCCESS] pair success ");
                } else {
                    //配网失败
                    mHandler.sendEmptyMessage(107);
                    saveConfigLog("[ERROR] pair error, ret = " + normalRet);
                }
                break;
            case 2: // dps send response
                if (normalRet == 0) {
                    L.d(TAG, "cmd send success ");
                }
                break;
            case 3: // dps pushed by the device, ack required
                if (ret instanceof BLEDpResponseBean) {
                    //本地状态，需要缓存.
                    dpsCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                }
                // The ack goes out for every type-3 response, even when ret is not a
                // BLEDpResponseBean and nothing was cached.
                replyAck();
                break;
            case 4: // dps pushed by the device, no ack
                if (ret instanceof BLEDpResponseBean) {
                    dpsCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                }
                break;
            case 5: // login key set response
                L.d(TAG, "type  FRM_PWD_SET_RESP " +type + "  normalRet " +normalRet);
                // A successful login-key set re-sends the same pair request that requestDevicePair
                // sends, with the same key choice.
                if (normalRet == 0) {
                    requestPaired();
                } else {
                    //设置失败
                    mHandler.sendEmptyMessage(115);
                    saveConfigLog("[ERROR] login key set error, ret = " + normalRet);
                }
                break;
            case 6: // factory reset response
                //恢复出厂设置, 等设备下线
                mHandler.sendEmptyMessage(112);
                break;
            case 10: // extended requests from the device
                // Sub-results dispatch as follows. 129 and 130 fetch server time and send it in
                // two different formats. 132 opens the data channel with no listener. 133 caches
                // time-stamped data points and answers through replayTimeDpAck.
                if (normalRet == 129) {
                    requestTime(32785);
                } else if (normalRet == 130) {
                    requestTime(32786);
                } else if (normalRet == 132) {//通道
                    mChannelController.openDataChannel(null);
                } else if (normalRet == 133) {
                    // If a 133 sub-result does not come as a TimeDpResponseBean, no ack of either
                    // kind is sent.
                    if (ret instanceof TimeDpResponseBean) {
                        int dpsTime = ((TimeDpResponseBean) ret).dpTime;
                        BLEDpResponseBean bean = ((TimeDpResponseBean) ret).dpResponseBean;
                        if (bean != null) {
                            //本地状态，需要缓存.
                            dpsCache.updateDpStatus(dpsTime, bean);
                            replayTimeDpAck(true);
                        } else {
                            replayTimeDpAck(false);
                        }
                    }
                } else {
                    L.e(TAG, "onNotificationReceived: unhandled subtype  = "+normalRet);
                }
                break;
            case 12://ota指令回复
                // On acceptance the upgrade model is prepared with version 1. The 302 handler case
                // below proceeds only when arg1 is 1 and otherwise fails with BLE_OTA_UNKNOWN.
                if (normalRet == 0){
                    saveUpdateLog("[start][WARNING] upgrade start OTA 1.0 function");
                    mUpgradeModel.prepareForFirmwareFile(1);
                }else{
                    saveUpdateLog("[start][ERROR] upgrade reject. ret = "+String.valueOf(normalRet));
                    otaErrorMsg = "BLE_OTA_DEVICE_STATE_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public byte[] getSecretKey(int flag) {
        // Flags 1 to 5 map to the private derivations below. Any other flag yields an empty array,
        // and so do the derivations themselves when their inputs are missing.
        byte[] key;
        if (flag == 1) {
            key = getSecretKey1();
        } else if (flag == 2) {
            key = getSecretKey2();

        } else if (flag == 3) {
            key = getSecretKey3();

        } else if (flag == 4) {
            key = getSecretKey4();

        } else if (flag == 5) {
            key = getSecretKey5();

        } else {
            key = new byte[0];
        }
        return key;
    }

    // secret key 1
    private byte[] getSecretKey1() {
        L.d(TAG, "getSecretKey1() called");
        saveConfigLog("[secretKey]getSecretKey1");
        // serverAuthKey is a hex string from the server. The onFailure path of getAuthKey sets it
        // to "", so key 1 is then empty.
        if (!TextUtils.isEmpty(mPairBean.serverAuthKey)) {
            return TByteUtil.hexStringToBytes(mPairBean.serverAuthKey);
        } else {
            return new byte[0];
        }
    }

    // secret key 2
    private byte[] getSecretKey2() {
        L.d(TAG, "getSecretKey2() called");
        saveConfigLog("[secretKey]getSecretKey2");
        // The guard checks srand and authKey, which are both set by the device-info response. The
        // input is the key-1 bytes followed by the srand bytes, passed to getSecurityKey.
        if (mPairBean.srand == null || mPairBean.authKey == null) {
            return new byte[0];
        } else {
            byte[] key1 = getSecretKey1();
            byte[] input = ByteUtil.mergeBytes(key1, mPairBean.srand);
            return TuyaDataPacket.getSecurityKey(input);
        }
    }

    // secret key 3
    private byte[] getSecretKey3() {
        // Always empty, whatever the pairing state.
        saveConfigLog("[secretKey]getSecretKey3");
        return new byte[0];
    }

    // secret key 4, derived from the login key
    private byte[] getSecretKey4() {
        L.d(TAG, "getSecretKey4() called");
        saveConfigLog("[secretKey]getSecretKey4");
        // Key 4 uses only the login key and no device random. That lets getAuthKey use it for a
        // configured device before any device info, and therefore before any srand, has arrived.
        if (TextUtils.isEmpty(mPairBean.loginKey)) {
            return new byte[0];
        } else {
            byte[] input = TByteUtil.stringToByte(mPairBean.loginKey);
            return TuyaDataPacket.getSecurityKey(input);
        }
    }


    // secret key session
    private byte[] getSecretKey5() {
        L.d(TAG, "getSecretKey5() called");
        saveConfigLog("[secretKey]getSecretKey5");
        // The session key needs both the login key and srand. It stays empty until the device-info
        // response has set srand, yet every command after pairing is sent with it.
        if (TextUtils.isEmpty(mPairBean.loginKey) || mPairBean.srand == null) {
            return new byte[0];
        } else {
            // local key string
            byte[] b_login_key = TByteUtil.stringToByte(mPairBean.loginKey);
            // merged with the device random
            byte[] input = ByteUtil.mergeBytes(b_login_key, mPairBean.srand);

            return TuyaDataPacket.getSecurityKey(input);
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        // Only 302 and 303 are handled here, and both return false; every other message goes to
        // the base class.
        switch (msg.what) {
            case 302: // ota start
                int version = msg.arg1;
                if (version == 1) {
                    // The firmware size is recorded from the model before the first package is
                    // sent.
                    otaFirmwareSize = mUpgradeModel.getFileLength();
                    sendOtaV1Data();
                }else {
                    otaErrorMsg = "BLE_OTA_UNKNOWN";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            case 303: // ota file read error
                otaErrorMsg = "BLE_OTA_FILE_LOAD_FAIL";
                mHandler.sendEmptyMessage(304);
                break;
            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    @Override
    void getDeviceInfo() {
        // For a no-config device this starts with a server round trip before anything is written
        // to the device.
        getAuthKey();
    }

    private void getAuthKey() {
        // No-config mode must fetch the auth key by uuid from the server. A configured device
        // skips straight to a device-info request under key 4.
        if (mPairBean.isNoConfig()) {
            mBusiness.getAuthKeyByUUID(mPairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    mPairBean.serverAuthKey = "";
                    mHandler.sendEmptyMessage(110);
                    saveConfigLog("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s2) {
                    L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s2 + "]");
                    //请求异步，关闭蓝牙的可能无法拦截,需要在这里判断一次
                    saveConfigLog("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s2 + "]");
                    if (!isInConfig()) {
                        return;
                    }
                    // A successful HTTP response carrying an error code counts as a server-side
                    // rejection. The details are copied into configErrorBean, 114 is posted, and
                    // no device-info request is sent.
                    if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                        //return error from server
                        configErrorBean = new ConfigErrorBean();
                        configErrorBean.devId = authKeyBean.getDevId();
                        configErrorBean.errorCode = authKeyBean.getErrorCode();
                        configErrorBean.errorMsg = authKeyBean.getErrorMsg();
                        configErrorBean.iconUrl = authKeyBean.getIconUrl();
                        configErrorBean.name = authKeyBean.getName();
                        mHandler.sendEmptyMessage(114);
                    } else {
                        mPairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                        // serverAuthKey must be assigned before getSecretKey1 runs, because that
                        // method reads it. The server's random hex becomes the IV for this flag-1
                        // request.
                        sendDeviceInfo(getSecretKey1(), TByteUtil.hexStringToBytes(authKeyBean.random), 1);

                    }
                }
            });
        } else {
            // Configured devices use the login-key-derived key 4 with no IV.
            sendDeviceInfo(getSecretKey4(), null, 4);
        }
    }

    /**
     * Sends code 0 with an empty payload. The device answers with a BLEDevInfoBean, handled as
     * type 0 above. The callbacks only log, so a write failure produces no handler message here.
     */
    private void sendDeviceInfo(byte[] key, byte[] iv, int secrtKeyFlag) {
        X1Request x1Request = new X1Request.Builder()
                .setCode(0)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(key)
                .setIv(iv)
                .setSecurityFlag(secrtKeyFlag)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        addXRequest(x1Request);
    }

    @Override
    void requestDevicePair() {
        // send paired info (uuid and login key)
        requestPaired();
    }

    private void requestPaired() {
        // The payload is the uuid bytes immediately followed by the login-key bytes, with no
        // separator.
        byte[] uuid = TByteUtil.stringToByte(mPairBean.uuid);
        byte[] login_key = TByteUtil.stringToByte(mPairBean.loginKey);
        List<byte[]> intL = new ArrayList<>();
        intL.add(uuid);
        intL.add(login_key);
        byte[] input = ByteUtil.mergeByteList(intL);

        //secret key 2 -> no config . 5-> quick
        if (mPairBean.isNoConfig()) {
            // No-config mode uses key 2, built from the server auth key and the device random.
            // Configured mode uses key 5, built from the login key and the device random.
            X1Request x1Request = new X1Request.Builder()
                    .setCode(1)
                    .setInput(input)
                    .setInputLength(input.length)
                    .setSecretKey(getSecretKey(2))
                    .setIv(null)
                    .setSecurityFlag(2)
                    .setXResponse(new XResponse() {

                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    })
                    .builder();
            addXRequest(x1Request);
        } else {
            X1Request x1Request = new X1Request.Builder()
                    .setCode(1)
                    .setInput(input)
                    .setInputLength(input.length)
                    .setSecretKey(getSecretKey(5))
                    .setIv(null)
                    .setSecurityFlag(5)
                    .setXResponse(new XResponse() {

                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    })
                    .builder();
            addXRequest(x1Request);
        }

    }

    @Override
    void requestDeviceAllDps() {
        // Code 4 with an empty payload, sent under session key 5 like every post-pair command.
        X1Request x1Request = new X1Request.Builder()
                .setCode(4)
                .setInput(new byte[0])
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        addXRequest(x1Request);
    }

    /**
     * Code 3 with an empty payload, sent in answer to a type-3 data-point push.
     */
    private void replyAck() {
        X1Request x1Request = new X1Request.Builder()
                .setCode(3)
                .setInput(new byte[0])
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        addXRequest(x1Request);
    }

    /**
     * The payload is two bytes. First is -123, which read unsigned is 133, the sub-result being
     * answered. Second is 0 for success or 1 when the timed bean carried no data points.
     */
    private void replayTimeDpAck(boolean success) {
        byte[] dps = new byte[]{-123};
        byte[] isSuccess;
        if (success) {
            isSuccess = new byte[]{0};
        } else {
            isSuccess = new byte[]{1};
        }

        byte[] input = ByteUtil.mergeBytes(dps, isSuccess);
        X1Request x1Request = new X1Request.Builder()
                .setCode(10)
                .setInput(input)
                .setInputLength(input.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        addXRequest(x1Request);
    }

    @Override
    void requestOTA() {
        //上报升级数据统计
        BleOtaStatHelper.getInstance().otaStatStart(mPairBean.devId,"ble_ota_v1_plus");
        saveUpdateLog("request OTA");
        final X1Request x1Request = new X1Request.Builder()
                .setCode(12)
                .setInput(new byte[0])
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();

        // Queued at BLOCK level; the device's answer arrives as a type-12 response.
        addRequest(x1Request, true);
    }

    private void addRequest(XRequest request, boolean block) {
        // block true gives BLOCK level and false gives NORMAL, set before queuing.
        request.setLevel(block ? XRequest.Level.BLOCK : XRequest.Level.NORMAL);
        addXRequest(request);
    }


    @Override
    public void deviceFirmwareUpgrade(String binPackagePath, int otaType, String firmwareId, OnBleUpgradeListener listener) {
        // The model is replaced only when no upgrade is in progress. A repeated call during an
        // upgrade keeps the running model and its position, and its path argument is not used.
        if (!isOtaStatus()) {
            mUpgradeModel = new BLEUpgradeDataModel(mHandler, binPackagePath);
        }
        super.deviceFirmwareUpgrade(otaType, firmwareId, listener);
    }

    @Override
    public void unbindDevice(IResultCallback iResultCallback) {
        // Unbinding is carried out as a factory reset.
        resetFactory(iResultCallback);
    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        X1Request x1Request = new X1Request.Builder()
                .setCode(6)
                .setInput(new byte[0])
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        // A failed write still reports an error, is recorded as an unbind failure
                        // that may have succeeded, and destroys the connection at once.
                        iControlCallback.onError("error", "cmd send error");
                        unbindResultRecord(false, "cmd send error ,maybe success");
                        //重置了，那么断开吧.因为设备重置也不一定收到
                        onDestroy();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess: ");
                        // Success is reported as soon as the command is written, without waiting
                        // for the type-6 answer. The teardown follows 1000 ms later on the
                        // handler.
                        iControlCallback.onSuccess();
                        //回复没那么快。所以这里直接返回成功.
                        unbindResultRecord(true, "");
                        //下发断开
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDestroy();
                            }
                        }, 1000);
                    }
                })
                .builder();
        addXRequest(x1Request);
    }

    @Override
    public void sendDps(String devId, String dps, final IResultCallback iControlCallback) {
        L.d(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        saveConfigLog("[1.0publish] dps = " + dps);
        // Data points are rejected while an upgrade is in progress, and the caller gets the error
        // synchronously.
        if (isOtaStatus()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            saveConfigLog("[send][error]now is upgrade ota");
            return;
        }
        DpsSender.Combine combine = DpsSender.combineSendDps(0, devId, dps);
        // A missing list, or an empty dp id list, ends with an error before anything is built.
        if (null == combine.dpIdList || null == combine.dpTypeList || null == combine.valueList || combine.dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            saveConfigLog("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // Builds parallel arrays in which entry i holds the data and length of value i, aligned
        // with entry i of the dp id and type lists passed to the native combiner.
        byte[][] dataArray = new byte[combine.valueList.size()][];
        int[] lens = new int[combine.valueList.size()];

        for (int i = 0; i < combine.valueList.size(); i++) {
            dataArray[i] = combine.valueList.get(i).getData();
            lens[i] = combine.valueList.get(i).getLen();
        }
        byte[] input = BLEJniLib.getInstance().getCombineDpsNoEncrypt(V1V2Compat.getIntArrayFromList(combine.dpIdList),
                V1V2Compat.getIntArrayFromList(combine.dpTypeList),
                lens,
                dataArray
        );

        // iControlCallback is not passed into this request. It is only invoked on the two
        // early-return paths above.
        X1Request x1Request = new X1Request.Builder()
                .setCode(2)
                .setInput(input)
                .setInputLength(input.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess: ");
                    }
                })
                .builder();
        addXRequest(x1Request);
        // activeValue is refreshed with the current time after the command is queued.
        activeValue = System.currentTimeMillis();

    }

    @Override
    int percentOfOTA() {
        // Reads the model created by deviceFirmwareUpgrade, so calling this before an upgrade
        // starts dereferences null.
        return mUpgradeModel.getUpgradePercent();
    }

    /**
     * Sends the next OTA 1.0 firmware package, or the end package once all data is sent.
     */
    private void sendOtaV1Data() {
        // The loop stops without posting a message if upgrade status has dropped between packages.
        if (!isOtaStatus()) {
            saveUpdateLog("[ota error] isOta Status = false");
            return;
        }
        // A null result means all firmware data has been sent, which switches this call to the end
        // request.
        byte[] input = mUpgradeModel.getRequestPackageData();
        // 306 is posted before every send, the end request included.
        mHandler.sendEmptyMessage(306);
        XRequest request;
        if (input == null) {
            //发送完成则进行结束包
            saveUpdateLog("[send][OVER] sendOtaData over  waiting ota return ");
            // The end request carries the model's final index, the file length and the file's
            // CRC32. The device's verdict comes back as a BLEOtaBean notification.
            byte[] overRequest = BLEJniLib.getInstance().getUpgradeSendOverRequest(mUpgradeModel.getIndex(), mUpgradeModel.getFileLength(), mUpgradeModel.getCrc32OfFile());
            request = new XRequest(overRequest, new XResponse() {
                @Override
                public void onError(Exception e) {
                    otaErrorMsg = "BLE_OTA_SEND_FAIL";
                    mHandler.sendEmptyMessage(304);
                }

                // Nothing further is sent after the end request; the outcome comes from the
                // BLEOtaBean handling in onNotificationReceived.
                @Override
                public void onCommandSuccess() {

                }
            });
        } else {
            //升级
            saveUpdateLog("[send] sendOtaData percent = "+mUpgradeModel.getUpgradePercent()+"%, index = "+mUpgradeModel.getIndex());
            request = new XRequest(input, new XResponse() {
                @Override
                public void onError(Exception e) {
                    otaErrorMsg = "BLE_OTA_SEND_FAIL";
                    mHandler.sendEmptyMessage(304);
                }

                @Override
                public void onCommandSuccess() {
                    // Each package's successful write schedules the next call 30 ms later, so only
                    // one package is in flight at a time. Any write failure ends the loop with
                    // BLE_OTA_SEND_FAIL.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendOtaV1Data();
                        }
                    }, 30);
                }
            });
        }
        // Firmware packages are raw XRequests at BLOCK level, addressed to the OTA v1 service and
        // write characteristic rather than built through X1Request.
        request.setLevel(XRequest.Level.BLOCK);
        request.setServiceUuid(TuyaUUIDs.OTA_V1_SERVICE);
        request.setCharacterUuid(TuyaUUIDs.OTA_V1_WRITE_CHARACTER_UUID);
        addXRequest(request);
        activeValue = System.currentTimeMillis();
    }

    private void requestTime(final int code) {
        // On failure the error is only logged, so the device gets no time answer for that request.
        mBusiness.getTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                saveConfigLog("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                saveConfigLog("update Time = " + aLong);
                L.i(TAG, "update Time = " + aLong);
                // The server time in seconds is multiplied by 1000. The code only selects the
                // format: 32785, from sub-result 129, sends a millisecond timestamp string, and
                // 32786, from 130, sends calendar fields.
                if (code == 32785) {
                    sendTimestampToDevice(aLong * 1000);
                } else if (code == 32786) {
                    sendTimeToDevice(aLong * 1000);
                }
            }
        });
    }

    private void sendTimestampToDevice(long time) {
        String stringTime = String.valueOf(time);

        StringBuilder sb = new StringBuilder(stringTime);
        // Left-pads the value to 13 digits; for example, 1000 becomes "0000000001000". Values that
        // already have 13 or more digits are left unchanged.
        for (int i = stringTime.length(); i < 13; i++) {
            sb.insert(0, "0");
        }

        byte[] asc = ASCUtils.stringToByte(sb.toString());
        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());
        // The payload starts with -127, which read unsigned is 129, the sub-result being answered.
        // It is followed by the ASCII digits and then the time-zone value.
        byte[] input = ByteUtil.mergeBytes(new byte[]{-127}, ByteUtil.mergeBytes(asc, zoneByte));
        X1Request x1Request = new X1Request.Builder()
                .setCode(10)
                .setInput(input)
                .setInputLength(input.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        addXRequest(x1Request);
    }


    private void sendTimeToDevice(long time) {
        // Calendar.getInstance uses the phone's default time zone, so the fields below are local
        // time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The year is stored as an offset from 2000 in one byte. The cast keeps the low 8 bits, so
        // offsets up to 255 survive when read unsigned.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. DAY_OF_WEEK is 1 for Sunday, so
        // weekIndex runs from 0 for Sunday to 6 for Saturday.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        byte[] time2 = {(byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) weekIndex};
        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());
        // The leading -126 is 130 when read unsigned, matching the sub-result that requested
        // calendar time. It is followed by the seven time bytes and then the zone bytes.
        byte[] input = ByteUtil.mergeBytes(new byte[]{-126}, ByteUtil.mergeBytes(time2, zoneByte));
        X1Request x1Request = new X1Request.Builder()
                .setCode(10)
                .setInput(input)
                .setInputLength(input.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        addXRequest(x1Request);
    }


    @Override
    public void startDataChannel(DataChannelListener listener) {
        // Passes the caller's listener, unlike the device-requested open for sub-result 132, which
        // passes null.
        mChannelController.openDataChannel(listener);
    }

    @Override
    public void stopDataChannel() {
        mChannelController.closeDataChannel();
    }

    @Override
    public void publishTransferData(byte[] protocol, IResultCallback iControlCallback) {
        // Always reports "not support" and sends nothing; with a null callback the call has no
        // effect at all.
        if (iControlCallback != null) {
            iControlCallback.onError("error", "not support");
        }
    }

}
