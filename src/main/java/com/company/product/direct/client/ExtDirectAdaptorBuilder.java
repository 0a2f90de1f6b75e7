/*
 * Configures one pooled Apache HttpClient, limited to TLSv1.2, with a cookie store and timeouts,
 * then generates typed RPC proxies that share it. build subclasses the given interface with
 * ByteBuddy. Each method the interface declares is delegated to intercept of a new
 * ExtDirectAdaptor, which holds the builder's current settings. Setters change host, port, tenant
 * and callback only for proxies built afterwards. close shuts down the client they all use.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.custom.DefaultExtDirectRequestCallback;
import com.company.product.direct.client.custom.ExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

public class ExtDirectAdaptorBuilder {

    /**
     * Tenant id used when none is given; it selects the non-tenant router URL.
     */
    public static final String MASTER_TENANT_UUID = "0";
    /**
     * {0} is the host and {1} the port, formatted without grouping so 8443 stays 8443 rather than
     * 8,443; the tenant form adds {2}, the tenant id.
     */
    public static final String DEFAULT_ROUTER = "https://{0}:{1,number,#####}/c/router";
    public static final String DEFAULT_ROUTER_FOR_TENANT = "https://{0}:{1,number,#####}/t/{2}/c/router";
    /**
     * Milliseconds: 15 s to connect, 120 s between reads, 60 s waiting for a free pooled
     * connection.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int SOCKET_SO_TIMEOUT = 120000;
    private static final int GET_CONNECTION_FROM_POOL_TIMEOUT = 60000;

    /**
     * HTTP client
     */
    private final HttpClient httpClient;
    private final BasicCookieStore httpCookieStore;

    private final String apiClientIdentifier;
    private final LoginCallback loginCallback;
    private String host;
    private int port;
    private String tid;
    private ExtDirectRequestCallback callback;

    /**
     * Null timeouts fall back to the constants above. A null SSL context is replaced by a TLSv1.2
     * context built with the JVM's default key and trust material. Both paths allow only TLSv1.2,
     * with the default cipher suites and the default hostname verifier.
     */
    public ExtDirectAdaptorBuilder(String host,
                                   int port,
                                   String tid,
                                   String apiClientIdentifier,
                                   ExtDirectRequestCallback callback,
                                   LoginCallback loginCallback,
                                   Integer connectTimeout,
                                   Integer readTimeout,
                                   SSLContext newSslContext)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        this.host = host;
        this.port = port;
        // A null tenant becomes the master tenant, so the adaptor uses the non-tenant router.
        this.tid = tid == null ? MASTER_TENANT_UUID : tid;
        this.apiClientIdentifier = apiClientIdentifier == null ? "default" : apiClientIdentifier;
        this.callback = callback;
        this.loginCallback = loginCallback;

        connectTimeout = connectTimeout == null ? CONNECT_TIMEOUT : connectTimeout;
        readTimeout = readTimeout == null ? SOCKET_SO_TIMEOUT : readTimeout;

        // creating http client
        SSLConnectionSocketFactory sslsf;
        if (newSslContext == null) {
            SSLContextBuilder builder = new SSLContextBuilder();
            builder.setProtocol("TLSv1.2");
            sslsf = new SSLConnectionSocketFactory(builder.build(), new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } else {
            sslsf = new SSLConnectionSocketFactory(newSslContext, new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        }

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslsf)
                .build());
        // At most 20 connections in total and 5 per host, so a sixth concurrent call to one host
        // waits up to the pool timeout.
        cm.setMaxTotal(20);
        cm.setDefaultMaxPerRoute(5);
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(readTimeout).build();
        cm.setDefaultSocketConfig(socketConfig);

        this.httpCookieStore = new BasicCookieStore();

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(readTimeout)
                .setConnectionRequestTimeout(GET_CONNECTION_FROM_POOL_TIMEOUT)
                .build();

        // NoConnectionReuseStrategy closes each connection after its response, so every call opens
        // a new connection while the pool still caps concurrency. Cookies from replies land in the
        // shared store and are sent with later calls.
        this.httpClient = HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .setConnectionManager(cm)
                .setDefaultCookieStore(httpCookieStore)
                .setDefaultRequestConfig(requestConfig)
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .build();
    }

    /**
     * Each call creates a new adaptor and a new class, loaded by a wrapper class loader whose
     * parent is this class's loader. A null callback is replaced by the default here, not in the
     * constructor.
     */
    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> interfaceToWrap) throws IllegalAccessException, InstantiationException {
        ExtDirectAdaptor adaptor = new ExtDirectAdaptor(
                httpClient,
                httpCookieStore,
                host,
                port,
                tid,
                apiClientIdentifier,
                callback == null ? new DefaultExtDirectRequestCallback() : callback,
                loginCallback
        );
        MethodDelegation delegate = MethodDelegation.to(adaptor);
        return new ByteBuddy()
                .subclass(interfaceToWrap)
                .method(ElementMatchers.isDeclaredBy(interfaceToWrap))
                .intercept(delegate)
                .make()
                .load(ExtDirectAdaptorBuilder.class.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded()
                .newInstance();
    }

    /**
     * Closing the shared client affects every proxy built from this builder; an IOException is
     * printed only when debug is set.
     */
    public void close(boolean debug) {
        if (httpClient != null && httpClient instanceof Closeable) {
            try {
                ((Closeable) httpClient).close();
            } catch (IOException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getTid() {
        return tid;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    /**
     * May return null, since the default callback is substituted only inside build.
     */
    public ExtDirectRequestCallback getCallback() {
        return callback;
    }

    public ExtDirectAdaptorBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public ExtDirectAdaptorBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * Unlike the constructor, this keeps null as is; the adaptor then treats it like the master
     * tenant.
     */
    public ExtDirectAdaptorBuilder setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public ExtDirectAdaptorBuilder setCallback(ExtDirectRequestCallback callback) {
        this.callback = callback;
        return this;
    }
}
