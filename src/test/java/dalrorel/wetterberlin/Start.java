/*
 * Runs MainActivity once against the local forecast server and reports what it shows. The data
 * folder comes from the forecast.data property, with stubs/forecast as the default. The proxy and
 * paused-executor setup matches the activity tests, so the download goes to loopback and has
 * finished before the screen is read. The laid-out texts go to standard output, followed by
 * whether an ad banner was added, and a drawing of the screen is saved as a PNG.
 */
package dalrorel.wetterberlin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import forecast.ForecastServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The app's start, not a test: mvn -B test -Dtest=Start [-Dforecast.data=<folder>]
// Serves the forecast from the stand-in in stubs/ on loopback, opens MainActivity as the launcher does,
// prints what its screen shows and writes it to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp") // tall enough for the sample's days
public class Start {
	@Test
	public void start() throws Exception {
		HttpServer server = ForecastServer.start(0, new File(System.getProperty("forecast.data", "stubs/forecast")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);

		View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
		// runAll performs the queued download and idle applies its result. Only then is the server
		// stopped.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop(0);

		int width = screen.getResources().getDisplayMetrics().widthPixels;
		int height = screen.getResources().getDisplayMetrics().heightPixels;
		// An exact measure and layout at the display's pixel size give every view its final bounds
		// before it is printed and drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, width, height);
		print(screen);
		ViewGroup adBtm = (ViewGroup) screen.findViewById(R.id.adBtm);
		// This is true only when the bar's first child is an AdView.
		System.out.println("ad banner: " + (adBtm.getChildCount() > 0 && adBtm.getChildAt(0) instanceof AdView));

		// The bitmap has the display's size, so drawing the decor view fills it with the whole
		// screen.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	// prints each text of the screen, in the order of its views
	private static void print(View view) {
		// The walk is depth first through children in index order, so texts come out in view
		// order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		} else if (view instanceof TextView && !(view instanceof AdView)) {
			System.out.println(((TextView) view).getText());
		}
	}
}
