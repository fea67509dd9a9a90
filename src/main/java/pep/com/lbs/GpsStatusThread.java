/*
 * Reports GPS readiness to LbsManager.gpsListener on its own thread: true when the captured fix is
 * non-null, otherwise false.
 */
package pep.com.lbs;

final class GpsStatusThread extends Thread 
{
	private final GeoPoint fix;
	
	GpsStatusThread(LbsManager pepEngine, GeoPoint inFix)
	{
		super();
		fix = inFix;
	}
	@Override
	public final void run()
	{
		if(fix != null)
		{
			LbsManager.gpsListener.onGPSReady(true);
		} 
		else
		{
			LbsManager.gpsListener.onGPSReady(false);
		}
	}
}
