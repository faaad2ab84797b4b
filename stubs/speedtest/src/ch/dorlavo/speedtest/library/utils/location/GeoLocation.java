// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.location), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.location;

/** A position: latitude and longitude in degrees, accuracy (radius) in metres. */
public class GeoLocation {
    /** A point in degrees. */
    public static class Location {
        private Double lat;
        private Double lng;

        public Location() {}
        public Location(Double lat, Double lng) { this.lat = lat; this.lng = lng; }
        public Double getLat() { return lat; }
        public void setLat(Double lat) { this.lat = lat; }
        public Double getLng() { return lng; }
        public void setLng(Double lng) { this.lng = lng; }
    }

    private Location location;
    private Double accuracy;

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public Double getAccuracy() { return accuracy; }
    public void setAccuracy(Double accuracy) { this.accuracy = accuracy; }

    @Override
    public String toString() {
        return location == null ? "GeoLocation{}" : "GeoLocation{" + location.lat + "," + location.lng + " +-" + accuracy + " m}";
    }
}
