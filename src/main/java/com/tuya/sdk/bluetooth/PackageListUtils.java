/*
 * Converts lists into arrays. toByteArrays puts each RequestPackage's data, in list order, into a
 * jagged array, and toIntArray unboxes a List of Integer.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.RequestPackage;

import java.util.List;

/**将list转化为二维数组适配分包发送的接口*/
public class PackageListUtils {

    /**将list转化为二维数组*/
    public static byte[][] toByteArrays(List<RequestPackage> packages){

        byte[][] bytes;

        // A null or empty list gives a zero-length array rather than null.
        if(packages == null || packages.size() == 0){
            bytes = new byte[0][];
        }else {

            bytes = new byte[packages.size()][];

            for(int i = 0;i < packages.size();++i){
                bytes[i] = packages.get(i).getData();
            }

        }

        return bytes;

    }

    /**将list转化为int数组*/
    public static int[] toIntArray(List<Integer> data){
        // A null list throws here, unlike in toByteArrays, and a null element fails when it is
        // unboxed.
        int[] bytes = new int[data.size()];

        for(int i = 0;i < data.size();++i){
            bytes[i] = data.get(i);
        }

        return bytes;
    }

}
