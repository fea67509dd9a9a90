package pep.com.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * <p>The engine of the location service: it joins the GPS, WiFi and cell providers,
 * checks them on a timer and reports the location string to the registered listener.
 * Like the providers, it is a singleton.</p>
 */
final class LbsManager
{
	/**
	 * It is built by the first getInstance and dropped by stop; the next getInstance builds a new
	 * one.
	 */
	private static LbsManager instance = null;
	
	/**
	 * These statics are not cleared by stop, so listeners and criteria outlive a stop and restart.
	 */
	static LBSListener listener = null;
	static GPSListener gpsListener = null;
	private static LBSCriteria criteria = null;
	
	private final GpsProvider gpsProvider;
	private final WifiScanner wifiScanner;
	private final CellTracker cellTracker;
	
	//the timer runs on the main looper
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable()
	{
		public void run() {onTimer();}
	};
	//uptime of the last timed report, -1 before the first one
	private long lastReport = -1;
	
	private LbsManager(Context context)
	{
		gpsProvider = GpsProvider.getInstance(context);
		wifiScanner = WifiScanner.getInstance(context);
		cellTracker = CellTracker.getInstance(context);
	}
	
	protected static LbsManager getInstance(Context context)
	{
		// Cell listening starts only when the instance is built. Repeat calls return the same
		// instance without restarting it.
		if(instance == null)
		{
			instance = new LbsManager(context);
			instance.cellTracker.startListening(PhoneStateListener.LISTEN_CELL_LOCATION);
		}
		
		return instance;
	}
	
	protected static void setListeners(LBSCriteria inCriteria, LBSListener inListener)
	{
		criteria = inCriteria;
		listener = inListener;
	}
	
	protected static void setGpsListener(GPSListener inListener) {gpsListener = inListener;}
	
	/**
	 * Default criteria are used when none were set.
	 */
	private static LBSCriteria getCriteria()
	{
		if(criteria == null)
		{
			criteria = new LBSCriteria();
		}
		
		return criteria;
	}
	
	/**
	 * <p>Starts the GPS provider; when it is switched off the GPS listener hears that it is not ready.</p>
	 * @return boolean whether the GPS is enabled
	 */
	protected static boolean startGps()
	{
		if(instance == null)
		{
			return false;
		}
		
		// The provider is started even when GPS is off. The unavailable notice goes out only then,
		// and only with a GPS listener set.
		instance.gpsProvider.start();
		boolean enabled = instance.gpsProvider.isGpsEnabled();
		
		if(!enabled && gpsListener != null)
		{
			new GpsUnavailableThread(instance).start();
		}
		
		return enabled;
	}
	
	protected static void stopGps() {GpsProvider.stop();}
	
	/**
	 * <p>Stops the timer and the providers, and drops every singleton.</p>
	 */
	protected static void stop()
	{
		if(instance != null)
		{
			// The pending tick is removed first so no timed step runs against providers that are
			// about to be reset.
			instance.handler.removeCallbacks(instance.tick);
			// LISTEN_NONE ends the cell updates that getInstance started.
			instance.cellTracker.startListening(PhoneStateListener.LISTEN_NONE);
			instance.wifiScanner.clear();
			instance.cellTracker.clearHistory();
		}
		
		stopGps();
		WifiScanner.reset();
		CellTracker.reset();
		GpsProvider.reset();
		instance = null;
	}
	
	protected final void startTimer()
	{
		// Removing any pending tick first keeps repeat calls from running two timer chains.
		handler.removeCallbacks(tick);
		// The interval is in seconds; for example, 30 becomes 30000 ms.
		handler.postDelayed(tick, getCriteria().getMinNotifyInterval() * 1000L);
	}
	
	/**
	 * <p>One step of the timer: scans, records the cell, tells the GPS status and reports
	 * when the change level reaches the accuracy, or when the maximum interval has passed.</p>
	 */
	private void onTimer()
	{
		LBSCriteria c = getCriteria();
		
		wifiScanner.scan();
		cellTracker.recordCell();
		
		if(gpsListener != null)
		{
			new GpsStatusThread(this, GpsProvider.getLastLocation()).start();
		}
		
		// A negative level, such as the -1 set after a report, never triggers a report by itself,
		// even with a negative accuracy.
		int level = Math.max(cellTracker.getChangeLevel(), wifiScanner.getChangeLevel());
		long now = SystemClock.uptimeMillis();
		
		// This reports on the first tick (lastReport < 0), when the level reaches the accuracy, or
		// once the maximum interval in seconds has passed. Time is measured with uptimeMillis.
		if((level >= 0 && level >= c.getAccuracy()) || lastReport < 0 || now - lastReport >= c.getMaxNotifyInterval() * 1000L)
		{
			reportLocation();
			lastReport = now;
			// Both levels and the cell history start over, so the next level measures change since
			// this report.
			cellTracker.resetChangeLevel(-1);
			wifiScanner.resetChangeLevel(-1);
			cellTracker.clearHistory();
		}
		
		// Each tick posts the next; only stop or startTimer breaks or restarts the chain.
		handler.postDelayed(tick, c.getMinNotifyInterval() * 1000L);
	}
	
	/**
	 * <p>Builds the location string, stores it as the last one and hands it to the listener.
	 * The string is the hexadecimal text of the UTF-8 bytes of the record
	 * "dev=DEVICE;cells=MCC,MNC,LAC,CID|...;aps=BSSID,LEVEL|...;gps=LATITUDE,LONGITUDE",
	 * where gps is empty without a fix.</p>
	 */
	protected final void reportLocation()
	{
		StringBuilder record = new StringBuilder("dev=");
		String deviceId = CellTracker.getDeviceId();
		// A missing device id is written as empty, not as "null".
		record.append(deviceId == null ? "" : deviceId).append(";cells=");
		
		cellTracker.getCellHistory();
		ArrayList cells = cellTracker.getUniqueCells();
		for(int i = 0; i < cells.size(); i++)
		{
			CellInfo cell = (CellInfo)cells.get(i);
			// Entries are joined with '|', with nothing before the first.
			record.append(i == 0 ? "" : "|").append(cell.getMcc()).append(',').append(cell.getMnc())
				.append(',').append(cell.getLac()).append(',').append(cell.getCid());
		}
		
		record.append(";aps=");
		ArrayList aps = wifiScanner.getKnownAps();
		for(int i = 0; i < aps.size(); i++)
		{
			AccessPoint ap = (AccessPoint)aps.get(i);
			record.append(i == 0 ? "" : "|").append(ap.getBssid()).append(',').append(ap.getLevel());
		}
		
		record.append(";gps=");
		GeoPoint fix = GpsProvider.getLastLocation();
		if(fix != null)
		{
			record.append(fix.getLatitude()).append(',').append(fix.getLongitude());
		}
		
		StringBuilder hex = new StringBuilder();
		// UTF-8 is always supported by Java, so the catch below is not reached in practice.
		try
		{
			byte[] bytes = record.toString().getBytes("UTF-8");
			for(int i = 0; i < bytes.length; i++)
			{
				// Setting bit 8 and dropping the first character keeps two digits per byte: 0x0a
				// gives 0x10a, then "10a", then "0a".
				hex.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
			}
		}
		catch(UnsupportedEncodingException e) {}
		
		String location = hex.toString();
		// This is stored even when no listener is set.
		PepLocationManager.setLastLocationInfo(location);
		
		if(listener != null)
		{
			new LocationChangedThread(this, location).start();
		}
	}
}
