/*
 * Splits a mesh PDU into MTU-sized proxy chunks and writes them over BLE, and builds CommandBeans
 * aimed at the provisioning, proxy or fast-provisioning characteristics. sendWithMtu first
 * replaces the bean's data with the output of segmentPayload, then sendData cuts that buffer into
 * writes of the manager's MTU. sendData turns the write result codes into one SendCallback result.
 * The write and writeNoRsp calls are inherited from MeshCallbacks.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MeshPduSender extends MeshCallbacks {

    //构建分包策略的命令
    public void sendWithMtu(CommandBean commandBean, int mtu, SendCallback callback) {
        commandBean.data = segmentPayload(mtu, commandBean.data);
        sendData(commandBean, callback);
    }

    /**
     * The input must hold at least one byte, because its first byte is read as the header that
     * every chunk repeats.
     */
    public byte[] segmentPayload(int mtu,byte[] meshPDU) {
        // For example, with length 45 and mtu 20 this gives 3 segments and a 47-byte output.
        // The first chunk carries mtu input bytes, each later chunk carries mtu - 1.
        int segments = meshPDU.length <= mtu ? 1 : 1 + (meshPDU.length - 2) / (mtu - 1);
        // A PDU that fits in one MTU is returned as the same array, unchanged.
        byte[] proxyPDU = meshPDU;
        int offset = 0;
        byte header = meshPDU[0];

        if (segments > 1) {
            // The output adds one header byte for each chunk after the first: 45 input bytes in 3
            // chunks give 47.
            proxyPDU = new byte[meshPDU.length + segments - 1];
            int outputOffset = 0;
            for (int i = 0; i < segments; i++) {
                if (i == 0) { //first packet
                    int length = Math.min(meshPDU.length - offset, mtu);
                    System.arraycopy(meshPDU, offset, proxyPDU, outputOffset, length);
                    // The first chunk copies the input's own header byte and then overwrites it
                    // with the header marked 0x40, so it adds no extra byte.
                    proxyPDU[0] = (byte) (header | 0x40);
                    offset += length;
                } else if (i == segments - 1) { //last packet
                    int length = Math.min(meshPDU.length - offset, mtu);
                    // The last chunk is marked 0xC0 and middle chunks 0x80. The marks are ORed
                    // onto the original header, so its other bits stay the same in every chunk.
                    proxyPDU[outputOffset] = (byte) (header | 0xC0);
                    System.arraycopy(meshPDU, offset, proxyPDU, outputOffset + 1, length);
                    offset += length;
                } else { //continue packet
                    int length = Math.min(meshPDU.length - offset, mtu - 1);
                    proxyPDU[outputOffset] = (byte) (header | 0x80);
                    System.arraycopy(meshPDU, offset, proxyPDU, outputOffset + 1, length);
                    offset += length;
                }
                // Every chunk except the last fills exactly mtu output bytes: one header byte plus
                // mtu - 1 data bytes, or the first mtu input bytes. For the 45-byte example the
                // chunks start at 0, 20 and 40.
                outputOffset += mtu;
            }
        }
        return proxyPDU;
    }

    //分包发送
    public void sendData(CommandBean commandBean, SendCallback callback) {
        // Code 0 becomes onSuccess. Any other code becomes onFailure with "11005" and the code in
        // the text. With a null callback the result is dropped.
        BleWriteResponse bleWriteResponse = new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0 ){
                    if (callback!=null){
                        callback.onSuccess();
                    }
                }else {
                    if (callback!=null){
                        callback.onFailure("11005","sendPdu fail "+code);
                    }
                }
            }
        };

        // The piece size comes from the manager, not from the mtu passed to sendWithMtu. The
        // pieces match the chunks only when both values agree.
        int maxPacketSize = SigMeshLocalManager.getInstance().getMtu();
        int offset = 0;

        byte[] data = commandBean.data;
        // Ceiling division: 47 bytes with a size of 20 give 3 pieces of 20, 20 and 7 bytes.
        int segments = (data.length + maxPacketSize - 1) / maxPacketSize; // round
        // For multi-piece writes success is reported once every piece succeeded, and the first
        // non-zero piece code is reported as failure "11005", as for single-piece writes.
        if (segments > 1) {
            // The shared counters are atomic, so they stay consistent if piece responses arrive on
            // different threads.
            final AtomicInteger remaining = new AtomicInteger(segments);
            final AtomicBoolean failed = new AtomicBoolean(false);
            BleWriteResponse pieceResponse = new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code != 0) {
                        // compareAndSet lets only the first failure through. After that, later
                        // successes still decrement the counter but can no longer report success.
                        if (failed.compareAndSet(false, true)) {
                            bleWriteResponse.onResponse(code);
                        }
                    } else if (remaining.decrementAndGet() == 0 && !failed.get()) {
                        bleWriteResponse.onResponse(0);
                    }
                }
            };
            // All pieces are issued at once, without waiting for earlier responses.
            for (int i = 0; i < segments; i++) {
                int length = Math.min(data.length - offset, maxPacketSize);
                byte[] slice = new byte[length];
                System.arraycopy(data, offset, slice, 0, length);
                offset += length;
                //data为分包数据，需更新后不然新旧数据会叠加传入
                CommandBean newBean = new CommandBean();
                newBean.data = slice;
                newBean.characteristicUUID = commandBean.characteristicUUID;
                newBean.macAddress = commandBean.macAddress;
                newBean.serviceUUID = commandBean.serviceUUID;
                newBean.type = commandBean.type;
                // Each piece uses the write mode of the original bean.
                if (newBean.type == CommandBean.CommandType.WRITE_NO_RESPONSE) {
                    writeNoRsp(newBean, pieceResponse);
                } else {
                    write(newBean, pieceResponse);
                }
            }
        } else {
            if (commandBean.type == CommandBean.CommandType.WRITE_NO_RESPONSE) {
                writeNoRsp(commandBean, bleWriteResponse);
            } else {
                write(commandBean, bleWriteResponse);
            }
        }
    }

    /**
     * The three builders differ only in the service and characteristic UUID pair they target; the
     * payload and type are stored as given.
     */
    public CommandBean createMeshCommand(String macAddress, byte[] payload, CommandBean.CommandType commandType) {
        CommandBean commandBean = CommandBean.newInstance();
        commandBean.type = commandType;
        commandBean.serviceUUID = UuidInfo.MESH_PROVISIONING_UUID;
        commandBean.macAddress = macAddress;
        commandBean.characteristicUUID = UuidInfo.MESH_PROVISIONING_DATA_IN;
        commandBean.data = payload;
        return commandBean;
    }

    public CommandBean createProxyCommand(String macAddress, byte[] payload, CommandBean.CommandType commandType) {
        CommandBean commandBean = CommandBean.newInstance();
        commandBean.type = commandType;
        commandBean.serviceUUID = UuidInfo.MESH_PROXY_UUID;
        commandBean.macAddress = macAddress;
        commandBean.characteristicUUID = UuidInfo.MESH_PROXY_DATA_IN;
        commandBean.data = payload;
        return commandBean;
    }

    public CommandBean buildCommandBean(String macAddress, byte[] sequenceNumber, CommandBean.CommandType commandType) {
        CommandBean commandBean = CommandBean.newInstance();
        commandBean.type = commandType;
        commandBean.serviceUUID = UuidInfo.MESH_FAST_PROVISIONING_UUID;
        commandBean.macAddress = macAddress;
        commandBean.characteristicUUID = UuidInfo.MESH_FAST_PROVISIONING_DATA_IN;
        commandBean.data = sequenceNumber;
        return commandBean;
    }

}
