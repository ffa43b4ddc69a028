/*
 * Base for config messages secured with the target node's device key rather than an application
 * key. Subclasses give the opcode, the parameter bytes and the reply opcode. executeSend stores
 * the target, has MeshTransport.createMeshMessage build the message and then calls the inherited
 * send. AKF, AID and ASZMIC are fixed at zero for every subclass.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

/**
 * 主要提供数据层的加密，这个类并发做实际数据的传输。
 *
 */
public abstract class ConfigMessageAction extends ProxyCommandAction {

    protected byte[] mDeviceKey;

    public ConfigMessageAction(String mac, BlueMeshAction.IAction action, MeshTransport meshTransport) {
        super(mac, action, meshTransport);
    }

    public ConfigMessageAction() {

    }

    /**
     * An AKF of 0 marks the message as encrypted with the device key, so AID carries no key
     * identifier and stays 0 too.
     */
    public final int getAkf() {
        return 0;
    }

    public final int getAid() {
        return 0;
    }

    public final int getAszmic() {
        return 0;
    }

    /**
     *  执行发送
     * @param src 本地地址
     * @param dst 目标地址
     * @param deviceKey 目标设备的 设备key
     */
    public void executeSend(byte[] src, //
                            byte[] dst, //
                            byte[] deviceKey) {
        // Reuses the MAC, transport and callback already held, such as those from the
        // three-argument constructor.
        executeSend(mMac, //
                mMeshTransport, //
                src, //
                dst, //
                deviceKey, //
                mAction
                );
    }

    /**
     *  执行发送
     * @param mac       目标设备mac地址
     * @param src 本地地址
     * @param dst 目标地址
     * @param deviceKey 目标设备的 设备key
     * @param action 回调
     */
    public void executeSend( //
                             String mac, //
                             MeshTransport meshTransport, //
                             byte[] src, //
                             byte[] dst, //
                             byte[] deviceKey,
                             BlueMeshAction.IAction action //
    ) {
        // Fields are stored before the parameters are assembled and the message is created, so
        // subclass code and send both see this call's values; the result lands in mMessage.
        this.mMac = mac;
        this.mMeshTransport = meshTransport;
        this.mAction = action;
        this.mDeviceKey = deviceKey;

        int akf = getAkf();
        int aid = getAid();
        int aszmic = getAszmic();
        int opCode = getOpCode();
        final byte[] parameters = assembleMessageParameters();
        mMessage = mMeshTransport.createMeshMessage(src, dst, deviceKey, akf, aid, aszmic, opCode, parameters);
        send();
    }


    public abstract byte[] assembleMessageParameters();

    /**
     *
     * @return 发送的消息的OpCode
     */
    public abstract int getOpCode();

    /**
     *
     * @return 接收消息验证返回的Opcode
     */
    public abstract int getBackOpCode();
}
