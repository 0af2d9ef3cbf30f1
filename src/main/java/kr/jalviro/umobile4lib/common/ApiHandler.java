/*
 * Performs one HTTP request off the UI thread and returns the response body parsed as a JSON
 * object. The constructor's map supplies the url, the method and an optional accessToken; the
 * arguments passed to execute are ignored. Callers override onPostExecute to receive the result,
 * which is null on any failure.
 */
package kr.jalviro.umobile4lib.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApiHandler extends AsyncTask<String, Void, JSONObject> {
    private HashMap<String, String> reqData;

    @Override
    protected JSONObject doInBackground(String... strings) {
        final String strUrl = reqData.get("url");
        final String strReq = reqData.get("method");
        final String accessToken = reqData.get("accessToken");

        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(strReq);

            // The token is sent in the custom auth header only when it is non-empty.
            if(accessToken != null && accessToken.length() > 0) {
                urlConnection.setRequestProperty("pyxis-auth-token", accessToken);
            }

            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;

            // Lines are joined without separators, which leaves JSON meaning unchanged because
            // newlines there are only whitespace.
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            urlConnection.disconnect();

            final JSONParser parser = new JSONParser();
            // A top-level JSON array fails this cast and, like network or parse errors, ends in
            // the catch and returns null.
            return (JSONObject) parser.parse(sb.toString());
        } catch (Exception e) {
            /*
            작업 중 실패 시 로그 메시지 출력.
             */
            Log.e("REST_API", strReq + " / " + strUrl + " failed: " + e.getMessage());

            return null;
        }
    }

    public ApiHandler(HashMap<String, String> reqData) {
        this.reqData = reqData;
    }
}
