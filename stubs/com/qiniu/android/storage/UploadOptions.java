// Stand-in for Qiniu's upload SDK (not served): upload options (the app passes none).
package com.qiniu.android.storage;

public final class UploadOptions {
}
