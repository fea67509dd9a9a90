/*
 * Tells LbsManager.gpsListener, on a separate thread, that GPS is unavailable.
 */
package pep.com.lbs;

final class GpsUnavailableNotifier extends Thread 
{
	GpsUnavailableNotifier(final LbsManager pepEngine) {}
	@Override
	public final void run()
	{
		LbsManager.gpsListener.onGPSReady(false);
	}
}
