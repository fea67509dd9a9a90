package pep.com.lbs;

/**
 * <p>The developer can set up location updates listener for the GPS rte.
 * This GPS listener will be called when GPS switches on/off.</p>
 */
public interface GPSListener 
{
	/**
	 * <p>The GPS listener should notify the implementing class when
	 * the GPS is on or off (for example for updating a GUI element)</p>
	 * @param boolean correct when the GPS is working correctly (the 
	 * 		  receiver is available to compute locations)
	 */
	public void onGPSReady(boolean correct);
}
