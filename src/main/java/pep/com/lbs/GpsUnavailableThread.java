/*
 * Runs on its own thread to report GPS unavailable to LbsManager.gpsListener.
 */
package pep.com.lbs;

final class GpsUnavailableThread extends Thread 
{
	GpsUnavailableThread(LbsManager pepEngine)
	{
		super();
	}
	@Override
	public final void run()
	{
		LbsManager.gpsListener.onGPSReady(false);
	}
}
