package pep.com.lbs;

/**
 * <p>The location-based service listener should handle location updates.</p>
 */
public interface LBSListener 
{
	/**
	 * <p>The location-based service listener receives the string collecting
	 * the location information.</p>
	 * @param String location the location information
	 */
	public void onLocationChanged(String location);
}
