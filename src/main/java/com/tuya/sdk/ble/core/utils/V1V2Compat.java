/*
 * Converts lists into arrays: request packages into their byte-array payloads, and boxed integers
 * into an int array.
 */
package com.tuya.sdk.ble.core.utils;

import com.tuya.sdk.ble.core.bean.RequestPackage;

import java.util.List;

public class V1V2Compat {

    /**
     * A null or empty list gives an empty array, never null. Element i holds getData() of package
     * i.
     */
    public static byte[][] convertListToArrays(List<RequestPackage> packageList) {
        byte[][] requestPackageArray = null;
        if (packageList != null && packageList.size() != 0) {
            requestPackageArray = new byte[packageList.size()][];
            for (int i = 0; i < packageList.size(); i++) {
                requestPackageArray[i] = packageList.get(i).getData();
            }
        } else {
            requestPackageArray = new byte[][]{};
        }
        return requestPackageArray;
    }

    /**
     * A null list, or a null element when unboxed, throws NullPointerException.
     */
    public static int[] getIntArrayFromList(List<Integer> iList) {
        int[] iArray = new int[iList.size()];
        for (int i = 0; i < iArray.length; i++) {
            iArray[i] = iList.get(i).intValue();
        }
        return iArray;
    }

}
