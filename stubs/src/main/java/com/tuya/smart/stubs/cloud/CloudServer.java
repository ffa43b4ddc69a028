/*
 * A STAND-IN FOR THE CLOUD. The SDK's cloud (the HTTP API that Business and ApiParams call) can't
 * be had here, so this small HTTP server on loopback answers the API names that the parts send. It
 * keeps what add, save and update calls send in an in-memory store and gives it back on get and
 * list calls; an unknown API or id gets success:false with an error code. No answer is canned.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tuya.smart.android.network.IApiUrlProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

/**
 * The cloud stand-in's server. {@link #start()} binds a free port on loopback; the server is the
 * {@link IApiUrlProvider} that the SDK's start takes.
 * <p>
 * Each part adds the APIs that its code calls in a file of its own in this package: a top-level
 * class that implements {@link Apis} and calls {@link #register} for each API name. The server
 * finds every such class when it starts.
 */
public class CloudServer implements IApiUrlProvider {
    /** No API of that name. */
    public static final String API_NOT_FOUND = "API_NOT_FOUND";
    /** No item of that id. */
    public static final String NOT_EXISTS = "NOT_EXISTS";
    /** A handler failed. */
    public static final String SERVER_ERROR = "SERVER_ERROR";

    /**
     * Answers one API: gives the result (any value fastjson writes) or throws {@link CloudException}.
     */
    public interface Api {
        Object call(CloudRequest request) throws CloudException;
    }

    /**
     * A part's set of APIs; needs a public constructor without arguments.
     */
    public interface Apis {
        void register();
    }

    private static final Map<String, Api> APIS = new ConcurrentHashMap<>();
    private static boolean sLoaded;

    private final HttpServer server;
    private final CloudStore store = new CloudStore();

    private CloudServer(HttpServer server) {
        this.server = server;
    }

    public static void register(String apiName, Api api) {
        if (APIS.putIfAbsent(apiName, api) != null) {
            throw new IllegalStateException("cloud API registered twice: " + apiName);
        }
    }

    /**
     * Starts a server on a free port of loopback.
     */
    public static CloudServer start() throws IOException {
        return start(0);
    }

    public static CloudServer start(int port) throws IOException {
        loadApis();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final CloudServer cloud = new CloudServer(server);
        server.createContext("/", cloud::handle);
        server.createContext("/storage/", exchange -> UserCloudApis.upload(cloud.store, exchange));
        server.start();
        return cloud;
    }

    public void stop() {
        server.stop(0);
    }

    public CloudStore getStore() {
        return store;
    }

    @Override
    public String getApiUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        if (address.getAddress() instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + address.getPort() + "/api.json";
    }

    @Override
    public String getRegion() {
        return "EU";
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            CloudRequest request = new CloudRequest(form, store, getApiUrl());
            Api api = APIS.get(String.valueOf(request.api));
            if (api == null) {
                throw new CloudException(API_NOT_FOUND, "unknown API " + request.api);
            }
            answer.put("result", api.call(request));
            answer.put("success", true);
        } catch (CloudException e) {
            answer.put("success", false);
            answer.put("errorCode", e.getCode());
            answer.put("errorMsg", e.getMessage());
        } catch (RuntimeException e) {
            answer.put("success", false);
            answer.put("errorCode", SERVER_ERROR);
            answer.put("errorMsg", String.valueOf(e));
        }
        answer.put("t", System.currentTimeMillis());
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /**
     * Registers the APIs of every {@link Apis} class in this package, once.
     */
    private static synchronized void loadApis() {
        if (sLoaded) {
            return;
        }
        sLoaded = true;
        ClassLoader loader = CloudServer.class.getClassLoader();
        String pkg = CloudServer.class.getPackage().getName();
        String path = pkg.replace('.', '/');
        try {
            Set<String> names = new LinkedHashSet<>();
            Enumeration<URL> dirs = loader.getResources(path);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    Collections.addAll(names, files == null ? new String[0] : files);
                } else if ("jar".equals(url.getProtocol())) {
                    for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        String name = entry.getName();
                        if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                            names.add(name.substring(path.length() + 1));
                        }
                    }
                }
            }
            for (String name : names) {
                if (!name.endsWith(".class") || name.contains("$")) {
                    continue;
                }
                Class<?> type = Class.forName(pkg + "." + name.substring(0, name.length() - 6), true, loader);
                if (Apis.class.isAssignableFrom(type) && !type.isInterface()) {
                    ((Apis) type.getDeclaredConstructor().newInstance()).register();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cloud APIs could not be loaded", e);
        }
    }

    /**
     * Runs the stand-in on the given port (0 or none: a free one) until the process ends.
     */
    public static void main(String[] args) throws IOException {
        CloudServer cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("cloud stand-in at " + cloud.getApiUrl());
    }
}
