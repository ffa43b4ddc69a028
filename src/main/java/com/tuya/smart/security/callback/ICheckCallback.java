/*
 * Declares a single-method listener that receives a check outcome, plus an enum that maps integer
 * status codes onto three states.
 */
package com.tuya.smart.security.callback;

import androidx.annotation.Keep;

@FunctionalInterface

@Keep

public interface ICheckCallback {

    void onCheck(CheckStatus o);

    enum CheckStatus {

        DEFAULT(1),

        CHECK_SUCCESS(0),

        CHECK_FAILED(-1);

        public int status;

        CheckStatus(int status) {
            this.status = status;
        }

        /**
         * Codes -1 and 0 map to failure and success; any other code, such as 1 or 7, falls back to
         * DEFAULT.
         */
        public static CheckStatus getCheckStatus(int status) {
            switch (status) {
                case -1:
                    return CHECK_FAILED;
                case 0:
                    return CHECK_SUCCESS;
                default:
                    return DEFAULT;
            }
        }

        public int getStatus() {
            return status;
        }
    }

}
