/*
 * Every asyncRequest variant ends in enqueue, each with a Parser that shapes the answer's result
 * field. enqueue builds the form request, tracks the Call in mCalls, and on completion read turns
 * the JSON envelope into a BusinessResult. deliver then posts onSuccess or onFailure to mHandler.
 * syncRequest takes the same build, track and read path but blocks the calling thread. Failures
 * before any answer come from failure with one of the ERROR_ codes, so a listener sees the same
 * shape for local and cloud failures.
 */
package com.tuya.smart.android.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.business.BusinessResult;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.network.util.TimeStampManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Calls the cloud: each request posts an {@link ApiParams} over HTTP to the address that the start
 * was given, and the answer {success, errorCode, errorMsg, result, t} comes back parsed into the
 * class that the caller names. Listeners hear on the handler given (the main looper by default).
 */
public class Business {
    /** The request did not reach the cloud or got no answer. */
    public static final String ERROR_NETWORK = "NETWORK_ERROR";
    /** The answer could not be read as the result that the caller asked for. */
    public static final String ERROR_PARSE = "PARSE_ERROR";
    /** The start was given no cloud address. */
    public static final String ERROR_NO_API_URL = "NO_API_URL";

    /**
     * Listener callbacks run only through posts to this handler, never on OkHttp's threads.
     */
    private final Handler mHandler;
    /**
     * Calls sent but not finished. OkHttp threads remove entries while cancelAll iterates, hence
     * the synchronized set and the explicit lock in cancelAll.
     */
    private final Set<Call> mCalls = Collections.synchronizedSet(new HashSet<Call>());

    public Business() {
        this(new Handler(Looper.getMainLooper()));
    }

    public Business(Handler handler) {
        mHandler = handler;
    }

    /**
     * One of the two runs per delivered answer, chosen by the response's success flag. bizResult
     * is null whenever onFailure runs.
     */
    public interface ResultListener<T> {
        void onFailure(BusinessResponse bizResponse, T bizResult, String apiName);

        void onSuccess(BusinessResponse bizResponse, T bizResult, String apiName);
    }

    /**
     * Converts the raw result field (a fastjson value, possibly null) into the caller's type. Any
     * exception it throws becomes a PARSE_ERROR failure in read.
     */
    private interface Parser<T> {
        T parse(Object result) throws Exception;
    }

    /**
     * Sends the call and tells no one of the answer.
     */
    public void asyncRequest(ApiParams params) {
        // With a null parser, read reports the success flag as the result; the null listener makes
        // deliver drop it.
        enqueue(params, null, null);
    }

    /**
     * The result as raw JSON.
     */
    public void asyncRequest(ApiParams params, ResultListener<JSONObject> listener) {
        asyncRequest(params, JSONObject.class, listener);
    }

    public <T> void asyncRequest(ApiParams params, Class<T> clazz, ResultListener<T> listener) {
        asyncRequest(params, clazz, null, listener);
    }

    /**
     * Parses only the field {@code key} of the result.
     */
    public <T> void asyncRequest(ApiParams params, final Class<T> clazz, final String key, ResultListener<T> listener) {
        enqueue(params, listener, new Parser<T>() {
            @Override
            public T parse(Object result) {
                // With a key, the result must be a JSON object: key "name" on {"name":{"x":1}}
                // hands {"x":1} to toObject. A null or non-object result throws here, and read
                // reports PARSE_ERROR.
                return toObject(key == null ? result : ((JSONObject) result).get(key), clazz);
            }
        });
    }

    /**
     * The answer's boolean result.
     */
    public void asyncRequestBoolean(ApiParams params, ResultListener<Boolean> listener) {
        asyncRequest(params, Boolean.class, listener);
    }

    public <T> void asyncArrayList(ApiParams params, final Class<T> clazz, ResultListener<ArrayList<T>> listener) {
        enqueue(params, listener, new Parser<ArrayList<T>>() {
            @Override
            public ArrayList<T> parse(Object result) {
                // A null result yields an empty list rather than null. Otherwise the value is
                // re-serialised and parsed so each element becomes clazz.
                return result == null ? new ArrayList<T>()
                        : new ArrayList<>(JSON.parseArray(JSON.toJSONString(result), clazz));
            }
        });
    }

    /**
     * Blocks the calling thread until the cloud answers; not for the main thread.
     */
    public <T> BusinessResult<T> syncRequest(ApiParams params, final Class<T> clazz) {
        Parser<T> parser = new Parser<T>() {
            @Override
            public T parse(Object result) {
                return toObject(result, clazz);
            }
        };
        Request request = buildRequest(params);
        if (request == null) {
            // No network attempt is made; the caller gets a failed result instead of an exception.
            return failure(params, ERROR_NO_API_URL, "no cloud address was given to the start");
        }
        Call call = TuyaSmartNetWork.getOkHttpClient().newCall(request);
        // Tracked so cancelAll on another thread can abort this blocking execute. The abort
        // surfaces as an IOException and so as a NETWORK_ERROR result.
        mCalls.add(call);
        // try-with-resources closes the response after read, releasing its connection.
        try (Response response = call.execute()) {
            return read(params, response, parser);
        } catch (IOException e) {
            return failure(params, ERROR_NETWORK, e.getMessage());
        } finally {
            // Removed on every exit path, so mCalls holds only calls still running.
            mCalls.remove(call);
        }
    }

    /**
     * Drops every call still under way; their listeners hear nothing.
     */
    public void cancelAll() {
        // Holding the set's own monitor keeps OkHttp threads from removing entries mid-iteration,
        // which could otherwise throw ConcurrentModificationException.
        synchronized (mCalls) {
            for (Call call : mCalls) {
                call.cancel();
            }
            // Callbacks that still fire remove nothing and find isCanceled true, so they deliver
            // nothing.
            mCalls.clear();
        }
    }

    public void onDestroy() {
        cancelAll();
    }

    private <T> void enqueue(final ApiParams params, final ResultListener<T> listener, final Parser<T> parser) {
        Request request = buildRequest(params);
        if (request == null) {
            // Even this immediate failure goes through the handler, so the listener never runs
            // inside the asyncRequest call itself.
            deliver(listener, Business.<T>failure(params, ERROR_NO_API_URL, "no cloud address was given to the start"));
            return;
        }
        Call call = TuyaSmartNetWork.getOkHttpClient().newCall(request);
        // Added before enqueue, so a callback that finishes at once still finds and removes it.
        mCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mCalls.remove(call);
                // A cancelled call also ends in onFailure; this check keeps cancelAll's promise
                // that listeners hear nothing.
                if (!call.isCanceled()) {
                    deliver(listener, Business.<T>failure(params, ERROR_NETWORK, e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                mCalls.remove(call);
                BusinessResult<T> result;
                try {
                    // read runs on OkHttp's thread, so parsing and the server-time update happen
                    // off the handler's thread.
                    result = read(params, response, parser);
                } finally {
                    // Closed even if read throws, so the connection is not held.
                    response.close();
                }
                // Checked after parsing, so a cancel that lands while the body is being read still
                // suppresses delivery.
                if (!call.isCanceled()) {
                    deliver(listener, result);
                }
            }
        });
    }

    /**
     * Returning here only skips notification; read has already run and updated the server time.
     */
    private <T> void deliver(final ResultListener<T> listener, final BusinessResult<T> result) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BusinessResponse response = result.getBizResponse();
                // Boolean.TRUE.equals treats a null success the same as false.
                if (Boolean.TRUE.equals(response.getSuccess())) {
                    listener.onSuccess(response, result.getBizResult(), result.getApiName());
                } else {
                    listener.onFailure(response, result.getBizResult(), result.getApiName());
                }
            }
        });
    }

    private static Request buildRequest(ApiParams params) {
        // Read on each request rather than kept, so a null URL fails this one call only.
        String url = TuyaSmartNetWork.getApiUrl();
        if (url == null) {
            return null;
        }
        // time uses the server-adjusted clock: with the phone at 1000000 ms and an offset of 5000,
        // time is "1005000".
        FormBody.Builder form = new FormBody.Builder()
                .add("a", params.getApiName())
                .add("v", params.getApiVersion())
                .add("time", String.valueOf(TimeStampManager.instance().getCurrentTimeStamp()))
                .add("postData", JSON.toJSONString(params.getPostData()));
        // sid is sent only for session requests and only when a user is logged in; otherwise the
        // field is left out, not sent empty.
        if (params.isSessionRequire()) {
            String sid = TuyaSmartNetWork.getSessionId();
            if (sid != null) {
                form.add("sid", sid);
            }
        }
        // A gid of 0 is left out of the form entirely.
        if (params.getGid() != 0) {
            form.add("gid", String.valueOf(params.getGid()));
        }
        if (params.getCountryCode() != null) {
            form.add("countryCode", params.getCountryCode());
        }
        if (params.isN4H5Request()) {
            form.add("n4h5", "1");
        }
        Request.Builder builder = new Request.Builder().url(url).post(form.build());
        // Each header from getRequestHeaders, such as clientId, goes on every request.
        for (Map.Entry<String, String> header : TuyaSmartNetWork.getRequestHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    /**
     * Reads the answer; with no parser the answer's success flag is the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> BusinessResult<T> read(ApiParams params, Response response, Parser<T> parser) {
        String api = params.getApiName();
        JSONObject json;
        try {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body counts as a network failure: a 502 becomes
            // errorMsg "HTTP 502 Bad Gateway".
            if (!response.isSuccessful() || body == null) {
                return failure(params, ERROR_NETWORK, "HTTP " + response.code() + " " + response.message());
            }
            // A null parse means the body held no JSON object.
            json = JSON.parseObject(body.string());
            if (json == null) {
                return failure(params, ERROR_PARSE, "empty answer");
            }
        } catch (Exception e) {
            // Invalid JSON or a non-object body lands here. String.valueOf turns a null message
            // into the text "null".
            return failure(params, ERROR_PARSE, String.valueOf(e.getMessage()));
        }
        BusinessResponse bizResponse = new BusinessResponse();
        bizResponse.setApi(api);
        // getBooleanValue and getLongValue give false and 0 for missing keys. An answer without
        // success therefore fails, and one without t leaves the clock offset as it was, since
        // setServerTime ignores values not above 0.
        bizResponse.setSuccess(json.getBooleanValue("success"));
        bizResponse.setErrorCode(json.getString("errorCode"));
        bizResponse.setErrorMsg(json.getString("errorMsg"));
        bizResponse.setT(json.getLongValue("t"));
        TimeStampManager.instance().setServerTime(bizResponse.getT());
        Object result = json.get("result");
        // A string result is kept as is. Objects, arrays, numbers and booleans are stored as JSON
        // text: {"id":1} as the text {"id":1}, true as "true".
        bizResponse.setResult(result == null || result instanceof String ? (String) result : JSON.toJSONString(result));
        // Cloud-side failures skip the parser, and bizResult stays null.
        if (!bizResponse.getSuccess()) {
            return new BusinessResult<>(bizResponse, null, api);
        }
        if (parser == null) {
            // With no parser, the result is the success flag itself, always true here because
            // failures returned above.
            return new BusinessResult<>(bizResponse, (T) bizResponse.getSuccess(), api);
        }
        try {
            return new BusinessResult<>(bizResponse, parser.parse(result), api);
        } catch (Exception e) {
            // A result that cannot be converted turns the whole answer into a failure. The cloud's
            // result text stays in the response.
            bizResponse.setSuccess(false);
            bizResponse.setErrorCode(ERROR_PARSE);
            bizResponse.setErrorMsg(String.valueOf(e.getMessage()));
            return new BusinessResult<>(bizResponse, null, api);
        }
    }

    private static <T> T toObject(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        // String targets get the JSON text of non-string values, so {"a":1} becomes the string
        // {"a":1} instead of failing to parse.
        if (clazz == String.class && !(value instanceof String)) {
            return clazz.cast(JSON.toJSONString(value));
        }
        // Round-trips through JSON text so fastjson maps a JSONObject or JSONArray onto clazz.
        return JSON.parseObject(JSON.toJSONString(value), clazz);
    }

    /**
     * Local failures carry no result text and a t of 0.
     */
    private static <T> BusinessResult<T> failure(ApiParams params, String errorCode, String errorMsg) {
        BusinessResponse bizResponse = new BusinessResponse();
        bizResponse.setApi(params.getApiName());
        bizResponse.setSuccess(false);
        bizResponse.setErrorCode(errorCode);
        bizResponse.setErrorMsg(errorMsg);
        return new BusinessResult<>(bizResponse, null, params.getApiName());
    }
}
