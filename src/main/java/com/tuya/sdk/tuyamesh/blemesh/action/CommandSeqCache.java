/*
 * Singleton handing out increasing sequence numbers, reseeding randomly once the counter passes 24
 * bits, including on first use.
 */
package com.tuya.sdk.tuyamesh.blemesh.action;

import java.security.SecureRandom;

public class CommandSeqCache {

    public static CommandSeqCache getInstance() {
        return ourInstance;
    }

    private static final CommandSeqCache ourInstance = new CommandSeqCache();

    private int mSeq = Integer.MAX_VALUE;

    public int getSeq() {
        int maxNum = 0xFFFFFF;
        if (mSeq > maxNum) {
            // Seeds a value from 1 to 8323073.
            mSeq = Math.round(new SecureRandom().nextFloat() * (maxNum - 8454143)) + 1;
        }

        return mSeq++;
    }

}
