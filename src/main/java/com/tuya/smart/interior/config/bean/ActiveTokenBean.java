package com.tuya.smart.interior.config.bean;

/**
 * A pairing token and the secret that goes with it.
 */
public class ActiveTokenBean {
    public String token;
    public String secret;

    public ActiveTokenBean() {
    }

    /**
     * Splits a pairing token as the cloud gives it: two region characters, the eight-character
     * token, then the secret. A shorter value is the token alone, with an empty secret.
     */
    public ActiveTokenBean(String token) {
        // Ten characters means two region characters plus the token. For example, "AB12345678xyz"
        // gives token "12345678" and secret "xyz". Exactly ten characters leaves an empty secret.
        if (token != null && token.length() >= 10) {
            this.token = token.substring(2, 10);
            this.secret = token.substring(10);
        } else {
            // A null value keeps token null. A shorter value keeps any region characters, because
            // nothing is stripped.
            this.token = token;
            this.secret = "";
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
