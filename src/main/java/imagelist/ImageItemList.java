package imagelist;

import java.util.ArrayList;

/**
 * The rows of an image list, in the order the dialog shows them.
 */
public class ImageItemList extends ArrayList<ImageItem> {
}
