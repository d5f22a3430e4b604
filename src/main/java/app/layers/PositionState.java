package app.layers;

import app.gpx.GpxDocument;
import app.gpx.Waypoint2;

public final class PositionState {
	public boolean enabled;
	public boolean visible;
	public GpxDocument layers;
	public String type;
	public String source;
	public String mode;
	public String tag;
	public String code;
	public int count;
	public String label;
	public String title;
	public String subtitle;
	public String description;
	public String suffix;
	public String prefix;
	public double latitude;
	public double longitude;
	public double altitude;
	public float accuracy;
	public short quality;
	public String note;
	public String unit;

	/**
	 * latitude holds the reference antenna height. With flag false, every layer's base station
	 * also receives it as its antenna height. Every layer is cast to Waypoint2.
	 */
	public final void setLatitude(double value, boolean flag) {
		this.latitude = value;
		if(!flag) {
			for (int i = 0; i < this.layers.size(); i++) {
				if (((Waypoint2) this.layers.get(i)).baseStation != null) {
					((Waypoint2) this.layers.get(i)).baseStation.setAntennaHeight(value);
				}
			}
		}
	}

	/**
	 * GNSS positions carry no quality or accuracy. Other types get 15 and 1.0 only where the value
	 * is still zero.
	 */
	public final void normalizeQuality() {
		if(this.type.equals("GNSS")) {
			this.quality = 0;
			this.accuracy = 0.0f;
		}
		else {
			if(this.quality == 0) {
				this.quality = 15;
			}
			if(this.accuracy == 0.0f) {
				this.accuracy = 1.0f;
			}
		}
	}

}
