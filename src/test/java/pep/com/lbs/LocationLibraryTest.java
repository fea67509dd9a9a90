/*
 * Tests the location library's service with fake phone, wifi and GPS data. setUp gives a device
 * id, a SIM operator and three access points, registers a listener with a criteria object, and
 * then creates PepLocationManager. Each test sets a cell and advances the main looper clock so
 * that the service's scheduled scans run. It then reads the hex reports the listener puts on a
 * queue, or the GPS readiness notices. Listener and criteria are registered before the service is
 * created, and tests change the criteria before the first scan.
 */
package pep.com.lbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationLibraryTest {

	/**
	 * Filled by the location listener, one hex-encoded report per notice; tests poll it with a
	 * timeout.
	 */
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	private final BlockingQueue<Boolean> gpsNotices = new LinkedBlockingQueue<Boolean>();
	/**
	 * The same object is registered in setUp and changed by tests before time is advanced, so its
	 * settings apply to the first scan.
	 */
	private final LBSCriteria criteria = new LBSCriteria();
	private ServiceController<PepLocationManager> service;
	private TelephonyManager telephony;
	private WifiManager wifi;
	private LocationManager location;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE);
		telephony = app.getSystemService(TelephonyManager.class);
		wifi = app.getSystemService(WifiManager.class);
		location = app.getSystemService(LocationManager.class);
		shadowOf(telephony).setDeviceId("358240051111110");
		shadowOf(telephony).setSimOperator("46000");
		scan("00:11:22:33:44:01", -40, "00:11:22:33:44:02", -50, "00:11:22:33:44:03", -60);
		// Tests advance the clock in steps of 10 seconds to match this interval.
		criteria.setMinNotifyInterval(10);
		// Registered before the service is created, so the service's first report reaches this
		// queue.
		PepLocationManager.requestLocationUpdates(criteria, reports::add);
		service = Robolectric.buildService(PepLocationManager.class).create();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	private void scan(Object... bssidAndLevel) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < bssidAndLevel.length; i += 2) {
			ScanResult r = new ScanResult();
			r.BSSID = (String) bssidAndLevel[i];
			// SSIDs follow the pair index, so three pairs give ap0, ap2 and ap4.
			r.SSID = "ap" + i;
			r.level = (Integer) bssidAndLevel[i + 1];
			r.capabilities = "[WPA2-PSK-CCMP]";
			results.add(r);
		}
		shadowOf(wifi).setScanResults(results);
	}

	private void cell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf(telephony).setCellLocation(cell);
	}

	private void seconds(int s) {
		// Runs every main-looper task that falls due within the given seconds, which is how the
		// service's timers fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	private String nextReport(long millis) throws InterruptedException {
		// Returns null if nothing arrives in time, which the negative checks rely on.
		return reports.poll(millis, TimeUnit.MILLISECONDS);
	}

	private static String decode(String hex) {
		// Two hex digits make each byte, and the bytes are read as UTF-8, giving the plain
		// key=value report.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void cellWifiAndGpsFixReachTheListenerAndTheLastKnownLocation() throws Exception {
		cell(4100, 12345);
		assertTrue(PepLocationManager.registerGPS());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9123);
		fix.setLongitude(116.4109);
		shadowOf(location).simulateLocation(fix);
		seconds(10);

		// The report holds the device id, the SIM operator split into 460 and 00 plus lac and cid,
		// each access point with a strength value, and the GPS fix; the levels -40, -50 and -60
		// appear as 80, 70 and 60.
		String reported = nextReport(5000);
		assertEquals("dev=358240051111110;cells=460,00,4100,12345;aps=00:11:22:33:44:01,80|00:11:22:33:44:02,70"
				+ "|00:11:22:33:44:03,60;gps=39.9123,116.4109", decode(reported));
		// The last known info is the same hex string that the listener received.
		assertEquals(reported, PepLocationManager.getLastKnownLocationInfo());
	}

	/** a first report, then a change of the strongest access point that keeps the old one in the top three */
	private String reportAfterSmallWifiChange(int accuracy) throws Exception {
		criteria.setAccuracy(accuracy);
		cell(4100, 12345);
		seconds(10);
		assertNotNull(nextReport(5000));
		// The second access point becomes the strongest while the first stays in the top three, a
		// change that only high sensitivity reports.
		scan("00:11:22:33:44:01", -55, "00:11:22:33:44:02", -45, "00:11:22:33:44:03", -60);
		seconds(10);
		return nextReport(1000);
	}

	@Test
	public void smallWifiChangeIsReportedAtHighSensitivity() throws Exception {
		assertNotNull(reportAfterSmallWifiChange(LBSCriteria.SENSITIVITY_HIGH));
	}

	@Test
	public void smallWifiChangeIsNotReportedAtLowSensitivity() throws Exception {
		assertNull(reportAfterSmallWifiChange(LBSCriteria.SENSITIVITY_LOW));
	}

	@Test
	public void maxIntervalForcesAReportWithoutChange() throws Exception {
		criteria.setAccuracy(LBSCriteria.SENSITIVITY_LOW);
		criteria.setMaxNotifyInterval(60);
		cell(4100, 12345);
		seconds(10);
		// The first report comes at 10 seconds. At 60 seconds there is no change and no report. At
		// 70 seconds, 60 seconds after the first report, the max interval has passed and a report
		// comes without any change.
		assertNotNull(nextReport(5000));
		seconds(50);
		assertNull(nextReport(1000));
		seconds(10);
		assertNotNull(nextReport(5000));
	}

	@Test
	public void gpsReadyNoticesFollowTheFix() throws Exception {
		PepLocationManager.registerGPSStatusListener(gpsNotices::add);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, registerGPS fails and the listener is told that GPS is not ready.
		assertFalse(PepLocationManager.registerGPS());
		assertEquals(Boolean.FALSE, gpsNotices.poll(5, TimeUnit.SECONDS));

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(PepLocationManager.registerGPS());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2380);
		fix.setLongitude(121.48);
		shadowOf(location).simulateLocation(fix);
		cell(4100, 12345);
		seconds(10);
		// After a fix and a scan, the notice turns true.
		assertEquals(Boolean.TRUE, gpsNotices.poll(5, TimeUnit.SECONDS));

		PepLocationManager.removeRegisterGPS();
		seconds(10);
		// Removing GPS turns the notice back to false at the next scan.
		assertEquals(Boolean.FALSE, gpsNotices.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void noLastKnownLocationAfterTheServiceStops() throws Exception {
		cell(4100, 12345);
		// The info is present right after the cell is set, with no time advanced, and gone once
		// the service is destroyed.
		assertNotNull(PepLocationManager.getLastKnownLocationInfo());
		service.destroy();
		assertNull(PepLocationManager.getLastKnownLocationInfo());
	}
}
