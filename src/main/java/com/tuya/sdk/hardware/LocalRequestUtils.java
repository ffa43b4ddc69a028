package com.tuya.sdk.hardware;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.hardwareprotocol.bean.HRequest;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the bodies of local requests and signs them.
 */
public class LocalRequestUtils {

    /**
     * The body: a JSON object with the request key, device id, command, data, version and time.
     */
    public static HRequest createRequest(String key, LocalCommandBuilder command) {
        // The true flag keeps insertion order, so the fields serialize in the order they are put:
        // key, devId, cmd, data, version, t.
        JSONObject body = new JSONObject(true);
        body.put("key", key);
        body.put("devId", command.getDevId());
        body.put("cmd", command.getCmd());
        body.put("data", command.getData());
        body.put("version", command.getVersion());
        // Seconds since the epoch, not milliseconds.
        body.put("t", System.currentTimeMillis() / 1000);
        return new HRequest(body.toJSONString().getBytes(Charset.forName(CharsetConfig.CHARSET_NAME)));
    }

    /**
     * The same body; SignedRequest puts the secret and the signature in front of it.
     */
    public static HRequest createSignedRequest(String key, LocalCommandBuilder command) {
        return createRequest(key, command);
    }

    /**
     * HMAC-SHA256 of the command number and the body under the secret, as lowercase hex; empty
     * when there is no secret to sign with.
     */
    public static String sign(String secret, String body, LocalCommandBuilder command) {
        // A device without a local key gets an empty signature instead of an exception.
        if (TextUtils.isEmpty(secret)) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            Charset charset = Charset.forName(CharsetConfig.CHARSET_NAME);
            mac.init(new SecretKeySpec(secret.getBytes(charset), "HmacSHA256"));
            // The command is prepended to the body as text, so command 5 with body "{}" signs the
            // string "5{}".
            byte[] digest = mac.doFinal((command.getCmd() + body).getBytes(charset));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, negative bytes included. SHA-256 gives 32
                // bytes, so the result is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A crypto or charset failure also gives the empty signature, the same as a missing
            // secret.
            return "";
        }
    }
}
