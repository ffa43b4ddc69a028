/*
 * Builds the 6-byte parameters of a configuration get with opcode 0x802B, which expects 0x802C in
 * reply. The parameters are the element address followed by the 4-byte model ID, each byte-swapped
 * into little-endian order.
 */
package com.tuya.sdk.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigVendorModelSubscriptionGetAction extends ConfigMessage {
  public static final String ACTION_NAME = "ConfigVendorModelSubscriptionGetAction";
  public static final int OPCODE = 0x802B;

  public static final int SHORT_LENGTH = 6;
  public static final int LONG_LENGTH = 8;

  public final byte[] elementAddress;
  public final int modelId;

  public ConfigVendorModelSubscriptionGetAction(byte[] elementAddress, int modelId)
      throws IllegalArgumentException {
    // Only the element address length is checked; any int model ID is accepted.
    if (elementAddress.length != 2) {
      throw new IllegalArgumentException("Element address must be 2 bytes");
    }

    this.elementAddress = elementAddress;
    this.modelId = modelId;

    getParameters();
  }

  @Override
  public int getOpcode() {
    return OPCODE;
  }

  @Override
  public int getResponseOpcode() {
    return 0x802C;
  }

  @Override
  public byte[] getParameters() {
    // The model id is always written as 4 bytes
    ByteBuffer buf = ByteBuffer.allocate(SHORT_LENGTH).order(ByteOrder.LITTLE_ENDIAN);

    // The input address is read high byte first, so {0x00, 0x05} goes out as 05 00.
    buf.put(elementAddress[1]);
    buf.put(elementAddress[0]);

    // Example: modelId 0x12345678 is 12 34 56 78 big-endian and is written as 34 12 78 56, so the
    // upper 16 bits come first and each half is little-endian.
    byte[] modelIdArray = ByteBuffer.allocate(4)
            .order(ByteOrder.BIG_ENDIAN).putInt(modelId).array();
    buf.put(modelIdArray[1]);
    buf.put(modelIdArray[0]);
    buf.put(modelIdArray[3]);
    buf.put(modelIdArray[2]);

    return buf.array();
  }
}
