/*
 * Routes MessageEvent objects, on the main thread, to callbacks registered by string key. register
 * wraps a MessageCallback in a SafeHandler on the main Looper, the send methods post a Message
 * carrying the event to that key's handler, and removeMessage drops queued messages by code. Sends
 * to unregistered keys return false.
 */
package com.tuya.sdk.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tuya.smart.android.common.utils.SafeHandler;

import java.util.HashMap;
import java.util.Map;

public class MessageDispatcher {

    public static volatile MessageDispatcher instance;

    public final Map<String, SafeHandler> handlers = new HashMap<>();

    public static MessageDispatcher getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check inside the lock stops two threads from both
        // creating one.
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    public synchronized boolean register(String key, MessageCallback callback) {
        // A second register on the same key returns false and keeps the first callback.
        if (handlers.containsKey(key)) return false;
        SafeHandler handler = new SafeHandler(Looper.getMainLooper(), callback);
        handlers.put(key, handler);
        return true;
    }

    /**
     * Like register, this method and the send and remove methods are synchronized on the
     * instance.
     */
    public synchronized void unregister(String key) {
        // Drops only the map entry; messages already posted to that handler are not removed here.
        handlers.remove(key);
    }

    public boolean sendMessage(String key, MessageEvent event) {
        return sendMessageDelayed2(key, event, 0);
    }

    public synchronized boolean sendMessageDelayed2(String key, MessageEvent event, long delayMillis) {
        if (!handlers.containsKey(key)) return false;

        Message msg = new Message();
        msg.what = event.what;
        msg.obj = event;
        SafeHandler handler = handlers.get(key);
        handler.sendMessageDelayed(msg, delayMillis);
        return true;
    }

    public synchronized boolean removeMessage(String key, MessageEvent event) {
        if (!handlers.containsKey(key)) return false;

        SafeHandler handler = handlers.get(key);
        // Removes every pending message with this what code on the key's handler, not only this
        // event object.
        handler.removeMessages(event.what);
        return true;
    }

    public abstract static class MessageCallback implements Handler.Callback {
        /**
         * 消息回调
         */
        public abstract void onMessage(MessageEvent event);

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.obj instanceof MessageEvent) {
                onMessage((MessageEvent) msg.obj);
            }
            // Under the Handler.Callback contract, returning false reports the message as not
            // fully handled.
            return false;
        }
    }

    public static class MessageEvent {
        public int what;
        public Object obj;

        public MessageEvent(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

        public MessageEvent(int what) {
            this.what = what;
        }
    }

}
