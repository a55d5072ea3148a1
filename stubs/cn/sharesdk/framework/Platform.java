// Stand-in for ShareSDK's Platform (not served): a share target by name, and the parameters the
// share callback fills in for it.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public class Platform {
    private final String name;

    /**
     * Built directly from a name here, unlike ShareSDK, whose Platform is abstract and obtained
     * through ShareSDK.getPlatform.
     */
    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class ShareParams {
        public String title;
        public String text;
        public String imagePath;
        public String filePath;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /** Android's share sheet picks by MIME type, so the share type is not kept. */
        public void setShareType(int shareType) {
        }

        /** Android's share sheet sends the file, not a thumbnail, so the image data is not kept. */
        public void setImageData(Bitmap imageData) {
        }
    }
}
