/*
 * Rate tracking for HeadingFilter: the last compass heading, where 0 means unset, and its smoothed
 * change per fix.
 */
package app.config;

public final class HeadingState {
    public final HeadingFilter owner;
    public double lastHeading;
    public double headingRate;

    public HeadingState(HeadingFilter headingFilter) {
        this.owner = headingFilter;
        this.lastHeading = 0.0;
        this.headingRate = 0.0;
    }
}
