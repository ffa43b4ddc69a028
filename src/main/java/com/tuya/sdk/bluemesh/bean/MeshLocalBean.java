/*
 * Plain holder for a mesh's origin name and password alongside target ones.
 */
package com.tuya.sdk.bluemesh.bean;

public class MeshLocalBean {

    public String originMeshName;
    public String originMeshPassword;
    public String targetMeshName;
    public String targetMeshPassword;
}
