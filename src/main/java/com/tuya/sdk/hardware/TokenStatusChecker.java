package com.tuya.sdk.hardware;

import android.content.Context;

import com.tuya.smart.interior.config.ICheckDevAcitveStatusByToken;
import com.tuya.smart.interior.config.ICheckDevActiveStatusByTokenListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Polls the cloud (PollingGetDeviceTask) until the device that registered with the token is online,
 * then hands it to the listener; an expired token ends it with 207008.
 */
public class TokenStatusChecker implements ICheckDevAcitveStatusByToken {
    public final Context context;
    public final String token;
    public final ICheckDevActiveStatusByTokenListener listener;
    /**
     * Built from hashCode, so each checker registers under its own dispatcher key, which the poll
     * task also carries.
     */
    public final String taskKey = hashCode() + "token-status-checker";
    public PollingGetDeviceTask pollTask;
    /**
     * The checkers that poll, held here until they stop, whether their callers keep them or not.
     */
    private static final Set<TokenStatusChecker> POLLING = Collections.newSetFromMap(new ConcurrentHashMap<TokenStatusChecker, Boolean>());

    /**
     * Held here: the dispatcher's handler keeps its callback only weakly.
     */
    public final MessageDispatcher.MessageCallback busListener = new MessageDispatcher.MessageCallback() {
        @Override
        public void onMessage(MessageDispatcher.MessageEvent event) {
            // 1002 carrying a DeviceBean means the device is active. 1001 means the token expired.
            // Any other event is ignored.
            if (event.what == 1002 && event.obj instanceof DeviceBean) {
                // stop runs before the listener, so a listener that calls start again finds no old
                // task or registration left.
                stop();
                if (listener != null) {
                    listener.onDevActive((DeviceBean) event.obj);
                }
            } else if (event.what == 1001) {
                stop();
                if (listener != null) {
                    listener.onError(String.valueOf(HardwareErrorCodes.ERR_TOKEN_EXPIRED),
                            HardwareErrorCodes.getErrorMessage(HardwareErrorCodes.ERR_TOKEN_EXPIRED));
                }
            }
        }
    };

    public TokenStatusChecker(Context context, String token, ICheckDevActiveStatusByTokenListener listener) {
        this.context = context;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void start() {
        // Restarting cancels any previous poll first, so one checker never runs two tasks.
        stop();
        // Both the set entry and the dispatcher registration exist before polling begins, so the
        // first event has a receiver.
        POLLING.add(this);
        MessageDispatcher.getInstance().register(taskKey, busListener);
        pollTask = new PollingGetDeviceTask(token, taskKey);
        pollTask.start();
    }

    @Override
    public void stop() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        // Unregister and removal run even when no task exists, so stop also works on a checker
        // that never started.
        MessageDispatcher.getInstance().unregister(taskKey);
        POLLING.remove(this);
    }
}
