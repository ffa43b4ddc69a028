package com.tuya.sdk.bluetooth;

public final class NetworkTransmitSender extends ConfigMessage {
  public static final String ACTION_NAME = "ConfigNetworkTransmitSetAction";
  public static final int OPCODE = 0x8024;

  public final int count;
  public final int intervalSteps;

  /**
   * Constructs the action to set the network transmit count and interval steps.
   *
   * @param count The number of times that a message originating from the node is transmitted
   * @param intervalSteps The interval steps for network transmit count
   */
  public NetworkTransmitSender(int count, int intervalSteps) throws IllegalArgumentException {
    // The limits match the field widths: count has 3 bits (0-7) and interval steps has 5 bits
    // (0-31).
    if (count < 0 || count > 7) {
      throw new IllegalArgumentException("Network Transmit Count must be between 0 and 7 (inclusive)");
    }

    if (intervalSteps < 0 || intervalSteps > 31) {
      throw new IllegalArgumentException(
              "Network Transmit Interval Steps must be between 0 and 31 (inclusive)");
    }

    this.count = count;
    this.intervalSteps = intervalSteps;
  }

  @Override
  public int getOpcode() {
    return OPCODE;
  }

  @Override
  public int getResponseOpcode() {
    return 0x8025;
  }

  @Override
  public byte[] getParameters() {
    // Count fills bits 0-2 and interval steps fill bits 3-7. For example, count 2 and steps 3 give
    // 2 | 24 = 0x1A.
    int octet = (count & 0xFF) | (intervalSteps << 3) & 0xFF;
    return new byte[] {(byte) octet};
  }

  public int getCount() {
    return count;
  }

  public int getIntervalSteps() {
    return intervalSteps;
  }
}
