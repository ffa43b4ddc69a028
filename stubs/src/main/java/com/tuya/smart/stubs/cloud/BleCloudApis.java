/*
 * Part of the cloud stand-in (see CloudServer): the BLE plugin's cloud calls (003_tuya DeviceBleBusiness
 * and BLEBusiness, 007_sdk BleDeviceBusiness and DeviceCommandBusiness): whether a home holds a device of
 * a scanned uuid, a device's auth key, its registration and its activation into a home, its dp reports,
 * a beacon's activation, and the certificate steps of the secure pairing.
 * Whoever plays a device puts its keys in "bleDevice" under its uuid: "encryptedAuthKey" (hex), and for
 * the certificate steps "devCert" and "publicKey" (hex of its X.509 EC key). A registered device waits
 * in "bleRegistered" until it is activated into the home of the call, where it becomes a device of
 * HomeDeviceApis; reported dps are kept in that device's dps.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

public class BleCloudApis implements CloudServer.Apis {
    public static final String KEYS = "bleDevice";
    private static final String REGISTERED = "bleRegistered";
    private static final String SERVER_CERT = "bleServerCert";

    @Override
    public void register() {
        CloudServer.register("tuya.m.device.bind.status.get", request -> {
            String uuid = request.postData.getString("uuid");
            for (JSONObject device : request.store.list(HomeDeviceApis.DEVICE)) {
                if (uuid != null && uuid.equals(device.getString("uuid"))) {
                    return true;
                }
            }
            return false;
        });
        CloudServer.register("tuya.m.device.auth.key.get", request -> {
            JSONObject answer = new JSONObject();
            answer.put("encryptedAuthKey", request.store.get(KEYS, request.postData.getString("uuid")).getString("encryptedAuthKey"));
            answer.put("random", hex(32));
            return answer;
        });
        CloudServer.register("tuya.m.device.register", request -> {
            JSONObject device = new JSONObject();
            device.put("devId", "ble" + request.store.nextId());
            device.put("uuid", request.postData.getString("uuid"));
            device.put("mac", request.postData.getString("mac"));
            device.put("productId", request.postData.getString("productKey"));
            device.put("encryptedAuthKey", request.postData.getString("encryptedAuthKey"));
            return request.store.put(REGISTERED, device.getString("devId"), device);
        });
        CloudServer.register("tuya.m.device.active", request -> {
            String devId = request.postData.getString("devId");
            JSONObject device = request.store.find(REGISTERED, devId);
            if (device != null) {
                request.store.remove(REGISTERED, devId);
            } else {
                device = request.store.get(HomeDeviceApis.DEVICE, devId);
            }
            JSONObject options = JSON.parseObject(request.postData.getString("options"));
            return activate(request, device, options != null && options.getBooleanValue("generateBeaconKey"));
        });
        CloudServer.register("tuya.m.device.beacon.active", request -> {
            JSONObject device = new JSONObject();
            device.put("devId", "beacon" + request.store.nextId());
            device.put("uuid", request.postData.getString("mac"));
            device.put("mac", request.postData.getString("mac"));
            return activate(request, device, true);
        });
        CloudServer.Api report = request -> {
            merge(request.store.get(HomeDeviceApis.DEVICE, request.postData.getString("devId")),
                    request.postData.getString("dps"));
            return true;
        };
        CloudServer.register("tuya.m.device.dp.report", report);
        CloudServer.register("tuya.m.device.dp.report.filter", report);
        CloudServer.register("tuya.m.device.dp.batchreport", request -> {
            JSONObject device = request.store.get(HomeDeviceApis.DEVICE, request.postData.getString("devId"));
            for (Object batch : JSON.parseArray(request.postData.getString("batchDps"))) {
                merge(device, ((JSONObject) batch).getString("dps"));
            }
            return true;
        });
        CloudServer.register("tuya.device.sec.servercert.fetch", request -> {
            JSONObject cert = new JSONObject();
            cert.put("publicKey", serverCert(request.store).getString("publicKey"));
            cert.put("caSignature", sign(request.store, cert.getString("publicKey")));
            return cert;
        });
        CloudServer.register("tuya.device.sec.random.encrypt", request -> {
            JSONObject answer = new JSONObject();
            answer.put("originalVal", request.postData.getString("random"));
            answer.put("encryptedVal", sign(request.store, request.postData.getString("random")));
            return answer;
        });
        CloudServer.register("tuya.device.sec.devcert.validate", request -> {
            JSONObject keys = request.store.get(KEYS, request.postData.getString("uuid"));
            if (!request.postData.getString("devCert").equalsIgnoreCase(keys.getString("devCert"))) {
                throw new CloudException("DEVICE_CERT_INVALID", "not the device's certificate");
            }
            keys.put("serverRandom", hex(32));
            return keys.getString("serverRandom");
        });
        CloudServer.register("tuya.device.sec.devcert.ppk.validate", request -> {
            JSONObject keys = request.store.get(KEYS, request.postData.getString("uuid"));
            String random = request.postData.getString("random");
            try {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(bytes(keys.getString("publicKey")))));
                verifier.update(bytes(random));
                return random.equalsIgnoreCase(keys.getString("serverRandom"))
                        && verifier.verify(bytes(request.postData.getString("encryptedRandom")));
            } catch (GeneralSecurityException e) {
                return false;
            }
        });
    }

    /**
     * Files the device in the home of the call with a new local key, and answers as an activation does.
     */
    private static JSONObject activate(CloudRequest request, JSONObject device, boolean beaconKey) {
        device.remove("encryptedAuthKey");
        device.put("homeId", request.gid);
        device.put("name", device.getString("devId"));
        device.put("localKey", hex(16));
        device.put("pv", request.postData.getString("pv"));
        device.put("sv", request.postData.getString("sv"));
        if (beaconKey) {
            device.put("beaconKey", hex(16));
        }
        request.store.put(HomeDeviceApis.DEVICE, device.getString("devId"), device);
        return device;
    }

    private static void merge(JSONObject device, String dps) {
        if (device.getJSONObject("dps") == null) {
            device.put("dps", new JSONObject());
        }
        device.getJSONObject("dps").putAll(JSON.parseObject(dps));
    }

    /**
     * The cloud's EC key pair (hex of X.509 and PKCS#8), made on first use.
     */
    private static synchronized JSONObject serverCert(CloudStore store) throws CloudException {
        JSONObject cert = store.find(SERVER_CERT, "current");
        if (cert == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                KeyPair pair = generator.generateKeyPair();
                cert = new JSONObject();
                cert.put("publicKey", hex(pair.getPublic().getEncoded()));
                cert.put("privateKey", hex(pair.getPrivate().getEncoded()));
                store.put(SERVER_CERT, "current", cert);
            } catch (GeneralSecurityException e) {
                throw new CloudException(CloudServer.SERVER_ERROR, e.toString());
            }
        }
        return cert;
    }

    /**
     * The cloud's signature (SHA256withECDSA) of the given hex.
     */
    private static String sign(CloudStore store, String data) throws CloudException {
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(bytes(serverCert(store).getString("privateKey")))));
            signer.update(bytes(data));
            return hex(signer.sign());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CloudException("PARAM_ILLEGAL", e.toString());
        }
    }

    /**
     * A random hex string of the given length (at most 32).
     */
    private static String hex(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
