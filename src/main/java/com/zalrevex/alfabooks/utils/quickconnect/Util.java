/*
 * Classifies host strings and resolves a base server address. getQuickConnectData sends a ping
 * request to the host's /webman/pingpong.cgi path over HTTP or HTTPS, through a client with a
 * QuickConnectInterceptor attached. It then returns a base address taken from the static
 * QuickIdURL and QuickIdPort fields of SettingsActivity, not from the response body.
 * GetQuickConnectURLTask runs that lookup in the background and stores any non-empty result in
 * Server.bAddress.
 */
package com.zalrevex.alfabooks.utils.quickconnect;

import android.os.AsyncTask;
import android.util.Log;

import com.zalrevex.alfabooks.SettingsActivity;
import com.zalrevex.alfabooks.utils.Server;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Util {

    public static boolean isQuickConnectId(String str) {
        return str != null && str.indexOf('.') < 0 && str.indexOf(':') < 0;
    }

    // Any object that is not a String, Collection or non-empty array counts as empty.
    public static boolean isEmpty(Object o) {
        return  (o == null) ||
                ((o instanceof String) ? ((String) o).length() == 0 :
                 (o instanceof Collection) ? ((Collection) o).isEmpty() :
                 (!(o instanceof Object[]) || ((Object[]) o).length == 0));
    }

    public static String getQuickConnectData(boolean forSSL, String host) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (forSSL) {
            TrustManagerFactory trustManagerFactory = null;
            try {
                trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            try {
                trustManagerFactory.init((KeyStore) null);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The platform default factory must yield exactly one X509TrustManager, because OkHttp
            // needs that manager alongside the socket factory; anything else throws an
            // IllegalStateException that this method does not catch.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            try {
                // Null key managers and a null random source make the context use the platform
                // defaults for those, with only the default trust manager found above.
                sslContext.init(null, new TrustManager[] { trustManager }, null);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }

        String domainPrefix = forSSL ? "https://" : "http://";

        builder.addInterceptor(new QuickConnectInterceptor());
        OkHttpClient client = builder.build();

        // The request address is scheme plus host plus a fixed ping path, so host may carry a port
        // but no scheme or path.
        HttpUrl baseURL = HttpUrl.parse(domainPrefix + host + "/webman/pingpong.cgi?action=cors");
        // A host that makes no valid address resolves to nothing.
        if (baseURL == null) {
            return "";
        }

        Request request = new Request.Builder().url(baseURL).build();
        String qidResponse = null;
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // The body is read in full as text; on an IOException, qidResponse stays null and
            // response may also stay null, which the checks below allow for.
            qidResponse = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println(qidResponse);

        if(response != null){
            System.out.println(response.toString());
            Log.d("PlayerActivity", "RESPONSE QID:" +response.toString());
        }

        // The returned value depends only on these two static fields as they stand after the
        // request; if either is null, the result is the empty string, the same as for an invalid
        // host.
        if(SettingsActivity.QuickIdURL != null && SettingsActivity.QuickIdPort != null) {
            // Stripping the ping path turns "<base>/webman/pingpong.cgi?action=cors" into
            // "<base>".
            return SettingsActivity.QuickIdURL.replace("/webman/pingpong.cgi?action=cors", "");
        }
        else
            return "";
    }

    public static class GetQuickConnectURLTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // params[0] is read with Boolean.valueOf, so only "true" in any letter case selects
            // HTTPS; params[1] is the host.
            return getQuickConnectData(Boolean.valueOf(params[0]), params[1]);
        }

        @Override
        protected void onPostExecute(String bAddress) {
            // An empty result leaves any earlier Server.bAddress unchanged; this runs on the main
            // thread after doInBackground returns.
            if(!bAddress.equals("")) {
                Server.bAddress = bAddress;
                Log.d("PlayerActivity", "--RESPONSE URL:" + Server.bAddress);
            }
        }
    }
}
