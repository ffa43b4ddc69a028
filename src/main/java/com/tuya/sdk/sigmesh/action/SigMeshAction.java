/*
 * Shared sending machinery for SIG mesh actions. It builds CommandBeans aimed at the provisioning,
 * proxy or fast-provisioning GATT service, and it segments PDUs by marking each segment's first
 * byte. It also writes the result to the device over BLE. The three-argument sendPdu segments the
 * data with applySegmentation and hands it to the two-argument sendPdu. That method cuts the
 * buffer into MTU-sized writes and reports the outcome to an IAction.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

/**
 * sig mesh 命令
 */
public class SigMeshAction extends BlueMeshAction {


    /**
     * 命令发送
     *
     * @param commandBean 命令
     * @param mtu         mtu大小
     * @param action      响应
     */
    protected void sendPdu(CommandBean commandBean, int mtu, IAction action) {
        // Replaces the bean's data with the segmented buffer.
        commandBean.data = applySegmentation(mtu, commandBean.data);
        sendPdu(commandBean, action);
    }

    /**
     * Lays the segments out at every mtuSize boundary. The first segment holds mtuSize PDU bytes
     * with the type byte ORed with 0x40. Each later segment carries its own header byte. Example
     * with mtu 20 and a 45-byte PDU: chunksCount = 1 + ceil(25/19) = 3, and the buffer has 47
     * bytes. Bytes 0-19 form the first segment. Byte 20 is type|0x80, followed by PDU bytes 20-38.
     * Byte 40 is type|0xC0, followed by PDU bytes 39-44. An empty PDU throws at pdu[0].
     */
    protected byte[] applySegmentation(int mtuSize, byte[] pdu) {
        int offset = 0;
        int bufferIndex = 0;
        int chunksCount = pdu.length <= mtuSize ? 1
                : 1 + (int) Math.ceil((float) (pdu.length - mtuSize) / (float) (mtuSize - 1));
        int pduType = pdu[0];  // 第一个字节为命令字节
        byte[] segmentedBuffer;
        if (chunksCount > 1) {
            segmentedBuffer = new byte[pdu.length + (chunksCount - 1)];
            for (int i = 0; i < chunksCount; ++i) {
                // 第一帧
                if (i == 0) {
                    int thisChunkSize = Math.min((pdu.length - offset), mtuSize);
                    System.arraycopy(pdu, offset, segmentedBuffer, bufferIndex, thisChunkSize);
                    // Overwrites the copied type byte with the first-segment marker.
                    segmentedBuffer[0] = (byte) (pduType | 0x40);
                    offset += thisChunkSize;
                    // The first segment has no extra header, so it fills exactly mtuSize bytes.
                    bufferIndex += mtuSize;
                } else if (i == chunksCount - 1) { // 最后一帧
                    int thisChunkSize = Math.min((pdu.length - offset), (mtuSize));
                    segmentedBuffer[bufferIndex] = (byte) (pduType | 0xc0);
                    System.arraycopy(pdu, offset, segmentedBuffer, bufferIndex + 1, thisChunkSize);
                    offset += thisChunkSize;
                } else { // 并中间帧
                    int thisChunkSize = Math.min((pdu.length - offset), (mtuSize - 1));
                    segmentedBuffer[bufferIndex] = (byte) (pduType | 0x80);
                    System.arraycopy(pdu, offset, segmentedBuffer, bufferIndex + 1, thisChunkSize);
                    offset += thisChunkSize;
                    bufferIndex += mtuSize;
                }

            }
            return segmentedBuffer;
        }
        return pdu;
    }

    /**
     * 发送数据
     *
     * @param commandBean CommandBean
     * @param action      回调
     */
    protected void sendPdu(CommandBean commandBean, BlueMeshAction.IAction action) {
        // Used only when the data fits one write. Code 0 maps to onSuccess; any other code maps to
        // onFailure "11005".
        BleWriteResponse write = new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    if (action != null) {
                        action.onSuccess();
                    }
                } else {
                    if (action != null) {
                        action.onFailure("11005", "sendPdu fail " + code);
                    }
                }
            }
        };

        byte[] pdu = commandBean.data;

        int mtu = SigMeshLocalManager.getInstance().getMtuSize();
        // Splits the data at multiples of the manager's MTU. When applySegmentation used that same
        // MTU, as in startProvisioning, each write carries exactly one segment; in the example
        // above, the writes are 20, 20 and 7 bytes.
        int chunksCount = (int) Math.ceil((float) pdu.length / (float) mtu);
        if (chunksCount > 1) {
            //  有分包
            int pckOffset = 0;
            for (int j = 0; j < chunksCount; j++) {
                int thisChunkSize = Math.min((pdu.length - pckOffset), mtu);
                final byte[] dataChunk = new byte[thisChunkSize];
                System.arraycopy(pdu, pckOffset, dataChunk, 0, thisChunkSize);
                pckOffset += thisChunkSize;
                // Each chunk gets a fresh bean that copies the target service, characteristic, MAC
                // and write type.
                CommandBean cmdBean = new CommandBean();
                cmdBean.data = dataChunk;
                cmdBean.characteristicUUID = commandBean.characteristicUUID;
                cmdBean.macAddress = commandBean.macAddress;
                cmdBean.serviceUUID = commandBean.serviceUUID;
                cmdBean.type = commandBean.type;

                // The per-chunk callbacks ignore their codes.
                if (cmdBean.type == CommandBean.CommandType.WRITE_NO_RESPONSE) {
                    writeNoResponse(cmdBean, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
                } else {
                    write(cmdBean, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
                }
            }
            // Fires once, after every chunk write has been issued, without waiting for any write
            // result.
            if (action != null) {
                action.onSuccess();
            }

        } else {
            if (commandBean.type == CommandBean.CommandType.WRITE_NO_RESPONSE) {
                writeNoResponse(commandBean, write);
            } else {
                write(commandBean, write);
            }
        }


    }

    /**
     * 获取配网命令
     *
     * @param mac  设备mac地址
     * @param data pdu数据，含命令码
     * @param type 是否需要回复
     * @return 命令串
     */
    public CommandBean getProvisioningCommand(String mac, byte[] data, CommandBean.CommandType type) {
        // Targets the provisioning service's data-in characteristic. getProxyCommand and
        // getFastProxyCommand differ only in the service and characteristic UUIDs.
        CommandBean provisionCmd = CommandBean.newInstance();
        provisionCmd.type = type;
        provisionCmd.serviceUUID = UuidInfo.MESH_PROVISIONING_UUID;
        provisionCmd.macAddress = mac;
        provisionCmd.characteristicUUID = UuidInfo.MESH_PROVISIONING_DATA_IN;
        provisionCmd.data = data;
        return provisionCmd;
    }

    /**
     * @param mac  设备mac地址
     * @param data pdu数据，含命令码
     * @param type 是否需要回复
     * @return 命令串
     */

    public CommandBean getProxyCommand(String mac, byte[] data, CommandBean.CommandType type) {
        CommandBean provisionCmd = CommandBean.newInstance();
        provisionCmd.type = type;
        provisionCmd.serviceUUID = UuidInfo.MESH_PROXY_UUID;
        provisionCmd.macAddress = mac;
        provisionCmd.characteristicUUID = UuidInfo.MESH_PROXY_DATA_IN;
        provisionCmd.data = data;
        return provisionCmd;
    }

    /**
     * @param mac  设备mac地址
     * @param data pdu数据，含命令码
     * @param type 是否需要回复
     * @return 命令串
     */
    public CommandBean getFastProxyCommand(String mac, byte[] data, CommandBean.CommandType type) {
        CommandBean provisionCmd = CommandBean.newInstance();
        provisionCmd.type = type;
        provisionCmd.serviceUUID = UuidInfo.MESH_FAST_PROVISIONING_UUID;
        provisionCmd.macAddress = mac;
        provisionCmd.characteristicUUID = UuidInfo.MESH_FAST_PROVISIONING_DATA_IN;
        provisionCmd.data = data;
        return provisionCmd;
    }
}
