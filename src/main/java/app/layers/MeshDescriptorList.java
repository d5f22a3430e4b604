/*
 * Holds MeshDescriptor or Waypoint items, chosen by the type given at construction: type 0 lists
 * mesh descriptors under item tags, and any other type lists layer sources. The XmlItemList base
 * reads items through getTagName and createItem. loadDefaults, saveXml and saveLayerXml fill or
 * write the list directly, and saveXml writes the same SmdParaDesc.xml that MeshTileManager loads.
 */
package app.layers;

import android.content.Context;

import java.io.IOException;

import app.config.TrackLogger;
import app.gpx.Waypoint;
import app.menu.CoordinateHelper;
import util.NumberParser;
import xmldoc.LayerItem;
import xmldoc.XmlItemList;

public final class MeshDescriptorList extends XmlItemList {

	private final int type;

	public MeshDescriptorList(int type) {
		super();
		this.type = type;
		// Only type 1 gets the layerSourceList root; every other type, including 0, gets
		// semiDynaPeraDesc.
		switch (this.type) {
			case 1:
				this.rootName = "layerSourceList";
				break;
			default:
				this.rootName = "semiDynaPeraDesc";
		}
	}

	@Override
	public final String getTagName() {
		// Type 0 uses item tags, matching what saveXml writes; any other type uses layerSource
		// tags.
		return this.type != 0 ? "layerSource":"item";
	}

	@Override
	public final LayerItem createItem() {
		return this.type != 0 ? new Waypoint() : new MeshDescriptor();
	}

	/**
	 * Replaces the contents with six built-in system descriptors for 2019 through 2024. Each one
	 * calls computeTimeRange because fields set here bypass fromXml.
	 */
	public final void loadDefaults() {
		clear();
		MeshDescriptor item = new MeshDescriptor();
		item.zipName = "000224044";
		item.year = 2019;
		item.version = "1.2.0";
		item.isSystem = true;
		item.computeTimeRange();
		add(item);

		item = new MeshDescriptor();
		item.zipName = "000221430";
		item.year = 2020;
		item.version = "1.0.0";
		item.isSystem = true;
		item.computeTimeRange();
		add(item);

		item = new MeshDescriptor();
		item.zipName = "000239301";
		item.year = 2021;
		item.version = "1.0.1";
		item.isSystem = true;
		item.computeTimeRange();
		add(item);

		item = new MeshDescriptor();
		item.zipName = "000248856";
		item.year = 2022;
		item.version = "1.0.0";
		item.isSystem = true;
		item.computeTimeRange();
		add(item);

		item = new MeshDescriptor();
		item.zipName = "000248852";
		item.year = 2023;
		item.version = "1.0.0";
		item.isSystem = true;
		item.computeTimeRange();
		add(item);

		item = new MeshDescriptor();
		item.zipName = "000256608";
		item.year = 2024;
		item.version = "1.0.0";
		item.isSystem = true;
		item.computeTimeRange();
		add(item);
	}

	/**
	 * Casts every item to MeshDescriptor, so it only suits a type 0 list. The written tags match
	 * what fromXml reads, and isSys is written as true or false.
	 */
	public final void saveXml(Context context) throws IOException {
		// Saved to the same log-directory file that MeshTileManager.getInstance reads when it
		// first builds its list.
		String path = TrackLogger.getLogDirectory(context) +  "SmdParaDesc.xml";
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='utf-8' ?>\n");
		sb.append("<" + this.rootName + " version=\"1.0\">\n");

		for (int i = 0; i < this.size(); i++) {
			MeshDescriptor item = (MeshDescriptor) this.get(i);
			String text = "\t\t";
			String word = item.zipName;
			int yr = item.year;
			String version = item.version;
			boolean system = item.isSystem;
			text = text.substring(0, 1);
			sb.append("<item>\r\n\t\t<zipname>" + escapeXml(word) + "</zipname>\r\n\t\t<year>" + yr + "</year>\r\n\t\t<ver>" + escapeXml(version) +
					"</ver>\r\n\t\t<isSys>" + system + "</isSys>\r\n</item>\r\n");
		}
		sb.append("</" + this.rootName + ">\n");
		NumberParser.writeText(path, sb.toString());
	}

	public final void saveLayerXml(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='utf-8' ?>\n");
		sb.append("<" + this.rootName + " version=\"1.0\" " + "xmlns=\"http://maplayer.example/mapLayer/1.0\" " + "target=\"OpenStreetMap\">\n");

		for (int i = 0; i < this.size(); i++) {
			sb.append("\t<layerSource>\n");
			Waypoint item = (Waypoint) this.get(i);
			long u = item.id;
			String id = item.name;
			String name = item.url;
			int zoomMin = item.zoomMin;
			int zoomMax = item.zoomMax;
			int pixels = item.pixels;
			String extension = item.extension;
			CoordinateHelper cpr = item.copyright;
			// The name tag receives item.name and the url tag item.url. The state keeps only bit
			// 1, so it is written as 0 or 2.
			sb.append("\t\t<id>" + u + "</id>\n" + "\t\t<name>" + escapeXml(id) + "</name>\n" + "\t\t<url>" + escapeXml(name) + "</url>\n" +
					"\t\t<zoomMin>" + zoomMin + "</zoomMin>\n" + "\t\t<zoomMax>" + zoomMax + "</zoomMax>\n" +
					"\t\t<pixels>" + pixels + "</pixels>\n" + "\t\t<extension>" + escapeXml(extension) + "</extension>\n" +
					"\t\t<copyright>\n" + "\t\t\t<organization>" + escapeXml((String) cpr.primary) + "</organization>\n" +
					"\t\t\t<url>" + escapeXml((String) cpr.secondary) + "</url>\n" +
					"\t\t\t<investigator_name>" + escapeXml((String) cpr.tertiary) + "</investigator_name>\n" + "\t\t</copyright>\n" +
					"\t\t<state>" + (item.state & 2) + "</state>\n");
			sb.append("\t</layerSource>\n");
		}
		sb.append("</" + this.rootName + ">\n");
		NumberParser.writeText(path, sb.toString());
	}

	// keeps markup characters in values from breaking the written XML
	private static String escapeXml(String text) {
		// Ampersands are replaced first so the entities added for < and > are not escaped again. A
		// null value becomes the text null through String.valueOf.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
