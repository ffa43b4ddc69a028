/*
 * Holds the factory mesh name and the factory password bytes, built through StringUtils with
 * length 16.
 */
package com.tuya.sdk.tuyamesh.constant;

import com.tuya.sdk.tuyamesh.utils.StringUtils;

public class MeshConstant {

    public static final String MESH_DEFAULT_FACTORY_NAME = "out_of_mesh";


    public final static byte[] S_DEFAULT_FACTORY_PASSWORD = StringUtils.stringToBytes("123456", 16);

}
