/*
 * Turns a dps JSON string to send into three parallel lists held by Combine: dp ids, one type code
 * per dp, and the encoded bytes of each value, all in the JSON's key order. The device schema
 * decides the encoding, and dps absent from the schema or of an unsupported type are dropped from
 * all three lists together. When the JSON does not parse, the send check fails or the device is
 * unknown, the returned Combine keeps null lists. The type codes 0 for raw and 4 for enum match
 * those DpsCache reads back.
 */
package com.tuya.sdk.ble.core.connect;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.analysis.BleAnalysisLogUtil;
import com.tuya.sdk.ble.core.bean.EnumSchemaExBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.DevUtil;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 构造对应发送的 dps 的 byte 数据
 */
public class DpsSender {

    /**
     * 对dpsjson进行拆包。 并返回合并值
     *
     * @return 分包结果
     */
    public static Combine combineSendDps(int versionFlag, String devId, String sendDps) {
        BleAnalysisLogUtil.dpsEventRecord(devId, sendDps, true);
        Combine combine = new Combine();
        // LinkedHashMap keeps the JSON key order, so ids are packed in the order the caller wrote
        // them.
        LinkedHashMap<String, Object> dpsMap = JSONObject.parseObject(sendDps, new TypeReference<LinkedHashMap<String, Object>>() {
        });

        // 检查dps正确性。
        if (null != dpsMap && DevUtil.checkSendCommand(devId, dpsMap)) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean == null)
                return combine;
            Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();

            List<Integer> keyList = new ArrayList<>();
            List<Integer> styleList = new ArrayList<>();
            List<RequestPackage> valueList = new ArrayList<>();

            // 根据SchemaType进行拆包,并进行对应系列的封包
            Iterator<Map.Entry<String, Object>> it = dpsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String schemaId = entry.getKey();
                Object currentValue = entry.getValue();

                SchemaBean curSchema = schemaBeanMap.get(schemaId);
                if (curSchema == null) {
                    continue;
                }

                // The id goes in before its type is known and is removed again in the unsupported
                // branches, which keeps all three lists the same length.
                keyList.add(Integer.valueOf(schemaId));

                String schemaType = curSchema.getSchemaType();
                if (TextUtils.equals(curSchema.getType(), DataTypeEnum.OBJ.getType())) {
                    // An obj schema type outside these four cases has its id taken back off, so
                    // the lists stay in step.
                    switch (schemaType) {
                        case "bool": {
                            styleList.add(1);
                            // "toggle" sends the opposite of the device's current value
                            valueList.add(getBoolPackage("toggle".equals(currentValue) ? !Boolean.TRUE.equals(deviceBean.getDps().get(schemaId)) : currentValue));
                        }
                        break;
                        case "string": {
                            valueList.add(getStringPackage(currentValue));
                            styleList.add(3);
                        }
                        break;
                        case "value": {
                            styleList.add(2);
                            valueList.add(getValuePackage(versionFlag, currentValue));
                        }
                        break;
                        case "enum": {
                            valueList.add(getEnumPackage(curSchema, currentValue));
                            styleList.add(4);
                        }
                        break;
                        default:
                            keyList.remove(keyList.size() - 1);
                            break;
                    }
                } else if (TextUtils.equals(curSchema.getType(), DataTypeEnum.RAW.getType())) {
                    styleList.add(0);
                    valueList.add(getRawPackage(currentValue));
                } else {
                    // Types other than obj and raw are not packed either.
                    keyList.remove(keyList.size() - 1);
                }
            }
            combine.dpIdList = keyList;
            combine.dpTypeList = styleList;
            combine.valueList = valueList;
        }
        return combine;
    }

    /**
     * The value is read as hex text, so "0a1b" becomes the two bytes 0x0a 0x1b.
     */
    private static RequestPackage getRawPackage(Object currentValue) {
        byte[] b = HexUtil.hexStringToBytes(String.valueOf(currentValue));
        return new RequestPackage(b);
    }

    /**
     * versionFlag 0 uses intToByteArrayLE and any other flag uses intToByteArray, and a value
     * fastjson did not parse as an Integer, such as 1.5, throws ClassCastException.
     */
    private static RequestPackage getValuePackage(int versionFlag, Object currentValue) {
        byte[] b;
        if (versionFlag == 0) {
            b = TByteUtil.intToByteArrayLE((Integer) currentValue);
        } else {
            b = TByteUtil.intToByteArray((Integer) currentValue);
        }
        return new RequestPackage(b);
    }

    /**
     * Values that are not strings are packed from their String.valueOf text.
     */
    private static RequestPackage getStringPackage(Object currentValue) {
        byte[] b = ASCUtils.stringToByte(String.valueOf(currentValue));
        return new RequestPackage(b);
    }


    /**
     * Packs one byte, 1 for true and 0 for false, and the value must be a non-null Boolean or the
     * cast throws.
     */
    private static RequestPackage getBoolPackage(Object currentValue) {
        RequestPackage request = new RequestPackage(1);
        request.getData()[0] = (byte) (((boolean) currentValue) ? 0x01 : 0x00);
        return request;
    }

    /**
     * Sends the value's index in the schema's enum range as one byte, so with the range low, mid,
     * high the value mid becomes 1, and a value not in the range gives index -1, packed as 0xFF.
     */
    private static RequestPackage getEnumPackage(SchemaBean curSchema, Object value) {
        EnumSchemaExBean enumSchemaBean = JSONObject.parseObject(curSchema.getProperty(), EnumSchemaExBean.class);
        ArrayList rangList = new ArrayList();
        rangList.addAll(enumSchemaBean.getRange());
        int i = rangList.indexOf(value);
        RequestPackage request = new RequestPackage(1);
        request.getData()[0] = (byte) i;
        return request;
    }

    /**
     * Index i of each list describes the same dp, and the lists stay null when combineSendDps
     * rejects the input.
     */
    public static class Combine {
        public List<Integer> dpIdList;
        public List<Integer> dpTypeList;
        public List<RequestPackage> valueList;
    }
}
