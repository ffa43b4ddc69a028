/*
 * Data-point command sent under command id 0xCA instead of 0xC9. Its payload encoding is inherited
 * unchanged from DataPointCommand.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.DpCommandBean;

import java.util.List;

public class DataPointAltCommand extends DataPointCommand {
    public static int commandId9 = 0xCA; //202
    public DataPointAltCommand(List<DpCommandBean> dataPoints) {
        super(dataPoints,commandId9);
    }

    @Override
    public int getCommandId4() {
        return commandId9;
    }
}
