package pep.com.lbs;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * <p>This class encapsulates a Location Manager, that tracks the user
 * when GPS data is available. </p>
 * <p> It is important to note that this class is a singleton.
 */
final class GpsProvider
{
    private static GpsProvider instance = null;

    private static LocationManager locationManager;
    private static LocationListener listener;
    
    static GeoPoint lastLocation = null;
    
	private boolean gpsEnabled = false;
	
	private GpsProvider() {}
	
	protected static GpsProvider getInstance(Context context)
	{
		if(instance == null)
		{
			locationManager = (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE));
			
			instance = new GpsProvider();
		}
		
		return instance; 
	}
	
	protected final void start()
	{
		listener = new GpsLocationListener(this);
		// Asks for an update at most every 5000 ms, with a minimum distance of 0 metres.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, listener);
		
		// Read once at start and not refreshed when the user changes the setting.
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	protected static void stop()
	{
		if(listener != null)
		{
		    locationManager.removeUpdates(listener);
		}
		
		// Clearing the fix makes later status checks report GPS as not ready.
		lastLocation = null;
	}
	
	protected static void reset()
	{
		// The static listener and location manager are kept after a reset.
		instance = null;
    }
	
	protected static GeoPoint getLastLocation() {return lastLocation;}
	
	protected final boolean isGpsEnabled() {return gpsEnabled;}
}
