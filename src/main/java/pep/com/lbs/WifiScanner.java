package pep.com.lbs;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>This is the wrapper for the Android API class WifiManager. Wireless permissions should
 * be set in order to get access to all methods.</p>
 * <p>An important characteristic of this class is the fact that it is a singleton, only
 * one instance being available at a time.</p>
 */
final class WifiScanner 
{
	private static WifiScanner instance = null;
	
	//the system WiFi service
	private static WifiManager wifiManager;
	
	/**
	 * An empty string means the MAC address has not been read yet; scan fills it once.
	 */
	protected static String deviceMac = "";
	
	private ArrayList scanGroups = new ArrayList();
	
	private ArrayList knownAps = new ArrayList();
	private ArrayList lastScan = new ArrayList();
	/**
	 * -1 means no change has been computed since the last reset; 0, 1 and 2 are increasing degrees
	 * of change.
	 */
	private int changeLevel = -1;
	
	private AccessPoint prevAp = null;
	private AccessPoint currentAp = null;
	
	private WifiScanner() {}
	
	protected static WifiScanner getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new WifiScanner();
			// The manager is taken from the first caller's context only; later contexts are
			// ignored.
			wifiManager = (WifiManager)(context.getSystemService(Context.WIFI_SERVICE));
		}
		
		return instance; 
	}
	
	/**
	 * <p>Drops the singleton instance.</p>
	 */
	protected static void reset() {instance = null;}
	
	/**
	 * <p>Method for finding out the change level of the WiFi environment. This method
	 * checks whether the previous AP is still among the strongest APs of the last scan
	 * in order to produce the level. </p>
	 * @param @preSort ArrayList the collection of the last known APs, ordered 
	 * 		  decreasingly by the signal strength
	 */
	private void updateChangeLevel(ArrayList preSort) 
	{
		// Runs only when the strongest AP changed. Level 0 means minor, 1 means the previous AP
		// dropped out of the top 3, and 2 means it dropped out of the top 4 or top 5.
		if(currentAp != null && (prevAp == null || !currentAp.getBssid().equals(prevAp.getBssid())))
		{
			boolean found = false;
			
			if(prevAp != null)
			{
				changeLevel = 0;
			}	
			
		    if(prevAp != null && preSort.size() >= 3)
		    {
		    	// Each window is checked only when the list has at least that many entries, so
		    	// with fewer than 3 APs the level stays 0.
		    	for(int i = 0; i < 3; i++)
		    	{
		    		if(prevAp.getBssid().equals(((AccessPoint)preSort.get(i)).getBssid()))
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
		    
		    if(prevAp != null && preSort.size() == 4)
		    {
		    	for(int i = 0; i < 4; i++)
		    	{
		    		if(prevAp.getBssid().equals(((AccessPoint)preSort.get(i)).getBssid()))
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
		    
		    if(prevAp != null && preSort.size() > 4)
		    {
		    	for(int i = 0; i < 5; i++)
		    	{
		    		if(prevAp.getBssid().equals(((AccessPoint)preSort.get(i)).getBssid()))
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
	}
	/**
	 * <p>A simple setter for the change level. </p> 
	 */
	protected final void resetChangeLevel(int level) {changeLevel = -1;}
	
	protected final ArrayList getScanGroups()
	{
		if(scanGroups.size() == 0)
		{
			// Scans on demand when nothing is stored, so the caller may block on the first call.
			scan();
		}
		
		return scanGroups;
	}

	/**
	 * <p>This is the method for scanning the surroundings for all available
	 * WiFi networks signals. All data is recorded and stored for further
	 * processing in filering algorithms, for producing the change level or
	 * currently relevant AP.</p> 
	 */
	protected final void scan()
	{
		ScanDiff diff;
		
		if("".equals(deviceMac))
		{
			//getting the device mac address
			deviceMac = wifiManager.getConnectionInfo().getMacAddress();
		}
		
		//scan if WiFi is available
		if(wifiManager.isWifiEnabled())
		{
			ArrayList results = new ArrayList();

	        boolean found = false;
	        AccessPoint ap;
			
	        // getScanResults may return results from an earlier scan, because startScan only
	        // starts a scan.
	        wifiManager.startScan();
	        List scanResults = wifiManager.getScanResults();
	        
	        if(scanResults != null && scanResults.size() != 0)
	        {
	    		Iterator it = scanResults.iterator();
	    		while(it.hasNext())
	    		{
	    			ScanResult result = (ScanResult)it.next();
	    			
	    			ap = new AccessPoint(this);
	    			
	    			//on some phones the mac address may be missing
	    			if(result.BSSID.indexOf(":") == -1)
	    			{
	    				// One AP without a MAC address ends the whole scan, and nothing from this
	    				// pass is stored.
	    				return;
	    			}
	    			
	    			ap.setBssid(result.BSSID);
	    			ap.setSsid(result.SSID);
	    			
	    			//normalize the level of signal so that it may be easily compared with 0
	    			ap.setLevel(result.level + 120);

	    			if(result.capabilities.indexOf("WPA") != -1 || 
	    			   result.capabilities.indexOf("wpa") != -1)
	    			{
	    				//the security of this AP is secure (1) if WPA is used
	    				ap.setSecurity(1);
	    			}
	    			else
	    			{
	    				//unsecure
	    				ap.setSecurity(0);
	    			}
	    			
	    			results.add(ap);
	    		}

	    		diff = new ScanDiff(this);
	    		diff.setResults(results);
	    		
	    		// On the first scan every AP counts as added and the first result becomes the
	    		// previous AP; no ordering or change level is computed.
	    		if(knownAps.size() == 0)
	    		{
	    			diff.setAdded(results);
	    			knownAps = results;
	    			lastScan = results;
	    			prevAp = (AccessPoint)results.get(0);
	    		}
	    		else
	    		{
	    			// Compares BSSIDs with the previous scan in both directions; duplicates are
	    			// not removed, and each comparison is quadratic.
	    			for(int i = 0; i < results.size(); i++)
	    			{
	    				found = false;
	    				for(int j = 0; j < lastScan.size(); j++)
	    				{
	    					if(((AccessPoint)results.get(i)).getBssid().equals(((AccessPoint)lastScan.get(j)).getBssid()))
	    					{
	    						found = true;
	    					}
	    				}
	    				
	    				if(!found)
	    				{
	    					diff.getAdded().add(results.get(i));
	    				}
	    			}
	    			
	    			for(int i = 0; i < lastScan.size(); i++)
	    			{
	    				found = false;
	    				for(int j = 0; j < results.size(); j++)
	    				{
	    					if(((AccessPoint)lastScan.get(i)).getBssid().equals(((AccessPoint)results.get(j)).getBssid()))
	    					{
	    						found = true;
	    					}
	    				}
	    				
	    				if(!found)
	    				{
	    					diff.getRemoved().add(lastScan.get(i));
	    				}
	    			}

	    			lastScan = results;
	    			
	    			// knownAps only grows by BSSID until clear is called; APs that disappear stay
	    			// in it.
	    			ArrayList merge = new ArrayList();
	    			
	    			for(int i = 0; i < knownAps.size(); i++)
	    			{
	    				merge.add(knownAps.get(i));
	    			}
	    			
	    			if(diff.getAdded().size() > 0)
	    			{
	    				for(int i = 0; i < diff.getAdded().size(); i++)
	    				{
	    					found = false;
	    					for(int j = 0; j < merge.size(); j++)
	    					{
	    						if(((AccessPoint)diff.getAdded().get(i)).getBssid().equals(((AccessPoint)merge.get(j)).getBssid()))
	    						{
	    							found = true;
	    						}
	    					}
	    					
	    					if(!found)
	    					{
	    						merge.add(diff.getAdded().get(i));
	    					}
	    				}
	    			}
	    			
	    			knownAps = merge;
	    			
	    			//reorder the access points from the 0 index in decreasing
	    			//order of the level
	    			ArrayList preSort = new ArrayList();
	    			
	    			// Insertion sort on level, strongest first; for example levels 40,70,55 give
	    			// 70,55,40.
	    			for(int i = 0; i < results.size(); i++)
	    			{
	    				if(i == 0)
	    				{
	    					preSort.add(lastScan.get(i));
	    				}
	    				else
	    				{
	    					found = false;
	    					for(int j = 0; j < preSort.size(); j++)
	    					{
	    						if(((AccessPoint)results.get(i)).getLevel() > ((AccessPoint)preSort.get(j)).getLevel())
	    						{
	    							preSort.add(j, results.get(i));
	    							found = true;
	    							break;
	    						}
	    					}
	    					
	    					if(!found)
	    					{
	    						preSort.add(lastScan.get(i));
	    					}
	    				}
	    			}
	    			
	    			// The strongest AP of this scan becomes current; updateChangeLevel compares it
	    			// with prevAp before prevAp is moved forward.
	    			currentAp = (AccessPoint)preSort.get(0);
	    			
	    			updateChangeLevel(preSort);
	    			prevAp = currentAp;
	    		}
	    		
			    // A ScanDiff is stored for each successful scan; scanGroups grows until it is
			    // cleared.
			    scanGroups.add(diff);
	        }
        }
		else
		{
			//clear the existing scans as the wi-fi has been turned off by the user
			scanGroups.clear();
		}
	}
	
	protected final ArrayList getKnownAps() {return knownAps;}
	
	protected final int getChangeLevel() {return changeLevel;}
	
	/**
	 * <p>Clears the stored scans and the lists of APs. </p> 
	 */
	protected final void clear()
	{
		scanGroups.clear();
		lastScan.clear();
		knownAps.clear();
	}
}
