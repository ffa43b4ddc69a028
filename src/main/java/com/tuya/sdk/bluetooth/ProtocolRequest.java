/*
 * Holds one protocol request: a function code and input, an optional sub-code and sub-input, and
 * an optional security flag and input. ProtocolRequestBuilder collects these fields, and build
 * copies them into a new request with the code also used as its type. reset asks CounterManager
 * for the count under the request's tag and passes it to setSequence. setSequence rebuilds the
 * packets through PacketCodec.buildFrames, so the frames always match the last sequence set.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.service.request.XRequest;

import java.util.List;

/**通过{CompletionCallback}异步结合的请求类*/
public class ProtocolRequest extends XRequest {

    //无安全功能的属性区
    public int code;
    public byte[] input;
    public int subCode;
    public byte[] subInput;

    //安全功能扩展的属性
    public int securityFlag;
    public byte[] securityInput;

    public ProtocolRequest() {

    }
    
    public static class ProtocolRequestBuilder {
        public int code;
        public byte[] input;
        public int subCode;
        public byte[] subInput;
        public int securityFlag;
        public byte[] securityInput;
        public CompletionCallback callback;
        public String tag;

        public ProtocolRequestBuilder() {
        }

        public ProtocolRequestBuilder setCode(int code) {
            this.code = code;
            return this;
        }

        public ProtocolRequestBuilder setInput(byte[] input) {
            this.input = input;
            return this;
        }

        public ProtocolRequestBuilder setSubCode(int subCode) {
            this.subCode = subCode;
            return this;
        }

        public ProtocolRequestBuilder setSubInput(byte[] subInput) {
            this.subInput = subInput;
            return this;
        }

        public ProtocolRequestBuilder setSecurityFlag(int securityFlag) {
            this.securityFlag = securityFlag;
            return this;
        }

        public ProtocolRequestBuilder setSecurityInput(byte[] securityInput) {
            this.securityInput = securityInput;
            return this;
        }

        public ProtocolRequestBuilder setCallback(CompletionCallback callback) {
            this.callback = callback;
            return this;
        }

        public ProtocolRequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ProtocolRequest build() {
            ProtocolRequest request = new ProtocolRequest();
            request.code = code;
            request.input = input;
            // The tag selects which CounterManager count reset uses for this request.
            request.setTag(tag);
            // The request type is the function code itself.
            request.setType(code);
            request.subCode = subCode;
            request.subInput = subInput;
            request.securityFlag = securityFlag;
            request.securityInput = securityInput;
            request.setCallback(callback);
            return request;
        }
    }


    @Override
    public void reset() {
        super.reset();
        // After the base reset, the count for this tag becomes the new sequence, which also
        // rebuilds the packets.
        setSequence(CounterManager.getInstance().getCount(getTag()));
    }

    @Override
    public void setSequence(int priority) {
        super.setSequence(priority);
        // Every protocol field is read at this point, so changing a field afterwards has no effect
        // on the packets until setSequence runs again.
        byte[][] packs = PacketCodec.buildFrames(securityFlag, subInput, securityInput, priority, code, input, subCode);
        setPackets(packs);
    }


    @Override
    public String toString() {
        // Shows the numeric code and then its name from FunctionCode.getFunctionName; the sub-code
        // fields are left out.
        return "X1Request@" + hashCode() + "{" +
                "code=" + code +
                ", code=" + FunctionCode.getFunctionName(code) +
                ", securityFlag=" + securityFlag +
                ", input=" + ByteHexFormatter.toHexString(input) +
                '}';
    }
}
