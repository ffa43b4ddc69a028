/*
 * Runs the key exchange of provisioning for one device at a time. sendPublicKey stores the
 * capabilities and sends Start, and Start's success leads to writePublicKey, which makes a new
 * P-256 key pair and writes the provisioner's X||Y to the device. The device's reply arrives
 * through the notify listener, which checks it, stores it on the unprovisioned node with the ECDH
 * secret from calculateECDH, and reports success. mCurrentSeachBean, mPrivateKey and
 * mProvisionerXY are shared between these paths, so the listener does nothing until a key pair for
 * the current device exists.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.ProvisioningStartAction;
import com.tuya.sdk.sigmesh.action.SigMeshAction;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.MeshLog;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Provisioning Start and Public Key exchange (Mesh Profile 5.4.2.2-5.4.2.3): the provisioner sends
 * Start (PDU type 0x02) and its P-256 public key (type 0x03, X and Y); the device answers with its
 * own public key, from which both sides compute the ECDH shared secret.
 */
public class ProvisioningPublicKeyState {
    private static final String TAG = "ProvisioningPublicKeyState";
    private static final byte PDU_TYPE_PUBLIC_KEY = 0x03;

    private IProvisioningPublicKeyCallback mCallback;
    protected SigMeshSearchDeviceBean mCurrentSeachBean;
    private PrivateKey mPrivateKey;
    private byte[] mProvisionerXY;

    private SigMeshNotifyListener mNotifyListener = new SigMeshNotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            // The reply has the same layout as the sent PDU: one leading byte, the type at index
            // 1, then 64 key bytes, so 66 is the shortest usable notification. Other PDU types are
            // ignored here.
            if (data.length < 66 || data[1] != PDU_TYPE_PUBLIC_KEY || mCurrentSeachBean == null || mPrivateKey == null) {
                return;
            }
            UnprovisionedMeshNode node = mCurrentSeachBean.getUnprovisionedMeshNode();
            byte[] provisioneeXY = Arrays.copyOfRange(data, 2, 66);
            try {
                // A reply that echoes the provisioner's own public key is treated as invalid and
                // fails the step before any ECDH is done.
                if (Arrays.equals(provisioneeXY, mProvisionerXY)) {
                    throw new Exception("public key equals provisioner public key");
                }
                node.setProvisioneePublicKeyXY(provisioneeXY);
                // Any exception here, including a point that KeyFactory or KeyAgreement rejects,
                // ends in the catch with SEND_PUBLIC_KEY_PROVISION_ERROR and no success.
                node.setSharedECDHSecret(calculateECDH(mPrivateKey, provisioneeXY));
            } catch (Exception e) {
                MeshLog.e(TAG, "ECDH fail " + e.getMessage());
                if (mCallback != null) {
                    mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.SEND_PUBLIC_KEY_PROVISION_ERROR, "invalid public key");
                }
                return;
            }
            if (mCallback != null) {
                mCallback.onSuccess(mCurrentSeachBean);
            }
        }
    };

    public ProvisioningPublicKeyState(IProvisioningPublicKeyCallback callback) {
        mCallback = callback;
    }

    /** Sends Start for these capabilities, then a fresh public key of this provisioner. */
    public void sendPublicKey(final SigMeshSearchDeviceBean searchDeviceBean, final ProvisioningCapabilities capabilities) {
        mCurrentSeachBean = searchDeviceBean;
        // Cleared so that a key pair left from an earlier device cannot be used for this device's
        // reply before writePublicKey makes a new pair.
        mPrivateKey = null;
        searchDeviceBean.setCapabilities(capabilities);
        new ProvisioningStartAction(searchDeviceBean.getMacAdress(), new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
                if (mCallback != null) {
                    mCallback.onStep(searchDeviceBean, MeshLocalActivatorCode.START_PROVISION_SUCCESS);
                }
                // The key pair is generated and written only after the Start action reports
                // success.
                writePublicKey(searchDeviceBean);
            }

            @Override
            public void onFailure(String code, String error) {
                if (mCallback != null) {
                    mCallback.onFail(searchDeviceBean, MeshLocalActivatorCode.START_PROVISION_ERROR, "start provisioning fail " + code);
                }
            }
        }).startProvisioning(capabilities);
    }

    private void writePublicKey(final SigMeshSearchDeviceBean searchDeviceBean) {
        byte[] provisionerXY;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
            // X and Y are each padded or trimmed to exactly 32 bytes, giving the 64-byte X||Y that
            // is stored on the node and compared against in the listener.
            provisionerXY = concat(unsigned32(point.getAffineX()), unsigned32(point.getAffineY()));
            mPrivateKey = keyPair.getPrivate();
            mProvisionerXY = provisionerXY;
        } catch (Exception e) {
            mCallback.onFail(searchDeviceBean, MeshLocalActivatorCode.SEND_PUBLIC_KEY_PROVISION_ERROR, "key pair fail " + e.getMessage());
            return;
        }
        searchDeviceBean.getUnprovisionedMeshNode().setProvisionerPublicKeyXY(provisionerXY);
        // The PDU is the leading byte 3, type 0x03 and the 64 key bytes, 66 bytes in all.
        final byte[] pdu = concat(new byte[]{3, PDU_TYPE_PUBLIC_KEY}, provisionerXY);
        new SigMeshAction() {
            void send() {
                CommandBean command = getProvisioningCommand(searchDeviceBean.getMacAdress(), pdu, CommandBean.CommandType.WRITE_NO_RESPONSE);
                sendPdu(command, SigMeshLocalManager.getInstance().getMtuSize(), new IAction() {
                    // A completed write is not success; the step succeeds only when the device's
                    // public key arrives through the listener.
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        if (mCallback != null) {
                            mCallback.onFail(searchDeviceBean, MeshLocalActivatorCode.SEND_PUBLIC_KEY_PROVISION_ERROR, "send public key fail " + code);
                        }
                    }
                });
            }
        }.send();
    }

    public SigMeshNotifyListener getNotifyListener() {
        return mNotifyListener;
    }

    /** The P-256 ECDH secret (the X coordinate of the shared point) with the device's public key X||Y. */
    static byte[] calculateECDH(PrivateKey privateKey, byte[] provisioneeXY) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC");
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(provisioneeXY, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(provisioneeXY, 32, 64)));
        // The device's point is placed on the curve parameters taken from the provisioner's
        // private key, so both keys use secp256r1.
        ECPublicKeySpec spec = new ECPublicKeySpec(point, ((java.security.interfaces.ECKey) privateKey).getParams());
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(factory.generatePublic(spec), true);
        return agreement.generateSecret();
    }

    private static byte[] unsigned32(BigInteger value) {
        // toByteArray is signed big-endian. A coordinate with its top bit set gives 33 bytes with
        // a leading 0x00, which the copy drops. A shorter one, such as 31 bytes, is right-aligned
        // behind one zero byte.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a into a longer array, then appends b after it; concat({3,3}, 64 key bytes)
        // yields 66 bytes.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
