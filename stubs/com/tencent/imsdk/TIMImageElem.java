/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

import java.io.File;
import java.util.ArrayList;

/** The image stays on this device: once sent, its list names the local file for every size. */
public class TIMImageElem extends TIMElem {
    private String path = "";
    private final ArrayList<TIMImage> imageList = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    void upload() {
        if (imageList.isEmpty() && path != null && !path.isEmpty()) {
            String url = new File(path).toURI().toString();
            for (TIMImageType t : TIMImageType.values()) {
                imageList.add(new TIMImage(t, url));
            }
        }
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
