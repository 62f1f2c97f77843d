/*
 * Runs one HTTP request off the UI thread and returns the response body parsed as a JSON object,
 * or null if any step fails. The caller fills a map with url, method, an optional accessToken and
 * an optional requestData before construction. doInBackground ignores its varargs and reads only
 * that map. Callers subclass it and override onPostExecute, which receives the parsed object on
 * the UI thread.
 */
package kr.jalviro.umobile4lib.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApiHandler extends AsyncTask<String, Void, JSONObject> {
    /**
     * Keys read are "url", "method", "accessToken" and "requestData"; a key that is absent reads
     * as null.
     */
    private HashMap<String, String> reqData;

    @Override
    protected JSONObject doInBackground(String... params) {
        String apiUrl = reqData.get("url");
        String apiMethod = reqData.get("method");
        String token = reqData.get("accessToken");
        String reqBody = reqData.get("requestData");

        try {
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(apiMethod);
            // The token header is added only for a non-empty token, so an unauthenticated call
            // simply leaves it out.
            if(token != null && token.length() > 0) {
                conn.setRequestProperty("pyxis-auth-token", token);
            }
            // A body is written only when requestData is non-empty; a plain GET opens no output
            // stream and sends no JSON headers.
            if(reqBody != null && reqBody.length() > 0) {
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);

                try(OutputStream os = conn.getOutputStream()) {
                    byte[] input = reqBody.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            StringBuilder sb = new StringBuilder();

            InputStream is =  conn.getInputStream();

            String line;
            // Closing the reader closes the response stream, so the connection is released.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }


            // Lines are joined without separators, and the result must be a JSON object; any other
            // top-level value fails the cast and ends in the catch below.
            return (JSONObject) new JSONParser().parse(sb.toString());
        } catch (Exception e) {
            Log.e("REST_API", apiMethod+" / "+apiUrl+" failed: " + e.getMessage());
        }

        return null;
    }

    public ApiHandler(HashMap<String, String> reqData) {
        this.reqData = reqData;
    }
}
