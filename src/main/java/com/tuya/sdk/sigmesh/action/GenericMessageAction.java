/*
 * Base for messages secured with an application key, as opposed to the device key of
 * ConfigMessageAction. Subclasses give the opcode, parameters and reply opcode. executeSend
 * converts the key string to bytes, asks the subclass for parameters, and passes key, AKF, AID and
 * ASZMIC to MeshTransport.createMeshMessage before calling the inherited send. AID is a field so a
 * subclass can set it while assembling parameters.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

/**
 *   component.Generic消息的的抽象。
 *
 */
public abstract class GenericMessageAction extends ProxyCommandAction {

   protected byte[] mAppKey;
   protected int mAid = 0;
   /**
    * AKF 1 marks the message as encrypted with an application key.
    */
   protected int mAfk = 1;
   protected int mAszmic = 0;

   protected int elementIndex = 0;

   public int getElementIndex() {
      return elementIndex;
   }

   public void setElementIndex(int elementIndex) {
      this.elementIndex = elementIndex;
   }

   public GenericMessageAction(String mac,String appKey,
                               BlueMeshAction.IAction action,MeshTransport meshTransport) {
      super(mac, action, meshTransport);
      this.mAppKey = SigMeshUtil.toByteArray(appKey);
   }

   public GenericMessageAction() {

   }


   public final int getAkf() {
      return mAfk;
   }

   public final int getAid() {
      return mAid;
   }

   public final int getAszmic() {
      return mAszmic;
   }

   /**
    *  执行发送
    * @param mac       目标设备mac地址
    * @param appkey    应用密钥
    * @param src 本地地址
    * @param dst 目标地址
    * @param action 回调
    */
   public void executeSend(
                           String mac, //
                           String appkey,
                           MeshTransport meshTransport, //
                           byte[] src, //
                           byte[] dst, //
                           BlueMeshAction.IAction action
                          ) {
      this.mMac=mac;
      // The key is replaced on every send, overriding any given to the constructor.
      this.mAppKey =SigMeshUtil.toByteArray(appkey);
      this.mMeshTransport = meshTransport;
      this.mAction = action;
      // Parameters must be assembled after mAppKey is set and before mAid is read below, because a
      // subclass may derive mAid from the key here.
      final byte[] param = assembleMessageParameters();
      this.mMessage = mMeshTransport.createMeshMessage(src, dst,
              mAppKey,
              mAfk,
              mAid,
              mAszmic,
              getOpCode(),
              param
      );
      send();
   }

   public abstract byte[] assembleMessageParameters() ;

   /**
    * @return 发送的消息的OpCode
    */
   public abstract int getOpCode();

   /**
    * @return 接收消息验证返回的Opcode
    */
   public abstract int getBackOpCode();

}
