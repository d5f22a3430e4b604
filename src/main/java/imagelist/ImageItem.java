/*
 * Plain data record for one image-list row, filled in by an ImageProvider.
 */
package imagelist;

import android.graphics.Bitmap;

/**
 * One row of an image list: the id stored as the preference value, the text shown beside the
 * radio button and the picture (null when the drawable could not be decoded).
 */
public class ImageItem {
    public int id;
    public String label;
    public Bitmap bitmap;
}
