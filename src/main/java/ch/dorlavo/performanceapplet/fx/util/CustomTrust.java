package ch.dorlavo.performanceapplet.fx.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * HTTP clients made for the program's uploads. Each client made here is kept by the domain it is for ("*" for all),
 * so that the program can shut them down when it ends.
 */
public final class CustomTrust {
    private static final Map<String, OkHttpClient> CLIENT_MAPPING = new ConcurrentHashMap<>();

    private CustomTrust() {
    }

    /**
     * A client derived from the given one that checks certificates against the JVM's default trust store and host
     * names as OkHttp does, with the given connect and read timeouts in milliseconds.
     */
    public static OkHttpClient trustAllSslClient(OkHttpClient client, long connectTimeoutMs, long readTimeoutMs) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager platformTrust = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{platformTrust}, null);
            OkHttpClient trusting = client.newBuilder()
                    .sslSocketFactory(context.getSocketFactory(), platformTrust)
                    .hostnameVerifier(OkHostnameVerifier.INSTANCE)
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
