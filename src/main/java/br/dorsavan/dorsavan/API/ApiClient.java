/*
 * Supplies the shared HTTP clients that requests go through. The first getClient call configures
 * both static clients once, giving each the same TLS socket factory, user agent, JSON content-type
 * header and 60-second timeout, then sets a flag so later calls skip that work. Each call then
 * picks a client by thread: a thread without a Looper gets the blocking client, and a Looper
 * thread gets the asynchronous one. The socket factory is built once from a raw keystore resource
 * and cached in a static field.
 */
package br.dorsavan.dorsavan.API;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LogUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiClient {

    private static final String TAG = "ApiClient";
    private static AsyncHttpClient asyncClient = new AsyncHttpClient();
    private static AsyncHttpClient syncClient = new SyncHttpClient(); // used for
                                                                     // sync
                                                                     // calls in
                                                                     // a bg
                                                                     // thread
    private static boolean agentSet;
    /**
     * Cached after a successful build; stays null if loading the keystore or constructing the
     * factory throws, so a later call would try again.
     */
    private static SSLSocketFactory sf;

    public static AsyncHttpClient getClient(Context context) {

        // Runs only until the flag is set, and both clients get identical settings, so either one
        // sends the same headers, agent and timeout.
        if (!agentSet) {
            SSLSocketFactory factory = getSSLSocketFactory(context);
            String userAgent = getDefaultUserAgent(context);
            for (AsyncHttpClient each : new AsyncHttpClient[]{syncClient, asyncClient}) {
                each.setSSLSocketFactory(factory);
                each.setUserAgent(userAgent);
                each.addHeader("Content-Type", "application/json");
                // Timeout in milliseconds: 60000 is one minute.
                each.setTimeout(60000);
            }

            agentSet = true;
        }

        AsyncHttpClient client;
        // Looper.myLooper() is null on a plain background thread, which cannot receive
        // asynchronous callbacks, so the blocking client runs the request on the calling thread
        // instead.
        if (Looper.myLooper() == null) {
            client = syncClient;
        } else {
            client = asyncClient;
        }
        return client;
    }

    /**
     * Loads the bundled keystore resource with no password, wraps it in the custom factory and
     * sets browser-compatible hostname checks. Any exception is logged and null is returned, and
     * getClient passes that null on to both clients unchanged.
     */
    private static SSLSocketFactory getSSLSocketFactory(Context context) {
        if (sf != null) {
            return sf;
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream inputStream = context.getResources().openRawResource(R.raw.maisappkeystore);
                keyStore.load(inputStream, null);
                inputStream.close();
                sf = new MySSLSocketFactory(keyStore);
                sf.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                return sf;
            } catch (Exception e) {
                LogUtil.log(TAG, e, true);
            }
        }

        return null;
    }

    /**
     * Hands the keystore to the library superclass but creates every socket from its own TLS
     * context, so connections use the trust managers set up in the constructor.
     */
    static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * This field initializer runs before the constructor body, which then initializes the
         * context.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Verify server certificates against the system trust store.
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            // No key managers and default randomness: the client presents no certificate of its
            // own.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException {
            // Layers TLS over an existing socket passed in by the library.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Builds a Dalvik-style agent string. For example, VM version 2.1.0, version code 241 with
     * name 5.85, release 9, model M1 and build id ABC give Dalvik/2.1.0 (Linux; U; Android, then
     * the app label ending in :241(5.85), then 9; M1 Build/ABC).
     */
    private static String getDefaultUserAgent(Context context) {
        StringBuilder result = new StringBuilder(64);
        result.append("Dalvik/");
        result.append(System.getProperty("java.vm.version"));
        result.append(" (Linux; U; Android ");

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package is not found, only this label is left out; the rest of the string is
            // still built.
            result.append("BrandlyVersion :" + packageInfo.versionCode + "(" + packageInfo.versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        String version = Build.VERSION.RELEASE;
        // An empty release string falls back to 1.0.
        result.append(version.length() > 0 ? version : "1.0");
        // add the model for the release build
        if ("REL".equals(Build.VERSION.CODENAME)) {
            String model = Build.MODEL;
            if (model.length() > 0) {
                result.append("; ");
                result.append(model);
            }
        }
        // The build id is appended only when non-empty; the closing parenthesis is always added.
        String id = Build.ID;
        if (id.length() > 0) {
            result.append(" Build/");
            result.append(id);
        }
        result.append(")");
        return result.toString();
    }

}
