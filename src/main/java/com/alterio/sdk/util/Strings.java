/*
 * Sends form-encoded POST requests and reads the answer as UTF-8 text. jsonWithContentsOfURL
 * builds the body from a map and parses the answer as JSON, while post does the HTTP exchange that
 * both it and PostAsync use.
 */
package com.alterio.sdk.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class Strings {

    /**
     * POSTs data form-encoded and parses the answer. Never null: a failed request or parse gives an
     * empty JSONObject.
     */
    public static JSONObject jsonWithContentsOfURL(String url, Map<String, String> data) {
        try {
            StringBuilder body = new StringBuilder();
            // Pairs follow the map's iteration order, which a HashMap leaves unspecified. For
            // example, "a b" is encoded as "a+b", and a null value is sent as "key=".
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            // A body that is not a JSON object, including an empty one, throws and falls through
            // to the empty result.
            return new JSONObject(post(url, body.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * POSTs an already form-encoded body and returns the answer's body.
     */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Each limit is 30 seconds, so a silent server blocks the caller for up to about a
            // minute.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here on an error status such as 404, so an error body is
            // never read.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // reads stays intact.
            return bytes.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws.
            conn.disconnect();
        }
    }
}
