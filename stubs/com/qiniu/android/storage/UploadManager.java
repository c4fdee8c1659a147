// Stand-in for Qiniu's upload SDK (com.qiniu:qiniu-android-sdk, not served): only the members the
// app calls. Instead of Qiniu's servers, it puts the file under its key, with its upload token, to
// the storage that the API server stand-in plays (the setting "obvenia.api.host": PUT files/<key>,
// served back at the token's url), on a background thread, and reports the result like the SDK:
// statusCode 200 on success, -4 (invalid file) when the file cannot be read, -5 (invalid token)
// without a token, else the storage's HTTP status.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadManager {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler complete, final UploadOptions options) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                if (token == null || token.isEmpty()) {
                    info = new ResponseInfo(ResponseInfo.InvalidToken, "invalid token");
                } else {
                    File source = filePath == null ? null : new File(filePath);
                    if (source == null || !source.isFile()) {
                        info = new ResponseInfo(ResponseInfo.InvalidFile, "file not found: " + filePath);
                    } else {
                        try {
                            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("obvenia.api.host")
                                    + "files/" + (key == null ? source.getName() : key)).openConnection();
                            http.setRequestMethod("PUT");
                            http.setDoOutput(true);
                            http.setRequestProperty("Content-Type", "application/octet-stream");
                            http.setRequestProperty("Authorization", "UpToken " + token);
                            try (InputStream in = new FileInputStream(source); OutputStream out = http.getOutputStream()) {
                                byte[] buffer = new byte[8192];
                                int n;
                                while ((n = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, n);
                                }
                            }
                            int status = http.getResponseCode();
                            if (status == 200) {
                                // The response holds only the key and the file's size, both built
                                // here, unlike Qiniu's SDK, which hands on the JSON body the
                                // server returned.
                                response = new JSONObject();
                                response.put("key", key);
                                response.put("size", source.length());
                            }
                            info = new ResponseInfo(status, status == 200 ? null : http.getResponseMessage());
                        } catch (Exception e) {
                            // Any failure of the request, such as an unreachable host or a broken
                            // connection, is reported as -4 (invalid file) here. Qiniu's SDK gives
                            // network error codes for those, such as -1.
                            info = new ResponseInfo(ResponseInfo.InvalidFile, String.valueOf(e.getMessage()));
                        }
                    }
                }
                complete.complete(key, info, response);
            }
        });
    }
}
