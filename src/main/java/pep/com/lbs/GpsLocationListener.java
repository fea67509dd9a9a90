/*
 * Receives Android GPS callbacks for a GpsProvider and keeps the shared static
 * GpsProvider.lastLocation current: each fix replaces it with a new GeoPoint, while a disabled
 * provider or an out-of-service or temporarily unavailable status clears it to null.
 */
package pep.com.lbs;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener
{
	private GpsProvider locationGps;
	
	GpsLocationListener(final GpsProvider inGpsProvider) 
	{
		locationGps = inGpsProvider;
	}
	
	@Override
	public final void onLocationChanged(Location location) 
	{
		// Null locations are ignored, so the previous fix stays until a disable or status change
		// clears it.
		if(location != null)
		{
			double lat = location.getLatitude();
			double lon = location.getLongitude();
	
			GeoPoint point = new GeoPoint(locationGps);
			point.setLatitude(lat);
			point.setLongitude(lon);
			
			GpsProvider.lastLocation = point;
		}
	}
	@Override
	public final void onProviderDisabled(String provider) 
	{
		GpsProvider.lastLocation = null;
	}
	@Override
	public final void onProviderEnabled(String provider) 
	{
	
	}
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) 
	{
		if(status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
		{
			GpsProvider.lastLocation = null;
		}
	}
}
