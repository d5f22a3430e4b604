package display;

/** Marks the activity that hosts the map and status panels (MainActivity). */
public interface AppHost {
}
