/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TIMSoundElem extends TIMElem {
    private String path = "";
    private long duration;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Copies the recorded sound to the given file. */
    public void getSoundToFile(String target, TIMCallBack callBack) {
        try {
            File source = new File(path);
            if (!source.exists()) {
                TIMManager.post(() -> callBack.onError(6004, "sound file not found"));
                return;
            }
            if (!source.getAbsolutePath().equals(new File(target).getAbsolutePath())) {
                Files.copy(source.toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            TIMManager.post(callBack::onSuccess);
        } catch (IOException e) {
            TIMManager.post(() -> callBack.onError(6004, e.getMessage()));
        }
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Sound;
    }
}
