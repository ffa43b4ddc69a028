/*
 * Models one data-point record laid out as id, type and length, each one unsigned byte, followed
 * by that many data bytes. The byte constructor decodes one record at a given offset, and
 * getAllBeanLen lets a caller step to the next record. The stored type decides how the data bytes
 * become a value: getDpValueExceptEnum covers the direct types and getDpValueEnum maps type 4
 * through a schema's range list.
 */
package com.tuya.sdk.ble.core.bean;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.bluetooth.ByteHexFormatter;
import com.tuya.sdk.bluetooth.ByteUtils;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.ArrayList;

public class BLEDpBean {

    public int id;
    public int type;
    public int len;
    public byte[] data;

    public BLEDpBean() {
    }

    /**
     * For bytes 01 01 01 01 at offset 0 this gives id 1, type 1, len 1 and data {01}; klvData
     * needs at least offset+3+len bytes or arraycopy throws.
     */
    public BLEDpBean(byte[] klvData, int offset) {
        setId((klvData[offset] & 0xff));
        setType((klvData[offset + 1] & 0xff));
        setLen((klvData[offset + 2] & 0xff));
        data = new byte[getLen()];
        System.arraycopy(klvData, offset + 3, data, 0, getLen());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    // total length: 3-byte header plus data
    public int getAllBeanLen() {
        return 3 + getLen();
    }

    @Override
    public String toString() {
        return "DpBean{" +
                "id=" + id +
                ", type=" + type +
                ", len=" + len +
                ", data=" + ByteHexFormatter.toHexString(data) +
                '}';
    }

    /**
     * Type 0 gives a hex string, 1 a Boolean that is true for any non-zero big-endian value, 2 and
     * 5 a big-endian Integer, and 3 UTF-8 text; type 4 and unknown types give null.
     */
    public Object getDpValueExceptEnum() {
        Object value = null;
        switch (type) {
            case 0:
                value = HexUtil.bytesToHexString(data);
                break;
            case 1:
                value = (ByteUtils.bytesToIntBigEndian(data) != 0);
                break;
            case 2:
                value = ByteUtils.bytesToIntBigEndian(data);
                break;
            case 3:
                value = ByteUtils.decodeUtf8(data);
                break;
            case 5:
                value = ByteUtils.bytesToIntBigEndian(data);
                break;
        }
        return value;
    }

    public Object getDpValueEnum(SchemaBean schemaBean) {
        if (type == 4 && schemaBean != null) {
            String schemaType = schemaBean.getSchemaType();
            if (schemaType.equals("enum")) {
                EnumSchemaExBean enumSchemaExBean = JSONObject.parseObject(schemaBean.getProperty(), EnumSchemaExBean.class);
                ArrayList<String> rangeList = new ArrayList<>();
                rangeList.addAll(enumSchemaExBean.getRange());
                // The data bytes are a zero-based index into the schema's range list; an index
                // outside the list yields null, e.g. 3 against a three-entry range.
                int index = ByteUtils.bytesToIntBigEndian(data);
                if (index >= 0 && index < rangeList.size()) {
                    return rangeList.get(index);
                }
            }
        }
        return null;
    }
}
