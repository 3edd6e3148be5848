/*
 * Boxed Integer fields, so width and height can stay null.
 */
package plus.js.fm.model;

/**
 * Dimensions of an image; null until they are read.
 */
public class ImageInfo {
    public Integer width;
    public Integer height;
}
