package app.gpx;

import util.NumberParser;

import org.osmdroid.views.overlay.TilesOverlay;

import app.menu.CoordinateHelper;

import org.w3c.dom.Element;

import xmldoc.LayerItem;

public final class Waypoint extends LayerItem {
	public long id = 0;
	public String name = "";
	public String url = "";
	public int zoomMax = 0;
	public int zoomMin = 0;
	public int pixels = 0;
	public String extension = "";
	public final CoordinateHelper copyright = new CoordinateHelper(this);
	public TilesOverlay mapLayer = null;
	
	@Override
	public final void fromXml(Element xml) {
		if (xml != null) {
			String text = null;
			String id = getText(xml, "id");
			long newId = 0;
			
			if (id != "") {
				try {
					// Commas are stripped first, so 1,234 parses as 1234.
					newId = Long.parseLong(id.replace(",", ""));
				} catch (Exception exception) {
					// an unparsable id leaves the id at 0
				}
			}
			
			this.id = newId;
			name = getText(xml, "name");
			url = getText(xml, "url");
			extension = getText(xml, "extension");
			zoomMax = NumberParser.parseInt(getText(xml, "zoomMax"));
			zoomMin = NumberParser.parseInt(getText(xml, "zoomMin"));
			pixels = NumberParser.parseInt(getText(xml, "pixels"));
			Element element = findChildElement(xml, "copyright");
			CoordinateHelper copyrightInfo = copyright;

			if (element != null) {
				copyrightInfo.primary = getText(element, "organization");
				copyrightInfo.secondary = getText(element, "url");
				copyrightInfo.tertiary = getText(element, "investigator_name");
			} else {
				copyrightInfo.primary = "";
				copyrightInfo.secondary = "";
				copyrightInfo.tertiary = "";
			}

			text = getText(xml, "state");
			state = (char) NumberParser.parseInt(text);
			
			setDirty(false);
			setLocked(false);
			// Runs last, so bit 0 ends cleared whatever the earlier calls left; e.g. a state of 5
			// becomes 4.
			state = (char) (state & ~1);
		}
	}
}
