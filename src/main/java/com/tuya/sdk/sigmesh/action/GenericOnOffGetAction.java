/*
 * Describes a Generic OnOff Get request, which carries no parameters and expects reply opcode
 * 0x824E.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;

/**
 *  component.generic OnOff获取动作
 */
public class GenericOnOffGetAction extends GenericMessageAction {

   private final static String TAG = GenericOnOffGetAction.class.getSimpleName();

   private static final int OP_CODE = 0x8201;

   public GenericOnOffGetAction()
           throws IllegalArgumentException {
      super();
   }

   @Override
   public int getOpCode() {
      return OP_CODE;
   }

   @Override
   public int getBackOpCode() {
      return  0x824E;
   }

   @Override
   public byte[] assembleMessageParameters() {
      // k4 of the app key gives the AID; executeSend calls this after setting mAppKey, so the sent
      // message carries it.
      mAid = SecureUtils.calculateK4(mAppKey);
      return null;
   }

}
