/*
 * Pairs a plain value with its encrypted form in two public string fields, with standard getters
 * and setters and no checks.
 */
package com.tuya.sdk.ble.core.connect.bean;

public class SecurityRandomEncrypt {

  public String originalVal;
  public String encryptedVal;

  public String getOriginalVal() {
    return originalVal;
  }

  public void setOriginalVal(String originalVal) {
    this.originalVal = originalVal;
  }

  public String getEncryptedVal() {
    return encryptedVal;
  }

  public void setEncryptedVal(String encryptedVal) {
    this.encryptedVal = encryptedVal;
  }
}
