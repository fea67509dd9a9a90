package pep.com.lbs;

/**
 * <p>The developer can specify a LBSCriteria object to determine
 * several parameters, such as accuracy and notification interval
 * when registering the location update listener.</p>
 */
public class LBSCriteria 
{
	//possible values for the accuracy level
	public final static int SENSITIVITY_HIGH     = 0;
	/**
	 * Lower values ask for finer accuracy: HIGH is 0 and LOW is 2.
	 */
	public final static int SENSITIVITY_MIDDLE   = 1;
	public final static int SENSITIVITY_LOW      = 2;
	
	/**
	 * Defaults to the middle level until setAccuracy is called; setAccuracy stores any int without
	 * checking it against these constants.
	 */
	private int accuracy = SENSITIVITY_MIDDLE;  //the location accuracy
	
	//minimum time interval between location updates, in seconds
	private int minNotifyInterval = 180;
	//maximum time interval between two location updates, in seconds
	private int maxNotifyInterval = 600;
	
	/**
	 * <p>Method for retrieving the desired accuracy level. </p>
	 * @return int one of the levels defined as constants in this class
	 */
	public int getAccuracy() {return accuracy;}
	/**
	 * <p>Method for retrieving the desired maximum interval between two 
	 * location updates.</p>
	 * @return int the interval in seconds
	 */
	public int getMaxNotifyInterval() {return maxNotifyInterval;}
	/**
	 * <p>Method for retrieving the desired minimum interval between two
	 * location updates.</p>
	 * @return int the interval in seconds
	 */
	public int getMinNotifyInterval() {return minNotifyInterval;}
	/**
	 * <p>Method for setting the desired accuracy level.</p>
	 * @param int one of the levels defined as constants in this 
	 * 		 class : SENSITIVITY_HIGH, SENSITIVITY_LOW, SENSITIVITY_MIDDLE 
	 */
	public void setAccuracy(int a) {accuracy = a;}
	/**
	 * <p>Method for setting the maximum interval that may elapse between two 
	 * location updates.</p>
	 * @param int the number of seconds for this interval 
	 */
	public void setMaxNotifyInterval(int t) {maxNotifyInterval = t;}
	/**
	 * <p>Method for setting the minimum interval that may elapse between two
	 * location updates.</p>
	 * @param int the number of seconds for this interval; 
	 * 		  the minimum value allowed is 10 seconds
	 */
	public void setMinNotifyInterval(int t) 
	{
		// Values below 10 seconds are ignored without any error, so the previous interval (180 by
		// default) stays in effect.
		if(t >= 10)
		{
			minNotifyInterval = t;
		}
	}
}
