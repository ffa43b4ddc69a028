package com.tuya.sdk.bluemesh.mesh.parse;

import com.tuya.sdk.bluemesh.interior.MeshEventSender;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;

/**
 * Group notifications of a classic mesh, posted on the event bus.
 */
public final class NotificationParser {

    private NotificationParser() {
    }

    /** The node at this address answered a change of its groups; the params go on as hex. */
    public static void groupChange(byte[] params, int address) {
        // The address goes out as at least two lowercase hex digits; one above 0xff gives more,
        // e.g. 0x1a2 gives "1a2".
        MeshEventSender.sendBlueMeshGroupUpdate(String.format("%02x", address), true,
                ArraysUtils.bytesToHexString(params, ""), "");
    }

    /** A node answered a query of a group's devices; the params go on as hex. */
    public static void groupDevGetNotify(byte[] params) {
        // The report carries no address, unlike groupChange.
        MeshEventSender.sendBlueMeshGroupDevNotify(ArraysUtils.bytesToHexString(params, ""), null);
    }
}
