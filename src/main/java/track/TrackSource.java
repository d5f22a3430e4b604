package track;

/** The host that shows a map position (MainActivity); the presenters call it through the host's own class. */
public interface TrackSource {
}
