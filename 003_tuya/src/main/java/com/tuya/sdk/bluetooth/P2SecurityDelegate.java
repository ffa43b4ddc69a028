/*
 * Runs the encrypted request/reply protocol for one BLE device address: it opens a GATT session,
 * sends numbered function-code commands, and turns the device's notifications back into callbacks.
 * Every outgoing command is an X2Request built from a function code, a data payload, a key from
 * getSecretKey and the matching security flag. Device info uses flag 1 or 4, pairing uses 2 or 5,
 * and every other request uses 5, with all keys derived from the inherited authInfo. Incoming
 * bytes flow onNotify → packetParser → onReceiveData → dealWithResponse, which dispatches on
 * ret.code. Firmware update is a chain in which each device reply (12, 13, 14, then 15 repeatedly,
 * then 16) triggers the next send, so otaManager must exist before any OTA reply arrives.
 * Device-initiated reports are acknowledged with the sequence number they arrived with, and time
 * requests go out through deviceListener and return through handleOption.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.packet.bean.DataTransferRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.OTAOffsetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAResultRep;
import com.tuya.sdk.ble.core.packet.bean.OTASendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAStartRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Reps;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.StatusDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.StatusTimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implements both the inherited protocol hooks and BleCommandHandler, so the same instance builds
 * requests and receives notifications and connect events for its mac.
 */
public class P2SecurityDelegate extends AbsProtocolDelegate implements BleCommandHandler {
    public static final String TAG2 = "tyble_P2SecurityDelegate";
  

    public P2SecurityDelegate(String mac) {
        super(mac);
    }

    /**
     * Turns raw notification bytes into Ret objects, and holds this delegate as its handler;
     * onNotify drops any null result, so bytes that yield no Ret never reach dispatch.
     */
    public ProtocolDataReceiver packetParser = new ProtocolDataReceiver(this);

    /**
     * Stays null until startOta runs, yet the code 12 to 16 branches of dealWithResponse
     * dereference it, so OTA replies are only valid after startOta.
     */
    public OtaV2DataModel otaManager;

    @Override
    public BleConnectRequest createSession() {
        // Registers this instance as both the notify listener and the connect callback, and gives
        // the connection attempt 40000 ms; the two GattUuidPair filters name the service and
        // characteristic the session needs.
        return new BleConnectRequest.Builder()
                .setAddress(mac)
                .addServiceFilter(new ConnectParams.GattUuidPair(BleUuids.SERVICE_1910, BleUuids.CHAR_2B11))
                .addCharacteristicFilter(new ConnectParams.GattUuidPair(BleUuids.SERVICE_1910_ALT, BleUuids.CHAR_2B10))
                .setNotifyListener(this)
                .setTimeout(40000)
                .setConnectCallback(this)
                .build();
    }

    @Override
    public boolean supportsOta() {
        return true;
    }

    @Override
    public void fetchDeviceInfo(ScanConfigBean lockConfig, ResultCallback<ProductInfoBean> callback) {
        super.fetchDeviceInfo(lockConfig, callback);
        // With enabled set, flag 4 pairs with the secret-text key and no cipher key; otherwise
        // flag 1 pairs with the hex key plus the hex IV. The parsed device info reaches the caller
        // only through the code 0 reply handled in dealWithResponse, not through onSuccess here.
        int type = lockConfig.enabled ? 4 : 1;
       sendRequest(new X2Request.Builder()
               .setAckSn(0)
               .setCode(0)
               .setData(new byte[0])
               .setSequence(0)
               .setPayload(lockConfig.enabled ? getSecretKey42() : getSecretKey13())
               .setCipherKey(lockConfig.enabled ? null : getSecretKeyIv())
               .setSecurityFlag(type)
               .setCipherConfig(new CompletionCallback() {
                   @Override
                   public void onError(Exception exception) {
                       // Only a failure to send is reported here, always as code 100010 with the
                       // exception message.
                       onFetchDeviceInfoError(100010, exception.getMessage());
                   }

                   @Override
                   public void onSuccess() {
                       L.d(TAG2, "onCommandSuccess() called");
                   }
               })
               .build());
    }

    @Override
    public void pairDevice(PairParam pairParam, ResultCallback<ToggleState> response) {
        super.pairDevice(pairParam, response);
        L.d(TAG2, "pairDevice() called with: param = [" + pairParam + "], response = [" + response + "]");
        byte[] payload;
        int type;
        // Pairing mirrors fetchDeviceInfo: with autoConnect the request uses flag 5 and its key,
        // otherwise flag 2 with the session-based key.
        if (pairParam.autoConnect) {
            payload = getSecretKey52();
            type = 5;
        } else {
            payload = getSecretKey23();
            type = 2;
        }
        // The request data is uuid, loginKey and devId as UTF-8 bytes in that order, followed by
        // zero padding, with nothing separating the fields.
        byte[] uuidExt = ByteUtils3.toUtf8Bytes(pairParam.uuid);
        byte[] loginKeyExt = ByteUtils3.toUtf8Bytes(pairParam.loginKey);
        byte[] devIdExt = ByteUtils3.toUtf8Bytes(pairParam.devId);
        // pads the device id field to 22 bytes
        byte[] extensions = new byte[22 - devIdExt.length];
        Arrays.fill(extensions, (byte) 0);
        List<byte[]> payloadList = new ArrayList<>();
        payloadList.add(uuidExt);
        payloadList.add(loginKeyExt);
        payloadList.add(devIdExt);
        payloadList.add(extensions);
        byte[] data = ByteUtils2.joinByteArrays(payloadList);
        // The pair outcome comes back as a code 1 reply whose bindStatus is passed on through
        // onPairDeviceSuccess; this onSuccess only marks the request as sent, so it does nothing.
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(1)
                .setData(data)
                .setSequence(data.length)
                .setPayload(payload)
                .setSecurityFlag(type)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                      onPairDeviceError(100010, exception.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }

    @Override
    public void syncAllDps(final ResultCallback<String> callback) {
        L.d(TAG2, "syncDeviceAllDps: ");
        // Sends code 3 with empty data; the caller gets an empty string as soon as the request
        // completes, while the device's status reply is only logged in dealWithResponse.
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(3)
                .setData(new byte[0])
                .setSequence(0)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        if (callback != null) {
                            callback.onError(100010, exception.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    }
                })
                .build());

    }

    @Override
    public void publishDps(DpPackageEncoder.DpEncodeResult dpEncodeResult, ResultCallback<Boolean> callback) {
        L.d(TAG2, "publishDps: ");
        // Only dpIds is checked for emptiness; dpTypes and dpValues are checked only for null, and
        // their sizes are not compared with dpIds before encoding.
        if (dpEncodeResult.dpIds == null
                || dpEncodeResult.dpTypes == null
                || dpEncodeResult.dpValues == null
                || dpEncodeResult.dpIds.size() == 0) {
            L.e(TAG2, "sendDps dpIdList is empty");
            if (callback != null) {
                callback.onError(102, "no dps or dps is invalid");
            }
            return;
        }
        // The three lists are encoded together into a single byte array that forms the code 2
        // data.
        byte[] dps = PacketCodec.buildPackets(dpEncodeResult.dpIds, dpEncodeResult.dpTypes, dpEncodeResult.dpValues);
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(2)
                .setData(dps)
                .setSequence(dps.length)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        L.e(TAG2, "onError: "+exception.getMessage());
                        if (callback != null) {
                            callback.onError(100010, exception.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                        if (callback != null) {
                            // True here means the request completed; the device's own code 2
                            // result is only logged when it arrives.
                            callback.onSuccess(true);
                        }
                    }
                })
                .build());

    }


    @Override
    public void startOta(BleRawData otaevenData, StatusCallback response) {
        super.startOta(otaevenData, response);

        // The model is built from otaInfo.length, which also serves as the OTA type byte, together
        // with the firmware uuid and bytes; sendOtaStart then opens the handshake that
        // dealWithResponse continues.
        otaManager = new OtaV2DataModel(otaInfo.length, otaevenData.uuid, otaevenData.data);
        sendOtaStart();
    }

    @Override
    public void checkState(final ResultCallback<Boolean> callback) {

        // Sends code 5 with no data and reports true once the request completes; the device's code
        // 5 reply is only logged.
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(5)
                .setData(new byte[0])
                .setSequence(0)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        L.e(TAG2, "onError: "+exception.getMessage());
                        if (callback != null) {
                            callback.onError(100010,exception.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }
                })
                .build());

    }

    @Override
    public void queryStatus(final ResultCallback<Boolean> callback) {

        // Sends code 6 with no data and reports true once the request completes; the code 6 reply
        // is only logged. This builder does not set a sequence.
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(6)
                .setData(new byte[0])
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        L.e(TAG2, "onError: "+exception.getMessage());
                        if (callback != null) {
                            callback.onError(100010,exception.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }
                })
                .build());

    }

    @Override
    public void handleOption(MeshResultHolder timeBean, ResultCallback<Boolean> callback) {

        // Type 0 answers a code 32785 request and type 1 answers a code 32786 request, matching
        // the holders created in dealWithResponse. getCode supplies the device's sequence number
        // for the ack. Any other type or a non-Long payload sends nothing, and callback is not
        // invoked on any path.
        if (timeBean.getType() == 0) {
            if (timeBean.getPayload() instanceof Long) {
                long time = (long) timeBean.getPayload();
                sendTimestampRequest(time, timeBean.getCode());
            }
        } else if (timeBean.getType() == 1) {
            if (timeBean.getPayload() instanceof Long) {
                long time = (long) timeBean.getPayload();
                sendDateTime(time, timeBean.getCode());
            }
        }

    }

    public void sendOtaStart() {
        // otaInfo.length is cast to one byte and becomes the whole code 12 payload; the device
        // answers with an OTAStartRep.
        int type = otaInfo.length;
        byte[] data = new byte[1];
        data[0] = (byte) type;
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(12)
                .setData(data)
                .setSequence(1)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        onOtaError2(304, "FUN_SENDER_OTA_START");
                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }
 
    // dispatches device replies and reports by their function code
    private void dealWithResponse(Ret ret) {
        L.i(TAG2, "dealWithResponse: ret" + ret);
        // Code 0 completes fetchDeviceInfo and code 1 completes pairDevice; both are ignored when
        // onReceiveData has replaced reps with a plain Reps.
        if (ret.code == 0) {  
            if (ret.reps instanceof DeviceInfoRep) {
                onFetchDeviceInfoSuccess((DeviceInfoRep) ret.reps); 
            }
        } 
        else if (ret.code == 1) {
            if (ret.reps instanceof PairRep) {
                PairRep devBindRet = (PairRep) ret.reps;
                ToggleState bindRet = new ToggleState();
                // Only the bind status is carried over into the ToggleState handed to the pairing
                // callback.
                bindRet.enabled = devBindRet.bindStatus; 
                onPairDeviceSuccess(bindRet);
            } 
        } else if (  ret.code == 5) {
            // The replies to codes 5, 6, 2 and 3 are only logged here, because their callers were
            // already answered when the request completed.
            if (ret.reps instanceof UnbindRep) {
                boolean unbindRet = ((UnbindRep) ret.reps).status;
                L.i(TAG2, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);

            }
        } else if ( ret.code == 6) {
            if (ret.reps instanceof ResetRep) {
                boolean resetRet = ((ResetRep) ret.reps).status;
                L.i(TAG2, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);

            }
        } else if ( ret.code == 2) {
            if (ret.reps instanceof DpsSendRep) {
                boolean resetRet = ((DpsSendRep) ret.reps).status;
                L.i(TAG2, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + resetRet);

            }
        } else if ( ret.code == 3) {
            if (ret.reps instanceof DeviceStatusSendRep) {
                boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                L.d(TAG2, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
            }
        } else if (ret.code == 32769) {
            // A DP report is acked with 0 and then delivered with timestamp 0. Any other reps,
            // including the plain Reps substituted for a failed parse, is acked with 1 and
            // delivered nowhere.
            if (ret.reps instanceof DpsReportRep) {
                sendStatusReply(32769, ret.sn, true);
                onDpResponse(((DpsReportRep) ret.reps).flag, 0, ((DpsReportRep) ret.reps).bleDpResponseBean);
            } else {
                sendStatusReply(32769, ret.sn, false);
            }
        } else if (ret.code == 32771) {
            // Same as 32769, except the report carries its own dpTime, which is passed to
            // onDpResponse.
            if (ret.reps instanceof TimeDpsReportRep) {
                sendStatusReply(32771, ret.sn, true);
                onDpResponse(((TimeDpsReportRep) ret.reps).flag, ((TimeDpsReportRep) ret.reps).dpTime, ((TimeDpsReportRep) ret.reps).bleDpResponseBean);
            } else {
                sendStatusReply(32771, ret.sn, false);
            }
        } else if ( ret.code == 32772) {
            // Status reports echo the device's rsnh, rshl and flag values in the ack. When the
            // reps does not match, no ack is sent at all, unlike 32769 and 32771.
            if (ret.reps instanceof StatusDpsReportRep) {
                StatusDpsReportRep pair = (StatusDpsReportRep) ret.reps;
                sendStatusReport(32772, ret.sn, true, pair.rsnh, pair.rshl, pair.flag);
                onDpResponse(pair.flag, 0, pair.bleDpResponseBean);
            }
        } else if ( ret.code == 32773) {
            if (ret.reps instanceof StatusTimeDpsReportRep) {
                StatusTimeDpsReportRep pair = (StatusTimeDpsReportRep) ret.reps;
                sendStatusReport(32773, ret.sn, true, pair.rsnh, pair.rshl, pair.flag);
                onDpResponse(pair.flag, pair.dpTime, pair.bleDpResponseBean);
            }
        } else if ( ret.code == 32785) {
            if (ret.reps instanceof Time1ReqRep) {
                if (deviceListener != null) {
                    // Type 0 tells handleOption to reply with a padded millisecond timestamp;
                    // ret.sn travels in the holder so the reply acks this request.
                    MeshResultHolder pair = new MeshResultHolder(ret.sn, 0);
                    deviceListener.onResult(pair);
                }
            }
        } else if (ret.code ==  32786) {
            if (ret.reps instanceof Time2ReqRep) {
                if (deviceListener != null) {
                    // Type 1 tells handleOption to reply with the seven-byte calendar form
                    // instead.
                    MeshResultHolder pair = new MeshResultHolder(ret.sn, 1);
                    deviceListener.onResult(pair);
                }
            }
        } else if (ret.code == 12) {
            if (ret.reps instanceof OTAStartRep) {
                // The update proceeds only if the device allows it and reports protocol version 3;
                // the device's maxLimit then caps the packet size used by buildDataPackage.
                if (((OTAStartRep) ret.reps).allowUpdate
                        && ((OTAStartRep) ret.reps).otaVersion == 3) {
                    otaManager.setPacketSize(((OTAStartRep) ret.reps).maxLimit);
                    sendOtaFile();
                } else {
                    onOtaError2(304, "FUN_SENDER_OTA_START");
                    
                }
            }
        } else if (ret.code == 13) {
            if (ret.reps instanceof OTAFileRep) {
                if (((OTAFileRep) ret.reps).state == 0) {
                    // A state of 0 lets the model choose a resume offset from the file reply, and
                    // that offset is proposed to the device with code 14.
                    int offset = otaManager.getResumeOffset((OTAFileRep) ret.reps);
                    sendOtaOffset(offset);
                } else {
                    onOtaError2(304, "FUN_SENDER_OTA_FILE");
            
                }
            }
        } else if (ret.code ==  14) {
             if (ret.reps instanceof OTAOffsetRep) {
                // The offset the device confirms, which may differ from the one proposed, becomes
                // the position the next data packet is built from.
                otaManager.setOffsetIndex2(((OTAOffsetRep) ret.reps).offset);
                sendOtaData();
            }
        } else if (ret.code == 15) {
            if (ret.reps instanceof OTASendRep) {
                // Each accepted packet (state 0) triggers the next one. The loop ends when
                // buildDataPackage returns null and sendOtaData switches to the code 16 result
                // query.
                if (((OTASendRep) ret.reps).state == 0) {
                    sendOtaData();
                } else {
                    onOtaError2(304, "FUN_SENDER_OTA_UPGRADE");
                    
                }
            }
        } else if (ret.code == 16) {
            if (ret.reps instanceof OTAResultRep) {
                if (((OTAResultRep) ret.reps).state == 0) {
                    // The OTA type is passed on with the success; any nonzero result state is
                    // reported as error 304.
                    onOtaSuccess(otaInfo.length);
                } else {
                    onOtaError2(304, "TY_LOG_MSG_RESULT_FAIL");
                    
                }
            }
        } else if (ret.code == 35) {
            if (ret.reps instanceof DataTransferRep) {
                // Code 35 carries raw passthrough bytes from the device, the counterpart of
                // sendRawData.
                notifyDataReceived(((DataTransferRep) ret.reps).value);
            }
        }
    }

    /**
     * Builds a four-byte ack: the two echoed bytes, the low byte of dpFlag, then 0 for success or
     * 1 for failure, sent under the report's own function code with ack set to its sequence
     * number.
     */
    private void sendStatusReport(int fun, int ack, boolean success, byte ret, byte rsnl, int dpFlag) {
        byte[] result = new byte[4];
        result[0] = ret;
        result[1] = rsnl;
        result[2] = (byte) dpFlag;
        result[3] = (byte) (success ? 0x00 : 0x01);
        sendRequest(new X2Request.Builder()
                .setAckSn(ack)
                .setCode(fun)
                .setData(result)
                .setSequence(4)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        L.e(TAG2, "onError: "+exception.getMessage());

                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }
                })
                .build());

    }

    /**
     * A one-byte ack, 0 for success or 1 for failure, sent with the original function code and
     * sequence number; send failures are ignored.
     */
    private void sendStatusReply(int fun, int ack, boolean success) {
        byte[] result = new byte[1];
        result[0] = (byte) (success ? 0x00 : 0x01);
        sendRequest(new X2Request.Builder()
                .setAckSn(ack)
                .setCode(fun)
                .setData(result)
                .setSequence(1)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                       

                    }

                    @Override
                    public void onSuccess() {
                        
                    }
                })
                .build());
    }

    private void sendTimestampRequest(long time, int sn) {
        String timeString = String.valueOf(time);
        StringBuilder sb = new StringBuilder(timeString);
        // For example, a time of 1000 becomes the text 0000000001000. A 13-digit millisecond value
        // is sent unchanged, and longer strings are not truncated.
        int count = timeString.length();
        // left-pads the timestamp to 13 digits
        while (count < 13) {
            sb.insert(0, "0");
            count++;
        }
        // The data is the ASCII digits followed by the bytes decoded from the hex string that
        // TimeZoneUtils returns.
        byte[] data = ByteUtils2.concatBytes(ByteUtils.encodeUtf8(sb.toString()), ByteUtils3.hexToBytes(TimeZoneUtils.getTimeZoneOffsetHours()));
        sendRequest(new X2Request.Builder()
                .setAckSn(sn)
                .setCode(32785)
                .setData(data)
                .setSequence(data.length)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                       

                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }

    private void sendDateTime(long time, int sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Subtracting the default zone's offset makes the calendar fields read as UTC wall-clock
        // time; with a +2 h zone, a local reading of 10:00 becomes 08:00 before the fields are
        // taken.
        calendar.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(time));
        // Year is sent as an offset from 2000, month is shifted to 1–12, and DAY_OF_WEEK minus 1
        // gives Sunday 0 through Saturday 6.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        byte[] timeBytes = new byte[7];
        timeBytes[0] = (byte) year;
        timeBytes[1] = (byte) month;
        timeBytes[2] = (byte) day;
        timeBytes[3] = (byte) hour;
        timeBytes[4] = (byte) minute;
        timeBytes[5] = (byte) second;
        timeBytes[6] = (byte) week;
        // The seven calendar bytes are followed by the same timezone bytes used in the code 32785
        // reply.
        byte[] data = ByteUtils2.concatBytes(timeBytes, ByteUtils3.hexToBytes(TimeZoneUtils.getTimeZoneOffsetHours()));

        sendRequest(new X2Request.Builder()
                .setAckSn(sn)
                .setCode(32786)
                .setData(data)
                .setSequence(data.length)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                       

                    }

                    @Override
                    public void onSuccess() {
                       
                    }
                })
                .build());
    }

    private void sendOtaFile() {
        // The model builds the code 13 file-information payload using the target mac from otaInfo;
        // the device answers with an OTAFileRep.
        byte[] ext = otaManager.buildOtaStartPackage(otaInfo.mac);
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(13)
                .setData(ext)
                .setSequence(ext.length)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        L.e(TAG2, "onError: "+exception.getMessage());
                        onOtaError2(304, "FUN_SENDER_OTA_FILE");

                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    private void sendOtaOffset(int offset) {
        // The payload is one OTA type byte followed by the offset as converted by
        // ByteUtils3.intToBytes.
        byte[] ext = ByteUtils2.concatBytes(new byte[]{(byte) otaManager.getType()},
                ByteUtils3.intToBytes(offset));
        sendRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(14)
                .setData(ext)
                .setSequence(ext.length)
                .setPayload(getSecretKey(5))
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception exception) {
                        L.e(TAG2, "onError: "+exception.getMessage());
                        onOtaError2(304, "FUN_SENDER_OTA_OFFSET");

                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    private void sendOtaData() {
        // Progress is reported before each packet is built, so the last update before the result
        // query reflects the model's final progress value.
        onOtaPercentUpdate(otaManager.getProgress());

        L.d(TAG2, "[send] sendOTAData3 percent = " + otaManager.getProgress() + "%, index = " + otaManager.getPackageIndex());
        // The model advances its own packet index, and a null return means every packet has been
        // sent.
        byte[] data = otaManager.buildDataPackage();
        X2Request command;
        if (data != null) {
            command = new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(15)
                    .setData(data)
                    .setSequence(data.length)
                    .setPayload(getSecretKey(5))
                    .setSecurityFlag(5)
                    .setCipherConfig(new CompletionCallback() {
                        @Override
                        public void onError(Exception exception) {
                            L.e(TAG2, "onError: "+exception.getMessage());
                            onOtaError2(304, "FUN_SENDER_OTA_UPGRADE");

                        }

                        @Override
                        public void onSuccess() {
                            L.d(TAG2, "onCommandSuccess() called");
                        }
                    })
                    .build();
            // Only data packets require an ack; the code 16 result query below does not set it.
            command.setNeedAck(true);
        } else {
            // no data left: ask the device for the upgrade result
            byte[] version = new byte[1];
            // The code 16 payload is just the OTA type byte, and the device's OTAResultRep decides
            // between onOtaSuccess and error 304.
            version[0] = (byte) otaManager.getType();
            command = new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(16)
                    .setData(version)
                    .setSequence(version.length)
                    .setPayload(getSecretKey(5))
                    .setSecurityFlag(5)
                    .setCipherConfig(new CompletionCallback() {
                        @Override
                        public void onError(Exception exception) {
                            L.e(TAG2, "onError: "+exception.getMessage());

                        }

                        @Override
                        public void onSuccess() {
                            L.d(TAG2, "onCommandSuccess() called");
                        }
                    })
                    .build();
        }
        sendRequest(command);
    }

    @Override
    public void onNotify(UUID service, UUID characteristic, byte[] value) {
        // The service and characteristic are ignored, so every notification goes through the
        // single parser no matter which characteristic sent it.
        Ret ret = packetParser.parseDataReceived(value);
        if (ret != null) {
            onReceiveData(ret);
        }

    }

    public void onReceiveData(Ret ret) {
        // ret.reps must be non-null here. An unsuccessful reps is replaced with a plain Reps so
        // that every instanceof check in dealWithResponse fails; for 32769 and 32771 that produces
        // a failure ack, and for other codes the reply is dropped.
        if (!ret.reps.success()) {
            L.e(TAG2, "onReceiveData: not success  = " + ret.reps);
            ret.reps = new Reps();
        }
        dealWithResponse(ret);
    }

    @Override
    public void sendRawData(byte[] data, final IResultCallback callback) {
        // The superclass hook runs before the empty check, so it also sees null or empty data.
        super.sendRawData(data, callback);
        if (data != null && data.length != 0) {
            // Non-empty data is sent unchanged as the code 35 payload under flag 5.
            sendRequest(new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(35)
                    .setData(data)
                    .setSequence(data.length)
                    .setPayload(getSecretKey(5))
                    .setSecurityFlag(5)
                    .setCipherConfig(new CompletionCallback() {
                        @Override
                        public void onError(Exception exception) {
                            L.e(TAG2, "onError: "+exception.getMessage());
                            if (callback != null) {
                                callback.onError("error", "send error");
                            }
                        }

                        @Override
                        public void onSuccess() {
                            L.d(TAG2, "onCommandSuccess() called");
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    })
                    .build());
        } else {
            if (callback != null) {
                callback.onError("error", "data is empty");
            }
        }
 
    }


    // the key type selects how the key is derived
    @Override
    public byte[] getSecretKey(int keyType) {

        // Key types 1, 2, 4 and 5 select a derivation; any other type returns null rather than an
        // empty array.
        byte[] key = null;
        if (keyType == 1) {

            key = getSecretKey13();
        } else if (keyType == 2) {
            key = getSecretKey23();
        } else if (keyType == 4) {
            key = getSecretKey42();
        } else if (keyType == 5) {
            key = getSecretKey52();
        }
        return key;
    }



    private byte[] getSecretKey13() {
        L.i(TAG2, "getSecretKey1() called");
        byte[] key = new byte[0];
        // Decodes the stored hex key; a null or empty hex string yields an empty array instead of
        // throwing.
        if (!TextUtils.isEmpty(authInfo.secretKeyHex)) {
            key = ByteUtils3.hexToBytes(authInfo.secretKeyHex);
        }

        return key;
    }

    private byte[] getSecretKeyIv() {
        byte[] key = new byte[0];
        // The IV is used only by fetchDeviceInfo with flag 1; a missing hex string yields an empty
        // array.
        if (!TextUtils.isEmpty(authInfo.secretIvHex)) {
            key = ByteUtils3.hexToBytes(authInfo.secretIvHex);
        }
        return key;
    }

    private byte[] getSecretKey23() {
        L.i(TAG2, "getSecretKey2() called");
        byte[] key = new byte[0];
        // Both secretKey and sessionText are required, otherwise the key is empty. The first part
        // is either the hex-derived key (when useAuthKey is set) or md5OrRandom of the sessionText
        // bytes; it is then joined with secretKey and passed through md5OrRandom again.
        if (authInfo.secretKey != null && authInfo.sessionText != null) {
            byte[] first;
            if (authInfo.useAuthKey) {
                first = getSecretKey13();
            } else {
                first = PacketCodec.md5OrRandom(authInfo.sessionText.getBytes());
            }
            byte[] text2 = ByteUtils2.concatBytes(first, authInfo.secretKey);
            key = PacketCodec.md5OrRandom(text2);
        }

        return key;
    }

    private byte[] getSecretKey42() {
        L.i(TAG2, "getSecretKey4() called");
        byte[] key = new byte[0];
        if (!TextUtils.isEmpty(authInfo.secretText)) {
            // The UTF-8 bytes of secretText are passed through md5OrRandom; without secretText the
            // key is empty.
            key = ByteUtils3.toUtf8Bytes(authInfo.secretText);
            key = PacketCodec.md5OrRandom(key);
        }

        return key;
    }

    private byte[] getSecretKey52() {
        L.i(TAG2, "getSecretKey5() called");
        byte[] key = new byte[0];
        // secretText bytes followed by secretKey are passed through md5OrRandom. This key covers
        // every request after pairing, and it is empty when either input is missing.
        if (!TextUtils.isEmpty(authInfo.secretText) && authInfo.secretKey != null) {
            byte[] passwordKey = ByteUtils3.toUtf8Bytes(authInfo.secretText);
            byte[] text2 = ByteUtils2.concatBytes(passwordKey, authInfo.secretKey);
            key = PacketCodec.md5OrRandom(text2);
        }

        return key;
    }
 

}
