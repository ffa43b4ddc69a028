/*
 * Runs a secured Bluetooth LE device session: connect setup, device-info fetch, an optional
 * certificate exchange that alternates between the device and the cloud, pairing, DP send and
 * receive, time-sync replies and firmware upgrade. Outgoing commands are built as X2Request
 * objects, each with a function code, payload, key and encrypt type, and go out through
 * sendX2Request. Incoming notifications flow through onNotify, the decoder and handleRet into
 * dispatchResponse, which branches on the reply code and starts the next step. Keys are derived on
 * demand from the shared authInfo, so srand from the device-info reply must be stored before
 * session-keyed commands get a non-empty key. OTA runs start (12), file (13), offset (14),
 * repeated data (15) and end (16), with its state held in otaSession.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.SecurityRandomEncrypt;
import com.tuya.sdk.ble.core.connect.bean.SecurityServerCert;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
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
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth1Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth2Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth3Rep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class ProtocolSecurityDelegate extends AbsProtocolDelegate implements DelegateCallbacks {
   /**
    * Holds the same text as the tag literal written out in this class's logging calls.
    */
   public static final String TAG3 = "tyble_P4SecurityProtocolDelegate";

   // 连接时请求的 MTU
   public static final int PROTOCOL_TYPE = 517;

   // 当前是否为 V4 模式
   public boolean isV4Mode = false;

   /**
    * Packet sequence for outgoing DPs: publishDps increments it before building each packet, so
    * the first DP after a reset goes out with 1. A pair reply whose bindStatus is true sets it
    * back to 0.
    */
   public int dpSequence = 0;

   // 协议响应解码器：根据加密密钥解析来自设备的数据
   public ProtocolDataReceiver decoder;

   // 服务端接口：获取服务器证书、加密随机数、校验证书
   public DeviceBleBusiness securityApi;

   // 证书校验时缓存服务端返回的结果
   public String pendingBizResult;

   // 设备信息响应的缓存，身份校验成功后回调
   public DeviceInfoRep deviceInfo;

   // OTA 会话上下文，包含分包与进度
   public OtaV2DataModel otaSession;

   /**
    * Creates the server API wrapper and a decoder that is handed this instance; onNotify needs the
    * decoder before any notification arrives.
    */
   public ProtocolSecurityDelegate(String deviceId) {
      super(deviceId);
      this.securityApi = new DeviceBleBusiness();
      this.decoder = new ProtocolDataReceiver(this);

   }

   /**
    * 接收设备响应，根据功能点分发到不同处理逻辑
    */
   private void dispatchResponse(Ret response) {
      L.i("tyble_P4SecurityProtocolDelegate", "dealWithResponse: ret" + response);
      // rspId is the function code of the device reply. Every branch checks the concrete reps type
      // with instanceof, so a reply that handleRet replaced with a plain Reps matches none of the
      // typed branches and is dropped. The DP branches test success() first and answer a failure
      // with a failure ack.
      int rspId = response.code;
      if (rspId == 0) {
         // 设备信息
         if (response.reps instanceof DeviceInfoRep) {
            DeviceInfoRep deviceInfoRep = (DeviceInfoRep) response.reps;
            // 记录设备返回的密钥信息与随机数
            super.authInfo.newAuthKey = deviceInfoRep.newAuthKey;
            super.authInfo.srand = deviceInfoRep.srand;
            super.authInfo.authKey = deviceInfoRep.authKey;
            deviceInfo = deviceInfoRep;
            //已绑定状态返回
            if (!isV4Mode) {
               if (deviceInfoRep.isBind) {
                  this.onFetchDeviceInfoError(101, "CONFIG_DEVICE_INFO_GET_ERROR");
               } else {
                  if (deviceInfoRep.v4NeedAuth) {
                     handler.removeMessages(100);
                     // 继续证书校验流程
                     authIdentityAfterDeviceInfo();
                  } else {
                     handler.removeMessages(100);
                     this.onFetchDeviceInfoSuccess(deviceInfoRep);
                  }
               }
            } else {
               // V4 path: only when the device asks for both auth and server auth does it send the
               // one-byte 0x00 certificate (no cloud call) as code 21. Otherwise the cached info
               // is reported as success. isBind is not checked on this path.
               if (deviceInfoRep.v4NeedAuth && deviceInfoRep.v4NeedServerAuth) {
                  sendServerCert(true, null);
               } else {
                  this.onFetchDeviceInfoSuccess(deviceInfoRep);
               }
            }
         }
      } else if (rspId == 21) {
         // 证书校验步骤 1
         if (response.reps instanceof SecurityAuth1Rep) {
            SecurityAuth1Rep rep = (SecurityAuth1Rep) response.reps;
            // State 0 means the device accepted the certificate. Its random value is then sent to
            // the cloud for encryption. Any other state ends the fetch with error 123.
            if (rep.state == 0) {
               // 设备校验通过，继续流程
               handler.removeMessages(100);
               requestEncryptByServerCert(rep.deviceRandom);
            } else {
               this.onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");
            }
         }
      } else if (rspId == 22) {
         // 证书校验步骤 2
         if (response.reps instanceof SecurityAuth2Rep) {
            SecurityAuth2Rep rep = (SecurityAuth2Rep) response.reps;
            // State 0 carries the device certificate on to cloud validation. The cloud result is
            // saved in pendingBizResult for the code 23 step.
            if (rep.state == 0) {
               // 设备校验通过，继续流程
               handler.removeMessages(100);
               validateDeviceCert(rep.deviceCert);
            } else {
               this.onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");
            }
         }
      } else if (rspId == 23) {
         // 证书校验步骤 3
         if (response.reps instanceof SecurityAuth3Rep) {
            SecurityAuth3Rep rep = (SecurityAuth3Rep) response.reps;
            // The signature from step 3 is checked by authServerCert together with
            // pendingBizResult saved at step 2. So this reply is only meaningful after a code 22
            // reply has been handled.
            if (rep.state == 0) {
               // 设备校验通过，继续流程
               handler.removeMessages(100);
               authServerCert(rep.serverRandomSign);
            } else {
               this.onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");
            }
         }
      } else if (rspId == 1) {
         // 配对
         if (response.reps instanceof PairRep) {
            PairRep pairRep = (PairRep) response.reps;
            ToggleState status = new ToggleState();
            // Copies bindStatus into status.enabled and tests it in one expression. dpSequence is
            // reset only when the device reports bound, so the next published DP restarts at 1.
            if ((status.enabled = pairRep.bindStatus)) {
               dpSequence = 0;
            }
            this.onPairDeviceSuccess(status);
         }
      } else if (rspId == 12) {
         if (response.reps instanceof OTAStartRep) {
            // The upgrade continues only if the device allows it and reports otaVersion 3.
            // maxLimit becomes the packet size that buildDataPackage uses for each later data
            // packet.
            if (((OTAStartRep) response.reps).allowUpdate && ((OTAStartRep) response.reps).otaVersion == 3) {
               otaSession.setPacketSize(((OTAStartRep) response.reps).maxLimit);
               sendOtaFile();
            } else {
               this.onOtaError2(304, "FUN_SENDER_OTA_START");
            }
         }
      } else if (rspId == 13) {
         if (response.reps instanceof OTAFileRep) {
            if (((OTAFileRep) response.reps).state == 0) {
               // The file-info reply decides where to resume. getResumeOffset turns it into the
               // offset that code 14 sends back to the device.
               sendOtaOffset(otaSession.getResumeOffset((OTAFileRep) response.reps));
            } else {
               this.onOtaError2(304, "FUN_SENDER_OTA_FILE");
            }
         }
      } else if (rspId == 14) {
         if (response.reps instanceof OTAOffsetRep) {
            // The device's confirmed offset moves the package index, and the data loop starts.
            // Each later code 15 reply with state 0 triggers the next packet, until
            // buildDataPackage returns null and code 16 ends the upgrade.
            otaSession.setOffsetIndex2(((OTAOffsetRep) response.reps).offset);
            sendOtaData();
         }
      } else if (rspId == 15) {
         if (response.reps instanceof OTASendRep) {
            if (((OTASendRep) response.reps).state == 0) {
               sendOtaData();
            } else {
               this.onOtaError2(304, "FUN_SENDER_OTA_UPGRADE");
            }
         }
      } else if (rspId == 16) {
         if (response.reps instanceof OTAResultRep) {
            if (((OTAResultRep) response.reps).state == 0) {
               // Success is reported with the OTA type held in the base class's otaInfo.
               this.onOtaSuccess(super.otaInfo.type);
            } else {
               this.onOtaError2(304, "TY_LOG_MSG_RESULT_FAIL");
            }
         }
      } else if (rspId == 5) {
         if (response.reps instanceof UnbindRep) {
            // Unbind, DP-send and reset replies are only logged here. Their callers get their
            // results from the send callbacks in unbindDevice, publishDps and queryStatus.
            boolean unbindRet = ((UnbindRep) response.reps).status;
            L.i("tyble_P4SecurityProtocolDelegate", "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
         }
      } else if (rspId == 39) {
         if (response.reps instanceof DpsSendRep) {
            boolean sendDpRet = ((DpsSendRep) response.reps).status;
            L.i("tyble_P4SecurityProtocolDelegate", "dealWithResponse:FUN_SENDER_DPS2, sendDpsRet = " + sendDpRet);
         }
      } else if (rspId == 6) {
         if (response.reps instanceof ResetRep) {
            boolean resetRet = ((ResetRep) response.reps).status;
            L.i("tyble_P4SecurityProtocolDelegate", "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
         }
      } else if (rspId == 32774) {
         // 设备上报 DP
         if (response.reps.success()) {
            if (response.reps instanceof DpsReportRep) {
               DpsReportRep dpInfo = (DpsReportRep) response.reps;
               this.sendDpResponse(response.code, response.sn, dpInfo.version, dpInfo.sn, dpInfo.type, dpInfo.flag, true);
               this.onDpResponse(dpInfo.flag, 0, dpInfo.bleDpResponseBean);
            }
         } else {
            L.e("tyble_P4SecurityProtocolDelegate", "dealWithResponse:FUN_RECEIVE_DP2 parse error " + response);
            // On a parse failure the ack carries zeros for version, report sn, type and flag, and
            // status byte 0x01, echoing the device's frame sn so it can match the reply.
            this.sendDpResponse(response.code, response.sn, 0, 0, 0, 0, false);
         }
      } else if (rspId == 32775) {
         // 设备上报带时间的 DP
         if (response.reps.success()) {
            if (response.reps instanceof TimeDpsReportRep) {
               TimeDpsReportRep dpInfo = (TimeDpsReportRep) response.reps;
               this.sendDpResponse(response.code, response.sn, dpInfo.version, dpInfo.sn, dpInfo.type, dpInfo.flag, true);
               this.onDpResponse(dpInfo.flag, dpInfo.dpTime, dpInfo.bleDpResponseBean);
            }
         } else {
            L.e("tyble_P4SecurityProtocolDelegate", "dealWithResponse:FUN_RECEIVE_TIME_DP2 parse error " + response);
            this.sendDpResponse(response.code, response.sn, 0, 0, 0, 0, false);
         }
      } else if (rspId == 32785) {
         if (response.reps instanceof Time1ReqRep) {
            //设备请求授时
            if (super.deviceListener != null) {
               // A time request is wrapped with the frame sn and type 0 for Time1 or 1 for Time2
               // and handed to deviceListener. handleOption later switches on that type to send
               // sendTime1Response or sendTime2Response. Without a listener the request is not
               // answered.
               MeshResultHolder resultHolder = new MeshResultHolder(response.sn, 0);
               super.deviceListener.onResult(resultHolder);
            }

         }
      } else if (rspId == 32786) {
         if (response.reps instanceof Time2ReqRep) {
            //设备请求授时
            if (super.deviceListener != null) {
               MeshResultHolder resultHolder = new MeshResultHolder(response.sn, 1);
               super.deviceListener.onResult(resultHolder);
            }

         }
      }
   }

   /**
    * 获取设备信息后进入身份校验流程
    * 步骤：向服务器请求服务器证书
    */
   private void authIdentityAfterDeviceInfo() {
      L.d("tyble_P4SecurityProtocolDelegate", "authIdentityAfterDeviceInfo.");
      // Schedules handler message 100 ten seconds ahead. The success path removes it before
      // sending the certificate to the device. The failure path reports error 123 directly.
      handler.sendEmptyMessageDelayed(100, 10000L);
      //向服务端请求服务器证书
      securityApi.fetchServerCert(new Business.ResultListener<SecurityServerCert>() {
         @Override
         public void onSuccess(BusinessResponse response, SecurityServerCert bizData, String apiName) {
            L.d("tyble_P4SecurityProtocolDelegate", "authIdentityAfterDeviceInfo onSuccess: getPublicKey = " + bizData.getPublicKey() + ", getCaSignature = " + bizData.getCaSignature());
            handler.removeMessages(100);
            // false selects the full certificate layout in sendServerCert: type byte, public key
            // and CA signature.
            sendServerCert(false, bizData);
         }

         @Override
         public void onFailure(BusinessResponse response, SecurityServerCert bizData, String apiName) {
            L.e("tyble_P4SecurityProtocolDelegate", " authIdentityAfterDeviceInfo onFailure() called with: getErrorCode = [" + response.getErrorCode() + "], getErrorMsg = [" + response.getErrorMsg());
            onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");
         }
      });
   }

   /**
    * 请求服务端加密设备随机数
    */
   private void requestEncryptByServerCert(String actKey) {
      L.d("tyble_P4SecurityProtocolDelegate", "step2EncryptDataByServerCert random:" + actKey);
      // Same ten-second message 100 pattern: it is removed only when the cloud returns the
      // encrypted random value, which then goes to the device as code 22.
      handler.sendEmptyMessageDelayed(100, 10000L);
      //服务端加密
      securityApi.encryptRandom(actKey, new Business.ResultListener<SecurityRandomEncrypt>() {
         @Override
         public void onSuccess(BusinessResponse response, SecurityRandomEncrypt bizData, String apiName) {
            handler.removeMessages(100);
            sendServerCertEncryptData(bizData);
         }

         @Override
         public void onFailure(BusinessResponse response, SecurityRandomEncrypt bizData, String apiName) {
            L.e("tyble_P4SecurityProtocolDelegate", " step2EncryptDataByServerCert onFailure() called with: getErrorCode = [" + response.getErrorCode() + "], getErrorMsg = [" + response.getErrorMsg() + "]");
            onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");
         }
      });
   }

   /**
    * 向服务器校验设备证书
    */
   private void validateDeviceCert(String result) {
      L.d("tyble_P4SecurityProtocolDelegate", "step3AuthDeviceCertByServer random:" + result);
      handler.sendEmptyMessageDelayed(100, 10000L);
      //服务器校验设备证书
      securityApi.validateDevCert(result, super.authInfo.devId, new Business.ResultListener<String>() {
         @Override
         public void onSuccess(BusinessResponse response, String bizData, String apiName) {
            L.d("tyble_P4SecurityProtocolDelegate", "validateDeviceCertByServer bizResult:" + bizData);
            handler.removeMessages(100);
            // Kept for authServerCert, which needs this cloud result along with the device's later
            // code 23 signature. authServerCert clears it again.
            pendingBizResult = bizData;
            sendServerRandom(bizData);
         }

         @Override
         public void onFailure(BusinessResponse response, String bizData, String apiName) {
            L.e("tyble_P4SecurityProtocolDelegate", "validateDeviceCertByServer onFailure() called with: getErrorCode = [" + response.getErrorCode() + "], getErrorMsg = [" + response.getErrorMsg() + "]");
            onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");
         }
      });
   }


   /**
    * 向服务器校验设备返回的签名
    */
   private void authServerCert(String result) {
      L.d("tyble_P4SecurityProtocolDelegate", "step4AuthServerCertEncryptData serverEncryptRandom:" + result);
      handler.sendEmptyMessageDelayed(100, 10000L);
      //服务器校验签名
      securityApi.validatePpk(super.authInfo.devId, pendingBizResult, result, new Business.ResultListener<Boolean>() {
         @Override
         public void onSuccess(BusinessResponse response, Boolean bizResult, String apiName) {
            L.d("tyble_P4SecurityProtocolDelegate", "onSuccess() called wit, bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
            handler.removeMessages(100);
            if (bizResult) {
               onFetchDeviceInfoSuccess(deviceInfo);
               // The cached info is dropped once it has been handed to the success callback.
               deviceInfo = null;
            } else {
               onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");
            }
         }

         @Override
         public void onFailure(BusinessResponse response, Boolean bizData, String apiName) {
            L.e("tyble_P4SecurityProtocolDelegate", "step4AuthServerCertEncryptData onFailure() called with: getErrorCode = [" + response.getErrorCode() + "], getErrorMsg = [" + response.getErrorMsg() + "]");
            onFetchDeviceInfoError(123, "CONFIG_DOUBLE_AUTH_ERROR");

         }
      });

      // Runs right after the request is issued, not when it completes. The value was already
      // passed as an argument, so clearing the field does not change this request.
      pendingBizResult = null;
   }

   /**
    * 下发服务器证书，完成设备端校验
    */
   private void sendServerCert(boolean single, SecurityServerCert serverCert) {
      L.d("tyble_P4SecurityProtocolDelegate", "step1SendServerCert noCert:" + single);
      handler.sendEmptyMessageDelayed(100, 10000L);
      byte[] cert;
      // Full layout is byte 0x01, then the public key, then the CA signature, both decoded from
      // hex strings. If the key decodes to 64 bytes and the signature to 64, cert is 1 + 64 + 64 =
      // 129 bytes. The single form is just 0x00.
      if (!single) {
         List<byte[]> certPreArray = new ArrayList<>(3);
         byte[] beforeArgs = new byte[1];
         beforeArgs[0] = 0x01;  //证书类型
         certPreArray.add(beforeArgs);

         byte[] beforeLen = ByteUtils.hexToBytes(serverCert.getPublicKey());   //公钥
         certPreArray.add(beforeLen);

         byte[] certKey = ByteUtils.hexToBytes(serverCert.getCaSignature());  //CA 签名
         certPreArray.add(certKey);

         cert = ByteUtils.concatAll(certPreArray);
      } else {
         cert = new byte[1];
         cert[0] = 0x00;
      }

      L.d("tyble_P4SecurityProtocolDelegate", "step1SendServerCert() called with: cert = [" + ByteUtils.toHexString(cert) + "]");
      byte[] sessionKey = new byte[0];
      int encrptType = 2;
      // Key and encrypt type follow the mode: non-V4 uses getSessionKey with type 2, V4 uses
      // getDeviceSessionKey with type 5. The senders for codes 22 and 23 repeat this choice, so
      // all three steps of one exchange use the same key.
      if (!isV4Mode) {
         sessionKey = getSessionKey();
         encrptType = 2;
      } else {
         sessionKey = getDeviceSessionKey();
         encrptType = 5;
      }
      X2Request request2 = new X2Request
              .Builder()
              .setCode(21)
              .setMtu(this.mtu)
              .setData(cert)
              .setLength(cert.length)
              .setKey(sessionKey)
              .setEncryptType(encrptType)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {
                    // A send failure ends the fetch with error 100010 and the exception message.
                    onFetchDeviceInfoError(100010, e.getMessage());
                 }
              })
              .build();
      sendX2Request(request2);
   }

   /**
    * 向设备下发服务端加密后的随机数
    */
   private void sendServerCertEncryptData(SecurityRandomEncrypt encryptResult) {
      // Arms message 100 again while waiting for the device's code 22 reply.
      handler.sendEmptyMessageDelayed(100, 10000L);
      byte[] beforeArgs = new byte[1];
      beforeArgs[0] = 0x00;
      // Payload is a 0x00 prefix byte followed by the cloud's encrypted value decoded from hex.
      byte[] serverEncryptData = ByteUtils.hexToBytes(encryptResult.getEncryptedVal());
      byte[] input = ByteUtils.concat(beforeArgs, serverEncryptData);
      L.d("tyble_P4SecurityProtocolDelegate", "step2SendServerCertEncryptData() called with: input = [" + ByteUtils.toHexString(input) + "]");
      byte[] sessionKey = new byte[0];
      int encrptType = 2;
      if (!isV4Mode) {
         sessionKey = getSessionKey();
         encrptType = 2;
      } else {
         sessionKey = getDeviceSessionKey();
         encrptType = 5;
      }
      X2Request request2 = new X2Request
              .Builder()
              .setCode(22)
              .setMtu(this.mtu)
              .setData(input)
              .setLength(input.length)
              .setKey(sessionKey)
              .setEncryptType(encrptType)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {
                    onFetchDeviceInfoError(100010, e.getMessage());
                 }
              })
              .build();
      sendX2Request(request2);

   }


   /**
    * 下发ServerRandom
    */
   private void sendServerRandom(String result) {
      handler.sendEmptyMessageDelayed(100, 10000L);
      // An empty cloud result posts handler message 123 instead of sending anything. Message 100,
      // scheduled just above, stays pending in that case.
      if (TextUtils.isEmpty(result)) {
         handler.sendEmptyMessage(123);
      } else {
         byte[] beforeArgs = new byte[1];
         beforeArgs[0] = 0x00;
         // Payload is a 0x00 prefix byte followed by the hex-decoded cloud result, sent as code
         // 23.
         byte[] bizResultData = ByteUtils.hexToBytes(result);
         byte[] input = ByteUtils.concat(beforeArgs, bizResultData);
         L.d("tyble_P4SecurityProtocolDelegate", "step3SendServerRandom() called with: input = [" + ByteUtils.toHexString(input) + "]");
         byte[] sessionKey = new byte[0];
         int encrptType = 2;
         if (!isV4Mode) {
            sessionKey = getSessionKey();
            encrptType = 2;
         } else {
            sessionKey = getDeviceSessionKey();
            encrptType = 5;
         }
         X2Request request2 = new X2Request
                 .Builder()
                 .setCode(23)
                 .setMtu(this.mtu)
                 .setData(input)
                 .setLength(input.length)
                 .setKey(sessionKey)
                 .setEncryptType(encrptType)
                 .setCallback(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                       onFetchDeviceInfoError(100010, e.getMessage());
                    }
                 })
                 .build();
         sendX2Request(request2);
      }
      //step3 (发送服务器证书随机数)
   }


   /**
    * OTA 第一步：上报升级参数
    */
   private void sendOtaStart() {
      // The payload is a single byte holding the OTA type from otaSession, so startOta must create
      // otaSession first. All OTA steps use the device session key with type 5, whatever isV4Mode
      // says.
      int type = otaSession.getType();
      byte[] typeBytes = new byte[]{(byte) type};
      X2Request startRequest = new X2Request
              .Builder()
              .setSn(0)
              .setCode(12)
              .setData(typeBytes)
              .setMtu(this.mtu)
              .setLength(typeBytes.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {
                    onOtaError2(304, "FUN_SENDER_OTA_START");
                 }
              })
              .build();
      sendX2Request(startRequest);
   }

   /**
    * OTA 第二步：发送升级文件信息
    */
   private void sendOtaFile() {
      // otaSession builds the file-info payload from the target version in otaInfo. A send error
      // ends the upgrade with the FUN_SENDER_OTA_FILE tag.
      byte[] fileBytes = otaSession.buildOtaStartPackage(super.otaInfo.version); //升级文件信息
      X2Request fileRequest = new X2Request
              .Builder()
              .setSn(0)
              .setCode(13)
              .setData(fileBytes)
              .setMtu(this.mtu)
              .setLength(fileBytes.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {
                    L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                 }

                 @Override
                 public void onError(Exception e) {
                    L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                    onOtaError2(304, "FUN_SENDER_OTA_FILE");
                 }
              })
              .build();
      sendX2Request(fileRequest);
   }

   /**
    * OTA 第三步：发送偏移量（断点续传）
    */
   private void sendOtaOffset(int offset) {
      byte[] typeBytes = new byte[]{(byte) otaSession.getType()};
      // Payload is the type byte followed by the offset converted by DataConverter. The device
      // answers with code 14 carrying the offset it accepts.
      byte[] offsetBytes = DataConverter.intToByteArray(offset); //偏移量
      byte[] bytes2 = ByteUtils.concat(typeBytes, offsetBytes);
      X2Request offsetRequest = new X2Request
              .Builder()
              .setSn(0)
              .setCode(14)
              .setData(bytes2)
              .setMtu(this.mtu)
              .setLength(bytes2.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {
                    L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                 }

                 @Override
                 public void onError(Exception e) {
                    L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                    onOtaError2(304, "FUN_SENDER_OTA_OFFSET");
                 }
              })
              .build();
      sendX2Request(offsetRequest);
   }


   /**
    * OTA 第四步：循环发送升级数据
    */
   private void sendOtaData() {
      // Progress is reported before each packet, so the last report comes when buildDataPackage
      // first returns null.
      onOtaPercentUpdate(otaSession.getProgress());
      L.d("tyble_P4SecurityProtocolDelegate", "[send] sendOTAData3 percent = " + otaSession.getProgress() + "%, index = " + otaSession.getPackageIndex());
      byte[] bytes = otaSession.buildDataPackage();
      X2Request dataRequest;
      // A non-null package goes out as code 15 and waits for the device's state-0 reply to drive
      // the next call. null means every package has been sent, and code 16 is sent with the type
      // byte.
      if (bytes != null) {   // 循环发送升级包
         dataRequest = new X2Request
                 .Builder()
                 .setSn(0)
                 .setCode(15)
                 .setData(bytes)
                 .setMtu(this.mtu)
                 .setLength(bytes.length)
                 .setKey(getDeviceSessionKey())
                 .setEncryptType(5)
                 .setCallback(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                       L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                       L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                       onOtaError2(304, "FUN_SENDER_OTA_UPGRADE");
                    }
                 })
                 .build();
         dataRequest.setOtaData(true);
      } else {     //  升级包发完了
         byte[] typeBytes = new byte[]{(byte) otaSession.getType()};
         dataRequest = new X2Request
                 .Builder()
                 .setSn(0)
                 .setCode(16)
                 .setData(typeBytes)
                 .setMtu(this.mtu)
                 .setLength(typeBytes.length)
                 .setKey(getDeviceSessionKey())
                 .setEncryptType(5)
                 .setCallback(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                       L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                       // A failure sending the end request is only logged. Completion is reported
                       // only when the code 16 reply arrives in dispatchResponse.
                       L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                    }
                 })
                 .build();
      }
      sendX2Request(dataRequest);

   }

   /**
    * 发送单字节应答
    */
   private void sendAck(int func, int sn, boolean fromCommand) {
      byte[] data = new byte[1];
      // The single byte is 0x00 when fromCommand is true and 0x01 otherwise. The caller's sn and
      // function code are echoed so the device can pair the ack with its frame.
      data[0] = (byte) (fromCommand ? 0x00 : 0x01);
      X2Request ackRequest = new X2Request
              .Builder()
              .setSn(sn)
              .setCode(func)
              .setData(data)
              .setMtu(this.mtu)
              .setLength(data.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {

                 }
              })
              .build();
      sendX2Request(ackRequest);
   }

   private void sendDpResponse(int func, int sn, int dpVersion, int reportSn, int dpType, int dpFlag, boolean success) {
      // Payload is the DP version byte, then reportSn encoded by NumberCodec, then type, flag and
      // a status byte (0x00 on success, 0x01 on failure). For example dpType 1, dpFlag 0, success
      // true ends with bytes 01 00 00.
      List<byte[]> portData = new ArrayList<>();

      byte[] portVersion = new byte[]{(byte) dpVersion};
      portData.add(portVersion);

      byte[] portSn = NumberCodec.encodeInt(reportSn);
      portData.add(portSn);

      byte[] portType = new byte[]{(byte) dpType, (byte) dpFlag, (byte) (!success ? 0x01 : 0x00)};
      portData.add(portType);

      byte[] common = ByteUtils.concatAll(portData);

      // Sent with the device's own frame sn and function code, so an ack for code 32774 goes back
      // as 32774. Send errors are ignored.
      X2Request dpAckRequest = new X2Request
              .Builder()
              .setSn(sn)
              .setCode(func)
              .setData(common)
              .setMtu(this.mtu)
              .setLength(common.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {

                 }
              })
              .build();
      sendX2Request(dpAckRequest);
   }

   /**
    * 回复设备授时请求
    */
   private void sendTime1Response(long timestamp, int sn) {
      StringBuilder sb = new StringBuilder(String.valueOf(timestamp));
      // Pads the decimal timestamp on the left with zeros to 13 digits. For example 999999999999
      // (12 digits) becomes 0999999999999. Longer values give a negative count, so no padding is
      // added.
      int addZeroLen = 13 - String.valueOf(timestamp).length();
      for (int i = 0; i < addZeroLen; i++) {
         sb.insert(0, "0");
      }

      byte[] data = StringCodec.toBytes(sb.toString());
      // The time-zone offset bytes are appended after the digits, and the reply reuses the
      // request's sn with code 32785.
      byte[] timeZone = DataConverter.toBytes(TimeZoneUtils.getTimeZoneOffset());
      data = ByteUtils.concat(data, timeZone);
      X2Request timeResponse = new X2Request
              .Builder()
              .setSn(sn)
              .setCode(32785)
              .setMtu(this.mtu)
              .setData(data)
              .setLength(data.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {

                 }
              })
              .build();
      sendX2Request(timeResponse);
   }

   /**
    * 回复设备授时请求
    */
   private void sendTime2Response(long timestamp, int sn) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timestamp);
      // Subtracting the local zone's offset at that instant makes the fields read from this
      // local-zone Calendar show UTC wall-clock time. The zone itself travels separately in the
      // trailing offset bytes.
      calendar.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(timestamp));

      // Each field is cut to one byte: year 2000 + n becomes n, MONTH is 0-based so it gets +1,
      // and DAY_OF_WEEK minus 1 gives Sunday 0 through Saturday 6.
      int year = calendar.get(Calendar.YEAR) - 2000;
      int month = calendar.get(Calendar.MONTH) + 1;
      int day = calendar.get(Calendar.DATE);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      int second = calendar.get(Calendar.SECOND);
      int temp = calendar.get(Calendar.DAY_OF_WEEK) - 1;
      byte[] time = new byte[]{
              (byte) year,
              (byte) month,
              (byte) day,
              (byte) hour,
              (byte) minute,
              (byte) second,
              (byte) temp
      };

      byte[] timeZone = DataConverter.toBytes(TimeZoneUtils.getTimeZoneOffset());
      byte[] data = ByteUtils.concat(time, timeZone);
      X2Request time2Response = new X2Request
              .Builder()
              .setSn(sn)
              .setCode(32786)
              .setMtu(this.mtu)
              .setData(data)
              .setLength(data.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {

                 }
              })
              .build();
      sendX2Request(time2Response);
   }

   private byte[] getLocalKey() {
      // Returns an empty array when authInfo has no localKey, so callers never get null from here.
      L.i("tyble_P4SecurityProtocolDelegate", "getSecretKey1() called");
      if (TextUtils.isEmpty(super.authInfo.localKey)) {
         return new byte[0];
      }
      return DataConverter.toBytes(super.authInfo.localKey);
   }

   private byte[] getLocalIv() {
      if (TextUtils.isEmpty(super.authInfo.localIv)) {
         return new byte[0];
      }
      return DataConverter.toBytes(super.authInfo.localIv);
   }

   private byte[] getSessionKey() {
      L.i("tyble_P4SecurityProtocolDelegate", "getSecretKey2() called");
      // Needs both srand and authKey, and returns an empty array otherwise. The base is the local
      // key when newAuthKey is set, or else a digest of authKey's bytes. It is joined with srand
      // and digested again, giving the key that code-2 requests use.
      if (super.authInfo.srand != null && super.authInfo.authKey != null) {
         byte[] localKey;
         if (super.authInfo.newAuthKey) {
            localKey = getLocalKey();
         } else {
            localKey = PacketCodec.digest(super.authInfo.authKey.getBytes());
         }
         byte[] xor = ByteUtils.concat(localKey, super.authInfo.srand);
         return PacketCodec.digest(xor);
      }
      return new byte[0];
   }

   private byte[] getAuthKey() {
      L.i("tyble_P4SecurityProtocolDelegate", "getSecretKey4() called");
      // A digest of sessionSeed alone, with no srand. That is why V4 fetchDeviceInfo can use it
      // before the device has sent srand.
      if (TextUtils.isEmpty(super.authInfo.sessionSeed)) {
         return new byte[0];
      }
      return PacketCodec.digest(DataConverter.stringToBytes(super.authInfo.sessionSeed));
   }

   private byte[] getDeviceSessionKey() {
      L.i("tyble_P4SecurityProtocolDelegate", "getSecretKey5() called");
      // A digest of sessionSeed bytes followed by srand. It is empty until the device-info reply
      // has stored srand, and most commands after the handshake encrypt with it as type 5.
      if (TextUtils.isEmpty(super.authInfo.sessionSeed) || super.authInfo.srand == null) {
         return new byte[0];
      }
      return PacketCodec.digest(ByteUtils.concat(DataConverter.stringToBytes(super.authInfo.sessionSeed), super.authInfo.srand));
   }

   @Override
   public void onNotify(UUID service, UUID character, byte[] data) {
      // The decoder turns raw notification bytes into a Ret. A null result is dropped without any
      // callback.
      Ret ret = this.decoder.parseDataReceived(data);
      if (ret != null) {
         handleRet(ret);
      }
   }

   public void handleRet(Ret ret) {
         // Replaces an unsuccessful payload with a blank Reps before dispatch, so the typed
         // instanceof branches ignore it. The DP branches still see it and send a failure ack.
         if (!ret.reps.success()) {
            L.e("tyble_P4SecurityProtocolDelegate", "onReceiveData: not success  = " + ret.reps);
            ret.reps = new Reps();
         }
         this.dispatchResponse(ret);
   }

   @Override
   public ConnectRequest createSession() {
      // Connects to the stored mac with two service and characteristic filters, a 40-second
      // timeout and PROTOCOL_TYPE as the requested MTU. This instance receives both notifications
      // and connect events.
      return new ConnectRequest
              .Builder()
              .setAddress(super.mac)
              .addServiceFilter(new ConnectParams.GattUuidPair(BleUuids.SERVICE_FD50, BleUuids.CHAR_VENDOR_1))
              .addCharacteristicFilter(new ConnectParams.GattUuidPair(BleUuids.SERVICE_FD50_ALT, BleUuids.CHAR_VENDOR_2))
              .setNotifyListener(this)
              .setTimeout(40000L)
              .setMtu(PROTOCOL_TYPE)
              .setConnectCallback(this)
              .build();
   }

   @Override
   public byte[] getKeyByType(int keyType) {
      // Key types 1, 2, 4 and 5 map to the local key, session key, auth key and device session
      // key. Any other value, such as 3, returns null.
      byte[] payload = null;
      if (keyType == 1) {
         payload = this.getLocalKey();
      } else if (keyType == 2) {
         payload = this.getSessionKey();
      } else if (keyType == 4) {
         payload = this.getAuthKey();
      } else if (keyType == 5) {
         payload = this.getDeviceSessionKey();
      }

      return payload;
   }

   @Override
   public void pairDevice2(PairParam param, ResultCallback<ToggleState> callback) {
      super.pairDevice2(param, callback);
      // Payload is devId, sessionSeed and loginKey as bytes, then zeros that pad the loginKey part
      // to 22 bytes. For example a 6-byte loginKey gets 16 zero bytes.
      byte[] devIds = DataConverter.stringToBytes(authInfo.devId);
      byte[] sessionKey = DataConverter.stringToBytes(authInfo.sessionSeed);
      byte[] beArgs = DataConverter.stringToBytes(authInfo.loginKey);
      byte[] beforeLen = new byte[22 - beArgs.length];
      Arrays.fill(beforeLen, (byte) 0);
      List<byte[]> pairPreArray = new ArrayList<>();
      pairPreArray.add(devIds);
      pairPreArray.add(sessionKey);
      pairPreArray.add(beArgs);
      pairPreArray.add(beforeLen);
      byte[] commonInput = ByteUtils.concatAll(pairPreArray);

      X2Request build;
      // Without autoConnect the pair command uses the session key with type 2. With autoConnect it
      // uses the device session key with type 5. Either way the reply arrives as code 1 in
      // dispatchResponse.
      if (!param.autoConnect) {
         build = new X2Request
                 .Builder()
                 .setSn(0)
                 .setCode(1)
                 .setData(commonInput)
                 .setMtu(this.mtu)
                 .setLength(commonInput.length)
                 .setKey(getSessionKey())
                 .setEncryptType(2)
                 .setCallback(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                 })
                 .build();
      } else {
         build = new X2Request
                 .Builder()
                 .setSn(0)
                 .setCode(1)
                 .setData(commonInput)
                 .setMtu(this.mtu)
                 .setLength(commonInput.length)
                 .setKey(getDeviceSessionKey())
                 .setEncryptType(5)
                 .setCallback(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                 })
                 .build();
      }
      this.sendX2Request(build);
   }

   @Override
   public void stopConnect(ResultCallback<String> callback) {
      // Sends an empty code 3 command under the device session key. Send results are ignored.
      X2Request request = new X2Request
              .Builder()
              .setSn(0)
              .setCode(3)
              .setData(new byte[0])
              .setLength(0)
              .setMtu(this.mtu)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {

                 }

                 @Override
                 public void onError(Exception e) {

                 }
              })
              .build();
      this.sendX2Request(request);
   }

   /**
    * 下发 DP，将 payload 封装后加密发送
    */
   @Override
   public void publishDps(DpPackageEncoder.DpEncodeResult convert, ResultCallback<Boolean> callback) {
      L.d("tyble_P4SecurityProtocolDelegate", "publishDps: ");
      List<Integer> dpIdList = convert.dpIds;
      // Any missing list or an empty id list fails at once with 102, and no sequence number is
      // used up.
      if (dpIdList == null || convert.dpTypes == null || convert.dpValues == null || dpIdList.size() == 0) {
         L.e("tyble_P4SecurityProtocolDelegate", "sendDps dpIdList is empty");
         if (callback != null) {
            callback.onError(102, "no dps or dps is invalid");
         }
         return;
      }
      // Incremented before building, so after a pair reset the first packet carries sequence 1.
      // buildPacketsWithVersion receives true together with the sequence number and the three DP
      // lists.
      dpSequence = dpSequence + 1;
      byte[] data = PacketCodec.buildPacketsWithVersion(true, dpSequence, convert.dpIds, convert.dpTypes, convert.dpValues);
      X2Request dpRequest = new X2Request
              .Builder()
              .setSn(0)
              .setCode(39)
              .setData(data)
              .setMtu(this.mtu)
              .setLength(data.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {
                    L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                    if (callback != null) {
                       callback.onSuccess(true);
                    }
                 }

                 @Override
                 public void onError(Exception e) {
                    L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                    if (callback != null) {
                       callback.onError(100010, e.getMessage());
                    }
                 }
              })
              .build();
      sendX2Request(dpRequest);
   }

   /**
    * 发送解绑命令
    */
   @Override
   public void unbindDevice(ResultCallback<Boolean> callback) {
      // Empty code 5 command. The callback follows the send result, while the device's code 5
      // reply is only logged in dispatchResponse.
      X2Request request = new X2Request
              .Builder()
              .setSn(0)
              .setCode(5)
              .setData(new byte[0])
              .setLength(0)
              .setMtu(this.mtu)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {
                    L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                    if (callback != null) {
                       callback.onSuccess(true);
                    }
                 }

                 @Override
                 public void onError(Exception e) {
                    L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                    if (callback != null) {
                       callback.onError(100010, e.getMessage());
                    }
                 }
              })
              .build();
      this.sendX2Request(request);
   }

   /**
    * 下发空的重置命令
    */
   @Override
   public void queryStatus(ResultCallback<Boolean> resultCallback) {
      // Empty code 6 command, whose reply dispatchResponse reads as a ResetRep. The callback
      // follows the send result.
      X2Request request = new X2Request
              .Builder()
              .setSn(0)
              .setCode(6)
              .setData(new byte[0])
              .setLength(0)
              .setMtu(this.mtu)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {
                    L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                    if (resultCallback != null) {
                       resultCallback.onSuccess(true);
                    }
                 }

                 @Override
                 public void onError(Exception e) {
                    L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                    if (resultCallback != null) {
                       resultCallback.onError(100010, e.getMessage());
                    }
                 }
              })
              .build();
      sendX2Request(request);
   }

   /**
    * 响应设备侧的授时请求（Time1 / Time2）。
    */
   @Override
   public void handleOption(MeshResultHolder meshResultHolder, ResultCallback<Boolean> meshFetchListener) {
      // Type 0 answers a Time1 request and type 1 a Time2 request. getCode supplies the sn to
      // echo. A payload that is not a Long timestamp is ignored and nothing is sent.
      if (meshResultHolder.getType() == 0) {
         if (meshResultHolder.getPayload() instanceof Long) {
            sendTime1Response((Long) meshResultHolder.getPayload(), meshResultHolder.getCode());
         }
      } else if (meshResultHolder.getType() == 1) {
         if (meshResultHolder.getPayload() instanceof Long) {
            sendTime2Response((Long) meshResultHolder.getPayload(), meshResultHolder.getCode());

         }
      }
   }

   @Override
   public boolean supportsOta() {
      return true;
   }

   @Override
   public void fetchDeviceInfo(ScanConfigBean scanConfigBean, ResultCallback<ProductInfoBean> callback) {
      // The base call runs first. scanConfigBean.enabled then sets isV4Mode, which every later
      // auth step reads to choose keys.
      super.fetchDeviceInfo(scanConfigBean, callback);
      isV4Mode = scanConfigBean.enabled;
      int encryptType;
      byte[] commonData = new byte[0];
      byte[] localIv = null;
      // srand is not yet known here, so the request uses keys that do not need it: V4 uses
      // getAuthKey with type 4 and no IV, otherwise the local key and local IV with type 1.
      if (isV4Mode) {
         commonData = getAuthKey();
         encryptType = 4;
      } else {
         commonData = getLocalKey();
         encryptType = 1;
         localIv = getLocalIv();

      }
      // The payload is this connection's MTU as bytes, sent as code 0. The reply lands in the code
      // 0 branch of dispatchResponse.
      byte[] mtuData = ByteUtils.intToBytes(this.mtu);
      X2Request request = new X2Request
              .Builder()
              .setSn(0)
              .setCode(0)
              .setData(mtuData)
              .setLength(mtuData.length)
              .setKey(commonData)
              .setIv(localIv)
              .setMtu(this.mtu)
              .setEncryptType(encryptType)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {
                    L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                 }

                 @Override
                 public void onError(Exception e) {
                    onFetchDeviceInfoError(100010, e.getMessage());
                 }
              }).build();
      this.sendX2Request(request);
   }

   @Override
   public void startOta(BleRawData otaData, StatusCallback
           otaCallback) {
      super.startOta(otaData, otaCallback);
      // otaSession must exist before sendOtaStart, because every OTA step reads its type, packet
      // size and index from it.
      otaSession = new OtaV2DataModel(super.otaInfo.type, otaData.uuid, otaData.data);
      sendOtaStart();
   }

   @Override
   public void sendRawData(byte[] data, IResultCallback resultCallback) {
      super.sendRawData(data, resultCallback);
      // Null or empty data is rejected at once. In this method the callback is used only for that
      // error, and a send is logged but not reported back.
      if (data == null || data.length == 0) {
         if (resultCallback != null) {
            resultCallback.onError("error", "data is empty");
         }
         return;
      }
      X2Request request = new X2Request
              .Builder()
              .setSn(0)
              .setCode(35)
              .setMtu(this.mtu)
              .setData(data)
              .setLength(data.length)
              .setKey(getDeviceSessionKey())
              .setEncryptType(5)
              .setCallback(new CompletionCallback() {
                 @Override
                 public void onSuccess() {
                    L.d("tyble_P4SecurityProtocolDelegate", "onCommandSuccess() called");
                 }

                 @Override
                 public void onError(Exception e) {
                    L.e("tyble_P4SecurityProtocolDelegate", "onError: " + e.getMessage());
                 }
              })
              .build();
      this.sendX2Request(request);

   }

   @Override
   public void sendRequest(XRequest request) {
      // Requests with no service UUID default to the primary service and first vendor
      // characteristic, the first pair given in createSession.
      if (request.getServiceUuid() == null) {
         request.setServiceUuid(BleUuids.SERVICE_FD50);
         request.setCharUuid(BleUuids.CHAR_VENDOR_1);
      }
      super.sendRequest(request);
   }
}
