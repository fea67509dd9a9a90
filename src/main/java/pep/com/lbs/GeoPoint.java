/*
 * Holds one latitude and longitude pair, filled from each Android GPS fix by GpsLocationListener
 * and shared as GpsProvider.lastLocation.
 */
package pep.com.lbs;

final class GeoPoint 
{
	private double latitude;
	private double longitude;

	public GeoPoint(GpsProvider provider) {}

	public final double getLatitude() {return latitude;}
	public final void setLatitude(double latitude) {this.latitude = latitude;}
	
	public final double getLongitude() {return longitude;}
	public final void setLongitude(double longitude) {this.longitude = longitude;}
}
