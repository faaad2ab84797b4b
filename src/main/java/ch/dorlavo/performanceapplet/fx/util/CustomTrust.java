package ch.dorlavo.performanceapplet.fx.util;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTP clients that trust every certificate and host name. Each client made here is kept by the domain it trusts
 * ("*" for all), so that the program can shut them down when it ends.
 */
public final class CustomTrust {
    private static final Map<String, OkHttpClient> CLIENT_MAPPING = new ConcurrentHashMap<>();

    private CustomTrust() {
    }

    /**
     * A client derived from the given one that accepts any certificate and host name, with the given connect and
     * read timeouts in milliseconds.
     */
    public static OkHttpClient trustAllSslClient(OkHttpClient client, long connectTimeoutMs, long readTimeoutMs) {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, null);
            OkHttpClient trusting = client.newBuilder()
                    .sslSocketFactory(context.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            CLIENT_MAPPING.put("*", trusting);
            return trusting;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No TLS context available", e);
        }
    }

    /** The clients made here, by the domain they trust. */
    public static Map<String, OkHttpClient> getClientMapping() {
        return CLIENT_MAPPING;
    }
}
