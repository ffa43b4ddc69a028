/*
 * Drives TuyaSigMeshProvisioningActivator under Robolectric, with the test playing the device side
 * of a shadowed GATT link by hand. setUp builds one search bean whose scan record carries
 * provisioning service data, and an activator whose listener records every callback, in order, as
 * text in events. startAndConnect starts the activator and accepts the first link. notifyNode then
 * feeds device notifications in, and the phone's answers are read from the last bytes written on
 * the gatt. The tests cover the invite timeout, a bean without a device UUID, the specification's
 * sample values, and a full run. In the full run the test computes the device's ECDH secret,
 * confirmation and random values, then answers each configuration message over a second, proxy
 * link.
 */
package com.tuya.sdk.sigmesh.activator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.tuya.sdk.bluemesh.local.activator.IBlueMeshLocalActivatorListener;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFetchMeshTokenCallback;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFetchNodeIdCallback;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFinaleCallback;
import com.tuya.sdk.bluemesh.local.proxy.MeshActivatorProxy;
import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.sigmesh.builder.MeshProvisioningBuilder;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.sdk.TuyaSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.KeyAgreement;

/**
 * M2/M3: SIG-mesh provisioning of a scanned device through the activator, over the device's
 * provisioning service.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshProvisioningTest {

    /** A node of its own per test: the BLE client of the mesh SDK is one for the process. */
    private static int sNode;
    /**
     * This is the standard Client Characteristic Configuration descriptor. It is added to the
     * data-out characteristic so that the phone can turn on its notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The provisioning data the phone sends must start with these 16 bytes, as the decrypt checks
     * assert.
     */
    private static final String NET_KEY = "efb2255e6422d330088e09bb015ed707";

    /**
     * JUnit makes a new instance for each test, so each gets the next last byte: the first is
     * DC:23:4D:00:07:01, and the tenth ends in 0A because of %02X.
     */
    private final String MAC = String.format("DC:23:4D:00:07:%02X", ++sNode);
    /**
     * The tests compare the whole list as one string, so both the order and the count of callbacks
     * matter.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private SigMeshSearchDeviceBean bean;
    private TuyaSigMeshProvisioningActivator activator;
    /**
     * gatt and out are set again by every acceptLink. notifyNode and the write checks always use
     * the latest link's pair.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic out;

    @Before
    public void setUp() {
        // Unlike UserCloud, no cloud server is passed in this init.
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bean = new SigMeshSearchDeviceBean();
        bean.setMacAdress(MAC);
        bean.setMeshName("light");
        // Flags, the Mesh Provisioning service (0x1827) and its service data: device UUID and OOB info.
        bean.setScanRecord(ByteHelper.hexStringToBytes("020106" + "03032718" + "15162718"
                + "0102030405060708090a0b0c0d0e0f10" + "0000"));
        // The activator gets a single search bean, NET_KEY and one application key. Its listener
        // turns each callback into "step code", "error code", "success" or "finish".
        activator = new TuyaSigMeshProvisioningActivator(new MeshProvisioningBuilder()
                .setSearchDeviceBeans(new ArrayList<SearchDeviceBean>(Collections.singletonList(bean)))
                .setNetworkKey(NET_KEY)
                .setAppKeys(new String[]{"6351a8f2f6682d87a87fec9357e0a69f"})
                .setTimeOut(100)
                .setListener(new IBlueMeshLocalActivatorListener() {
                    @Override
                    public void onSuccess(SearchDeviceBean searchDeviceBean) {
                        events.add("success");
                    }

                    @Override
                    public void onStepMessage(SearchDeviceBean searchDeviceBean, String code) {
                        events.add("step " + code);
                    }

                    @Override
                    public void onError(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                        events.add("error " + errorCode);
                    }

                    @Override
                    public void onFinish() {
                        events.add("finish");
                    }
                }));
    }

    @After
    public void tearDown() {
        // Each test ends by stopping its activator, whatever state its run reached.
        activator.stopActivator();
    }

    /** Starts the activator; the device accepts the link and offers its provisioning service. */
    private void startAndConnect() {
        // The registration records the auth key in lower case and completes at once. The node id
        // callback returns 0x0b0c, which the provisioning data checks later expect as the unicast
        // address. The mesh token callback never calls back, so a run that reached it would not go
        // on.
        activator.startActivator(new MeshActivatorProxy() {
            @Override
            public void registCustomCodeForFinale(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKey,
                                                  String customCode, CustomCodeForFinaleCallback callback) {
                events.add("register " + authKey.getAuthKey().toLowerCase());
                callback.onComplete();
            }

            @Override
            public void registCustomCodeForFetchNodeId(SearchDeviceBean searchDeviceBean, CustomCodeForFetchNodeIdCallback callback) {
                callback.notifyCompleteNodeId(0x0b0c);
            }

            @Override
            public void registCustomCodeForFetchMeshToken(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKey,
                                                          CustomCodeForFetchMeshTokenCallback callback) {
            }
        });
        // The activator's connect has to run first, so that the device already has the gatt that
        // acceptLink takes by index.
        idle();
        acceptLink(0, UuidInfo.MESH_PROVISIONING_UUID, UuidInfo.MESH_PROVISIONING_DATA_IN, UuidInfo.MESH_PROVISIONING_DATA_OUT);
    }

    /** The device accepts its n-th link, with one service (data in, data out) and a larger MTU. */
    private void acceptLink(int n, UUID serviceUuid, UUID in, UUID notify) {
        // n indexes the gatts made for this device in order: 0 is the provisioning link, and 1 is
        // the proxy link after provisioning.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        gatt = shadowDevice.getBluetoothGatts().get(n);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(in,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        out = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(out);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service is made discoverable and its notification allowed before the connection
        // change, so the discovery and notification setup it triggers succeed.
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(out);
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // The MTU change is only reported after the connected state has been idled through, as a
        // device answering an MTU request would.
        shadowGatt.getGattCallback().onMtuChanged(gatt, 517, BluetoothGatt.GATT_SUCCESS);
        idle();
    }

    @Test
    public void m2_m3_nodeThatDoesNotAnswerTheInviteEndsInTheSingleDeviceTimeout() {
        startAndConnect();
        assertArrayEquals("provisioning invite, attention 5 s", new byte[]{3, 0, 5}, shadowOf(gatt).getLatestWrittenBytes());
        // Right after connecting, two steps are recorded and the invite is the last write.
        assertEquals("[step 210025, step 20018]", events.toString());

        // After 29 seconds nothing more has happened, and by 31 seconds the timeout error and
        // finish follow. The single-device timeout therefore falls between 29 and 31 seconds after
        // the connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[step 210025, step 20018, error 20021, finish]", events.toString());
    }

    /** M2/M3: a scanned device without provisioning service data (no UUID) fails at once; the run goes on to its end. */
    @Test
    public void m2_m3_deviceWithoutDeviceUuidFailsAndTheRunFinishes() {
        // With only the flags left in the scan record, there is no service data and so no device
        // UUID. The run fails within one second without needing the proxy passed to
        // startActivator.
        bean.setScanRecord(ByteHelper.hexStringToBytes("020106"));
        activator.startActivator(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[error 210011, finish]", events.toString());
    }

    /**
     * M3 against the Mesh Profile's provisioning sample data (8.7): the confirmation of each side,
     * then the provisioning data the activator sends once the randoms are checked is encrypted with
     * the sample's session key and nonce, and the node keeps the sample's device key.
     */
    @Test
    public void m3_provisioningConfirmationAndDataMatchTheSpecificationSample() throws Exception {
        byte[] provisionerXY = ByteHelper.hexStringToBytes("2c31a47b5779809ef44cb5eaaf5c3e43d5f8faad4a8794cb987e9b03745c78dd"
                + "919512183898dfbecd52e2408e43871fd021109117bd3ed4eaf8437743715d4f");
        byte[] deviceXY = ByteHelper.hexStringToBytes("f465e43ff23d3f1b9dc7dfc04da8758184dbc966204796eccf0d6cf5e16500cc"
                + "0201d048bcbbd899eeefc424164e33c201c2b010ca6b4d43a8a155cad8ecb279");
        byte[] ecdh = ByteHelper.hexStringToBytes("ab85843a2f6d883f62e5684b38e307335fe6e1945ecd19604105c6f23221eb69");
        byte[] randomP = ByteHelper.hexStringToBytes("8b19ac31d58b124c946209b5db1021b9");
        byte[] randomD = ByteHelper.hexStringToBytes("55a2a2bca04cd32ff6f346bd0a0c1a3a");
        ProvisioningCapabilities capabilities = new ProvisioningCapabilities(ByteHelper.hexStringToBytes("0100010000000000000000"));

        // The sample's public keys, its capabilities and a last argument of 0 must give the
        // sample's confirmation salt.
        byte[] confirmationSalt = SecureUtils.calculateSalt(SigMeshUtil.generateConfirmationInputs(provisionerXY, deviceXY, capabilities, 0));
        assertEquals("5faabe187337c71cc6c973369dcaa79a", ByteHelper.bytesToHexString(confirmationSalt).toLowerCase());
        byte[] confirmationKey = SecureUtils.calculateK1(ecdh, confirmationSalt, SecureUtils.PRCK);
        // Each confirmation is an AES-CMAC over the random followed by 16 zero bytes in the
        // AuthValue place, keyed with the confirmation key from K1.
        assertEquals("b38a114dfdca1fe153bd2c1e0dc46ac2", hex(SecureUtils.calculateCMAC(concat(randomP, new byte[16]), confirmationKey)));
        assertEquals("eeba521c196b52cc2e37aa40329f554e", hex(SecureUtils.calculateCMAC(concat(randomD, new byte[16]), confirmationKey)));

        // The exchange is skipped here. The node gets the sample's ECDH secret, its provisioning
        // salt and address 0x0b0c directly, and the data state is then called by hand.
        startAndConnect();
        UnprovisionedMeshNode node = bean.getUnprovisionedMeshNode();
        assertArrayEquals(ByteHelper.hexStringToBytes(NET_KEY), node.getNetworkKey());
        node.setSharedECDHSecret(ecdh);
        // The provisioning salt is s1 over the confirmation salt, the provisioner's random and the
        // device's random, in that order.
        node.setProvisioningSalt(SecureUtils.calculateSalt(concat(confirmationSalt, concat(randomP, randomD))));
        node.setUnicastAddress(new byte[]{0x0b, 0x0c});
        activator.mSendDataState.sendData(bean);
        idle();

        // The PDU begins with 03 and the Provisioning Data type 07. Bytes 2 onward are decrypted
        // with the sample session key and 13-byte nonce, with an 8-byte MIC.
        byte[] pdu = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals("provisioning PDU, type Data", "0307", hex(pdu).substring(0, 4));
        byte[] data = SecureUtils.decryptCcm(Arrays.copyOfRange(pdu, 2, pdu.length),
                ByteHelper.hexStringToBytes("c80253af86b33dfa450bbdb2a191fea3"), ByteHelper.hexStringToBytes("da7ddbe78b5f62b81d6847487e"), 8);
        // The 25 plain bytes are: the network key (16), key index 0000, flags 00, IV index
        // 00000000 and unicast address 0b0c.
        assertEquals(NET_KEY + "0000" + "00" + "00000000" + "0b0c", hex(data));

        // Type 08 is Provisioning Complete. On it the activator derives the device key, which must
        // equal the sample's.
        notifyNode(new byte[]{3, 8});
        assertEquals("0520adad5e0142aa3e325087b4ec16d8", hex(bean.getProvisionedMeshNode().getDeviceKey()));
        assertEquals("step 210013", events.get(events.size() - 1));
    }

    /**
     * M3: the node answers every provisioning step and ends provisioned with the keys both sides
     * derive; back as a proxy node it takes the application key and its configuration, and is
     * registered with its device key.
     */
    @Test
    public void m3_nodeAnsweringEveryStepIsProvisioned() throws Exception {
        startAndConnect();
        // The device sends its capabilities, and the phone answers. Its latest write must be its
        // public key PDU, whose bytes 2 to 65 hold X and Y.
        notifyNode(ByteHelper.hexStringToBytes("03010100010000000000000000"));
        byte[] provisionerXY = Arrays.copyOfRange(shadowOf(gatt).getLatestWrittenBytes(), 2, 66);

        // The device side is a fresh P-256 key pair. Its ECDH secret with the phone's key is the
        // secret the phone should also compute.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair device = generator.generateKeyPair();
        ECPoint w = ((ECPublicKey) device.getPublic()).getW();
        // Each coordinate is written as exactly 32 unsigned bytes, as the provisioning public key
        // PDU expects.
        byte[] deviceXY = concat(unsigned32(w.getAffineX()), unsigned32(w.getAffineY()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(device.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(provisionerXY, 0, 32)), new BigInteger(1, Arrays.copyOfRange(provisionerXY, 32, 64))),
                ((ECPublicKey) device.getPublic()).getParams())), true);
        byte[] ecdh = agreement.generateSecret();
        notifyNode(concat(new byte[]{3, 3}, deviceXY));
        assertEquals("provisioner confirmation", "0305", hex(shadowOf(gatt).getLatestWrittenBytes()).substring(0, 4));

        // The confirmation inputs must use the same capability bytes the device notified, and 5 as
        // the last argument. The confirmation would not match otherwise.
        byte[] salt = SecureUtils.calculateSalt(SigMeshUtil.generateConfirmationInputs(provisionerXY, deviceXY,
                new ProvisioningCapabilities(ByteHelper.hexStringToBytes("0100010000000000000000")), 5));
        byte[] confirmationKey = SecureUtils.calculateK1(ecdh, salt, SecureUtils.PRCK);
        byte[] randomD = SecureUtils.generateRandomNumber();
        // The device's confirmation is answered by the phone's random, which is 16 bytes from byte
        // 2 of its last write.
        notifyNode(concat(new byte[]{3, 5}, SecureUtils.calculateCMAC(concat(randomD, new byte[16]), confirmationKey)));
        byte[] randomP = Arrays.copyOfRange(shadowOf(gatt).getLatestWrittenBytes(), 2, 18);
        // Once the device random checks out against the confirmation, the phone's next write is
        // the encrypted provisioning data.
        notifyNode(concat(new byte[]{3, 6}, randomD));

        byte[] provisioningSalt = SecureUtils.calculateSalt(concat(salt, concat(randomP, randomD)));
        byte[] pdu = shadowOf(gatt).getLatestWrittenBytes();
        // The session key is K1 with PRSK. The nonce is the last 13 bytes of K1 with PRSN.
        byte[] data = SecureUtils.decryptCcm(Arrays.copyOfRange(pdu, 2, pdu.length), SecureUtils.calculateK1(ecdh, provisioningSalt, SecureUtils.PRSK),
                Arrays.copyOfRange(SecureUtils.calculateK1(ecdh, provisioningSalt, SecureUtils.PRSN), 3, 16), 8);
        assertEquals(NET_KEY + "0000" + "00" + "00000000" + "0b0c", hex(data));
        notifyNode(new byte[]{3, 8});

        // Both sides derive the device key with K1 and PRDK from the shared secret and the
        // provisioning salt.
        byte[] deviceKey = SecureUtils.calculateK1(ecdh, provisioningSalt, SecureUtils.PRDK);
        assertArrayEquals(deviceKey, bean.getProvisionedMeshNode().getDeviceKey());

        // Provisioned, the node comes back as a proxy node and answers each configuration message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        acceptLink(1, UuidInfo.MESH_PROXY_UUID, UuidInfo.MESH_PROXY_DATA_IN, UuidInfo.MESH_PROXY_DATA_OUT);
        // This transport plays the node's network layer at 0x0b0c, with NET_KEY and the device
        // key. It both builds the node's answers and parses the phone's writes.
        MeshTransport node = new MeshTransport();
        node.setData(new NetworkKey(0, ByteHelper.hexStringToBytes(NET_KEY)),
                ProvisionedMeshNode.createDefaultMeshNode("n", MAC, "m", 0x0b0c, deviceKey, null), new byte[4], null);
        // The answers follow the standard configuration opcodes: AppKey Status, then Composition
        // Data Status. Bytes d0 07 in the composition data, read little-endian, give the company
        // id 0x07D0 asserted at the end.
        answer(node, deviceKey, 0x8003, "00000000");
        answer(node, deviceKey, 0x02, "ff" + "d007" + "0100" + "0200");
        AccessMessage bind = (AccessMessage) node.parsePdu(shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Config Model App Bind of the vendor model", 0x803D, bind.getOpCode());
        // The bind is for element address 0x0b0c (0c0b little-endian) and app key index 0000, with
        // a vendor model id that carries company d007.
        assertEquals("0c0b" + "0000" + "d0070400", hex(bind.getParameters()));
        // Two Model App Status answers follow, then a Publication Status. The phone's next write
        // must be Network Transmit Set, which is answered with its status.
        answer(node, deviceKey, 0x803E, "000c0b00000010");
        answer(node, deviceKey, 0x803E, "000c0b0000d0070400");
        answer(node, deviceKey, 0x8019, "000c0b00d0000003d8250010");
        AccessMessage transmit = (AccessMessage) node.parsePdu(shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(0x8024, transmit.getOpCode());
        answer(node, deviceKey, 0x8025, "15");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The device key appears in the register event, so the key the activator registers is the
        // node's device key.
        assertEquals("[step 210025, step 20018, step 21001, step 21003, step 21005, step 21007, step 21009, step 20014, step 210013, "
                        + "step 20018, step 210017, step 210015, step 210019, step 210021, step 210023, register " + hex(deviceKey)
                        + ", success, finish]", events.toString());
        assertEquals(0x07D0, bean.getCompanyIdentifier());
    }

    /** The node's status message (opcode, parameters) to this phone, encrypted with its device key. */
    private void answer(MeshTransport node, byte[] deviceKey, int opCode, String parameters) {
        // The status goes from 0x0b0c to 0x0001 under the device key. It may become several
        // network PDUs, and each is notified in turn.
        for (byte[] pdu : node.createMeshMessage(new byte[]{0x0b, 0x0c}, new byte[]{0x00, 0x01}, deviceKey, 0, 0, 0, opCode,
                ByteHelper.hexStringToBytes(parameters)).getNetworkPdu()) {
            notifyNode(pdu);
        }
    }

    /** The node's notification on the provisioning data-out characteristic. */
    private void notifyNode(byte[] value) {
        // Each notification is idled through, so the phone's reply is already written when the
        // caller reads it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, out, value);
        idle();
    }

    /**
     * BigInteger may add a leading sign byte or drop leading zeros. A 33-byte array loses its
     * first byte, and a 31-byte array is placed after one zero byte.
     */
    private static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        System.arraycopy(bytes, Math.max(0, bytes.length - 32), out, Math.max(0, 32 - bytes.length), Math.min(32, bytes.length));
        return out;
    }

    private static String hex(byte[] bytes) {
        // Lower case, so results compare with the lower-case literals in these tests.
        return ByteHelper.bytesToHexString(bytes).toLowerCase();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    /**
     * Five rounds of idle run queued work without moving the clock. Delayed tasks such as the
     * timeouts stay pending until idleFor advances time.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
