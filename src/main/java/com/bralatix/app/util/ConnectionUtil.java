package com.bralatix.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bralatix.app.dao.DatabaseHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the app's server. The server is a setting: HOST is the default host (name and port,
 * no scheme), the property Constant.HOST_NAME overrides it, and the property
 * Constant.USE_SECURE_CONNECTION ("true") picks https over http.
 */
public class ConnectionUtil {

    /**
     * Default server: the server replacement on this machine.
     */
    public static String HOST = "127.0.0.1:8080";
    public static String connectionMode = "http://";
    public static String hostUrl = HOST + "/";
    public static String hostURL = connectionMode + hostUrl;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * "true" selects https; any other value selects http. The base URL follows the mode.
     */
    public static void setConnectionMode(String useSecureConnection) {
        if ("true".equals(useSecureConnection)) {
            connectionMode = "https://";
        } else {
            connectionMode = "http://";
        }
        hostURL = connectionMode + hostUrl;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Posts the parameters form-encoded to the page on the configured server and returns the reply
     * body without its trailing line breaks, or "Unable to connect" when the server cannot be
     * reached or answers with an error.
     */
    public static String postData(Context context, String page, HashMap<String, String> params) {
        // The stored host, when there is one, replaces the default.
        String hostName = new DatabaseHelper(context).getPropertyValue(Constant.HOST_NAME);
        if (hostName == null) {
            hostName = HOST;
        }
        hostUrl = hostName + "/";
        hostURL = connectionMode + hostUrl;

        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() != 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                // A value that could not be encrypted is sent empty.
                if (entry.getValue() != null) {
                    body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            byte[] data = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(hostURL + page).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.flush();
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Unable to connect";
            }
            String response = new String(Util.readStream(connection.getInputStream()), "UTF-8");
            int length = response.length();
            while (length > 0 && (response.charAt(length - 1) == '\n' || response.charAt(length - 1) == '\r')) {
                length--;
            }
            return response.substring(0, length);
        } catch (Exception e) {
            if (Util.DEBUG) Log.e("ConnectionUtil", "postData " + page + " failed", e);
            return "Unable to connect";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
