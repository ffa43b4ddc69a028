/*
 * Sends a firmware image to one device over the OTA characteristic as a chain of small indexed,
 * CRC-checked packets. sendOtaData starts the chain, and each write's reply triggers the next
 * packet, so within a chain one write is outstanding at a time. After the last data packet, a
 * check packet is written and, 500 ms later, the characteristic is read to finish. OtaPacketParser
 * owns the cursor over the image and the progress percentage. Failed writes are retried on a
 * main-thread handler until trySendCount runs out. resetOta ends a chain by bumping mOtaSession,
 * dropping pending delayed tasks and clearing the parser.
 */
package com.tuya.sdk.tuyamesh.blemesh.action;

import android.os.Handler;
import android.os.Looper;

import com.tuya.crypto.Manufacture;
import com.tuya.crypto.UuidInformation;
import com.tuya.sdk.blelib.connect.response.BleReadResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.bluemesh.local.callback.IMeshGetFirmwareCallback;
import com.tuya.sdk.bluemesh.mesh.utils.ByteUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.builder.OtaBuilder;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.sdk.tuyamesh.utils.MeshLog;

import java.util.Arrays;
import java.util.UUID;

/**
 * action for bluetooth ota operation
 */
public class OtaAction extends BlueMeshAction {

    private final static String TAG = "OtaAction";

    public interface OtaActionCallback {
        void onSuccess();

        void onFailure(String code, String error);

        void onProgress(int progress);
    }

    /**
     * Set only by enableNotification; what it reports is just logged.
     */
    protected NotificationAction mNotificationAction = null;
    protected final byte[] mData;
    protected OtaPacketParser mPacketParser;
    protected String mMac;
    protected byte[] mSessionKey;
    protected OtaActionCallback mCallback;
    /**
     * Runs retries and the delayed final read on the main thread; resetOta removes all its pending
     * tasks.
     */
    protected Handler mDelayHandler = new Handler(Looper.getMainLooper());

    public OtaAction(OtaBuilder builder) {
        mData = builder.getData();
        mPacketParser = new OtaPacketParser();
        mPacketParser.set(mData);
        mMac = builder.getMacAddress();
        mSessionKey = builder.getSessionKey();
        mCallback = builder.getAction();
    }

    /**
     * Keeps sendOtaData from starting a second chain while one runs; cleared by resetOta and
     * cancel.
     */
    protected boolean isOtaing;

    /**
     * otaStartTime is reset on every call, even while a chain is already running, so the logged
     * duration counts from the latest call.
     */
    public void sendOtaData() {
        otaStartTime = System.currentTimeMillis();
        MeshLog.d(TAG, "sendOtaData");
        if (!isOtaing) {
            // Reloading is needed because resetOta clears the parser, so a restart after failure
            // or cancel begins again at packet 0.
            mPacketParser.set(mData);
            sendNextOtaPacketCommand();
            isOtaing = true;
        }
    }


    /**
     * Returns the percentage last stored by invalidateProgress, without recomputing it.
     */
    public int getOtaProgress() {
        return mPacketParser.getProgress();
    }

    protected void setOtaProgressChanged() {
        if (mPacketParser.invalidateProgress()) {
            if (mCallback != null) {
                mCallback.onProgress(getOtaProgress());
            }
        }
    }

    protected long otaStartTime = 0;

    /**
     * Retry budget shared by every packet: a nonzero reply retries while it is 0 or more, so from
     * 3 up to four retries run (3, 2, 1, 0 retry; at -1 the chain fails). Only a successful retry
     * in sendCurrentPacketCommand restores it to 3; resetOta leaves it unchanged.
     */
    int trySendCount = 3;

    /**
     * Changed by resetOta; replies that belong to an earlier packet chain are ignored.
     */
    private int mOtaSession;

    /**
     * Takes the next data packet, or the check packet once the image is used up, writes it without
     * response and returns whether it was the check packet. Each reply compares its captured
     * session with mOtaSession, so replies to a chain already ended by resetOta are dropped.
     */
    protected boolean sendNextOtaPacketCommand() {
        Manufacture.getDefault().getOtaDelay();
        Manufacture manufacture = Manufacture.getDefault();
        UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.OTA);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = serviceUUID;
        command.macAddress = mMac;
        command.characteristicUUID = characteristicUUID;
        final boolean isLast;
        if (mPacketParser.hasNextPacket()) {
            isLast = false;
            command.data = mPacketParser.getNextPacket();
        } else {
            isLast = true;
            // The check packet carries the packet count as its index and no payload, e.g. index 3
            // for a 48-byte image.
            command.data = mPacketParser.getCheckPacket();
        }
        final int session = mOtaSession;
        writeNoResponse(command, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (session != mOtaSession) {
                    return;
                }
                if (code != 0) {
                    if (trySendCount>=0){
                        MeshLog.e(TAG,"onResponse:"+code+"  try again");
                        trySendCount--;
                        mDelayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry writes the same CommandBean again; the parser cursor
                                // has already moved past this packet, so nothing is re-read from
                                // the parser.
                                sendCurrentPacketCommand(command,isLast);
                            }
                        }, 150);

                    }else{
                        resetOta();
                        if (mCallback != null) {
                            mCallback.onFailure(String.valueOf(code), "command ota data fail");
                        }
                    }
                } else {
                    if (isLast) {
                        mDelayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendOtaCheckPacket();
                            }
                        }, 500);
                    } else {
                        sendNextOtaPacketCommand();
                    }
                    // Progress is re-evaluated after the next step is started; the callback fires
                    // only when the whole-number percentage changes.
                    setOtaProgressChanged();
                }
            }
        });
        return isLast;
    }

    /**
     * Handles replies like sendNextOtaPacketCommand, but waits 500 ms instead of 150 ms before
     * retrying and restores trySendCount to 3 on success.
     */
    private void sendCurrentPacketCommand(final CommandBean command, final boolean isLast) {
        final int session = mOtaSession;
        writeNoResponse(command, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (session != mOtaSession) {
                    return;
                }
                if (code != 0) {
                    if (trySendCount>=0){
                        MeshLog.e(TAG,"onResponse:"+code+"  try again");
                        trySendCount--;
                        mDelayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCurrentPacketCommand(command,isLast);
                            }
                        }, 500);

                    }else{
                        resetOta();
                        if (mCallback != null) {
                            mCallback.onFailure(String.valueOf(code), "command ota data fail");
                        }
                    }
                } else {
                    trySendCount=3;
                    if (isLast) {
                        mDelayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendOtaCheckPacket();
                            }
                        }, 500);
                    } else {
                        sendNextOtaPacketCommand();
                    }
                    setOtaProgressChanged();
                }
            }
        });
    }

    /**
     * Returns true and reads the OTA characteristic when the bytes sent so far (next index times
     * 16) are a positive multiple of Manufacture's OTA size, e.g. after 64 packets with a size of
     * 1024. The read reply resumes the chain with the next packet even when the read fails.
     */
    protected boolean validateOta() {
        int otaSize = Manufacture.getDefault().getOtaSize();
        int readSum = mPacketParser.getNextPacketIndex() * mPacketParser.PACKET_SIZE;
        if (readSum > 0 && readSum % otaSize == 0) {
            Manufacture manufacture = Manufacture.getDefault();
            UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
            UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.OTA);
            CommandBean command = CommandBean.newInstance();
            command.serviceUUID = serviceUUID;
            command.macAddress = mMac;
            command.characteristicUUID = characteristicUUID;
            final int session = mOtaSession;
            read(command, new BleReadResponse() {
                @Override
                public void onResponse(int code, byte[] data) {
                    if (session != mOtaSession) {
                        return;
                    }
                    MeshLog.e(TAG, "read response code:" + code + "   data:" + ArraysUtils.bytesToHexString(data, ":"));
                    if (code != 0) {
                        MeshLog.e(TAG, "validateOta  fail");
                    }
                    sendNextOtaPacketCommand();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Any reply to this read in the current session, whatever its code, counts as completion: the
     * session is ended before onSuccess is called.
     */
    protected void sendOtaCheckPacket(){
        MeshLog.e(TAG, "sendOtaCheckPacket");
        Manufacture manufacture = Manufacture.getDefault();
        UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.OTA);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = serviceUUID;
        command.macAddress = mMac;
        command.characteristicUUID = characteristicUUID;
        final int session = mOtaSession;
        read(command, new BleReadResponse() {
            @Override
            public void onResponse(int code, byte[] data) {
                if (session != mOtaSession) {
                    return;
                }
                MeshLog.e(TAG, "update finish consume time " + (System.currentTimeMillis()-otaStartTime));
                MeshLog.d(TAG, "last read packet response : " + ArraysUtils.bytesToHexString(data, ":"));
                resetOta();
                setOtaProgressChanged();
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
            }
        });
    }

    /**
     * Incrementing mOtaSession invalidates every reply callback captured earlier, and clearing the
     * handler drops pending retries and the delayed final read.
     */
    protected void resetOta() {
        mDelayHandler.removeCallbacksAndMessages(null);
        mOtaSession++;
        mPacketParser.clear();
        isOtaing = false;
    }

    public void onDestroy() {
        resetOta();
    }


    /**
     * Subscribes through a new NotificationAction with this device's MAC and session key.
     */
    protected void enableNotification() {
        mNotificationAction = new NotificationAction(mMac, mSessionKey, new NotificationAction.INotificationAction() {
            @Override
            public void onUnSecretNotify(byte[] unSecretData) {
                MeshLog.d(TAG, "OTA Notify: " + ArraysUtils.bytesToHexString(unSecretData, ":"));
            }

            @Override
            public void enableNotificationSuccess() {
                MeshLog.d(TAG, "enableNotificationSuccess ");
            }

            @Override
            public void onSuccess() {
                MeshLog.d(TAG, "enableNotification onSuccess");
            }

            @Override
            public void onFailure(String code, String error) {
                MeshLog.d(TAG, "enableNotification onFailure  " + code + "  " + error);
            }
        });
        mNotificationAction.enableNotification();
    }

    /**
     * Splits the image into 16-byte slices and frames each as two index bytes, the slice, then two
     * CRC bytes, each pair low byte first. index is the last packet handed out, -1 before the
     * first.
     */
    static protected class OtaPacketParser {
        private byte[] data;

        protected final int PACKET_SIZE = 16;

        private int total;

        public int index = -1;

        private int progress;

        /**
         * total is the slice count rounded up, e.g. 40 bytes gives 40 / 16 = 2 plus 1, so 3; an
         * empty array gives 0 and a null one throws.
         */
        public void set(byte[] data){
            this.clear();
            this.data = data;
            int dataLength = this.data.length;
            if (dataLength % PACKET_SIZE == 0) {
                total = dataLength / PACKET_SIZE;
            } else {
                total = (int) (Math.floor((dataLength / PACKET_SIZE) + 1));
            }
        }

        public void clear() {
            progress = 0;
            total = 0;
            index = -1;
            data = null;
        }

        public boolean hasNextPacket() {
            return total > 0 && (this.index + 1) < total;
        }

        public int getNextPacketIndex() {
            return index + 1;
        }

        public byte[] getNextPacket() {
            int nextIndex = getNextPacketIndex();
            byte[] packet = getPacket(nextIndex);
            index = nextIndex;
            return packet;
        }

        public byte[] getPacket(int index) {
            byte[] packet;
            int dataLength = data.length;
            // The last slice may be short: for 40 bytes, packet 2 holds 40 - 32 = 8 bytes in a
            // 12-byte frame. An image of at most 16 bytes becomes one frame of its own length plus
            // 4.
            if (dataLength > PACKET_SIZE) {
                int currentPacketSize = PACKET_SIZE;
                if (index + 1 == total) {
                    currentPacketSize = dataLength - index * PACKET_SIZE;
                }
                packet = new byte[currentPacketSize + 4];
                System.arraycopy(data, index * PACKET_SIZE, packet, 2, packet.length - 4);
            } else {
                packet = new byte[dataLength + 4];
                System.arraycopy(data, index * PACKET_SIZE, packet, 2, packet.length - 4);
            }

            fillIndex(packet, index);

            int crc16 = crc16(packet);

            fillCrc(packet, crc16);

            return packet;
        }

        public byte[] geCurrentPacket() {
            return getPacket(index);
        }

        /**
         * Four bytes with no payload: the index one past the last data packet, then the CRC of
         * those two index bytes.
         */
        public byte[] getCheckPacket(){
            byte[] check = new byte[4];
            int index = getNextPacketIndex();
            fillIndex(check, index);
            int crc16 = crc16(check);
            fillCrc(check, crc16);
            MeshLog.d(TAG, "ota check packet ---> index : " + index + " crc : " + crc16 + " content : " + ArraysUtils.bytesToHexString(check, ":"));
            return check;
        }

        public void fillIndex(byte[] packet, int index) {
            int offset = 0;
            // fill index
            packet[offset++] = (byte) (index & 0xff);
            packet[offset] = (byte) ((index >> 8) & 0xff);
        }

        public void fillCrc(byte[] packet, int crc16) {
            int offset = packet.length - 2;
            packet[offset++] = (byte) (crc16 & 0xff);
            packet[offset] = (byte) ((crc16 >> 8) & 0xff);
        }

        /**
         * CRC over every byte except the last two, which receive the result: it starts at 0xFFFF
         * and shifts right eight times per byte. Each shift XORs in 0 or 0xA001, chosen by the low
         * bit of crc XOR the data bits.
         */
        public int crc16(byte[] data) {
            int len = data.length - 2;

            int ds;
            int crc = 0xFFFF;
            short[] poly = {0, (short) 0xA001};

            for (int j = 0; j < len; j++) {
                ds = data[j];
                for (int i = 0; i < 8; i++) {
                    crc = (crc >> 1) ^ poly[(crc ^ ds) & 1] & 0xffff;
                    ds = ds >> 1;
                }
            }
            return crc;
        }

        /**
         * Floored percentage of packets handed out, e.g. 2 of 3 gives 66. Returns true only when
         * it differs from the stored value, which it then replaces.
         */
        protected boolean invalidateProgress() {
            int progress = (int) Math.floor((getNextPacketIndex() / (float) total) * 100);
            if (progress != this.progress) {
                this.progress = progress;
                return true;
            }
            return false;
        }

        public int getProgress() {
            return progress;
        }

    }

    /**
     * Reads the firmware characteristic of the device information service and reports its first
     * three bytes as ASCII; Arrays.copyOf pads a shorter reply with zero bytes. Any nonzero code
     * goes to onError instead.
     */
    public void requestFirmware(final IMeshGetFirmwareCallback callback) {
        UUID serviceUUID = UuidInformation.SERVICE_DEVICE_INFORMATION.getValue();
        UUID characteristicUUID = UuidInformation.CHARACTERISTIC_FIRMWARE.getValue();
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = serviceUUID;
        command.macAddress = mMac;
        command.characteristicUUID = characteristicUUID;
        read(command, new BleReadResponse() {
            @Override
            public void onResponse(int code, byte[] data) {
                if (code!=0){
                    callback.onError(String.valueOf(code),"requestFirmware fail");
                    return;
                }
                MeshLog.e(TAG, "requestFirmware code:" + code + "   data:" + ArraysUtils.bytesToHexString(data, ":"));
                String firmVersion = ByteUtils.byteToAsciiString(Arrays.copyOf(data, 3));
                callback.onSuccess(firmVersion);
            }
        });

    }
    /**
     * Stops the running packet chain through resetOta, silences callbacks and allows sendOtaData
     * to start again.
     */
    public  void cancel(){
        resetOta();
        mCallback=null;
        isOtaing=false;
    }


}
