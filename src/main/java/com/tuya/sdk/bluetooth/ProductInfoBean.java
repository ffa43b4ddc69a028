/*
 * Public-field record of one device's identity, connection state and firmware details; paired
 * starts false and nothing here changes it.
 */
package com.tuya.sdk.bluetooth;

public class ProductInfoBean {
  public String name;
  public String address;
  public boolean connected;
  public String uuid;
  public int status;
  public String productId;
  public String model;
  public String firmware;
  public String version;
  public boolean paired = false;

}
