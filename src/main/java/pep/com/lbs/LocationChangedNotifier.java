package pep.com.lbs;

/**
 * <p>
 * This is a helping class, needed for running asynchronously the
 * handling operations of a new location update.
 * </p>
 */
final class LocationChangedNotifier extends Thread 
{
	private final String location;

	LocationChangedNotifier(final LbsManager pepEngine, final String inLocation)
	{
		super();
		this.location = inLocation;
	}
	@Override
	public final void run()
	{
		// The location string is fixed at construction; the listener is looked up when run
		// executes.
		LbsManager.listener.onLocationChanged(location);
	}
}
