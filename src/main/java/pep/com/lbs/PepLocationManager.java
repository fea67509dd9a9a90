package pep.com.lbs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * <p>This class is the one that enables hte location-based aspect of 
 * PersonalEnvironment system. Several providers are described such as
 * GPS, WiFi and GSM.</p>
 */
public class PepLocationManager extends Service
{
	/**
	 * State is static, so it is shared by every instance of the service and by the static API
	 * methods below.
	 */
	private static boolean running = false;
	private static String lastLocationInfo = null;
	
	private static LbsManager engine = null;
	
	/**
	 * <p>This setter was provided to the internal engine for storing the
	 * last location.</p>
	 * @param in location the last location information
	 */
	protected static void setLastLocationInfo(String location) {lastLocationInfo = location;}
	/**
	 * <p>Method for retrieving the last known location information.</p>
	 * @return String the last location information, or null if the service is not running 
	 */
	public static String getLastKnownLocationInfo()
	{
		// While the service is not running, null is returned even if a location was stored
		// earlier.
		if(!running)
		{
			return null;
		}
		
		if(engine != null)
		{
			// Asks the engine to report again, then returns whatever was stored last; the returned
			// value may be older than that report.
			engine.reportLocation();
		}
		return lastLocationInfo;
	}

	/**
	 * <p>A GPS listener may be registered if the engine has been previously
	 * initialised. If not, nothing happens and false is returned.</p>
	 * @return boolean the result of starting the GPS 
	 */
	public static boolean registerGPS() 
	{
		if(engine == null)
		{
			return false;
		}
		
		if(engine != null)
		{
			// A non-null engine always returns here, so the later return true is never reached.
			return LbsManager.startGps();
		}
		
		return true;
	}
	/**
	 * <p>Every time the GPS turns off or on, the developer can set up
	 * a handler for managing this situation. See the documentation of the 
	 * GPSListener for more details.</p>
	 * @param GPSListener
	 */
	public static void registerGPSStatusListener(GPSListener l)
	{
		// Passed on to the engine without checking whether the service has been created.
		LbsManager.setGpsListener(l);
	}
	/**
	 * <p>This method removes the GPS listener and turns off the GPS, if
	 * the engine has been initialised.</p>
	 */
	public static void removeRegisterGPS()
	{
		if(engine != null)
		{
			LbsManager.stopGps();
		}
	}
	/**
	 * <p>This is the method that registers a listener for position updates,
	 * together with the criteria describing the desired location.</p>
	 * @param criteria the criteria object specifies the accuracy of the 
	 * 		  needed location
	 * @param lbslistener the object that handles location change events
	 */
	public static void requestLocationUpdates(LBSCriteria criteria, LBSListener listener)
	{
		// Works even before onCreate, because the listeners are held statically by the engine.
		LbsManager.setListeners(criteria, listener);
	}

	/**
	 * <p>Marks the service as running and creates the engine.</p> 
	 */
	@Override 
	public void onCreate() 
	{
	    super.onCreate();
	    running = true;
	    // The engine is created only here, so registerGPS and removeRegisterGPS do nothing until
	    // the service has been created.
	    engine = LbsManager.getInstance(this); 
	}
	/**
	 * <p>Stops the engine by clearing all the stored structures.</p> 
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		running = false;
		
		if(engine != null)
		{
			// The engine reference itself is kept after stopping, so the methods that check engine
			// != null still call into it.
			LbsManager.stop();
		}
	}
	@Override
	public void onStart(Intent i, int startid)
	{
		super.onStart(i, startid);
	}
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Binding is not supported; the service is reached only through its static methods.
		return null;
	}
}
