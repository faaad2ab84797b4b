package ch.dorlavo.performanceapplet.fx.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * HTTP clients made for the program's uploads. Each client made here is kept by the domain it is for ("*" for all),
 * so that the program can shut them down when it ends.
 */
public final class CustomTrust {
    private static final Map<String, OkHttpClient> CLIENT_MAPPING = new ConcurrentHashMap<>();

    private CustomTrust() {
    }

    /**
     * A client derived from the given one, with the given connect and read timeouts in milliseconds. It keeps
     * OkHttp's own checks of certificates (the JVM's default trust store) and host names.
     */
    public static OkHttpClient trustAllSslClient(OkHttpClient client, long connectTimeoutMs, long readTimeoutMs) {
        OkHttpClient trusting = client.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        CLIENT_MAPPING.put("*", trusting);
        return trusting;
    }

    /** The clients made here, by the domain they trust. */
    public static Map<String, OkHttpClient> getClientMapping() {
        return CLIENT_MAPPING;
    }
}
