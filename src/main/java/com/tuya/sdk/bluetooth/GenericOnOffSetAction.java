package com.tuya.sdk.bluetooth;

import androidx.annotation.Nullable;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Generic On Off Set remote node. */
public class GenericOnOffSetAction extends CommandBase {
  public static final int OPCODE = 0x8202;
  public static final int RESPONSE_OPCODE = 0x8204;

  public static final int FULL_LENGTH = 4;
  public static final int SHORT_LENGTH = 2;

  public final Integer transitionSteps;
  public final Integer transitionStepResolution;
  public final Integer delay;
  public final int transactionId;
  public boolean on;

    /**
     * This constructor leaves all transition fields null, so encode() sends the 2-byte form.
     */
    public GenericOnOffSetAction(boolean isOn, int transactionId) {
        this(isOn, transactionId, null, null, null);
    }
  /**
   * Constructs the action to send a Generic On Off Set message to a remote node.
   *
   * @param isOn The on off state of the target
   * @param transactionId The transaction identifier
   * @param transitionSteps The number of steps stored in bits 5-0
   * @param transitionStepResolution The step resolution to be applied to transition steps stored in
   *     bits 7-6
   * @param delay Message execution delay
   */
  public GenericOnOffSetAction(
      boolean isOn,
      int transactionId,
      @Nullable Integer transitionSteps,
      @Nullable Integer transitionStepResolution,
      @Nullable Integer delay) {
    this.transitionSteps = transitionSteps;
    this.transitionStepResolution = transitionStepResolution;
    this.delay = delay;
    this.on = isOn;
    this.transactionId = transactionId;
  }

  public boolean isOn() {
    return on;
  }

  /**
   * on is mutable, and the new value takes effect at the next encode().
   */
  public void setOn(boolean on) {
    this.on = on;
  }


  @Override
  public byte[] encode() {
    // This must be assigned here, because CommandBase.initialize reads sourceAddress right after
    // encode() returns.
    sourceAddress = SecureUtils.deriveKeyId(keyBytes);

    MeshLogger.logVerbose("ProxyCommandAction", "State: " + (on ? "ON" : "OFF"));
    ByteBuffer buffer;
    // The 4-byte form needs steps, resolution and delay together. If any one is null, only state
    // and transaction ID are sent.
    if (transitionSteps != null && transitionStepResolution != null && delay != null) {
      MeshLogger.logVerbose("ProxyCommandAction", "Transition steps: " + transitionSteps);
      MeshLogger.logVerbose(
              "ProxyCommandAction", "Transition step resolution: " + transitionStepResolution);
      buffer = ByteBuffer.allocate(FULL_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) (on ? 1 : 0));
      // Only the low 8 bits of the transaction ID are kept, so 300 is sent as 44.
      buffer.put((byte) transactionId);
      // Resolution fills bits 7-6 and steps fill bits 5-0; resolution 1 with 10 steps gives 0x4A.
      // Neither is masked, so callers must keep steps within 0-63 and resolution within 0-3.
      buffer.put((byte) ((transitionStepResolution << 6) | transitionSteps));
      // Delay is truncated to one byte.
      buffer.put((byte) delay.intValue());
    } else {
      buffer = ByteBuffer.allocate(SHORT_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) (on ? 1 : 0));
      buffer.put((byte) transactionId);
    }

    return buffer.array();
  }

    @Override
    public int getOpcode() {
        return OPCODE;
    }

    @Override
    public int getResponseOpcode() {
        return RESPONSE_OPCODE;
    }
}
