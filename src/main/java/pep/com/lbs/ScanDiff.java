package pep.com.lbs;

import java.util.ArrayList;

//the result of one WiFi scan, with the APs added and removed since the previous scan
final class ScanDiff 
{
	//a simple list of APs
	private ArrayList results;
	
	//APs that appeared and disappeared since the previous scan
	private ArrayList added = new ArrayList();
	private ArrayList removed = new ArrayList();
	
	/**
	 * The scanner argument is not used.
	 */
	public ScanDiff(WifiScanner scanner) {}
	
	public final ArrayList getResults() {return results;}
	public final void setResults(ArrayList results) {this.results = results;}
	
	public final ArrayList getAdded() {return added;}
	/**
	 * Replaces the list, so the caller's list is shared; WifiScanner passes its results list, and
	 * added and results become the same object.
	 */
	public final void setAdded(ArrayList added) {this.added = added;}
	
	public final ArrayList getRemoved() {return removed;}
}
