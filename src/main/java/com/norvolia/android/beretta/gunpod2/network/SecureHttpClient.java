package com.norvolia.android.beretta.gunpod2.network;

import android.content.Context;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.norvolia.android.beretta.gunpod2.R;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecureHttpClient {
    private final OkHttpClient client;
    private final Context context;

    // la classe riceve in ingresso il context, il quale viene utilizzato per ottenere il certificato x.509 con il public key, che viene conservato nelle risorse "raw"
    public SecureHttpClient(Context context) {
        this.context = context;

        // viene impostato il trust manager con la lista di certificati trusted
        // X509TrustManager fornisce controlli sui certificati x.509 utilizzati per stabilire la trusted identity di una connessione HTTP SSL
        X509TrustManager trustManager;
        SSLSocketFactory sslSocketFactory;
        try {
            trustManager = loadTrustManager(openCertificateStream());
            SSLContext sslContext = SSLContext.getInstance("TLS"); // Instanzio un context TLS
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory(); // questo è il socket factory che verrà utilizzato per creare un socket sicuro per qualsiasi http request executed using this client
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addNetworkInterceptor(new StethoInterceptor()); // intercettori di Stetho
        builder.hostnameVerifier((hostname, session) -> { // accetto solo l'host del server
            return hostname.equals("api-server.example");
        });
        builder.addInterceptor(chain -> { //aggiungo il content-type dell'header a tutte le request
            Request.Builder req = chain.request().newBuilder();
            req.header("Content-Type", "application/json");
            return chain.proceed(req.build());
        });
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.sslSocketFactory(sslSocketFactory, trustManager); // socket factory e trust manager personalizzati
        builder.protocols(Arrays.asList(Protocol.HTTP_1_1)); // specify the protocols you will support: is used for protocol negotiation
        client = builder.build();
    }

    // viene creato il key store
    private KeyStore createKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // viene caricato il trust manager
    private X509TrustManager loadTrustManager(InputStream in) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        // key store con una password fissa
        char[] password = "password".toCharArray();
        KeyStore keyStore = createKeyStore(password);
        int index = 0;
        for (Certificate certificate : certificates) {
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore); // use a custom trust manager
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0]; // ritorno il trust manager basato sul key store
    }

    // apre il certificato dalle risorse raw
    private InputStream openCertificateStream() {
        return context.getResources().openRawResource(R.raw.certificate);
    }

    public OkHttpClient getClient() {
        return client;
    }
}
