/*
 * Carries an open input stream together with the MIME type to send with it.
 */
package plus.js.fm.fs;

import java.io.InputStream;

public class ImageStream {
    public InputStream is;
    public String mimeType;

    public ImageStream(InputStream is, String mimeType) {
        this.is = is;
        this.mimeType = mimeType;
    }
}
