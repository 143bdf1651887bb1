/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.net;

import com.github.catvod.bean.Header;
import com.github.catvod.bean.Proxy;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The spiders' HTTP client: one OkHttpClient whose runtime rules (headers by host, proxies by host,
 * host-to-address mappings) apply to every later request.
 */
public final class OkHttp {
    private static final OkHttp INSTANCE = new OkHttp();

    private final Headers headers = new Headers();
    private final Selector selector = new Selector();
    private final Hosts dns = new Hosts();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(headers).proxySelector(selector).dns(dns).build();

    private OkHttp() {}

    public static OkHttp get() {
        return INSTANCE;
    }

    /** Drops every runtime rule. */
    public void clear() {
        headers.rules.clear();
        selector.rules.clear();
        dns.map.clear();
    }

    public static Headers responseInterceptor() {
        return INSTANCE.headers;
    }

    public static Selector selector() {
        return INSTANCE.selector;
    }

    public static Hosts dns() {
        return INSTANCE.dns;
    }

    public static Call newCall(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> e : headers.entrySet()) builder.header(e.getKey(), e.getValue());
        return INSTANCE.client.newCall(builder.build());
    }

    public static String string(String url) throws IOException {
        try (Response response = newCall(url, Collections.emptyMap()).execute()) {
            return response.body() == null ? "" : response.body().string();
        }
    }

    static boolean matches(String rule, String host) {
        return rule != null && (host.equalsIgnoreCase(rule) || host.toLowerCase().endsWith("." + rule.toLowerCase()));
    }

    /** Adds the headers of every rule whose host matches the request's host. */
    public static final class Headers implements Interceptor {
        final List<Header> rules = new CopyOnWriteArrayList<>();

        public void addAll(List<Header> items) {
            rules.addAll(items);
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            for (Header rule : rules) {
                if (rule.header == null || !matches(rule.host, request.url().host())) continue;
                for (Map.Entry<String, String> e : rule.header.entrySet()) builder.header(e.getKey(), e.getValue());
            }
            return chain.proceed(builder.build());
        }
    }

    /** Sends requests for a rule's hosts through the rule's first proxy url. */
    public static final class Selector extends ProxySelector {
        final List<Proxy> rules = new CopyOnWriteArrayList<>();

        public void addAll(List<Proxy> items) {
            rules.addAll(items);
        }

        @Override
        public List<java.net.Proxy> select(URI uri) {
            for (Proxy rule : rules) {
                if (rule.hosts == null || rule.urls == null || rule.urls.isEmpty()) continue;
                for (String host : rule.hosts) {
                    if (!matches(host, uri.getHost())) continue;
                    URI proxy = URI.create(rule.urls.get(0));
                    java.net.Proxy.Type type = proxy.getScheme().startsWith("socks") ? java.net.Proxy.Type.SOCKS : java.net.Proxy.Type.HTTP;
                    return Collections.singletonList(new java.net.Proxy(type, InetSocketAddress.createUnresolved(proxy.getHost(), proxy.getPort())));
                }
            }
            return Collections.singletonList(java.net.Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    /** Resolves a mapped host ("host=address" entries) to its address, others as usual. */
    public static final class Hosts implements Dns {
        final Map<String, String> map = new ConcurrentHashMap<>();

        public void addAll(List<String> entries) {
            for (String entry : entries) {
                int eq = entry.indexOf('=');
                if (eq > 0) map.put(entry.substring(0, eq).trim().toLowerCase(), entry.substring(eq + 1).trim());
            }
        }

        @Override
        public List<InetAddress> lookup(String host) throws UnknownHostException {
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (matches(e.getKey(), host)) return Dns.SYSTEM.lookup(e.getValue());
            }
            return Dns.SYSTEM.lookup(host);
        }
    }
}
