package com.zalrevex.alfabooks.utils.quickconnect;

import android.util.Log;

import com.zalrevex.alfabooks.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Resolves a QuickConnect ID: the request's host is looked up on the QuickConnect directory, and
 * the NAS addresses it returns (LAN interfaces, DDNS, external IP) are pinged in that order. The
 * first one that answers becomes SettingsActivity.QuickIdURL and QuickIdPort and its answer is
 * returned. Otherwise the original request goes on unchanged.
 */
public class QuickConnectInterceptor implements Interceptor {

    private static final String LOG_TAG = "PlayerActivity";
    private static final String DIRECTORY_URL = "https://global.quickconnect.to/Serv.php";
    private static final String PING_PATH = "webman/pingpong.cgi";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String serverID = request.url().host();
        if (!Util.isQuickConnectId(serverID))
            return chain.proceed(request);

        boolean https = request.url().isHttps();
        try {
            JSONObject body = new JSONObject();
            body.put("version", 1);
            body.put("command", "get_server_info");
            body.put("stop_when_error", false);
            body.put("stop_when_success", false);
            body.put("id", https ? "dsm_portal_https" : "dsm_portal");
            body.put("serverID", serverID);
            Request infoRequest = new Request.Builder()
                    .url(DIRECTORY_URL)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString().getBytes(StandardCharsets.UTF_8)))
                    .build();

            JSONObject info;
            try (Response infoResponse = chain.proceed(infoRequest)) {
                info = new JSONObject(infoResponse.body().string());
            }
            if (info.optInt("errno", -1) != 0)
                return chain.proceed(request);

            JSONObject server = info.getJSONObject("server");
            JSONObject service = info.getJSONObject("service");
            int port = https ? service.getInt("https_port") : service.getInt("port");

            List<String> hosts = new ArrayList<>();
            JSONArray interfaces = server.optJSONArray("interface");
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length(); i++)
                    hosts.add(interfaces.getJSONObject(i).optString("ip"));
            }
            hosts.add(server.optString("ddns"));
            JSONObject external = server.optJSONObject("external");
            if (external != null)
                hosts.add(external.optString("ip"));

            for (String host : hosts) {
                if (host.isEmpty() || host.equals("NULL"))
                    continue;
                HttpUrl pingUrl = new HttpUrl.Builder()
                        .scheme(request.url().scheme())
                        .host(host)
                        .port(port)
                        .addPathSegments(PING_PATH)
                        .addQueryParameter("action", "cors")
                        .build();
                try {
                    Response response = chain.withConnectTimeout(5, TimeUnit.SECONDS)
                            .withReadTimeout(5, TimeUnit.SECONDS)
                            .proceed(request.newBuilder().url(pingUrl).build());
                    if (response.code() == HttpURLConnection.HTTP_OK && isSuccess(response.peekBody(65536).string())) {
                        SettingsActivity.QuickIdURL = pingUrl.toString();
                        SettingsActivity.QuickIdPort = String.valueOf(port);
                        return response;
                    }
                    response.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "QuickConnect " + host + ": " + e);
                }
            }
        } catch (IOException | JSONException e) {
            Log.d(LOG_TAG, "QuickConnect directory: " + e);
        }
        return chain.proceed(request);
    }

    private static boolean isSuccess(String body) {
        try {
            return new JSONObject(body).optBoolean("success");
        } catch (JSONException e) {
            return false;
        }
    }
}
