/*
 * Holds a server public key with its CA signature as two plain strings, exposed through public
 * fields and getters and setters.
 */
package com.tuya.sdk.ble.core.connect.bean;

public class SecurityServerCert {

  public String publicKey;
  public String caSignature;

  public String getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }

  public String getCaSignature() {
    return caSignature;
  }

  public void setCaSignature(String caSignature) {
    this.caSignature = caSignature;
  }
}
