package com.tuya.sdk.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Configuration message for adding a subscription to a model. */
public class ConfigModelSubscriptionAddAction extends ConfigMessage {
  public static final String ACTION_NAME = "ConfigModelSubscriptionAddAction";
  public static final int OPCODE = 0x801B;

  public static final int SHORT_LENGTH = 6;
  public static final int LONG_LENGTH = 8;

  public final byte[] elementAddress;
  public final byte[] subscriptionAddress;
  public final int modelId;

  /**
   * Constructs an action to add a subscription to a model.
   *
   * @param elementAddress The address of the element to which the model belongs
   * @param subscriptionAddress The address for the subscription
   * @param modelId The model ID to subscribe
   */
  public ConfigModelSubscriptionAddAction(
      byte[] elementAddress, byte[] subscriptionAddress, int modelId)
      throws IllegalArgumentException {
    // Both addresses must be exactly 2 bytes. A null array throws NullPointerException.
    if (elementAddress.length != 2) {
      throw new IllegalArgumentException("Element address must be 2 bytes");
    }

    this.elementAddress = elementAddress;
    this.modelId = modelId;

    if (subscriptionAddress.length != 2) {
      throw new IllegalArgumentException("Subscription address must be 2 bytes");
    }

    this.subscriptionAddress = subscriptionAddress;
    getParameters();
  }

  @Override
  public int getOpcode() {
    return OPCODE;
  }

  @Override
  public int getResponseOpcode() {
    return 0x801F;
  }

  @Override
  public byte[] getParameters() {
    // A model ID inside the signed 16-bit range is written as 2 bytes and anything else as 4. This
    // gives a 6- or 8-byte parameter block.
    boolean isShortFormat = modelId >= Short.MIN_VALUE && modelId <= Short.MAX_VALUE;

    ByteBuffer buf =
        ByteBuffer.allocate(isShortFormat ? SHORT_LENGTH : LONG_LENGTH).order(ByteOrder.LITTLE_ENDIAN);

    // Each address array goes out byte 1 first, then byte 0, so {0x12, 0x34} is sent as 0x34 0x12.
    buf.put(elementAddress[1]);
    buf.put(elementAddress[0]);
    buf.put(subscriptionAddress[1]);
    buf.put(subscriptionAddress[0]);

    if (isShortFormat) {
      buf.putShort((short) modelId);
    } else {
      // A 4-byte model ID goes out as two 16-bit halves, upper half first, each half low byte
      // first: 0x11223344 becomes 22 11 44 33.
      byte[] modelIdArray = ByteBuffer.allocate(4)
              .order(ByteOrder.BIG_ENDIAN).putInt(modelId).array();
      buf.put(modelIdArray[1]);
      buf.put(modelIdArray[0]);
      buf.put(modelIdArray[3]);
      buf.put(modelIdArray[2]);
    }

    return buf.array();
  }
}
