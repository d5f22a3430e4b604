/*
 * Base for items read from XML. Subclasses fill their fields in fromXml, the static helpers read
 * direct child elements' text, and five flags share one state field through a single bit setter.
 */
package xmldoc;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One item of an XmlItemList, read from one XML element. state holds the item's flags: bit 0
 * selected (not kept across a read), bit 1 visible (saved with a layer list), bit 2 checked,
 * bit 3 dirty, bit 4 locked.
 */
public abstract class LayerItem {
    /**
     * A 16-bit char, so only the low five bits are used by the methods below.
     */
    public char state = 0;

    /** Reads the item's fields from its element. */
    public abstract void fromXml(Element element) throws Exception;

    /** First direct child element named name, or null. */
    public static Element findChildElement(Element parent, String name) {
        // Only direct children are searched, and text and comment nodes are skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Text of the first direct child element named name, "" when there is none. */
    public static String childText(Element parent, String name) {
        Element child = findChildElement(parent, name);
        // getTextContent joins the text of every descendant. An empty element also gives "", so ""
        // does not tell a missing child from an empty one.
        return child != null ? child.getTextContent() : "";
    }

    public static String getText(Element parent, String name) {
        return childText(parent, name);
    }

    public static String getElementText(Element parent, String name) {
        return childText(parent, name);
    }

    private void setBit(int bit, boolean on) {
        // The int result must be cast back to char. For example, state 6 with bit 2 cleared gives
        // 4.
        state = (char) (on ? state | bit : state & ~bit);
    }

    public final void setSelected(boolean on) {
        setBit(1, on);
    }

    public final boolean isSelected() {
        return (state & 1) != 0;
    }

    public final void setVisible(boolean on) {
        setBit(2, on);
    }

    public final boolean isVisible() {
        return (state & 2) != 0;
    }

    public final void setChecked(boolean on) {
        setBit(4, on);
    }

    public final boolean isChecked() {
        return (state & 4) != 0;
    }

    public final void setDirty(boolean on) {
        setBit(8, on);
    }

    public final void setLocked(boolean on) {
        setBit(16, on);
    }
}
