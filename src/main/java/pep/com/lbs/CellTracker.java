package pep.com.lbs;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;

/**
 * <p>This class encapsulates the telephony capabilities of a Phone State Listener, that tracks the user
 * in terms of cell network. The last location is stored in and the history also. It is very important to
 * point out that the class is a singleton.</p>
 */
final class CellTracker extends PhoneStateListener
{
	private static CellTracker instance = null;
	private static Context appContext = null;
	
	/**
	 * Taken from the SIM operator string; the last two characters give the MNC and the rest give
	 * the MCC.
	 */
	private static String mcc = null;
	private static String mnc = null;
	private static String deviceId = null;
	
	private CellInfo lastCell;
	private ArrayList cells           = new ArrayList();
	private ArrayList recentCells     = new ArrayList();
	private ArrayList uniqueCells     = new ArrayList();
	
	//the change level is computed each time a new cell value is received
	//setting the value to -1 means the level has not been updated since the last update 
	private int changeLevel = -1;
	
	//this boolean variable shows whether the first location has not been reported so far
	private boolean firstUpdate = true;
	
	private static TelephonyManager telephonyManager = null;
	
	private CellTracker() {}
	
	protected static CellTracker getInstance(Context context)
	{
		if(instance == null)
		{
			// Keeps the first context given, which is later used to start the engine timer.
			appContext = context;
			instance = new CellTracker();
			telephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
		}
		
		return instance; 
	}
	/**
	 * <p>Method for finding out the change level of the cell network. This method compares the
	 * most recent known cells to the current one in order to produce the level. </p>
	 * @param @cell CellInfo the cell that has just been elected to change the environment
	 */
	private void updateChangeLevel(CellInfo cell) 
	{
		changeLevel = 0;
		boolean found = false;
		
	    //check against first change level
	    if(recentCells.size() >= 3)
	    {
	    	for(int i = 0; i < 3; i++)
	    	{
	    		// A cell matches only when both cid and lac are equal.
	    		if(cell.getCid().equals(((CellInfo)recentCells.get(i)).getCid()) &&
	    		   cell.getLac().equals(((CellInfo)recentCells.get(i)).getLac()))
	    		{
	    			found = true;
	    		}
	    	}
	    	
	    	if(!found)
	    	{
	    		changeLevel = 1;
	    	}
	    }

	    found = false;
	    
	    //check against the second change level
	    if(recentCells.size() == 4)
	    {
	    	for(int i = 0; i < 4; i++)
	    	{
	    		if(cell.getCid().equals(((CellInfo)recentCells.get(i)).getCid()) &&
			 	   cell.getLac().equals(((CellInfo)recentCells.get(i)).getLac()))
	    		{
	    			found = true;
	    		}
	    	}
	    	
	    	if(!found)
	    	{
	    		changeLevel = 2;
	    	}
	    }
	    
	    found = false;
	    
	    //check against the second change level (again)
	    if(recentCells.size() > 4)
	    {
	    	for(int i = 0; i < 5; i++)
	    	{
	    		if(cell.getCid().equals(((CellInfo)recentCells.get(i)).getCid()) &&
	    		   cell.getLac().equals(((CellInfo)recentCells.get(i)).getLac()))
	    		{
	    			found = true;
	    		}
	    	}
	    	
	    	if(!found)
	    	{
	    		changeLevel = 2;
	    	}
	    }
	}
	/**
	 * <p>This method store the current cell in the effective recent cells set.
	 * It is ordered decreasingly by the time (the cell that has been observed
	 * last has 0 index). </p> 
	 */
	private void addCell(CellInfo cell)
	{
		if(recentCells.size() > 0)
		{
	    	for(int i = 0; i < recentCells.size(); i++)
	    	{
	    		if(cell.getCid().equals(((CellInfo)recentCells.get(i)).getCid()) &&
			 	   cell.getLac().equals(((CellInfo)recentCells.get(i)).getLac()))
	    		{
	    			// Removing while counting up skips the element right after a removed one;
	    			// duplicates are normally unique anyway.
	    			recentCells.remove(i);
	    		}
	    	}
		}
		
		// Index 0 is always the most recent cell, so updateChangeLevel's windows cover the newest
		// cells first.
		recentCells.add(0, cell);
	}
	
	//getter for the device id 
	protected static String getDeviceId() {return deviceId;}

	/**
	 * <p>Drops the singleton instance.</p>
	 */
	protected static void reset() {instance = null;}
	/**
	 * <p>Builds the device ID from the first 15 digits of the telephony device id.</p>
	 * @return String the designation of the user's device ID.
	 */
	private static String computeDeviceId()
	{
		if(telephonyManager == null)
		{
			return null;
		}
		
		String deviceId = telephonyManager.getDeviceId();

		// A null or empty id is passed back as it is, without filtering.
		if("".equals(deviceId) || deviceId == null) 
		{
			return deviceId;
		}
		
		String[] charArray = new String[15];
		int count = 0;
		String digit;
		
		String alphabet = "0123456789";
		for(int i = 0; i < deviceId.length(); i++)
		{
			digit = deviceId.substring(i, i+1);
			if(alphabet.indexOf(digit) != -1)
			{
				charArray[count] = digit;
				count++;
				
				// Stops after 15 digits; if fewer digits exist, the missing slots are appended as
				// the text "null".
				if(count > 14) break;
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append(charArray[0]);
		builder.append(charArray[1]);
		builder.append(charArray[2]);
		builder.append(charArray[3]);
		builder.append(charArray[4]);
		builder.append(charArray[5]);
		builder.append(charArray[6]);
		builder.append(charArray[7]);
		builder.append(charArray[8]);
		builder.append(charArray[9]);
		builder.append(charArray[10]);
		builder.append(charArray[11]);
		builder.append(charArray[12]);
		builder.append(charArray[13]);
		builder.append(charArray[14]);
		
		return builder.toString();
	}
	/**
	 * <p>A simple getter for this phone state listener, that retrieves the cell id's stored 
	 * in this instance during the running of the application</p>
	 * @return ArrayList the history in the order of updates
	 */
	protected final ArrayList getCellHistory() 
	{
		// Seeds the history with the last cell when nothing has been recorded yet.
		if(cells.size() == 0 && lastCell != null)
		{
			cells.add(lastCell);
			uniqueCells.add(lastCell);
		}
		
		return cells;
	}

	protected final void startListening(int what) {telephonyManager.listen(this, what);}
	
	/**
	 * <p>Clears the cell history and keeps only the 10 most recent cells.</p>
	 */
	protected final void clearHistory() 
	{
		cells.clear();
		uniqueCells.clear();
		
		if(recentCells.size() > 10)
		{
			for(int i = recentCells.size() - 1; i >= 10; i--)
			{
				// Removes from the end so that the 10 newest cells at the front remain.
				recentCells.remove(i);
			}
		}
	}
	
	/**
	 * <p>A simple setter for the change level. </p>
	 */
	protected final void resetChangeLevel(int level) {changeLevel = -1;}
	
	/**
	 * <p>This method stores the current cell in the #cells history.
	 * The history keeps at most 20 entries.</p> 
	 */
	protected final void recordCell()
	{
		boolean found = false;
		
		if(lastCell != null)
		{
			// Stores a copy, so later changes to lastCell do not change the history.
			CellInfo cell = new CellInfo(this);
			
			cell.setCid(lastCell.getCid());
			cell.setLac(lastCell.getLac());
		    cell.setMcc(lastCell.getMcc());
		    cell.setMnc(lastCell.getMnc());
			
			cells.add(cell);
			
			if(uniqueCells.size() != 0) 
			{
				for(int j = 0; j < uniqueCells.size(); j++)
				{
					//only different cells are listened to
					if(cell.getCid().equals(((CellInfo)uniqueCells.get(j)).getCid()) &&
					   cell.getLac().equals(((CellInfo)uniqueCells.get(j)).getLac()))
					{
						found = true;
						break;
					}
				}
				
				if(!found) uniqueCells.add(cell);
			}
			else
			{
				uniqueCells.add(cell);
			}
			
			// Drops the oldest entry, so the history holds at most 20 cells; uniqueCells has no
			// such limit.
			if(cells.size() > 20)
			{
				cells.remove(0);
			}
		}
	}

	//returns the array with relevant last cells 
	protected final ArrayList getUniqueCells() {return uniqueCells;}
	
	//returns the change level of the last updates
	protected final int getChangeLevel() {return changeLevel;}

	/**
	 * <p>This method simply sets up the last known cell as a new one
	 * when the cell changes. For other details see the Android architecture
	 * (PhoneStateListener class).</p>
	 * @param location the new cell recorded as cell location
	 */
	@Override
	public final void onCellLocationChanged(CellLocation location)
	{
		super.onCellLocationChanged(location);
		
		if(location != null)
		{
			if(location instanceof GsmCellLocation)
			{
				GsmCellLocation cellLocation = (GsmCellLocation)location;
				
				int lac = cellLocation.getLac();
				int cid = cellLocation.getCid();
				
				CellInfo cell = new CellInfo(this);
				
				if(mcc == null)
				{
					mcc = null;

					if(telephonyManager != null)
					{
						String mccmnc = String.valueOf(telephonyManager.getSimOperator());
						
						if(mccmnc.length() > 2)
						{
							mcc = mccmnc.substring(0, mccmnc.length() - 2);
						}
					}
				}
				
				if(mnc == null)
				{
					mnc = null;

					if(telephonyManager != null)
					{
						String mccmnc = String.valueOf(telephonyManager.getSimOperator());
						
						if(mccmnc.length() > 2)
						{
							mnc = mccmnc.substring((mccmnc.length() - 2), mccmnc.length());
						}
					}
				}
				
				if(deviceId == null || "".equals(deviceId))
				{
					deviceId = computeDeviceId();
				}
				
			    // -1 marks an unknown cell or area; such updates, or a missing SIM operator, leave
			    // lastCell unchanged.
			    if(mcc != null && mnc != null && lac != -1 && cid != -1)
			    {
				    cell.setCid(String.valueOf(cid));
				    cell.setLac(String.valueOf(lac));
			        
				    cell.setMcc(mcc);
				    cell.setMnc(mnc);
					
					//if the cell index and area are the same it is useless
					//to find out the change level
					if(lastCell == null || !(cell.getCid().equals(lastCell.getCid()) &&
						     				 cell.getLac().equals(lastCell.getLac())))
					{
			            // The level is computed before addCell, so the new cell is compared only
			            // with cells seen earlier.
			            updateChangeLevel(cell);
					}
				    
					lastCell = cell;
				    addCell(cell);
			    }
			}
			else
			{
				if(deviceId == null || "".equals(deviceId))
				{
					deviceId = computeDeviceId();
				}
			}
		}
		
		// The first callback, even one with a null or non-GSM location, starts the engine timer
		// exactly once.
		if(firstUpdate)
		{
			firstUpdate = false;
			LbsManager.getInstance(appContext).startTimer();
		}
	}
}
