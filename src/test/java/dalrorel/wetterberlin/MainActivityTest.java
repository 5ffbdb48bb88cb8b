/*
 * Drives MainActivity under Robolectric against a local HTTP server that answers the forecast
 * request with whatever berlin.xml the temporary folder holds. Each test writes that file through
 * serve, and then open builds the activity, runs the queued download and drains the main looper,
 * so the assertions see the finished screen. The AsyncTask executor is paused, so nothing is
 * fetched until runAll, and that gap is what lets the loading dialog be checked. The tests cover
 * the shown values, the cache on external storage, the no-network and failure toasts, and the ad
 * banner chosen by the ad section of the XML.
 */
package dalrorel.wetterberlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import forecast.ForecastServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Holds berlin.xml for the server. Each test gets a fresh folder, so a test that never calls
	 * serve gets a 404.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private HttpServer server;
	/**
	 * AsyncTask work queues here and runs only on runAll, which puts each download at a point the
	 * test chooses.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free loopback port. The proxy properties then send the app's plain HTTP
		// requests there, whatever host its URL names.
		server = ForecastServer.start(0, data.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Set before any activity is built, so that its task lands on the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void stopServer() {
		server.stop(0);
		// shutdownNow drops any task a test left queued.
		executor.shutdownNow();
	}

	/**
	 * The server picks the file by the city in the requested path, so this replaces the body of
	 * the next berlin download.
	 */
	private void serve(String xml) throws Exception {
		Files.write(new File(data.getRoot(), "berlin.xml").toPath(), xml.getBytes("UTF-8"));
	}

	/**
	 * Builds a reply with today's block and two days, Sunday and Monday, each with low 1 and high
	 * 5, while amid and smart fill the ad section. In the day template, %% becomes a single %
	 * after String.format, and Rain\\n leaves a backslash and an n in the XML text.
	 */
	private static String forecast(String temp, String amid, String smart) {
		String day = "<forecast><dayname>%s</dayname><low>1</low><high>5</high><icon>18</icon>"
				+ "<cond>Rain\\nlater</cond><wind>SW 18</wind><precip>70%%</precip></forecast>";
		return "<weather><ad><amid>" + amid + "</amid><smart>" + smart + "</smart></ad>"
				+ "<today><temp>" + temp + "</temp><cond>Cloudy</cond><icon>7</icon><humid>81%</humid>"
				+ "<wind>W 14</wind><precip>20%</precip><uv>1</uv><visib>10 km</visib><clouds>85%</clouds></today>"
				+ String.format(day, "Sunday") + String.format(day, "Monday") + "</weather>";
	}

	// opens MainActivity as the launcher does, lets its download finish and returns its screen
	private View open() {
		// setup runs create, start and resume. runAll then does the background part on this
		// thread, and idle delivers the result that is posted to the main looper. The order
		// matters, because before runAll there is nothing to deliver.
		View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTodayAndOneRowPerComingDay() throws Exception {
		serve(forecast("4", "", "0"));
		View screen = open();

		// The temperature gets °C appended, and the other values get a leading space.
		assertEquals("4°C", text(screen, R.id.curr_temp));
		assertEquals("Cloudy", text(screen, R.id.curr_cond));
		assertNotNull(((ImageView) screen.findViewById(R.id.curr_icon)).getDrawable());
		assertEquals(" 81%", text(screen, R.id.curr_humid_val));
		assertEquals(" W 14", text(screen, R.id.curr_wind_val));
		assertEquals(" 20%", text(screen, R.id.curr_precip_val));
		assertEquals(" 1", text(screen, R.id.curr_uv_val));
		assertEquals(" 10 km", text(screen, R.id.curr_visib_val));
		assertEquals(" 85%", text(screen, R.id.curr_clouds_val));

		// There is one row per forecast element: two days give a count of 2, and row 1 is Monday.
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Monday", text(row, R.id.week_day_name));
		assertEquals("1", text(row, R.id.day_low_val));
		assertEquals("5", text(row, R.id.day_high_val));
		// The backslash-n in the XML shows as a real line break.
		assertEquals("Rain\nlater", text(row, R.id.week_day_cond));
		assertEquals(" SW 18", text(row, R.id.week_day_wind));
		assertEquals(" 70%", text(row, R.id.week_day_precip));
		assertNotNull(((ImageView) row.findViewById(R.id.week_day_icon)).getDrawable());
		assertTrue(list.getLayoutParams().height > 0);
	}

	@Test
	public void readsAFreshCacheAndDownloadsAnEmptyOrOldOne() throws Exception {
		serve(forecast("4", "", "0"));
		open();
		// The first download is stored unchanged under boermeteo on external storage.
		File cache = new File(Environment.getExternalStorageDirectory(), "boermeteo/berlin.xml");
		assertEquals(forecast("4", "", "0"), new String(Files.readAllBytes(cache.toPath()), "UTF-8"));

		serve(forecast("9", "", "0"));
		// A fresh cache wins over the server, so the 9 served now is not shown.
		assertEquals("4°C", text(open(), R.id.curr_temp));

		// An empty cache file is not used, and the server's 9 is downloaded.
		Files.write(cache.toPath(), new byte[0]);
		assertEquals("9°C", text(open(), R.id.curr_temp));

		serve(forecast("12", "", "0"));
		// Dated 181 s back, the cache counts as old, so the 12 is fetched.
		cache.setLastModified(System.currentTimeMillis() - 181000);
		assertEquals("12°C", text(open(), R.id.curr_temp));
	}

	@Test
	public void showsLoadingWhileTheDownloadIsDue() throws Exception {
		serve(forecast("4", "", "0"));
		Robolectric.buildActivity(MainActivity.class).setup();
		// The dialog is up as soon as setup returns, while the download still waits on the
		// executor.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading...", shadowOf(dialog).getMessage().toString());

		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void withoutNetworkToastsAndEmptiesTheLabels() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		View screen = open();

		assertEquals("No Connection", ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.humidText, R.id.windText, R.id.precipText, R.id.UVText,
				R.id.cloudsText, R.id.visibText }) {
			assertEquals("", text(screen, id));
		}
	}

	private LinearLayout adBar(String amid, String smart) throws Exception {
		serve(forecast("4", amid, smart));
		return (LinearLayout) open().findViewById(R.id.adBtm);
	}

	/**
	 * UNSPECIFIED leaves the size to the view. Once an ad is loaded, the banner's own onMeasure
	 * fixes the size from its AdSize.
	 */
	private static int measuredWidth(View view) {
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return view.getMeasuredWidth();
	}

	@Test
	@Config(qualifiers = "w480dp")
	public void addsABannerForAnAdUnit() throws Exception {
		LinearLayout bar = adBar("unit-1", "0");
		assertEquals(1, bar.getChildCount());
		// BANNER is 320 dp, which comes out as 320 px here, even on the 480 dp wide screen.
		assertEquals(320, measuredWidth((AdView) bar.getChildAt(0)));
	}

	@Test
	@Config(qualifiers = "w480dp")
	public void addsASmartBannerUnlessSmartIsZero() throws Exception {
		// With smart 1 the smart size is used, and it spans the screen width, which is 480 px
		// under w480dp.
		LinearLayout bar = adBar("unit-1", "1");
		assertEquals(480, measuredWidth((AdView) bar.getChildAt(0)));
	}

	@Test
	public void addsNoBannerWithoutAnAdUnit() throws Exception {
		// An empty amid leaves the bar without children.
		assertEquals(0, adBar("", "0").getChildCount());
	}

	@Test
	public void survivesAMissingOrBrokenAnswer() throws Exception {
		assertEquals("", text(open(), R.id.curr_temp)); // 404: no berlin.xml served
		// Even on failure the dialog is closed and a failure toast is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Loading Failed", ShadowToast.getTextOfLatestToast());

		// A 200 reply that is not XML also leaves the temperature blank.
		serve("not xml");
		assertEquals("", text(open(), R.id.curr_temp));
	}
}
