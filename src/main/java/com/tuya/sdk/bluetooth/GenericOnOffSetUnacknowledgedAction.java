package com.tuya.sdk.bluetooth;

import androidx.annotation.Nullable;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Generic On Off Set Unacknowledged action for remote node. */
public class GenericOnOffSetUnacknowledgedAction extends CommandBase {
  public static final String ACTION_NAME = "GenericOnOffSetUnacknowledgedAction";
  public static final int OPCODE = 0x8203;

  public static final int FULL_LENGTH = 4;
  public static final int SHORT_LENGTH = 2;

  /**
   * All fields are final, so the state and transition settings are fixed at construction.
   */
  public final boolean on;
  public final Integer transitionSteps;
  public final Integer transitionStepResolution;
  public final Integer delay;
  public final int transactionId;

    /**
     * Without transition values, encode() always uses the 2-byte form.
     */
    public GenericOnOffSetUnacknowledgedAction(boolean isOn, int transactionId)
            throws IllegalArgumentException {
        this(isOn, transactionId, null, null, null);
    }

    /**
     * Constructs the action to send a Generic On Off Set Unacknowledged message to a remote node.
     *
     * @param isOn The on off state of the target
     * @param transactionId The transaction identifier
     * @param transitionSteps The number of steps stored in bits 5-0
     * @param transitionStepResolution The step resolution to be applied to transition steps stored in
     *     bits 7-6
     * @param delay Message execution delay
     */
  public GenericOnOffSetUnacknowledgedAction(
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

  @Override
  public int getOpcode() {
    return OPCODE;
  }

  @Override
  public int getResponseOpcode() {
    // Returns 0 in place of a response opcode, because this message is unacknowledged.
    return 0;
  }

  @Override
  public byte[] encode() {
        // Must be set here, because CommandBase.initialize reads sourceAddress right after
        // encode().
        sourceAddress = SecureUtils.deriveKeyId(keyBytes);

    MeshLogger.logVerbose("GenericOnOffSetUnacknowledgedAction", "State: " + (on ? "ON" : "OFF"));
    ByteBuffer buffer;
    // All three of steps, resolution and delay must be non-null for the 4-byte form. Otherwise
    // only state and transaction ID go out.
    if (transitionSteps != null && transitionStepResolution != null && delay != null) {
      MeshLogger.logVerbose(
              "GenericOnOffSetUnacknowledgedAction", "Transition steps: " + transitionSteps);
      MeshLogger.logVerbose(
              "GenericOnOffSetUnacknowledgedAction",
              "Transition step resolution: " + transitionStepResolution);
      buffer = ByteBuffer.allocate(FULL_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) (on ? 1 : 0));
      // Only the low 8 bits are kept, so 300 is sent as 44.
      buffer.put((byte) transactionId);
      // Resolution fills bits 7-6 and steps fill bits 5-0; for example, 1 and 10 give 0x4A.
      // Neither is masked, so steps must stay within 0-63 and resolution within 0-3.
      buffer.put((byte) ((transitionStepResolution << 6) | transitionSteps));
      buffer.put((byte) delay.intValue());
    } else {
      buffer = ByteBuffer.allocate(SHORT_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) (on ? 1 : 0));
      buffer.put((byte) transactionId);
    }

    return buffer.array();
  }
}
