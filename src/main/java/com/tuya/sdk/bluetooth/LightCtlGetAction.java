/*
 * Parameterless get with opcode 0x825D and reply 0x8260. encode returns null and only derives
 * sourceAddress from keyBytes, which CommandBase.initialize sets beforehand.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

public class LightCtlGetAction extends CommandBase {
  public static final String ACTION_NAME = "LightCtlGetAction";
  public static final int OPCODE = 0x825D;

  public LightCtlGetAction() throws IllegalArgumentException {
    super();
  }

    @Override
    public int getOpcode() { return OPCODE; }

  @Override
  public int getResponseOpcode() {
    return 0x8260;
  }

  @Override
  public byte[] encode() {
        sourceAddress = SecureUtils.deriveKeyId(keyBytes);
    return null;
  }
}
