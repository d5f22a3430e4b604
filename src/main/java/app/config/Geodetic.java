/*
 * Plain mutable holder for a geodetic position as three public doubles: latitude, longitude and
 * height.
 */
package app.config;

public final class Geodetic {
    public double latitude;
    public double longitude;
    public double height;
}
