package pep.com.lbs;

/**
 * <p>This is a helping class, needed for running asynchronously the
 * handling operations of a new location update.</p>
 */
final class LocationChangedWorker extends Thread
{
	private final String location;
	
	LocationChangedWorker(final LbsManager pepEngine, final String inLocation)
	{
		super();
		location = inLocation;
	}
	@Override
	public final void run()
	{
		// The listener is read statically when the thread runs; if it was never registered, this
		// thread throws.
		LbsManager.listener.onLocationChanged(location);
	}
}
