/*
 * Describes one yearly correction mesh. fromXml fills the name, year, version and system flag,
 * computeTimeRange turns the year into an April-to-April window that isActiveAt tests, and
 * getFilePath names the binary file. Code that sets the fields directly must call computeTimeRange
 * afterwards.
 */
package app.layers;

import android.content.Context;

import java.util.Date;

import org.w3c.dom.Element;

import app.config.TrackLogger;
import util.NumberParser;
import xmldoc.LayerItem;

public final class MeshDescriptor extends LayerItem {
	public String  zipName;
	public int year;
	public long startTime;
	public long endTime;
	public String version;
	public boolean isSystem;
	public byte flags;

	@Override
	public final void fromXml(Element element) {
		if(element != null) {
			zipName = LayerItem.childText(element, "zipname");
			year = NumberParser.parseInt(LayerItem.childText(element, "year"));
			version = LayerItem.childText(element, "ver");
			String s = LayerItem.childText(element, "isSys");
			// isSys counts as set when it is the text true or parses to a positive number.
			isSystem = s.equals("true") || NumberParser.parseInt(s) > 0;
			computeTimeRange();
		}
	}

	private String getZipPath() {
		return "SemiDyna" + this.year + "_"  + this.version;
	}

	public final String getFilePath(Context context) {
		String zipPath = getZipPath();
		// Year 2024 and version 1.0.0 give SemiDyna2024_1.0.0.bin under the log directory, or the
		// bare name when the context is null.
		return (context != null ? TrackLogger.getLogDirectory(context) + zipPath : zipPath) + ".bin";
	}

	public final boolean isActiveAt(long whenMillis) {
		boolean ret = false;
		if (whenMillis >= startTime) {
			if (whenMillis < endTime) {
				ret = true;
			}
		}
		return ret;
	}

	// valid from April 1st of the year until April 1st of the next year
	public final void computeTimeRange() {
		this.startTime = (new Date(this.year - 1900, 4 - 1, 1, 0, 0, 0)).getTime();
		this.endTime = (new Date(this.year - 1899, 4 - 1, 1, 0, 0, 0)).getTime();
	}

	public MeshDescriptor() {
		super();
		this.zipName = "";
		this.startTime = this.endTime = 0;
		this.year = 0;
		this.version = "1.0.0";
		this.isSystem = false;
		this.flags = 0;
	}
}
