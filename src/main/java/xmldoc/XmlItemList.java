/*
 * Fills an ArrayList subclass from XML. Every load variant opens a stream and passes it to parse,
 * which builds a DOM, walks the root's direct children, and reads each element whose name matches
 * getTagName into a fresh createItem result. Items are appended and never replaced, so loading
 * twice duplicates them. Subclasses supply the tag and the item factory.
 */
package xmldoc;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A list of LayerItems read from an XML file whose items are the root element's children named
 * getTagName(); rootName names the root when the list is written. Loading appends to the list.
 */
public abstract class XmlItemList<T extends LayerItem> extends ArrayList<T> {
    public String rootName = "";

    /** Tag of one item element. */
    public abstract String getTagName();

    /** A new, empty item to read one element into. */
    public abstract LayerItem createItem();

    /**
     * Parses the document and adds one item per item element under the root. Returns the root
     * element.
     */
    @SuppressWarnings("unchecked")
    public Element parse(InputSource source) throws IOException, ParseException, ParserConfigurationException, SAXException {
        // A new factory with default settings is used on every call. Because it is not
        // namespace-aware, getNodeName returns the name with its prefix as written, so a prefixed
        // tag will not match.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
        String tag = getTagName();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children of the root are considered; matching elements nested deeper are
            // ignored.
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
                LayerItem item = createItem();
                try {
                    item.fromXml((Element) n);
                } catch (ParseException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // The cast is unchecked because of erasure. If createItem returns the wrong
                // subtype, the error appears only later, when an element is read as T.
                add((T) item);
            }
        }
        return root;
    }

    private void load(InputStream in) throws IOException, ParseException, ParserConfigurationException, SAXException {
        // try-with-resources closes the stream, including an asset stream, even when parsing
        // throws.
        try (InputStream s = in) {
            parse(new InputSource(s));
        }
    }

    /** Adds the items of the XML file at path. */
    public void load(String path) throws IOException, ParseException, ParserConfigurationException, SAXException {
        // If the file cannot be opened, FileNotFoundException is thrown before any stream exists
        // that would need closing.
        load(new FileInputStream(path));
    }

    public void loadXml(String path) throws IOException, ParseException, ParserConfigurationException, SAXException {
        load(path);
    }

    public void loadFromFile(String path) throws IOException, ParseException, ParserConfigurationException, SAXException {
        load(path);
    }

    public void loadDefaults(String path) throws IOException, ParseException, ParserConfigurationException, SAXException {
        load(path);
    }

    /** Adds the items of an XML file in the app's assets. */
    public void loadFromAssets(Context context, String name) throws IOException, ParseException, ParserConfigurationException, SAXException {
        load(context.getAssets().open(name));
    }

    public void loadDefaults(Context context, String name) throws IOException, ParseException, ParserConfigurationException, SAXException {
        loadFromAssets(context, name);
    }

    /** Clears every item's selected flag. */
    public void clearSelection() {
        // Only bit 0 is cleared; visible, checked, dirty and locked are left as they are.
        for (T item : this) {
            item.setSelected(false);
        }
    }
}
