package pep.com.lbs;

/**
 * <p>This class encapsulates a cell id, location area id, MCC and MNC. 
 * The mobile country code and the mobile network code are returned by
 * the providing SIM card.</p>
 */
final class CellInfo 
{
	/**
	 * Empty strings by default, so equals comparisons on an unset cell do not throw.
	 */
	private String cid = "";
	private String lac = "";
	
	private String mcc = "";
	private String mnc = "";

	/**
	 * The tracker argument is not used.
	 */
	public CellInfo(CellTracker tracker) {}

	public final String getCid() {return cid;}
	public final void setCid(String cid) {this.cid = cid;}
	
	public final String getLac() {return lac;}
	public final void setLac(String lac) {this.lac = lac;}
	
	public final String getMcc() {return mcc;}
	public final void setMcc(String mcc) {this.mcc = mcc;}

	public final String getMnc() {return mnc;}
	public final void setMnc(String mnc) {this.mnc = mnc;}
}
