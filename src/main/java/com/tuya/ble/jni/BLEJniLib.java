/*
 * Builds outgoing request frames for a BLE device protocol and decodes its replies into beans.
 * Most request builders first clear the shared 100-row packet cache. They then let the native
 * getNormalRequestData split a typed payload into packets in that cache, and turn the filled rows
 * into RequestPackage objects through consumePackageList. parseReceived tries the raw bytes as an
 * OTA frame, then hands them to a PacketDecoder and dispatches on the decoded type byte. Because
 * every builder shares mPackagesCache on one instance, calls on the same instance must not
 * overlap.
 */
package com.tuya.ble.jni;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseSecretBean;
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.bluetooth.PacketDecoder;
import com.tuya.sdk.bluetooth.V1PlusReceiver;
import com.tuya.sdk.bluetooth.PlainDataReceiver;
import com.tuya.sdk.bluetooth.ByteUtils;
import com.tuya.sdk.bluetooth.Crc16;
import com.tuya.sdk.bluetooth.ByteUtils2;
import com.tuya.sdk.bluetooth.ByteHexFormatter;
import com.tuya.sdk.bluetooth.ByteUtils3;
import com.tuya.sdk.bluetooth.BleCryptoUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.security.load.TuyaLibraryLoader;

import java.util.ArrayList;
import java.util.List;

public final class BLEJniLib {
    static {
        // libBleLib is not shipped with this build: without it the v1 frame calls fail, the start does not.
        try {
            // The native methods declared at the end of the class depend on this library being
            // loaded.
            TuyaLibraryLoader.securityLoadLibrary("BleLib");
        } catch (UnsatisfiedLinkError e) {
            L.e("BLEJniLib", "BleLib not loaded: " + e.getMessage());
        }
    }

    /**
     * Created lazily by getInstance; it is public and not final, so other code can replace it.
     */
    public static BLEJniLib sBLEJniLib;
    /**
     * Each row holds one outgoing packet: byte 0 is its length and the bytes after it are the
     * payload, so a row can carry at most 29 payload bytes. A byte 0 of -1 marks the row as empty.
     */
    public byte[][] mPackagesCache = new byte[100][30];


    /**
     * Each request code equals its response code, so parseReceived switches on only one name per
     * value; for example, 0 appears there as FRA_QRY_DEV_INFO_RESP.
     */
    public static final int FRM_QRY_DEV_INFO_REQ =        0; //! 查询设备信息
    public static final int FRA_QRY_DEV_INFO_RESP =       0; //! 查询设备信息
    public static final int PAIR_REQ             =        1; //! 配对请求
    public static final int PAIR_RESP            =        1; //! 配对回应
    public static final int FRM_CMD_SEND          =       2; //! 命令下发
    public static final int FRM_CMD_ACK          =        2; //! 命令回应
    public static final int FRM_STAT_REPORT           =  3; //! 设备状态上报
    public static final int FRM_STAT_ACK         =        3; //! 设备状态接收回应

    public static final int FRM_ALL_DP_QUERY      =       4; //! 所有DP查询
    public static final int FRM_ALL_DP_QUERY_RESP =       4; //! 所有DP查询

    public static final int FRM_PWD_SET_REQ       =       5; //! 密码设置
    public static final int FRM_PWD_SET_RESP      =       5; //! 密码设置

    public static final int FRM_UNBIND_REQ       =        6; //! 解绑
    public static final int FRM_UNBIND_RESP      =        6; //! 解绑

    public static final int FRM_UPGRADE_REQ       =       12; //! OTA开始通知
    public static final int FRM_UPGRADE_RESP      =       12; //! OTA开始响应

    public static final int FRM_FILE_CHECK_REQ     =      13; //! OTA2 文件检查
    public static final int FRM_FILE_CHECK_RESP    =      13; //! OTA2 文件检查回复

    public static final int FRM_INDEX_CHECK_REQ     =     11; //! OTA2 数据接收偏移
    public static final int FRM_INDEX_CHECK_RESP    =     11; //! OTA2 数据接收偏移

    public static final int FRM_V2_SEND_REQ            =  14; //! OTA2 升级包发送
    public static final int FRM_V2_SEND_RESP           =  14; //! OTA2 升级包发送

    public static final int FRM_V2_SEND_OVER_REQ      =   15; //! OTA2 升级包发送结束
    public static final int FRM_V2_SEND_OVER_RESP     =   15; //! OTA2 升级包发送结束

    /**
     * Type byte of OTA frames that come through the decoder; parseReceived masks with 0xff so that
     * this value matches instead of -1.
     */
    public static final int FRM_OTA_TYPE              =   0xff;

    /**
     * Row count of mPackagesCache, used by both clear and consumePackageList.
     */
    private static final int MAX_REGISTER_COUNT = 100;

    public static final int DT_RAW           = 0;
    public static final int DT_BOOL          = 1;
    public static final int DT_VALUE         = 2;
    public static final int DT_STRING        = 3;
    public static final int DT_ENUM          = 4;
    public static final int DT_BITMAP        = 5;

    /**
     * Extension frames carry a subtype byte before their data; generateExtRequest prepends it, and
     * parseReceived reads it at offset 2.
     */
    public static final int TYPE_EXT    = 0x0A;

    /**
     * 请求所有时间数据
     */
    public static final int EXT_SUBTYPE_TIME1 = 0x81;

    /**
     * 请求设备时间(UTC 时间)
     */
    public static final int EXT_SUBTYPE_TIME2 = 0x82;

    /**
     * 请求时区差
     */
    @Deprecated
    public static final int EXT_SUBTYPE_TIME3 = 0x83;

    /**
     * channel configure
     */
    public static final int EXT_SUBTYPE_CHANNEL = 0x84;

    public static final int EXT_SUBTYPE_TIME_DPS = 0x85;

    public static final String TAG = "tyble_JniLib";

    /**
     * Synchronized so that two threads never create two instances; the builders themselves are not
     * synchronized.
     */
    public static synchronized BLEJniLib getInstance() {
        if (sBLEJniLib == null) {
            sBLEJniLib = new BLEJniLib();
        }
        return sBLEJniLib;
    }


    public BLEJniLib() {
        // A new byte array is all zeros, and consumePackageList would count zero-length rows as
        // packets, so every row is first set to the empty marker.
        clear();
    }

    /**
     * Every builder calls this first, so packets left over from the previous request are never
     * returned again.
     */
    public void clear() {
        for (int i = 0; i < MAX_REGISTER_COUNT; ++i) {
            for (int j = 0; j < 30; ++j) {
                mPackagesCache[i][j] = -1;
            }
        }
    }

    public List<RequestPackage> getResetRequest() {
        clear();
        // Sends exactly the same frame as getUnbindDeviceRequest.
        getNormalRequestData(FRM_UNBIND_REQ, new byte[0], 0, mPackagesCache);
        return consumePackageList();
    }

    /**
     * 设备信息
     */
    public byte[] getDeviceInfoRequest() {
        // Returned as one raw array rather than through the native packet builder, unlike
        // getRawRequestCmd, which uses the same type 0.
        return new byte[]{FRM_QRY_DEV_INFO_REQ, 0, 0};
    }

    /**
     * @param index 请求需要发送的帧编号
     * @param out_of_order 乱序发送使用的帧编号
     * @param timeout 超时时间
     */
    public byte[] getUpgradeSendOverRequest(int index,int out_of_order,int timeout){
        // The frame is laid out as the fixed header, then index, out_of_order and timeout in that
        // order, then a CRC16 appended at the end.
        byte[] header={(byte)0xAA,0x55,(byte)0xFF,0x00};
          byte[] index_arr= ByteUtils3.toShortBytes(index);
        byte[] out_of_order_arr=ByteUtils3.intToBytes(out_of_order);
        byte[] timeout_arr=  ByteUtils3.intToBytes(timeout);

        List<byte[]> all=new ArrayList<>(4);
        all.add(header);
        all.add(index_arr);
        all.add(out_of_order_arr);
        all.add(timeout_arr);

        byte[] result_keyarr= ByteUtils2.joinByteArrays(all);

        // The CRC is computed over everything before it, header included.
        byte[] result=ByteUtils2.concatBytes(result_keyarr, Crc16.crc16(result_keyarr));
        return result;
    }

    /**
     * 配对
     * @param localKey 获取密钥使用的localkey
     * @param uuid 获取密钥使用的uuid
     */
    public List<RequestPackage> getPairRequest(String localKey, String uuid, byte[] secKey) {
        clear();
        // The value is the hex result of encrypting localKey followed by uuid with secKey.
        byte[] value = getPairRequestData(localKey, uuid, secKey);
        getNormalRequestData(PAIR_REQ, value, value.length, mPackagesCache);
        return consumePackageList();
    }

    /**
     * 升级请求
     */
    public List<RequestPackage> getUpgradeRequest() {
        clear();
        getNormalRequestData(FRM_UPGRADE_REQ, new byte[0], 0, mPackagesCache);
        return consumePackageList();
    }

    public List<RequestPackage> getOTA2FileInfo(byte[] fileInfo,int length){
        clear();
        // length is passed to the native builder unchanged instead of fileInfo.length.
        getNormalRequestData(FRM_FILE_CHECK_REQ,fileInfo,length, mPackagesCache);
        return consumePackageList();
    }

    public List<RequestPackage> getOTA2FileData(byte[] fileData){
        clear();
        getNormalRequestData(FRM_V2_SEND_REQ,fileData,fileData.length, mPackagesCache);
        return consumePackageList();
    }

    public List<RequestPackage> getOTA2FileDataSendOver(){
        clear();
        getNormalRequestData(FRM_V2_SEND_OVER_REQ,new byte[0],0, mPackagesCache);
        return consumePackageList();
    }

    public List<RequestPackage> getOTA2FileOffset(byte[] data){
        clear();
        // Twelve zero bytes are appended after data; a 4-byte data array becomes a 16-byte
        // payload.
        byte[] temp={0,0,0,0,0,0,0,0,0,0,0,0};
        data=ByteUtils2.concatBytes(data,temp);
        getNormalRequestData(FRM_INDEX_CHECK_REQ,data,data.length, mPackagesCache);
        return consumePackageList();
    }

    /**
     * 设置密码
     * 05
     */
    public List<RequestPackage> getSetPasswordRequest(String password) {
        clear();
        // The password is sent as its UTF-8 bytes with no encryption in this method.
        byte[] value = ByteUtils.encodeUtf8(password);
        getNormalRequestData(FRM_PWD_SET_REQ, value, value.length, mPackagesCache);
        return consumePackageList();
    }

    /**
     * 解绑
     */
    public List<RequestPackage> getUnbindDeviceRequest() {
        L.d(TAG, "getUnbindDeviceRequest... ");
        clear();
        getNormalRequestData(FRM_UNBIND_REQ, new byte[0], 0, mPackagesCache);
        return consumePackageList();
    }

    /**
     * 扩展类型请求，数据前加上subType
     */
    public List<RequestPackage> generateExtRequest(int subType, byte[] value) {
        L.d(TAG, "generateExtRequest() called with: subType = [" + subType + "], data = [" + ByteHexFormatter.toHexString(value) + "]");
        clear();
        // The cast keeps only the low 8 bits, so 0x85 stays 0x85 but 0x185 would also become 0x85.
        byte[] head = {(byte)subType};
        byte[] body = ByteUtils2.concatBytes(head, value);
        getNormalRequestData(TYPE_EXT, body, body.length, mPackagesCache);
        return consumePackageList();
    }

    /**
     * 发送ack命令
     */
    public List<RequestPackage> getReplayAckRequest() {
        clear();
        // Acknowledges device status reports, type 3.
        getNormalRequestData(FRM_STAT_ACK, new byte[0], 0, mPackagesCache);
        return consumePackageList();
    }

    public List<RequestPackage> getRawRequestCmd() {
        clear();
        // Uses type 0 like getDeviceInfoRequest, but the payload is split into packets by the
        // native builder.
        getNormalRequestData(FRM_QRY_DEV_INFO_REQ, new byte[0], 0, mPackagesCache);
        return consumePackageList();
    }
    /**
     * 解析收到的数据
     */
    public Object parseReceived(byte[] response, PacketDecoder packetDecoder) {
        // 检验data
        if (response == null) {
            // Null input and unrecognised frames both give null to the caller.
            L.d(TAG, "parseReceived segment fault");
            return null;
        }
        // 优先解析ota数据
        BLEOtaBean bleOtaBean = BLEOtaBean.create(response);
        if(bleOtaBean != null) {
            return bleOtaBean;
        }
        // 对response做预处理
        byte[] mResponseCache = packetDecoder.parseDataReceived(response);
        if (mResponseCache != null) {
            L.d(TAG, "parse Received mResponseCache:" + ByteHexFormatter.toHexString(mResponseCache) + " type " + (mResponseCache[0]& 0xff));
            // 对预处理的包分别返回特定的BEAN
            switch (mResponseCache[0]&0xff) {
                case FRA_QRY_DEV_INFO_RESP: {
                    // Device info is read from offset 2, after the type and length bytes.
                    return new BLEDevInfoBean(mResponseCache, 2);
                }
                case PAIR_RESP:
                case FRM_CMD_ACK:
                case FRM_UNBIND_RESP: {
                    NormalResponseSecretBean res=new NormalResponseSecretBean(mResponseCache);
                    return  res;
                }
                case FRM_STAT_REPORT:
                case FRM_ALL_DP_QUERY_RESP: {
                    // With a PlainDataReceiver the payload is decrypted with the decoder's key.
                    // With a V1PlusReceiver it is read as cleartext. With any other decoder the
                    // case breaks and the method returns null.
                    if (packetDecoder instanceof PlainDataReceiver) {
                        return dpDataRecived(packetDecoder.getKeyRequest(),mResponseCache);
                    } else if (packetDecoder instanceof V1PlusReceiver) {
                        int mDataType = mResponseCache[0] & 0xff;
                        // The declared length must fit in the bytes after the two-byte header; a
                        // 10-byte buffer allows a length of at most 8.
                        if (mResponseCache.length < 2 || (mResponseCache[1] & 0xff) > mResponseCache.length - 2) {
                            L.d(TAG, "parseReceived dp length out of range");
                            return null;
                        }
                        byte[] mDpKLVDataCache = ByteUtils2.copyLength(mResponseCache,2, mResponseCache[1] & 0xff);
                        // mResponseCache is passed as the out buffer, and getDpResponseBean reads
                        // that same buffer next, so this call must come first.
                        parseKLVData(mDpKLVDataCache,mDpKLVDataCache.length, mDataType, mResponseCache);
                        return getDpResponseBean(mResponseCache[0] & 0xff,mResponseCache);
                    }
                    break;
                }
                case TYPE_EXT: {
                    ExtTypeResponseBean result = new ExtTypeResponseBean();
                    result.type = mResponseCache[0] & 0xff;
                    // Only subtype EXT_SUBTYPE_TIME_DPS gets its own bean; any other subtype
                    // returns just its type and subtype.
                    result.subType = mResponseCache[2] & 0xff;
                    if(result.subType == BLEJniLib.EXT_SUBTYPE_TIME_DPS) {
                        return new TimeDpResponseBean(packetDecoder, mResponseCache);
                    }
                    return result;
                }
                //v2 文件检查回复
                case FRM_FILE_CHECK_RESP:{
                    OTA2AccessBean ota2AccessBean=new OTA2AccessBean(mResponseCache);
                    return ota2AccessBean;
                }
                case FRM_PWD_SET_RESP:
                case FRM_UPGRADE_RESP:
                //v2 发送数据包
                case FRM_V2_SEND_RESP:
                case FRM_V2_SEND_OVER_RESP:{
                    // Byte 2 is the data field and byte 3 the version. Bytes 4 and 5 form the
                    // maximum, passed as {byte 5, byte 4}: bytes 0x00, 0x02 at offsets 4 and 5
                    // give the array {0x02, 0x00}.
                    NormalResponseBean res=new NormalResponseBean();
                    res.setType(mResponseCache[0]&0xFF);
                    res.setData(mResponseCache[2]&0xFF);
                    res.setVersion(mResponseCache[3]&0xFF);
                    byte[] maximums={mResponseCache[5],mResponseCache[4]};
                    res.setMaximum(ByteUtils3.bytesToShort(maximums));
                    return  res;
                }
                //请求偏移地址
                case FRM_INDEX_CHECK_RESP:{
                    OTA2IndexBean ota2IndexBean=new OTA2IndexBean(mResponseCache);
                    return ota2IndexBean;
                }
                case FRM_OTA_TYPE:{
                   // The four bytes from offset 2 are decoded again as an OTA frame.
                   return  BLEOtaBean.create(ByteUtils2.copyLength(mResponseCache,2,4));
                }

                default:
                    break;
            }
        }
        return null;
    }

    /**
     * 查询设备所有DP点.
     * 设备状态查询
     * 04
     */
    public List<RequestPackage> getDeviceStatusQuery() {
        clear();
        // Passes null as data with length 0, where the other empty builders pass new byte[0].
        getNormalRequestData(FRM_ALL_DP_QUERY, null, 0, mPackagesCache);
        return consumePackageList();
    }

    /**
     * 命令下发
     * 02
     * @param dataIds
     * @param dataTypes
     * @param ttls
     * @param data
     * @param key
     */
    public List<RequestPackage> getDpsCommandList(int[] dataIds, int[] dataTypes, int[] ttls, byte[][] data, byte[] key) {
        clear();
        // Scratch buffer for the native combiner: buff[0] is read as the combined length and the
        // data starts at index 1, so at most 255 bytes are taken.
        byte[] buff = new byte[1024];
        // 组合所有dp点的DPVALUE 与TYPE,REGISTER ID
        getCommandRequestData(dataIds.length, dataIds, dataTypes, ttls, data, buff);

        byte[] combineValue = new byte[buff[0] & 0xff];
        System.arraycopy(buff, 1, combineValue, 0, buff[0] & 0xff);

        // Encryption returns hex, which is converted back to bytes. An empty result builds no
        // packet, and the cleared cache then yields an empty list.
        String result = BleCryptoUtil.encryptToString(combineValue, key);
        if (!TextUtils.isEmpty(result)) {
            byte[] send = ByteUtils.hexStringToBytes(result);
            getNormalRequestData(FRM_CMD_SEND, send, send.length, mPackagesCache);
        }
        return consumePackageList();
    }

    /**
     * Combine dps as byte array without encryption.
     */
    public byte[] getCombineDpsNoEncrypt(int[] registerValues, int[] dpValues, int[] dpTypes, byte[][] uid) {
        // Does not touch mPackagesCache. The arguments go to getCommandRequestData by position, so
        // registerValues, dpValues, dpTypes and uid fill the registerIds, dpTypes, dpTtls and
        // dpData slots.
        byte[] buff = new byte[1024];
        // 组合所有dp点的DPVALUE 与TYPE,REGISTER ID
        getCommandRequestData(registerValues.length, registerValues, dpValues, dpTypes, uid, buff);

        byte[] combineValue = new byte[buff[0] & 0xff];
        System.arraycopy(buff, 1, combineValue, 0, buff[0] & 0xff);
        return combineValue;
    }

    private byte[] getPairRequestData(String localKey, String uuid, byte[] secKey) {
        // The two strings are joined before encryption, and an empty encryption result gives null.
        String key = localKey + uuid;
        String  data = BleCryptoUtil.encryptHexString(key, secKey);
        if (!TextUtils.isEmpty(data)) {
            return ByteUtils.hexStringToBytes(data);
        }
       else {
            return null;
        }
    }

    /**
     * The received frame is wrapped in NormalResponseSecretBean and its data part is decrypted to
     * hex. The hex is decoded, its KLV content is parsed into dataBytes, and the beans are built
     * from dataBytes. An empty decryption or a failed hex decode gives null.
     */
    private Object dpDataRecived(byte[] key, byte[] dataBytes) {
        NormalResponseSecretBean cacheData=new NormalResponseSecretBean(dataBytes);
        String result=BleCryptoUtil.decryptToString(cacheData.getData(), key, true);
        if (!TextUtils.isEmpty(result)) {
            byte[] out_buff=ByteUtils.hexStringToBytes(result);
            if (out_buff == null) {
                return null;
            }
            parseKLVData(out_buff,out_buff.length, cacheData.getType(), dataBytes);
            return getDpResponseBean(dataBytes[0] & 0xff,dataBytes);
        }

        return null;

    }

    /**
     * Walks the data-point entries from offset 2 until the buffer[1] payload bytes are consumed.
     * Each entry advances by its own reported length: with dpsSize 8 and two 4-byte entries,
     * starts are 2 and 6, and the loop stops at 10.
     */
    private BLEDpResponseBean getDpResponseBean(int cmd,byte[] buffer) {
        BLEDpResponseBean bleDpResponseBean = new BLEDpResponseBean();
        List<BLEDpBean> list = bleDpResponseBean.getDpList();
        BLEDpBean dpBean;
        int dpStartIndex = 2;
        int dpsSize = buffer[1] & 0xff;
        while (dpStartIndex < dpsSize + 2) {
            dpBean = new BLEDpBean(buffer, dpStartIndex);
            list.add(dpBean);
            dpStartIndex += dpBean.getAllBeanLen();
        }
        bleDpResponseBean.setType(cmd);
        return bleDpResponseBean;
    }

    /**
     * Counts the non-empty rows, then copies rows 0 to count-1, so the filled rows are taken to be
     * contiguous from row 0.
     */
    private List<RequestPackage> consumePackageList() {
        List<RequestPackage> list = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < MAX_REGISTER_COUNT; ++i) {
            if (mPackagesCache[i][0] != (byte) -1) {
                ++count;
            }
        }
        RequestPackage requestPackage;
        for (int i = 0; i < count; ++i) {
            // Byte 0 masked gives a length from 0 to 255, and the payload is copied from byte 1
            // onward.
            requestPackage = new RequestPackage(mPackagesCache[i][0]& 0xff);
            for (int j = 0; j < requestPackage.getLen(); ++j) {
                requestPackage.getData()[j] = mPackagesCache[i][j+1];
            }
            list.add(requestPackage);
        }
        return list;
    }

    public static native int madeSessionKey(byte[] iVec, int offset, byte[] iKey);

    /**
     * Assembles the data into request packages and writes them into packages.
     *
     * @param type
     * @param data
     * @param dataLen
     * @param packages
     */
    public native int getNormalRequestData(int type, byte[] data, int dataLen, byte[][] packages);

    /**
     * 针对命令下发的专用接口
     * 组合register id、dp type与dp value，结果写入buff
     */
    public native int getCommandRequestData(int inputCount, int[] registerIds,
                                            int[] dpTypes, int[] dpTtls, byte[][] dpData, byte[] buff);

    public native int parseDataRecived(byte[] inBuff, int dataLen, byte[] outBuff);

    public native int parseKLVData(byte[] inBuff, int dataLen, int dpType, byte[] out);

    public static native short crc4otaPackage(byte[] data, int size);
}
