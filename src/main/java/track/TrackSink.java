package track;

/** The host a map presenter hands its track position to (MainActivity); the presenters call it through the host's own class. */
public interface TrackSink extends com.google.android.gms.maps.GoogleMap.OnMapLongClickListener {
}
