package app.map;

/** The host a map presenter reports the map's view position to (MainActivity); on the Google map it hears clicks (place the position). */
public interface LocationSearch extends com.google.android.gms.maps.GoogleMap.OnMapClickListener {
}
