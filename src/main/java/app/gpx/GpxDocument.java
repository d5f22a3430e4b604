package app.gpx;

import android.content.Context;

import util.NumberParser;

import app.gnss.NavState;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import jp.garmerix.jaltetor.madoca.R;

import app.layers.MeshTileManager;
import app.layers.PositionState;

import app.menu.CoordinateHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.maps.util.ParcelUtils;

import xmldoc.LayerItem;
import xmldoc.XmlItemList;

public final class GpxDocument extends XmlItemList<Waypoint2> {
	
	/**
	 * Created lazily by getSurvey; toXml reads this field directly, so a document whose survey was
	 * never requested or parsed writes no extensions block.
	 */
	public PositionState survey = null;
	/**
	 * Passed, together with metadata, to each waypoint's applyCorrections in toXml; both start as
	 * null.
	 */
	public CoordinateHelper copyright = null;
	public MeshTileManager metadata = null;
	
	{
		// Root element name, used by toXml both for the opening header and for the closing tag.
		rootName = "gpx";
	}
	
	public static String gpxHeader(Context context, String text) {
		// Fallbacks used when no Context is given, so the creator attribute then reads Field
		// Logger for Android No_context.
		String appVersion = "No_context";
		String appTitle = "Field Logger";
	
		if (context != null) {
			appVersion = NumberParser.getAppVersion(context);
			appTitle = context.getString(R.string.app_title);
		}

		// Returns only the start tag, with the GPX 1.1 default namespace, the b: prefix used by
		// the survey tags and a creator of the form title for Android version; the caller appends
		// the matching end tag.
		return new StringBuilder("<" + text + " xmlns=\"http://www.topografix.com/GPX/1/1\"" + " xmlns:b=\"http://www.vendor.example/waypoint_extension\" " + "creator=\"" + appTitle + " for Android ").append(appVersion).append("\" version=\"1.1\">\n").toString();
	}
	
	@Override
	public final String getTagName() {
		return "wpt";
	}
	
	@Override
	public final LayerItem createItem() {
		return new Waypoint2();
	}
	
	@Override
	public final Element parse(InputSource source) throws IOException, ParseException, ParserConfigurationException, SAXException {
		// The base parse yields the root element; when it is null, no survey fields are touched.
		Element element = super.parse(source);
		PositionState position = null;
		NodeList nodeList = null;
		
		if (element != null) {
			Element survey = null;
			// getElementsByTagName searches all descendants in document order, and only the first
			// match is examined.
			nodeList = element.getElementsByTagName("extensions");
			
			if (nodeList != null && nodeList.getLength() >= 1) {
				survey = (Element) nodeList.item(0);
			}
			
			// The block is accepted only if that first match is a direct child of the root, so an
			// extensions element inside an earlier waypoint causes the survey to be skipped.
			if (survey != null && survey.getParentNode() == element) {
				// getSurvey runs before the fields are filled, so any value it seeds from the
				// first waypoint is then replaced through setLatitude with the file's
				// refAntennaHeight.
				position = getSurvey();
				position.enabled = true;
				position.title = ParcelUtils.getFirstElementText(survey, "b:workerName");
				position.subtitle = ParcelUtils.getFirstElementText(survey, "b:sessionName");
				position.type = ParcelUtils.getFirstElementText(survey, "b:rtkType");
				position.mode = ParcelUtils.getFirstElementText(survey, "b:rtkAnalysisMode");
				position.count = NumberParser.parseInt(ParcelUtils.getFirstElementText(survey, "b:startPosNumber"));
				position.unit = ParcelUtils.getFirstElementText(survey, "b:roverReceiverName");
				position.source = ParcelUtils.getFirstElementText(survey, "b:roverReceiverNum");
				position.label = ParcelUtils.getFirstElementText(survey, "b:roverAntenna");
				position.code = ParcelUtils.getFirstElementText(survey, "b:refPosNumber");
				position.prefix = ParcelUtils.getFirstElementText(survey, "b:refPosName");
				position.suffix = ParcelUtils.getFirstElementText(survey, "b:refReceiverName");
				position.tag = ParcelUtils.getFirstElementText(survey, "b:refReceiverNum");
				position.note = ParcelUtils.getFirstElementText(survey, "b:refAntenna");
				// Tag names and fields do not line up by name: refAntennaHeight goes through
				// setLatitude, refAntennaHeightMesure into longitude, refAntennaConst into
				// altitude, and toXml writes them back under the same tags.
				position.setLatitude(NumberParser.parseDouble(ParcelUtils.getFirstElementText(survey, "b:refAntennaHeight")), true);
				position.longitude = NumberParser.parseDouble(ParcelUtils.getFirstElementText(survey, "b:refAntennaHeightMesure"));
				position.altitude = NumberParser.parseDouble(ParcelUtils.getFirstElementText(survey, "b:refAntennaConst"));
				position.description = ParcelUtils.getFirstElementText(survey, "b:refAntennaType");
				position.quality = NumberParser.parseIntOrZero(ParcelUtils.getFirstElementText(survey, "b:refMinEle"));
				position.accuracy = NumberParser.parseFloat(ParcelUtils.getFirstElementText(survey, "b:refDataInterval"));
				position.normalizeQuality();
			}
			
			String versionTag = element.getAttribute("creator");
			int index = versionTag.indexOf("for Android ");
			
			if (index > 0) {
				versionTag.substring(index + 12);
			}
		}
		
		return null;
	}
	
	public final PositionState getSurvey() {
		// The first call builds the survey with empty strings, type GNSS, zero numbers and enabled
		// and visible off, and links it back to this document through layers; later calls return
		// that same object.
		if (survey == null) {
			PositionState newSurvey = new PositionState();
			newSurvey.title = "";
			newSurvey.subtitle = "";
			newSurvey.type = "GNSS";
			newSurvey.count = 0;
			newSurvey.mode = "";
			newSurvey.unit = "";
			newSurvey.source = "";
			newSurvey.label = "";
			newSurvey.code = "";
			newSurvey.prefix = "";
			newSurvey.suffix = "";
			newSurvey.tag = "";
			newSurvey.note = "";
			newSurvey.accuracy = 0;
			newSurvey.quality = 0;
			newSurvey.latitude = 0;
			newSurvey.longitude = 0;
			newSurvey.altitude = 0;
			newSurvey.description = "";
			newSurvey.enabled = false;
			newSurvey.visible = false;
			newSurvey.layers = this;
			survey = newSurvey;
		}
		
		// Checked on every call: while latitude is exactly 0 and the first waypoint has a base
		// station, its antennaHeight is copied in, e.g. 1.2 there gives setLatitude(1.2, true). A
		// nonzero latitude is left alone.
		if (size() > 0 && ((Waypoint2) get(0)).baseStation != null && survey.latitude == 0) {
			survey.setLatitude(((Waypoint2) get(0)).baseStation.antennaHeight, true);
		}
		
		return survey;
	}
	
	public final boolean samePositions(NavState position) {
		// Starts true, so an empty list, or one where the given position and every base station
		// are null, counts as the same.
		boolean result = true;
		int i = 0;
		
		while (i < size()) {
			NavState baseStation = ((Waypoint2) get(i)).baseStation;
			
			if (baseStation != null && position != null) {
				// Coordinates are scaled by 1e6 and truncated toward zero before comparing, so
				// 35.6812345 and 35.6812349 both become 35681234, and -0.0000005 and 0.0000005
				// both become 0.
				long latitudeE6 = (long)(baseStation.geodetic[0] * 1000000.0);
				long longitudeE6 = (long)(baseStation.geodetic[1] * 1000000.0);
				long altitudeE6 = (long)(baseStation.geodetic[2] * 1000000.0);
				
				if (latitudeE6 != (long)(position.geodetic[0] * 1000000.0) || longitudeE6 != (long)(position.geodetic[1] * 1000000.0) || altitudeE6 != (long)(position.geodetic[2] * 1000000.0)) {
					result = false;
					break;
				}
			} else if (position == null && baseStation != null) {
				result = false;
				break;
			} else if (position != null && baseStation == null) {
				result = false;
				break;
			}
			
			i++;
		}
		
		return result;
	}
	
	public final void loadFile(String fileName, boolean append) throws IOException, ParseException, ParserConfigurationException, SAXException {
		
		// With append false the list is emptied first; an empty name then loads nothing, so
		// loadFile("", false) only clears. A null name throws NullPointerException at equals.
		if (!append) {
			clear();
		}
		
		if (!fileName.equals("")) {
			load(fileName);
		}
	}
	
	public final String toXml(Context context) {
		StringBuilder surveyXml = new StringBuilder("<?xml version='1.0' encoding='utf-8' ?>\n");
		surveyXml.append(gpxHeader(context, rootName));
		StringBuilder surveyStringBuilder;
		
		// Written only when a survey exists and its session name (subtitle) is non-empty; a survey
		// with other fields set but no session name is left out of the output.
		if (survey != null && !survey.subtitle.equals("")) {
			surveyXml.append("<extensions>\r\n");
			PositionState position2 = survey;
			surveyStringBuilder = new StringBuilder("\t<b:surveyDocument>\n");
			surveyStringBuilder.append("\t\t<b:workerName>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.title));
			surveyStringBuilder.append("</b:workerName>\r\n");
			surveyStringBuilder.append("\t\t<b:sessionName>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.subtitle));
			surveyStringBuilder.append("</b:sessionName>\r\n");
			surveyStringBuilder.append("\t\t<b:rtkType>");
			surveyStringBuilder.append(position2.type);
			surveyStringBuilder.append("</b:rtkType>\r\n");
			surveyStringBuilder.append("\t\t<b:rtkAnalysisMode>");
			surveyStringBuilder.append(position2.mode);
			surveyStringBuilder.append("</b:rtkAnalysisMode>\r\n");
			surveyStringBuilder.append("\t\t<b:roverReceiverName>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.unit));
			surveyStringBuilder.append("</b:roverReceiverName>\r\n");
			surveyStringBuilder.append("\t\t<b:roverReceiverNum>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.source));
			surveyStringBuilder.append("</b:roverReceiverNum>\r\n");
			surveyStringBuilder.append("\t\t<b:roverAntenna>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.label));
			surveyStringBuilder.append("</b:roverAntenna>\r\n");
			surveyStringBuilder.append("\t\t<b:startPosNumber>");
			surveyStringBuilder.append(position2.count);
			surveyStringBuilder.append("</b:startPosNumber>\r\n");
			surveyStringBuilder.append("\t\t<b:refPosNumber>");
			surveyStringBuilder.append(position2.code);
			surveyStringBuilder.append("</b:refPosNumber>\r\n");
			surveyStringBuilder.append("\t\t<b:refPosName>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.prefix));
			surveyStringBuilder.append("</b:refPosName>\r\n");
			surveyStringBuilder.append("\t\t<b:refReceiverName>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.suffix));
			surveyStringBuilder.append("</b:refReceiverName>\r\n");
			surveyStringBuilder.append("\t\t<b:refReceiverNum>");
			surveyStringBuilder.append(position2.tag);
			surveyStringBuilder.append("</b:refReceiverNum>\r\n");
			surveyStringBuilder.append("\t\t<b:refAntenna>");
			surveyStringBuilder.append(ParcelUtils.escapeXml(position2.note));
			surveyStringBuilder.append("</b:refAntenna>\r\n");
			surveyStringBuilder.append("\t\t<b:refAntennaHeight>");
			Object[] objectArray1 = new Object[1];
			objectArray1[0] = position2.latitude;
			// Locale.US keeps a dot as decimal separator whatever the device locale; %.3f rounds
			// to three places, e.g. 1.5 becomes 1.500 and 1.23456 becomes 1.235.
			surveyStringBuilder.append(String.format(Locale.US, "%.3f", objectArray1));
			surveyStringBuilder.append("</b:refAntennaHeight>\r\n");
			surveyStringBuilder.append("\t\t<b:refAntennaHeightMesure>");
			Object[] objectArray2 = new Object[1];
			objectArray2[0] = position2.longitude;
			surveyStringBuilder.append(String.format(Locale.US, "%.3f", objectArray2));
			surveyStringBuilder.append("</b:refAntennaHeightMesure>\r\n");
			surveyStringBuilder.append("\t\t<b:refAntennaConst>");
			Object[] objectArray3 = new Object[1];
			objectArray3[0] = position2.altitude;
			surveyStringBuilder.append(String.format(Locale.US, "%.3f", objectArray3));
			surveyStringBuilder.append("</b:refAntennaConst>\r\n");
			surveyStringBuilder.append("\t\t<b:refAntennaType>");
			surveyStringBuilder.append(position2.description);
			surveyStringBuilder.append("</b:refAntennaType>\r\n");
			
			// refMinEle and refDataInterval are written only when above 0, so a zero value leaves
			// the tag out and a later parse finds it missing.
			if (position2.quality > 0) {
				surveyStringBuilder.append("\t\t<b:refMinEle>");
				surveyStringBuilder.append(position2.quality);
				surveyStringBuilder.append("</b:refMinEle>\r\n");
			}
			
			if (position2.accuracy > 0) {
				surveyStringBuilder.append("\t\t<b:refDataInterval>");
				Object[] objectArray4 = new Object[1];
				objectArray4[0] = Float.valueOf(position2.accuracy);
				surveyStringBuilder.append(String.format(Locale.US, "%.3f", objectArray4));
				surveyStringBuilder.append("</b:refDataInterval>\r\n");
			}
			
			// substring(0, 1) of two tabs is one tab, so the closing survey tag sits at the same
			// indent as its opening tag.
			String indent = "\t\t".substring(0, 1);
			StringBuilder gpxEndBuilder = surveyStringBuilder.append(indent + "</b:surveyDocument>\n");
			String endTag = gpxEndBuilder.toString();
			surveyXml.append(endTag);
			surveyXml.append("</extensions>\r\n");
		}
		
		for (int i = 0; i < size(); i++) {
			((Waypoint2) get(i)).applyCorrections(copyright, metadata);
			surveyXml.append(((Waypoint2) get(i)).toXml("\t"));
		}
		
		surveyXml.append("</" + rootName + ">\n");
		return surveyXml.toString();
	}
}
