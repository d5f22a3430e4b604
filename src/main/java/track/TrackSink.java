package track;

/** The host a map presenter hands its track position to (MainActivity); on the Google map it hears long clicks (the fine-position mode). */
public interface TrackSink extends com.google.android.gms.maps.GoogleMap.OnMapLongClickListener {
}
