// Stand-in for Qiniu's upload SDK (com.qiniu:qiniu-android-sdk, not served): only the members the
// app calls. Instead of sending the file to Qiniu's servers, it stores a copy under its key in the
// app's files folder ("qiniu/<key>") on a background thread and reports the result like the SDK:
// statusCode 200 on success, -4 (invalid file) when the file cannot be read, -5 (invalid token)
// without a token.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
                            File target = new File(storeDir(), key == null ? source.getName() : key);
                            File parent = target.getParentFile();
                            if (parent != null) parent.mkdirs();
                            copy(source, target);
                            response = new JSONObject();
                            response.put("key", key);
                            response.put("size", target.length());
                            info = new ResponseInfo(200, null);
                        } catch (Exception e) {
                            info = new ResponseInfo(ResponseInfo.InvalidFile, String.valueOf(e.getMessage()));
                        }
                    }
                }
                complete.complete(key, info, response);
            }
        });
    }

    private static File storeDir() {
        return new File(app.call.common.AppState.INSTANCE.getContext().getFilesDir(), "qiniu");
    }

    private static void copy(File source, File target) throws Exception {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
