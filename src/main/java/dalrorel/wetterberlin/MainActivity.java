package dalrorel.wetterberlin;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends ListActivity {
	ProgressDialog pDialog;
	String city_name = "berlin";
	//this function is called whenever the activity is created/refreshed
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_city);

		// checks if there is a connection to the internet
		if (isNetworkAvailable(getApplicationContext())) {
			// loads the forecast for the city
				
			try {
				// Exceptions thrown while loading are caught inside doInBackground, so this catch
				// only sees failures when starting the task.
				new getSingleCity()
						.execute(city_name);
			} catch (Exception e) {
				System.out.println("XML Pasing Excpetion = " + e);
			}

		} else {
			// if there is no connection
			// show a toast message the user
			Toast.makeText(getApplicationContext(), "No Connection", Toast.LENGTH_LONG).show();
			// and create an empty weather view
			TextView humidTex = this.findViewById(R.id.humidText);
			TextView windTex = this.findViewById(R.id.windText);
			TextView precipTex = this.findViewById(R.id.precipText);
			TextView uvText = this.findViewById(R.id.UVText);
			TextView cloudsText = this.findViewById(R.id.cloudsText);
			// When offline, the detail fields are cleared instead of showing values.
			TextView visibText = this
					.findViewById(R.id.visibText);
			humidTex.setText("");
			precipTex.setText("");
			windTex.setText("");
			uvText.setText("");
			cloudsText.setText("");
			visibText.setText("");

		} // end if else
	}

	// function to check if there is an internet connection
	public static boolean isNetworkAvailable(Context ctx) {
		// getActiveNetworkInfo() returns null when no network is active, which is treated as
		// offline.
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected())
			return true;

		return false;
	} // end isNetworkAvailable

	// function to check if the cached data is still relevant
	public boolean validCacheTime(File cacheTime) {
		Date date = new Date();
		long diff = date.getTime() - cacheTime.lastModified();
		// 180000 ms is three minutes. For a file that does not exist, lastModified() returns 0, so
		// the difference is huge and the cache counts as expired.
		return (diff < 180000) ? true : false;
	} // end validCacheTime

	// since the listview is nested in the scrollview we must use this function
	// to fix the height of the list view
	public static void setListViewHeightBasedOnChildren(ListView mListView) {
		ListAdapter listAdapter = mListView.getAdapter();
		if (listAdapter != null) {
			int numberOfItems = listAdapter.getCount();
			int totalItemsHeight = 0;
			// The list's current width is passed with UNSPECIFIED mode, so each row can measure to
			// its natural size.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(
					mListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
			View listItem = null;
			for (int itemPos = 0; itemPos < listAdapter.getCount(); itemPos++) {
				listItem = listAdapter.getView(itemPos, listItem, mListView);
				// This next line is needed before you call measure or else you
				// won't get measured height at all.
				if (itemPos == 0) {
					// set intial height
					listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				// measure each item to add their height together
				listItem.measure(desiredWidth, 0);
				totalItemsHeight = totalItemsHeight
						+ listItem.getMeasuredHeight();
			}

			// get new layout parameters
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			// set the height of the list view
			params.height = totalItemsHeight + (mListView.getDividerHeight() * (numberOfItems - 1));
			mListView.setLayoutParams(params);
			// refresh layout
			mListView.requestLayout();
		}
	}

	// downloads data for the given city
	private class getSingleCity extends AsyncTask<String, Void, Document> {
		String xml;
		XMLParser parser = new XMLParser();
		Document doc;
		File sdCard = Environment.getExternalStorageDirectory();
		File file = new File(sdCard.getAbsolutePath()
				+ "/boermeteo/"+MainActivity.this.city_name+".xml");
		@Override
		protected void onPreExecute() {
			// The dialog is only created when the cache is missing or older than three minutes, so
			// pDialog can still be null later on.
			if(!validCacheTime(file)){
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage("Loading...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			if(!pDialog.isShowing()) pDialog.show();}
		}
		@Override
		protected Document doInBackground(String... params) {
			// obtain the city name from function parameter
			String city_name = params[0];
			try {
				// check if we have previously downloaded weather data saved
				if (!file.exists()) {
					xml = parser
							.getXmlFromUrl("http://forecast-host.example/accu/"+city_name+"/parse.php");
					parser.writeXMLToFile(getApplicationContext(), city_name+".xml",
							xml);
				} else {
					// if file is empty or if cache expired
					if (file.length() == 0 || !validCacheTime(file)) {
						// download weather for listed city
						// city name is appended to the link
						xml = parser
								.getXmlFromUrl("http://forecast-host.example/accu/"+city_name+"/parse.php");
						parser.writeXMLToFile(getApplicationContext(), city_name+".xml",
								xml);
					}
					// we have weather data saved so we can use that instead
					if (validCacheTime(file)) {
						// This only reads the file when its modification time is within three
						// minutes; otherwise xml keeps whatever text was downloaded above.
						xml = parser.readXMLFromFile(getApplicationContext(), city_name+".xml", true);
					}
				}
				// convert the XML to usable object to read from
				doc = parser.getDomElement(xml);

				
			} catch (Exception e) {
				System.out.println("XML Pasing Excpetion = " + e);

			}

			// doc stays null if an exception happened before parsing, and onPostExecute then fails
			// inside its try and shows "Loading Failed".
			return doc;
		}

		@Override
		protected void onPostExecute(Document doc) {
			try {

				//set the units according to the device
				final float scale = getResources().getDisplayMetrics().density;
				// This converts dp to pixels with rounding, e.g. at density 1.5, 12 * 1.5 + 0.5 =
				// 18.5, which becomes 18.
				int pad12 = (int) (12 * scale + 0.5f);	
				int pad6 = (int) (6 * scale + 0.5f);
				

				Node adnode = doc.getElementsByTagName("ad").item(0);

				Element adcode = (Element) adnode;	
				String AD_UNIT_ID = (parser.getValue(adcode, "amid"));
				String SMARTORNOT = (parser.getValue(adcode, "smart"));
				// An empty "amid" value means no banner is created at all.
				if(AD_UNIT_ID.length()!=0){
					AdView mAdView = new AdView(MainActivity.this);
					// Only the exact value "0" selects a fixed banner; any other value gives a
					// smart banner.
					if(SMARTORNOT.equals("0")){					
						mAdView.setAdSize(AdSize.BANNER);
						System.out.println("not smart");
				    }else{
				    	System.out.println("smart");
				    	mAdView.setAdSize(AdSize.SMART_BANNER);
				    }
				 
				    mAdView.setAdUnitId(AD_UNIT_ID);
					
					AdRequest.Builder ad = new AdRequest.Builder();			
					LinearLayout layoutBtm = findViewById(R.id.adBtm);
					// Old views are cleared first so that reloading does not stack a second
					// banner.
					layoutBtm.removeAllViews();

					// add banner to the UI
					if("btm"!="top")layoutBtm.addView(mAdView);
					// start loading the ad in the background.
					mAdView.loadAd(ad.build());
				}

				// store the "today" info
				NodeList responsedoc = doc.getElementsByTagName("today");
				Node responsenode = responsedoc.item(0);
				Element todayW = (Element) responsenode;
				TextView curr_temp = findViewById(R.id.curr_temp);
				TextView curr_cond = findViewById(R.id.curr_cond);
				ImageView curr_icon = findViewById(R.id.curr_icon);
				TextView curr_humid_val = findViewById(R.id.curr_humid_val);
				TextView curr_wind_val = findViewById(R.id.curr_wind_val);
				TextView curr_precip_val = findViewById(R.id.curr_precip_val);
				TextView curr_uv_val = findViewById(R.id.curr_uv_val);
				TextView curr_visib_val = findViewById(R.id.curr_visib_val);
				TextView curr_clouds_val = findViewById(R.id.curr_clouds_val);

				
				curr_temp.setText(parser.getValue(todayW, "temp")+"°C");
				curr_cond.setText(parser.getValue(todayW, "cond"));
				// The icon code is prefixed with "l" and looked up as a drawable name at runtime.
				// getIdentifier returns 0 when no such drawable exists.
				curr_icon.setImageResource(getResources().getIdentifier(
						"l"+parser.getValue(todayW, "icon"), "drawable",
						getApplicationContext().getPackageName()));
				curr_humid_val.setText(" " + parser.getValue(todayW, "humid"));
				curr_wind_val.setText(" "
						+ parser.getValue(todayW, "wind"));
				curr_precip_val.setText(" "
						+ parser.getValue(todayW, "precip"));

				curr_uv_val.setText(" " + parser.getValue(todayW, "uv"));
				curr_visib_val.setText(" "
						+ parser.getValue(todayW, "visib"));
				curr_clouds_val.setText(" "
						+ parser.getValue(todayW, "clouds"));

				// array list used to store the days of the week
				ArrayList<HashMap<String, String>> dayItems = new ArrayList<HashMap<String, String>>();

				// new parser
				XMLParser parser = new XMLParser();
				// "d MMM" gives values like "5 Mar". Every forecast row gets this same date for
				// today.
				SimpleDateFormat sdf = new SimpleDateFormat("d MMM");

				String date_today = sdf.format(new Date().getTime());
				NodeList forecastW = doc.getElementsByTagName("forecast");
				// loop through the forecast data and add it to "dayItems"
				// arraylist
				for (int j = 0; j < forecastW.getLength(); j++) {
					HashMap<String, String> map = new HashMap<String, String>();
					Node nodeday = forecastW.item(j);
					Element dayElmnt = (Element) nodeday;
					map.put("day_name", parser.getValue(dayElmnt, "dayname"));
					map.put("day_date", date_today);
					map.put("low_temp", parser.getValue(dayElmnt, "low"));
					map.put("high_temp", parser.getValue(dayElmnt, "high"));
					// The resource id is stored as a string. SimpleAdapter parses numeric strings
					// bound to an ImageView as a resource id.
					map.put("code", Integer.toString(getResources()
							.getIdentifier(
									"l"+parser.getValue(dayElmnt,
											"icon"), "drawable",
									getApplicationContext().getPackageName())));
					// This turns a literal backslash-n from the feed into a real line break.
					map.put("cond", parser.getValue(dayElmnt, "cond")
							.replace("\\n", "\n"));
					map.put("wind", " " + parser.getValue(dayElmnt, "wind"));
					map.put("precip", " "
							+ parser.getValue(dayElmnt, "precip"));
					// add map values to the dayItem
					dayItems.add(map);
				}
				// The keys and view ids are matched by position, so both arrays must stay in the
				// same order.
				ListAdapter adapter = new SimpleAdapter(
						MainActivity.this, dayItems, R.layout.week_day_item,

						new String[] { "day_name", "low_temp", "high_temp",
								"code", "cond", "wind", "precip" }, new int[] {
								R.id.week_day_name, R.id.day_low_val,
								R.id.day_high_val, R.id.week_day_icon,
								R.id.week_day_cond, R.id.week_day_wind,
								R.id.week_day_precip });

				// finally, set the data in the list view
				setListAdapter(adapter);
				// fix the height of the listview
				setListViewHeightBasedOnChildren(getListView());
				// The null check is needed because the dialog is never created when fresh cached
				// data is used.
				if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Loading Failed", Toast.LENGTH_LONG).show();
			}
		}
	}

}
