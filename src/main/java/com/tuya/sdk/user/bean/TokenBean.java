package com.tuya.sdk.user.bean;

import java.io.Serializable;

/**
 * A login token with the RSA public key (modulus and exponent) that the password is encrypted
 * with before it goes with the token to the login or register call.
 */
public class TokenBean implements Serializable {

    public String token;
    /**
     * Listeners build the RSA key as publicKey, a newline, then exponent; token goes unchanged
     * with the encrypted password.
     */
    public String publicKey;
    public String exponent;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
}
