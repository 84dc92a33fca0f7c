package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The site client. The address is the "mirrorName" preference + "/" + access method + query, or
 * the query itself when it is already a full address. Requests carry the session cookie kept in
 * the "cookiePass" preference.
 */
public class LoadData {
    private static final OkHttpClient client = new OkHttpClient();
    private final Context context;
    private final SharedPreferences sharedPref;
    private String accessMethod = "";
    private String query = "";
    private boolean binaryData = false;
    private String cookieStr = "";

    public LoadData(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * With binary data, run() saves the answer in the cache and returns that file's path.
     */
    public void setBinaryData(boolean binaryData) {
        this.binaryData = binaryData;
    }

    /**
     * The cookie that the last request carried.
     */
    public String getCookieStr() {
        return cookieStr;
    }

    /**
     * The prefix a proxy adds to links. No proxy is used, so there is none.
     */
    public String getProxyUrl() {
        return "";
    }

    private String getUrl() throws IOException {
        if (query.toLowerCase().startsWith("http")) {
            return query;
        }
        String mirrorName = sharedPref.getString("mirrorName", "");
        if (mirrorName.isEmpty()) {
            throw new IOException("No mirror chosen");
        }
        return mirrorName + "/" + accessMethod + query;
    }

    public String run() throws IOException {
        String url = getUrl();
        cookieStr = sharedPref.getString("cookiePass", "");
        Request.Builder request = new Request.Builder().url(url);
        if (!cookieStr.isEmpty()) {
            request.header("Cookie", cookieStr);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            if (!binaryData) {
                return response.body().string();
            }
            File file = new File(context.getCacheDir(), "data" + Integer.toHexString(url.hashCode()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(response.body().bytes());
            }
            return file.getAbsolutePath();
        }
    }

    /**
     * Signs in with the "loginText" and "loginPass" preferences and keeps the session cookie that
     * the site answers with in "cookiePass" (empty when it sets none).
     */
    public boolean runAuthorization() {
        String mirrorName = sharedPref.getString("mirrorName", "");
        if (mirrorName.isEmpty()) {
            return false;
        }
        FormBody body = new FormBody.Builder()
                .add("username", sharedPref.getString("loginText", ""))
                .add("password", sharedPref.getString("loginPass", ""))
                .build();
        Request request = new Request.Builder().url(mirrorName + "/takelogin.php").post(body).build();
        String cookie = "";
        try (Response response = client.newBuilder().followRedirects(false).build().newCall(request).execute()) {
            for (String header : response.headers("Set-Cookie")) {
                cookie += (cookie.isEmpty() ? "" : "; ") + header.split(";")[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        sharedPref.edit().putString("cookiePass", cookie).apply();
        return !cookie.isEmpty();
    }
}
