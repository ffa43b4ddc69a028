package com.tuya.smart.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.tuya.sdk.panel.base.business.RNPanelBusiness;
import com.tuya.sdk.panel.download.check.IconfontBusiness;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.PanelIconfontApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * S2 cloud calls: Business requests reach the cloud stand-in at the address given to the start,
 * and the answers come back on the main looper, parsed into what the caller names.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    /**
     * A fresh server for each test. Some tests start the SDK again with another address, but
     * tearDown still stops this server.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "appKey", "appSecret", "android", "1.0", cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The outcome of one call, as its listener heard it. */
    static class Answer<T> implements Business.ResultListener<T> {
        boolean done;
        boolean success;
        BusinessResponse response;
        T result;
        String apiName;

        @Override
        public void onFailure(BusinessResponse bizResponse, T bizResult, String apiName) {
            hear(false, bizResponse, bizResult, apiName);
        }

        @Override
        public void onSuccess(BusinessResponse bizResponse, T bizResult, String apiName) {
            hear(true, bizResponse, bizResult, apiName);
        }

        private void hear(boolean success, BusinessResponse bizResponse, T bizResult, String apiName) {
            // Fails the test if a listener is called off the main looper.
            assertTrue("listener not on the main thread", Looper.getMainLooper().isCurrentThread());
            this.done = true;
            this.success = success;
            this.response = bizResponse;
            this.result = bizResult;
            this.apiName = apiName;
        }

        /**
         * Sleeps before each run of the main looper, so the first callbacks run after 10 ms at the
         * earliest. Gives up after 10 s.
         */
        Answer<T> await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (!done) {
                if (System.currentTimeMillis() > deadline) {
                    fail("no answer");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    // S2: what a save call sends comes back from the get call, parsed into the class that the caller names.
    @Test
    public void savedPropertyComesBackIntoTheResultClass() throws Exception {
        RNPanelBusiness business = new RNPanelBusiness();
        Answer<Boolean> saved = new Answer<>();
        business.saveDeviceProperty(0, "dev1", "lamp", "on", saved);
        assertTrue(saved.await().success);
        assertEquals(Boolean.TRUE, saved.result);

        Answer<Map> got = new Answer<>();
        business.getDeviceProperty(0, "dev1", got);
        assertTrue(got.await().success);
        // The saved value comes back under the code it was saved with.
        assertEquals("on", got.result.get("lamp"));
        // The listener is told the API name of the get call, not of the save.
        assertEquals("s.m.dev.property.get", got.apiName);
    }

    // S2: a cloud error reaches the listener's onFailure with its code and message.
    @Test
    public void cloudErrorGoesToOnFailure() throws Exception {
        Answer<Map> got = new Answer<>();
        // No device "unknown" is in the store. The failure carries NOT_EXISTS, a message naming
        // the id and a null result.
        new RNPanelBusiness().getDeviceProperty(0, "unknown", got);
        got.await();
        assertEquals(false, got.success);
        assertEquals(CloudServer.NOT_EXISTS, got.response.getErrorCode());
        assertTrue(got.response.getErrorMsg().contains("unknown"));
        assertNull(got.result);
    }

    // S2 / P1: a call that names a field of the result gets that field only.
    @Test
    public void keyedRequestParsesOnlyThatField() throws Exception {
        JSONObject current = new JSONObject();
        current.put("version", "7");
        current.put("other", 1);
        // The stored entry has two fields. The call gets back only "version", as a String.
        cloud.getStore().put(PanelIconfontApis.ICONFONT, "current", current);
        Answer<String> version = new Answer<>();
        new IconfontBusiness().getIconfontVersion(version);
        assertTrue(version.await().success);
        assertEquals("7", version.result);
    }

    // S2: an empty answer (HTTP 200 without a body) reaches the listener's onFailure as unreadable.
    @Test
    public void emptyAnswerFailsToTheListener() throws Exception {
        // Port 0 lets the system choose a free loopback port.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Starting the SDK again replaces the address given in setUp, so the call reaches the
        // empty server.
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "appKey", "appSecret", "android", "1.0", new IApiUrlProvider() {
            @Override
            public String getApiUrl() {
                return "http://" + empty.getAddress().getHostString() + ":" + empty.getAddress().getPort() + "/api.json";
            }

            @Override
            public String getRegion() {
                return "EU";
            }
        });
        Answer<Map> got = new Answer<>();
        new RNPanelBusiness().getDeviceProperty(0, "dev1", got);
        assertEquals(false, got.await().success);
        assertEquals(Business.ERROR_PARSE, got.response.getErrorCode());
        empty.stop(0);
    }

    // S2: without a cloud address the call fails to its listener instead of being lost.
    @Test
    public void noAddressFailsToTheListener() throws Exception {
        // With no address provider, the call reaches onFailure with ERROR_NO_API_URL.
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "appKey", "appSecret", "android", "1.0", null);
        Answer<Map> got = new Answer<>();
        new RNPanelBusiness().getDeviceProperty(0, "dev1", got);
        assertEquals(false, got.await().success);
        assertEquals(Business.ERROR_NO_API_URL, got.response.getErrorCode());
    }
}
