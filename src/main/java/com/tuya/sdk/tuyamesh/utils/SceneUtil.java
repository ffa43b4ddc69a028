/*
 * Converts light scene and music colour data between hex strings of wide 2-byte fields and a
 * compact packed format. Packed scene data has a header of tag, change mode and change time, then
 * 4 bytes per scene. Each scene holds either HSV or lightness and temperature, with their high
 * bits squeezed into its first byte. Music data is a single 4-byte group, and every method returns
 * an empty string when parsing throws.
 */
package com.tuya.sdk.tuyamesh.utils;

import com.tuya.sdk.sigmesh.util.SigMeshUtil;

import java.nio.ByteBuffer;

public class SceneUtil {
    // data: 1 tag byte, then 13 bytes per scene (unused, changeTime, changeMode, H, S, V, L, T as 2-byte values)
    public static String transformToRawSceneData(String data){
        try {
            byte[] hexData = HexUtil.hexStringToBytes(data);
            // A trailing partial scene is dropped: 28 bytes give (28 - 1) / 13 = 2 scenes. The
            // output is 2 header bytes plus 4 per scene.
            int sceneCount = (hexData.length - 1) / 13;
            ByteBuffer dataPointBuffer = ByteBuffer.allocate(2 + sceneCount * 4);
            byte[][] subDatas = new byte[sceneCount][];
            int changeTime = 0, changeMode = 0;
            for(int sceneIndex=0; sceneIndex < sceneCount; sceneIndex ++){
                int i = sceneIndex * 13 + 1;
                // Change time and mode come from the first scene only and are shared by all scenes
                // through the header.
                if(sceneIndex==0){
                    changeTime = hexData[i+1] & 0xff;
                    changeMode = hexData[i+2] & 0xff;
                }
                int hByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[i+3], hexData[i+4]});
                int sByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[i+5], hexData[i+6]});
                int vByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[i+7], hexData[i+8]});
                int lByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[i+9], hexData[i+10]});
                int tByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[i+11], hexData[i+12]});
                byte[] subData = new byte[4];
                int colorMode = 0;
                // A scene with zero lightness and temperature is packed as colour: bit 7 is set, H
                // bit 8 goes to bit 4, and the top two bits of S and V go to bits 3-2 and 1-0.
                // Higher bits are dropped.
                if(lByte==0 && tByte==0){
                    colorMode = 1;
                    subData[0] = (byte) ((colorMode&0x1)<<7 | ((hByte>>8)&0x1)<<4 | ((sByte>>8)&0x3)<<2 | (vByte>>8)&0x3);
                    subData[1] = (byte) (hByte&0xff);
                    subData[2] = (byte) (sByte&0xff);
                    subData[3] = (byte) (vByte&0xff);
                }
                else{
                    // White scenes put the high bits of L and T in bits 3-2 and 1-0 and their low
                    // bytes in bytes 1 and 2, leaving byte 3 zero.
                    colorMode = 0;
                    subData[0] = (byte) ((colorMode&0x1)<<7 | ((lByte>>8)&0x3)<<2 | (tByte>>8)&0x3);
                    subData[1] = (byte) (lByte&0xff);
                    subData[2] = (byte) (tByte&0xff);
                }
                subDatas[sceneIndex] = subData;
            }
            byte[] headData = new byte[2];
            // Header byte 0 holds the tag's low nibble above the change mode in bits 3-2. Byte 1
            // keeps 7 bits of change time, so 150 becomes 22.
            headData[0] = (byte) ((hexData[0]&0xf)<< 4 | (changeMode&0x3)<<2);
            headData[1] = (byte) (changeTime&0x7f);
            dataPointBuffer.put(headData);
            for(byte[] subData:subDatas){
                dataPointBuffer.put(subData);
            }
            return HexUtil.bytesToHexString(dataPointBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // unpacks the raw format built by transformToRawSceneData
    public static String transformToSceneData(String data) {
        try {
            byte[] hexData = HexUtil.hexStringToBytes(data);
            String sceneData = "";
            sceneData += String.format("%02x", (hexData[0] >> 4) & 0xf); //tag；
            int changeMode = (hexData[0] >> 2) & 0x3;
            int changeTime = hexData[1] & 0x7f;
            // Each full 4-byte group after the 2-byte header is one scene. A trailing partial
            // group makes arraycopy throw, so the result is empty.
            for(int i=0; i * 4 + 2 < hexData.length; i++){
                byte[] sceneRawData = new byte[4];
                System.arraycopy(hexData, 2 + i * 4, sceneRawData, 0, 4);
                System.out.println(i+": " + HexUtil.bytesToHexString(sceneRawData));
                int colorMode = (sceneRawData[0] >> 7) & 0x1; //0 white；1 colour
                String sceneString;
                if(colorMode==0){
                    int val_L = ((sceneRawData[0] >> 2) & 0x3) << 8 | sceneRawData[1] & 0xff;//lightness
                    int val_T = (sceneRawData[0] & 0x3) << 8 | sceneRawData[2] & 0xff; //temperature
                    // The first slot, which the packer ignores, is filled with changeTime, so each
                    // scene again takes 13 bytes.
                    sceneString = String.format("%02x%02x%02x%04x%04x%04x%04x%04x", changeTime, changeTime,
                            changeMode, 0, 0, 0, val_L, val_T);
                }else{
                    int val_H = ((sceneRawData[0] >> 4) & 0x1) << 8 | sceneRawData[1] & 0xff;//hue
                    int val_S = ((sceneRawData[0] >> 2) & 0x3) << 8 | sceneRawData[2] & 0xff; //saturation
                    int val_V = (sceneRawData[0] & 0x3) << 8 | sceneRawData[3] & 0xff; //value
                    sceneString = String.format("%02x%02x%02x%04x%04x%04x%04x%04x", changeTime, changeTime,
                            changeMode, val_H, val_S, val_V, 0, 0);
                }
                sceneData += sceneString;
            }
            return sceneData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // data: one change mode digit, then H, S, V as 2-byte values
    public static String transformToRawMusicData(String data){
        try {
            // The first character is a decimal change mode, and only its low bit is kept. The rest
            // is hex for H, S and V.
            int changeMode = Integer.parseInt(data.substring(0, 1));
            data = data.substring(1);
            byte[] hexData = HexUtil.hexStringToBytes(data);
            int hByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[0], hexData[1]});
            int sByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[2], hexData[3]});
            int vByte = SigMeshUtil.byte2ToInt(new byte[]{hexData[4], hexData[5]});
            byte[] subData = new byte[4];
            // Unlike in scene groups, H's bit 8 goes to bit 6 here, which is the bit
            // transformToMusicData reads.
            subData[0] = (byte) ((changeMode&0x1)<<7 | ((hByte>>8)&0x1)<<6 | ((sByte>>8)&0x3)<<2 | (vByte>>8)&0x3);
            subData[1] = (byte) (hByte&0xff);
            subData[2] = (byte) (sByte&0xff);
            subData[3] = (byte) (vByte&0xff);
            return HexUtil.bytesToHexString(subData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String transformToMusicData(String data) {
        try {
            byte[] hexData = HexUtil.hexStringToBytes(data);
            String sceneData = "";
            // Emits bit 7 as one hex digit, then H, S, V and two zero fields of four hex digits
            // each.
            sceneData += String.format("%01x", (hexData[0] >> 7) & 0x1); //tag；
            int val_H = ((hexData[0] >> 6) & 0x1) << 8 | hexData[1] & 0xff;//hue
            int val_S = ((hexData[0] >> 2) & 0x3) << 8 | hexData[2] & 0xff; //saturation
            int val_V = (hexData[0] & 0x3) << 8 | hexData[3] & 0xff; //value
            sceneData += String.format("%04x%04x%04x%04x%04x", val_H, val_S, val_V, 0, 0);
            return sceneData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void main(String... args){
        // Trace: header 00 64 gives tag "00", mode 0 and time 100. Group 8f00e8e8 has bit 7 set,
        // so H = 0 and S = V = 0x3e8 = 1000.
        String data = "00648f00e8e88ff8e8e8";
        String rawData = transformToSceneData(data);
        System.out.println("rawData:"+rawData);
    }

}
