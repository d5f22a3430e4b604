/*
 * Holds one GPX waypoint: its position, heights, fix quality and survey-measurement details, which
 * it reads from and writes to XML with "b:"-prefixed extension elements. fromXml fills the fields
 * from a wpt element, and loadFromRecord fills them from a live GNSS parser record and a
 * projection helper. applyCorrections moves the stored position through a datum correction grid
 * and a geoid model, then recomputes the grid coordinates. It also stores the projection and datum
 * in fields that toXml later uses to refresh the base station and to write its horizontal
 * distance. The same dateFormat instance both parses and formats the time element.
 */
package app.gpx;

import app.maps.util.ParcelUtils;

import app.menu.CoordinateHelper;

import xmldoc.LayerItem;

import app.layers.DatumCorrection;
import app.layers.GeoSettings;
import app.layers.GeoidGrid;
import app.layers.LatLonToUtm;
import app.layers.MeshTileManager;

import app.math.VectorMath;

import app.ui3.MultiCallbackHandler;

import util.NumberParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.gnss.GnssDataParser;
import app.gnss.NavState;

/**
 * Waypoint record whose public fields are written directly by the parsers and loggers and read
 * back by toXml; ele is height above the geoid, and ele + geoidHeight is the ellipsoidal height.
 */
public final class Waypoint2 extends LayerItem {

	/**
	 * Label stored in geoidSystem by loadFromRecord whenever the record carries the datum flag or
	 * a local geoid value was applied.
	 */
	public static final String GEOID_DEFAULT = GeoidGrid.version;
	
	/**
	 * Projected coordinates; summaryLine treats both being exactly zero as "no grid" and falls
	 * back to lat/lon.
	 */
	public double gridX, gridY;
	/**
	 * 0 = Degree, 1 = DMS, 2 = UTM, 3 = any other type string, as derived in fromXml; 0 also
	 * suppresses the whole coordinate_transform element in toXml.
	 */
	public short coordTransformType;
	public short transformCode;
	public double lat, lon, ele, geoidHeight;
	/**
	 * Defaults to the moment of construction, so a waypoint read without a time element keeps that
	 * instant.
	 */
	public Date time = new Date();
	public byte satellites;	
	public float hdop, vdop, pdop;
	public String name = "";
	public String comment = "";
	public String fixType = "";
	public short epochs;
	public float epochInterval = 0.0F;
	public float satMinEle = 0.0F;
	public String startTime = "";
	public String endTime = "";
	public double stddevDistanceMeter;
	public double stddevHeightMeter;
	public double lastHacc;
	public double lastVacc;
	public String fixMode = "";
	public boolean tiltCorrection;
	public double tiltAntHeight;
	public double antennaHeightNote;
	public double antennaHeightConst;
	public double antennaHeightMesure;
	public int group = 0;
	public short index = 0;
	public String antennaType = "";
	public String geoidSystem = "";
	/**
	 * applyCorrections looks for the substring "JGD2011" here to decide whether a datum correction
	 * is still needed.
	 */
	public String coordGeneration = "Unknown";
	public String utmZone = "";
	public String carrierWaveSats = "";
	public String signals = "";
	/**
	 * Created lazily by fromXml when a b:baseStation element exists; a non-null value makes toXml
	 * write the baseline vector and base description.
	 */
	public NavState baseStation = null;
	public String receiverName = "";
	public String receiverSerial = "";
	public String antennaSerial = "";
	public int pointNumber = 0;
	/** UTC seconds of the day of the fix, set by the loggers before writing. */
	public int secondsOfDay = 0;
	/**
	 * The Z-pattern offset formats as "+0900" style text, with no colon.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());
	
	/**
	 * Both stay null until applyCorrections assigns them; toXml passes them to baseStation.update.
	 */
	public CoordinateHelper projection = null;
	public MeshTileManager datum = null;
	
	/**
	 * On Windows the offset pattern becomes XXX, giving "+09:00" style offsets, so files written
	 * there differ in offset text from other platforms.
	 */
	public Waypoint2() {
		String osname = System.getProperty("os.name");
		if(osname.startsWith("Windows")) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
		}
	}

	/**
	 * A null element leaves every field untouched; a malformed time string makes dateFormat.parse
	 * throw ParseException, and fields assigned before that point keep their new values.
	 */
	@Override
	public final void fromXml(Element element) throws ParseException {
		if(element == null) return;
		lat = NumberParser.parseDouble(element.getAttribute("lat"));
		lon = NumberParser.parseDouble(element.getAttribute("lon"));
		ele = NumberParser.parseDouble(getElementText(element, "ele"));
		String timeStr = getElementText(element, "time");
		// An empty time element leaves the current time value in place instead of parsing an empty
		// string.
		if(!timeStr.equals("")) time = dateFormat.parse(timeStr);
		geoidHeight = NumberParser.parseDouble(getElementText(element, "geoidheight"));
		name = getElementText(element, "name");
		comment = getElementText(element, "cmt");
		fixType = getElementText(element, "fix");
		satellites = (byte)NumberParser.parseInt(getElementText(element, "sat"));
		hdop = (float)NumberParser.parseDouble(getElementText(element, "hdop"));
		vdop = (float)NumberParser.parseDouble(getElementText(element, "vdop"));
		pdop = (float)NumberParser.parseDouble(getElementText(element, "pdop"));
		// Every field below is read only when an extensions child exists; otherwise each keeps its
		// current value.
		Element gnavi = findChildElement(element, "extensions");
		if(gnavi != null) {
			pointNumber = NumberParser.parseInt(getElementText(gnavi, "b:pointNumber"));
			coordGeneration = getElementText(gnavi, "b:coordGenaration");
			Element measElem = findChildElement(gnavi, "b:measurement");
			if(measElem != null) {
				geoidSystem = getElementText(measElem, "b:geoidSystem");
				startTime = getElementText(measElem, "b:starttime");
				endTime = getElementText(measElem, "b:endtime");
				epochs = NumberParser.parseShort(getElementText(measElem, "b:epochs"));
				epochInterval = NumberParser.parseFloat(getElementText(measElem, "b:epochInterval"));
				satMinEle = NumberParser.parseFloat(getElementText(measElem, "b:satMinEle"));
				stddevDistanceMeter = NumberParser.parseDouble(getElementText(measElem, "b:stddevDistanceMeter"));
				stddevHeightMeter = NumberParser.parseDouble(getElementText(measElem, "b:stddevHeightMeter"));
				lastHacc = NumberParser.parseDouble(getElementText(measElem, "b:lastHacc"));
				lastVacc = NumberParser.parseDouble(getElementText(measElem, "b:lastVacc"));
				fixMode = getElementText(measElem, "b:fixMode");
				String correctionBool = getElementText(measElem, "b:enableTiltCorrection");
				// The literal "true" gives true; any other text is parsed as an integer, so for
				// example "1" gives true and "0" gives false.
				tiltCorrection = correctionBool.equals("true") ? true : NumberParser.parseInt(correctionBool) > 0;
				tiltAntHeight = NumberParser.parseDouble(getElementText(measElem, "b:tiltAntHeight"));
				antennaHeightNote = NumberParser.parseDouble(getElementText(measElem, "b:antennaHeightNote"));
				antennaHeightConst = NumberParser.parseDouble(getElementText(measElem, "b:antennaHeightConst"));
				antennaHeightMesure = NumberParser.parseDouble(getElementText(measElem, "b:antennaHeightMesure"));
				String antTypeVal = getElementText(measElem, "b:antennaType");
				antennaType = antTypeVal;
				carrierWaveSats = getElementText(measElem, "b:carrierWaveSats");
				signals = getElementText(measElem, "b:signals");
				// Keeps the two strings consistent: with signals "GB" and carrierWaveSats "G:12",
				// carrierWaveSats becomes "G:12B:0".
				if(signals.indexOf('B') >= 0 && carrierWaveSats.indexOf('B') == -1) carrierWaveSats += "B:0";
				receiverName = getElementText(measElem, "b:receiverName");
				receiverSerial = getElementText(measElem, "b:receiverSerial");
				antennaSerial = getElementText(measElem, "b:antennaSerial");
				group = NumberParser.parseInt(getElementText(measElem, "b:group"));
				index = NumberParser.parseShort(getElementText(measElem, "b:index"));
				Element baseElem = findChildElement(measElem, "b:baseStation");
				if(baseElem != null) {
					// An existing base object is reused, so calling fromXml again overwrites the
					// same NavState in place.
					if(baseStation == null) baseStation = new NavState();
					NavState base = baseStation;
					double[] ecef = base.ecef;
					ecef[0] = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:ecefX"));
					ecef[1] = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:ecefY"));
					ecef[2] = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:ecefZ"));
					base.setAntennaHeight(NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:antennaHeight")));
					base.host = ParcelUtils.getFirstElementText(baseElem, "b:host");
					base.mountPoint = ParcelUtils.getFirstElementText(baseElem, "b:mountPoint");
					// Masked to the low eight bits before narrowing, so a value such as 300 is
					// stored as 44.
					base.definedCoordinateType = (byte)(NumberParser.parseInt(ParcelUtils.getFirstElementText(baseElem, "b:definedCoordinateType")) & 0xff);
					// grid values are only present when the base station has a defined grid position
					NodeList gridNodes = baseElem.getElementsByTagName("b:x");
					// hasGrid, geoid and grid values are set only when a b:x element exists;
					// ecefXwA is optional even then, leaving the previous array contents when it
					// is absent.
					if(gridNodes != null && gridNodes.getLength() >= 1) {
						base.hasGrid = true;
						NodeList ecefNodes = baseElem.getElementsByTagName("b:ecefXwA");
						if(ecefNodes != null && ecefNodes.getLength() >= 1) {
							double[] ecefA = base.ecefWithAntenna;
							ecefA[0] = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:ecefXwA"));
							ecefA[1] = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:ecefYwA"));
							ecefA[2] = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:ecefZwA"));
						}
						base.geoidSystem = ParcelUtils.getFirstElementText(baseElem, "b:geoidSystem");
						base.geoid = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:geoid"));
						base.gridX = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:x"));
						base.gridY = NumberParser.parseDouble(ParcelUtils.getFirstElementText(baseElem, "b:y"));
						base.jgdSystem = NumberParser.parseInt(ParcelUtils.getFirstElementText(baseElem, "b:jgd_sys"));
					}
				}
			}
			Element transElem = findChildElement(gnavi, "b:coordinate_transform");
			if(transElem != null) {
				String typeStr = getElementText(transElem, "b:type");
				// Tests run in order, so a string containing both "Degree" and "UTM" maps to 0;
				// for example "UTM54S" maps to 2.
				coordTransformType = (short)(typeStr.indexOf("Degree") != -1 ? 0 : (typeStr.indexOf("DMS") != -1 ? 1 : (typeStr.indexOf("UTM") != -1 ? 2 : 3)));
				transformCode = CoordinateHelper.parseNumber(typeStr);
				// Drops the first three characters when "UTM" occurs anywhere in the string, so
				// "UTM54S" yields "54S".
				utmZone = typeStr.indexOf("UTM") != -1 ? typeStr.substring(3) : "";
				utmZone = NumberParser.normalize(utmZone).trim();
				gridX = 0.0; gridY = 0.0;
				// Grid x/y are read only for types 2 and 3; Degree and DMS waypoints keep gridX
				// and gridY at zero.
				if(coordTransformType != 1 && coordTransformType != 0) {
					gridX = NumberParser.parseDouble(getElementText(transElem, "b:x"));
					gridY = NumberParser.parseDouble(getElementText(transElem, "b:y"));
				}
			}
		}
	}
	
	
	/**
	 * Adds the geoid back to ele and removes the noted antenna height: ele 10.0, geoidHeight 36.5
	 * and antennaHeightNote 1.5 give 45.0.
	 */
	public final double ellipsoidHeight() {
		return ele + geoidHeight - antennaHeightNote;
	}

	/**
	 * Returns the text before the first space, or the whole name when there is no space; "ABC 123"
	 * gives "ABC".
	 */
	public final String receiverModel() {
		int space = receiverName.indexOf(" ");
		return space != -1 ? receiverName.substring(0, space) : receiverName;
	}
	
	/**
	 * A local geoid value is looked up only when the settings ask for the Japan geoid and the
	 * record lacks the datum flag. 999.0 marks "no local geoid", meaning the heights come from the
	 * record itself. prj.extra must be a GeoSettings, or the casts throw ClassCastException.
	 */
	public final void loadFromRecord(app.gnss.GnssDataParser gnss, CoordinateHelper prj) {
		boolean jgd = gnss.hasDatumFlag();
		double geoidHeight;
		if(((GeoSettings)prj.extra).useJapanGeoid && !jgd) {
			GeoidGrid grid = (GeoidGrid)prj.tertiary;
			// Without a grid the geoid becomes 0.0, which is not the 999.0 marker, so ele is then
			// the raw altitude.
			geoidHeight = grid != null ? grid.getGeoidHeight(gnss.latitude, gnss.longitude) : 0.0;
		} else geoidHeight = 999.0;
		lat = gnss.latitude;
		lon = gnss.longitude;
		if(geoidHeight != 999.0) {
			// For example, altitude 50.0 with a geoid of 37.0 gives ele 13.0; jgd is forced true
			// so geoidSystem becomes GEOID_DEFAULT below.
			ele = gnss.altitude - geoidHeight;
			this.geoidHeight = geoidHeight;
			jgd = true;
		} else {
			ele = gnss.ellipsoidHeight;
			// geoidHeight is the record's altitude minus its ellipsoidHeight value, which is
			// stored in ele.
			this.geoidHeight = gnss.altitude - ele;
		}
		time.setTime(gnss.fixTimeMillis);
		fixType = gnss.getPositionMode();
		satellites = (byte)gnss.satellitesUsed;
		hdop = gnss.hdop;
		vdop = gnss.vdop;
		pdop = gnss.pdop;
		GeoSettings settings = (GeoSettings)prj.extra;
		coordTransformType = (short)settings.latLonUnit;
		transformCode = (short)settings.getJUnitValue();
		utmZone = "";
		gridX = 0;
		gridY = 0;
		// Grid values are computed only when latLonUnit is nonzero; otherwise gridX, gridY and
		// utmZone stay cleared from the lines above.
		if(((GeoSettings)prj.extra).latLonUnit != 0) {
			MultiCallbackHandler d = prj.computeCoordinates(gnss.latitude, gnss.longitude);
			gridX = NumberParser.parseDouble((String)d.payload);
			gridY = NumberParser.parseDouble((String)d.holder);
			LatLonToUtm utm = (LatLonToUtm)prj.primary;
			// %C upper-cases the band, so zone 54 with band 's' becomes "54S".
			utmZone = utm != null ? String.format("%d%C", utm.zone, utm.band) : "";
		}
		geoidSystem = !jgd ? "EGM96" : GEOID_DEFAULT;
		lastHacc = gnss.horizontalAccuracy;
		lastVacc = gnss.verticalAccuracy;
		fixMode = GnssDataParser.describeFixFlags(gnss.fixFlags);
		coordGeneration = gnss.getDatumName();	
	}

	/**
	 * Returns 0 after replacing lat, lon, ele, geoidHeight, the grid values and the transform
	 * codes. Otherwise it returns a bitmask and leaves those fields unchanged, though
	 * coordGeneration may already read "JGD2011_R" and projection and datum are stored either way.
	 * A zero return can also leave those fields unchanged when a JPN type skips the coordinate
	 * computation.
	 */
	public final int applyCorrections(CoordinateHelper prj, MeshTileManager datum) {

		this.projection = prj;
		this.datum = datum;

		double lat2, lon2, h, prjHeight;
		MultiCallbackHandler d = null;
		int ret = 0;
		lat2 = lat;
		lon2 = lon;
		// Working ellipsoidal height, without the antenna offset that ellipsoidHeight removes.
		h = geoidHeight + ele;
		
		int flag;
		prjHeight = geoidHeight;
		// The substring match also finds "JGD2011_R", so a second call skips the grid lookup and
		// cannot apply the shift twice.
		if(coordGeneration.indexOf("JGD2011") == -1) {
			// The break jumps past the 0x80 flag, which is set only when there is no datum or
			// lookupPoint returns false.
			confirm: {
				flag = 0;
				DatumCorrection grid = new DatumCorrection();
				// The lookup is keyed by the fix time in milliseconds as well as the position.
				if(this.datum != null && this.datum.lookupPoint(lat2, lon2, time.getTime(), grid)) {
					lat2 = grid.correctLatitude(lat2);
					lon2 = grid.correctLongitude(lon2);
					h -= grid.heightOffset / 100000.0;
					coordGeneration = "JGD2011_R"; // correction applied
					flag = 1;
					break confirm;
				}
				ret |= 0x80; // could not confirm datum
			}
		} else flag = 0;
		
		// The geoid is recomputed when a correction was just applied or the stored geoid is not
		// GSIGEO; otherwise prjHeight keeps the stored geoidHeight.
		if(flag != 0 || geoidSystem.indexOf("GSIGEO") == -1) {
			if(projection != null) {
				prjHeight = projection.getGeoidHeight(lat2, lon2);
				// A geoid value of exactly zero is treated the same as no projection.
				if(prjHeight == 0) ret |= 0x100; // geoid height unavailable
			} else ret |= 0x100;
		}
		
		// When no correction was applied and the formatted type contains "JPN", d stays null, so
		// the method returns early below.
		if(flag == 0 && CoordinateHelper.formatCoordinate(utmZone, coordTransformType, transformCode).indexOf("JPN") != -1) {
			// JPN coordinate types are left unchanged
		} else if(projection == null || ret != 0) ret |= 0x200; else d = projection.computeCoordinates(lat2, lon2);
		
		if(ret != 0 || d == null) return ret;
	
		lat = lat2; lon = lon2;
		geoidHeight = prjHeight;
		// Rebuilds ele from the corrected ellipsoidal height: h 50.0 and prjHeight 36.0 give ele
		// 14.0.
		ele = h - geoidHeight;
		
		gridX = NumberParser.parseDouble((String)d.payload);
		gridY = NumberParser.parseDouble((String)d.holder);
		// The transform codes are taken from the projection's current settings, so the written
		// type follows the projection rather than the values read from the file.
		GeoSettings settings = (GeoSettings)projection.extra;
		coordTransformType = (short)settings.latLonUnit;
		transformCode = (short)settings.getJUnitValue();
		return 0;
	}

	/**
	 * Takes characters 11 to 18 of the formatted time, which is the HH:mm:ss part of both date
	 * patterns.
	 */
	public final String summaryLine() {
		double x = gridX, y = gridY;
		if(x == 0 && y == 0) {
			x = lat;
			y = lon;
		}
		return String.format("%s %s %.4f %.4f", 
				time != null ? dateFormat.format(time).substring(11, 19) : "",
				name, x, y);
	}

	/**
	 * l is the indentation prefix for the child lines; the opening wpt tag itself gets no prefix.
	 * Each nested level appends one tab, and each closing level strips one, so the prefix must
	 * shrink exactly as often as it grows.
	 */
	public final String toXml(String l) {
		long t = time.getTime();
		StringBuilder ret = new StringBuilder();
		ret.append("<wpt lat=\"" + lat + "\" lon=\"" + lon + "\">\r\n");
		l += "\t";
		ret.append(l + "<ele>");
		ret.append(String.format("%.4f", ele)).append("</ele>\r\n");
		ret.append(l + "<time>");
		ret.append(dateFormat.format(time).toString()).append("</time>\r\n");
		ret.append(l + "<geoidheight>");
		ret.append(String.format("%.4f", geoidHeight)).append("</geoidheight>\r\n");
		ret.append(l + "<name>");
		ret.append(ParcelUtils.escapeXml(name)).append("</name>\r\n");
		ret.append(l + "<cmt>");
		ret.append(ParcelUtils.escapeXml(comment)).append("</cmt>\r\n");
		ret.append(l + "<fix>");
		ret.append(fixType).append("</fix>\r\n");
		ret.append(l + "<sat>");
		ret.append(satellites).append("</sat>\r\n");
		ret.append(l + "<hdop>");
		ret.append(hdop).append("</hdop>\r\n");
		ret.append(l + "<vdop>");
		ret.append(vdop).append("</vdop>\r\n");
		ret.append(l + "<pdop>");
		ret.append(pdop).append("</pdop>\r\n");
		ret.append(l + "<extensions>\r\n");
		l += "\t";
		// A zero point number is omitted, and fromXml then reads whatever NumberParser gives for
		// the missing element.
		if(pointNumber != 0) ret.append(l + "<b:pointNumber>").append(pointNumber).append("</b:pointNumber>\r\n");
		ret.append(l + "<b:coordGenaration>").append(coordGeneration).append("</b:coordGenaration>\r\n");
		if(coordTransformType != 0) {
			ret.append(l + "<b:coordinate_transform>\r\n");
			l += "\t";
			ret.append(l + "<b:type>").append(CoordinateHelper.formatCoordinate(utmZone, coordTransformType, transformCode));
			ret.append("</b:type>\r\n");
			// DMS writes lat/lon strings; UTM and other types write the grid x/y values that
			// fromXml reads back.
			if(coordTransformType == 1) {
				ret.append(l + "<b:lat>").append(CoordinateHelper.toDmsString(lat)).append("</b:lat>\r\n");
				ret.append(l + "<b:lon>").append(CoordinateHelper.toDmsString(lon)).append("</b:lon>\r\n");
			} else if(coordTransformType != 0) {
				ret.append(l + "<b:x>").append(String.format("%.4f", gridX)).append("</b:x>\r\n");
				ret.append(l + "<b:y>").append(String.format("%.4f", gridY)).append("</b:y>\r\n");
				// The distance is written only after applyCorrections has set projection; update
				// runs at this waypoint's time first, so the base grid position is current. For
				// example, dx 3 and dy 4 give "5.000".
				if(baseStation != null && projection != null) {
					baseStation.update(projection, datum, t);
					double distLine = Math.sqrt((gridX - baseStation.gridX) * (gridX - baseStation.gridX) + (gridY - baseStation.gridY) * (gridY - baseStation.gridY));
					ret.append(l + "<b:s>").append(String.format("%.3f", distLine)).append("</b:s>\r\n");
				}
			}
			// Strips the tab added for the transform's children before closing it.
			l = l.substring(0, l.length() - 1);
			ret.append(l + "</b:coordinate_transform>\r\n");
		}
		ret.append(l + "<b:measurement>\r\n");
		l += "\t";
		ret.append(l + "<b:geoidSystem>").append(geoidSystem).append("</b:geoidSystem>\r\n");
		ret.append(l + "<b:starttime>").append(startTime).append("</b:starttime>\r\n");
		ret.append(l + "<b:endtime>").append(endTime).append("</b:endtime>\r\n");
		ret.append(l + "<b:epochs>").append(epochs).append("</b:epochs>\r\n");
		ret.append(l + "<b:epochInterval>").append(epochInterval).append("</b:epochInterval>\r\n");
		ret.append(l + "<b:satMinEle>").append(satMinEle).append("</b:satMinEle>\r\n");
		ret.append(l + "<b:stddevDistanceMeter>").append(stddevDistanceMeter).append("</b:stddevDistanceMeter>\r\n");
		ret.append(l + "<b:stddevHeightMeter>").append(stddevHeightMeter).append("</b:stddevHeightMeter>\r\n");
		ret.append(l + "<b:lastHacc>").append((float)lastHacc).append("</b:lastHacc>\r\n");
		ret.append(l + "<b:lastVacc>").append((float)lastVacc).append("</b:lastVacc>\r\n");
		ret.append(l + "<b:fixMode>").append(fixMode).append("</b:fixMode>\r\n");
		ret.append(l + "<b:enableTiltCorrection>").append(tiltCorrection).append("</b:enableTiltCorrection>\r\n");
		ret.append(l + "<b:tiltAntHeight>").append(String.format("%.3f", tiltAntHeight)).append("</b:tiltAntHeight>\r\n");
		ret.append(l + "<b:antennaHeightNote>").append(String.format("%.3f", antennaHeightNote)).append("</b:antennaHeightNote>\r\n");
		ret.append(l + "<b:antennaHeightConst>").append(String.format("%.3f", antennaHeightConst)).append("</b:antennaHeightConst>\r\n");
		ret.append(l + "<b:antennaHeightMesure>").append(String.format("%.3f", antennaHeightMesure)).append("</b:antennaHeightMesure>\r\n");
		ret.append(l + "<b:group>").append(group).append("</b:group>\r\n");
		ret.append(l + "<b:index>").append(index).append("</b:index>\r\n");
		// Values of one character or less are omitted, so fromXml then reads the element as
		// missing.
		if(carrierWaveSats.length() > 1) ret.append(l + "<b:carrierWaveSats>").append(carrierWaveSats).append("</b:carrierWaveSats>\r\n");
		if(signals.length() > 1) ret.append(l + "<b:signals>").append(signals).append("</b:signals>\r\n");
		if(receiverName.length() > 0) ret.append(l + "<b:receiverName>").append(ParcelUtils.escapeXml(receiverName)).append("</b:receiverName>\r\n");
		if(receiverSerial.length() > 0) ret.append(l + "<b:receiverSerial>").append(ParcelUtils.escapeXml(receiverSerial)).append("</b:receiverSerial>\r\n");
		if(antennaSerial.length() > 0) ret.append(l + "<b:antennaSerial>").append(ParcelUtils.escapeXml(antennaSerial)).append("</b:antennaSerial>\r\n");
		if(antennaType.length() > 0) ret.append(l + "<b:antennaType>").append(antennaType).append("</b:antennaType>\r\n");
		// update runs again here, even if it already ran for the distance above, because this path
		// also runs when projection is null.
		if(baseStation != null) {
			baseStation.update(projection, datum, t);
			// ellipsoidal
			double llh[] = new double[] { lat, lon, ellipsoidHeight() };
			double xyz[] = new double[] { 0, 0, 0 };
			VectorMath.geodeticToEcef(llh, xyz);
			double uvw[] = baseStation.ecefWithAntenna;
			// uvw is the base's own ecefWithAntenna array, so this conversion overwrites any
			// values loaded from b:ecefXwA with ones derived from base.geodetic.
			VectorMath.geodeticToEcef(baseStation.geodetic, uvw);
			ret.append(l + "<b:vectorX>").append(String.format("%.4f", xyz[0] - uvw[0])).append("</b:vectorX>\r\n");
			ret.append(l + "<b:vectorY>").append(String.format("%.4f", xyz[1] - uvw[1])).append("</b:vectorY>\r\n");
			ret.append(l + "<b:vectorZ>").append(String.format("%.4f", xyz[2] - uvw[2])).append("</b:vectorZ>\r\n");
			// base station description
			NavState base = baseStation;
			StringBuilder profile = new StringBuilder();
			profile.append(l + "<b:baseStation>\n");
			String l2 = l + "\t";
			profile.append(l2 + "<b:host>").append(base.host).append("</b:host>\r\n");
			profile.append(l2 + "<b:mountPoint>").append(base.mountPoint).append("</b:mountPoint>\r\n");
			profile.append(l2 + "<b:definedCoordinateType>").append(base.definedCoordinateType).append("</b:definedCoordinateType>\r\n");
			double[] ecef = base.ecef;
			profile.append(l2 + "<b:ecefX>").append(String.format("%.6f", ecef[0])).append("</b:ecefX>\r\n");
			profile.append(l2 + "<b:ecefY>").append(String.format("%.6f", ecef[1])).append("</b:ecefY>\r\n");
			profile.append(l2 + "<b:ecefZ>").append(String.format("%.6f", ecef[2])).append("</b:ecefZ>\r\n");
			profile.append(l2 + "<b:antennaHeight>").append(String.format("%.4f", base.antennaHeight)).append("</b:antennaHeight>\r\n");
			// Position-with-antenna, geoid and grid details are written only for bases that had a
			// b:x element or were otherwise marked hasGrid.
			if(base.hasGrid) {
				double[] geo = base.geodetic;
				double[] ecefA = base.ecefWithAntenna;
				VectorMath.geodeticToEcef(geo, ecefA);
				profile.append(l2 + "<b:ecefXwA>").append(String.format("%.4f", ecefA[0])).append("</b:ecefXwA>\r\n");
				profile.append(l2 + "<b:ecefYwA>").append(String.format("%.4f", ecefA[1])).append("</b:ecefYwA>\r\n");
				profile.append(l2 + "<b:ecefZwA>").append(String.format("%.4f", ecefA[2])).append("</b:ecefZwA>\r\n");
				profile.append(l2 + "<b:lat>").append(CoordinateHelper.toDmsString(geo[0])).append("</b:lat>\r\n");
				profile.append(l2 + "<b:lon>").append(CoordinateHelper.toDmsString(geo[1])).append("</b:lon>\r\n");
				profile.append(l2 + "<b:ellipsoidHeightwA>").append(String.format("%.4f", geo[2])).append("</b:ellipsoidHeightwA>\r\n");
				profile.append(l2 + "<b:geoidSystem>").append(base.geoidSystem).append("</b:geoidSystem>\r\n");
				profile.append(l2 + "<b:geoid>").append(String.format("%.4f", base.geoid)).append("</b:geoid>\r\n");
				// Base height above the geoid, from its ellipsoidal height with antenna minus its
				// geoid value.
				profile.append(l2 + "<b:elewA>").append(String.format("%.4f", geo[2] - base.geoid)).append("</b:elewA>\r\n");
				profile.append(l2 + "<b:x>").append(String.format("%.4f", base.gridX)).append("</b:x>\r\n");
				profile.append(l2 + "<b:y>").append(String.format("%.4f", base.gridY)).append("</b:y>\r\n");
				profile.append(l2 + "<b:jgd_sys>").append(base.jgdSystem).append("</b:jgd_sys>\r\n");
			}
			// Removing one tab from l2 gives l, so the closing tag lines up with the opening one;
			// both use a bare "\n" ending.
			profile.append(l2.substring(0, l2.length() - 1) + "</b:baseStation>\n");
			ret.append(profile.toString());
		}
		// Unwinds the two remaining levels, measurement and then extensions, so the closing tags
		// match their openings.
		l = l.substring(0, l.length() - 1);
		ret.append(l + "</b:measurement>\r\n");
		l = l.substring(0, l.length() - 1);
		ret.append(l + "</extensions>\r\n");
		ret.append("</wpt>\n");
		return ret.toString();
    }
}
