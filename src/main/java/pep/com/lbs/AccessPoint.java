package pep.com.lbs;

final class AccessPoint 
{
	//the id of the access point
	private String bssid;
	//the user defined name
	private String ssid;
	
	//0 for unsecure, 1 for secure
	private int security = -1;
	//the level of the wireless signal
	private int level = 0;

	/**
	 * The scanner argument is not used.
	 */
	public AccessPoint(WifiScanner scanner) {}

	public final String getBssid() {return bssid;}
	public final void setBssid(String bssid) {this.bssid = bssid;}
	
	public final String getSsid() {return ssid;}
	public final void setSsid(String ssid) {this.ssid = ssid;}
	
	public final int getSecurity() {return security;}
	public final void setSecurity(int security) {this.security = security;}
	
	public final int getLevel() {return level;}
	public final void setLevel(int level) {this.level = level;}
}
