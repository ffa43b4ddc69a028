/*
 * Carries one mesh message's header fields, keys and payload between the encoding steps, which
 * fill them in through the setters. It collects the resulting PDUs in networkPdu, which
 * ProxyCommandAction.send writes one by one, in list order, with its callback on the last.
 * Subclasses fix the control flag: 0 for access messages, 1 for control messages.
 */
package com.tuya.sdk.sigmesh.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A mesh message as it passes the layers: its network header fields, its access or control
 * payload, and the proxy PDUs (proxy header byte and network PDU) that carry it.
 */
public abstract class Message {

    protected byte[] src;
    protected byte[] dst;
    /**
     * There is no setter; only a subclass constructor sets it, and one that does not leaves it at
     * 0.
     */
    protected int ctl;
    /**
     * Messages start with a TTL of 5 unless setTtl changes it.
     */
    protected int ttl = 5;
    protected byte[] sequenceNumber;
    protected byte[] ivIndex;
    protected byte[] key;
    protected int akf;
    protected int aid;
    protected int aszmic;
    protected int opCode;
    protected int companyIdentifier;
    protected byte[] parameters;
    protected int pduType;
    /**
     * Final and returned live by getNetworkPdu, so PDUs are added to this list in place. It starts
     * empty, and send on an empty list writes nothing and never calls its callback.
     */
    protected final List<byte[]> networkPdu = new ArrayList<>();

    public byte[] getSrc() {
        return src;
    }

    public void setSrc(byte[] src) {
        this.src = src;
    }

    public byte[] getDst() {
        return dst;
    }

    public void setDst(byte[] dst) {
        this.dst = dst;
    }

    public int getCtl() {
        return ctl;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(byte[] sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public byte[] getIvIndex() {
        return ivIndex;
    }

    public void setIvIndex(byte[] ivIndex) {
        this.ivIndex = ivIndex;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public int getAkf() {
        return akf;
    }

    public void setAkf(int akf) {
        this.akf = akf;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public int getAszmic() {
        return aszmic;
    }

    public void setAszmic(int aszmic) {
        this.aszmic = aszmic;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public int getCompanyIdentifier() {
        return companyIdentifier;
    }

    public void setCompanyIdentifier(int companyIdentifier) {
        this.companyIdentifier = companyIdentifier;
    }

    public byte[] getParameters() {
        return parameters;
    }

    public void setParameters(byte[] parameters) {
        this.parameters = parameters;
    }

    public int getPduType() {
        return pduType;
    }

    public void setPduType(int pduType) {
        this.pduType = pduType;
    }

    public List<byte[]> getNetworkPdu() {
        return networkPdu;
    }
}
