/*
 * Holds one process-wide sequence number counter, reached through getInstance.
 */
package com.tuya.sdk.sigmesh.action;

/**
 * 序列号计数
 */
public class SigMeshCommandSeqCache {
    private static final SigMeshCommandSeqCache ourInstance = new SigMeshCommandSeqCache();

    public static SigMeshCommandSeqCache getInstance() {
        return ourInstance;
    }

    /**
     * Because the counter starts at Integer.MAX_VALUE, the first getSeq before any setSeq resets
     * it to 1 and returns 2.
     */
    private int mSeq = Integer.MAX_VALUE;

    public int getSeq() {
        int maxNum = 16777215;
        if (mSeq > maxNum) {
            // seq号只有24bit，最大值为0xFFFFFF，当超过最大值，重置为1
            mSeq = 1;
        }
        // Pre-increments, so after setSeq(10) the calls return 11, then 12.
        return ++mSeq;
    }

    /**
     * 设置序列号起始值
     * @param seq 序列号
     */
    public void setSeq(int seq){
        mSeq = seq;
    }

}
