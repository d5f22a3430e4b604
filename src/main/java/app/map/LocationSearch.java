package app.map;

/** The host a map presenter reports the map's view position to (MainActivity); called through the host's own class. */
public interface LocationSearch extends com.google.android.gms.maps.GoogleMap.OnMapClickListener {
}
