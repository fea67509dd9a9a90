package pep.com.lbs;

/**
 * <p>This is a helping class, needed for running asynchronously the
 * handling operations of a new location update.</p>
 */
final class LocationChangedThread extends Thread 
{
	private final String location;
	
	LocationChangedThread(LbsManager pepEngine, String inLocation)
	{
		super();
		location = inLocation;
	}
	@Override
	public final void run()
	{
		// Runs on its own thread, so the listener is called off the caller's thread and must not
		// touch UI objects directly.
		LbsManager.listener.onLocationChanged(location);
	}
}
