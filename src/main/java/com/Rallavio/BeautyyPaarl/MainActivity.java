/*
 * Shows a grid of other apps that opens each app's store page when tapped, with buttons to the
 * content screen and to rating, and a native banner ad. Until the privacy policy has been
 * accepted, it opens the policy screen, finishes and skips all other setup. The app list is kept
 * in preferences together with the day it was stored. loadCachedApps rebuilds appList from that
 * copy on the same day, and otherwise calls fetchAppsFromServer, which stores a fresh list and
 * app_info and then shows an update or replacement prompt. appList is the same list the adapter
 * reads: the cached fill runs inside onCreate, and the network fill ends with
 * notifyDataSetChanged.
 */
package com.Rallavio.BeautyyPaarl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.Rallavio.BeautyyPaarl.helper.AppHelper;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private AppListAdapter adapter;
    /**
     * Shared by reference with the adapter. Both load paths append to it, so it holds items only
     * after one of them has run.
     */
    private List<AppItem> appList = new ArrayList<AppItem>();
    /**
     * Holds the last app_info taken from a server answer, while showUpdateDialog reads its own
     * copy back from preferences.
     */
    JSONObject appInfo;
    /**
     * Stays null when the first-run gate stops onCreate early. It carries only the list request,
     * while icons go through VolleySingleton's own queue.
     */
    RequestQueue requestQueue;
    GridView appGrid;
    ProgressBar loader;

    Button rateButton;
    Button startButton;
    Intent startIntent;
    
    AppHelper appHelper;
    /**
     * Filled from AppHelper in onCreate. It also names the preferences file and is the id the
     * update prompt opens in the store.
     */
    String appId = "";
    String secondaryId = "";
    /**
     * Package of the last tapped grid item, which the web fallback reads as well.
     */
    String selectedPackage;

    /**
     * Base of the list request. fetchAppsFromServer appends the encoded app id, contact address
     * and app key as path segments, then adds .json.
     */
    public static String apiUrl = "http://api.apps.example/admin/api/getAllApplications/";
    public static String contactEmail = "developer@apps.example";

    NativeBannerAd nativeBannerAd;

    /**
     * Preference keys for the day the list was stored, the raw apps array and the raw app_info
     * object.
     */
    public static String dateKey = "date";
    public static String appDataKey = "appData";
    public static String appInfoKey = "appInfo";

    /**
     * Preferences file named by appId, the same file the policy screen writes isFirstRun into.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    String cachedAppData;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because appId, read from it below, names the preferences file.
        appHelper = new AppHelper(this);
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Initializes the ad SDK before the banner below is built.
        AudienceNetworkAds.initialize(this);

        appGrid = findViewById(R.id.app_list);
        loader = findViewById(R.id.app_loader);
        startButton = findViewById(R.id.start);
        rateButton = findViewById(R.id.rate);


        appId = appHelper.getAppId();
        secondaryId = appHelper.getSecondaryId();


        // Keyed by appId, so a different id reads a separate cache and a separate isFirstRun flag.
        prefs = getSharedPreferences(appId, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Defaults to true until the policy screen stores false on accept. While it is true,
        // nothing after the return runs, so requestQueue, adapter and the banner stay null.
        boolean isFirstRun = prefs.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            Intent privacy = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
            startActivity(privacy);
            finish();
            return;
        }


        requestQueue = Volley.newRequestQueue(this);
        
        adapter = new AppListAdapter(this, appList);
        appGrid.setAdapter(adapter);
        // Fills appList synchronously from preferences, or starts a request whose answer fills it
        // later.
        loadCachedApps();
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes appList directly, matching the adapter's getItemId.
                AppItem appItem = appList.get(position);
                selectedPackage = appItem.getPackageName();
                // Skips entries whose package is empty or the text "null", which is what org.json
                // getString yields for a JSON null.
                if(!selectedPackage.equals("") && !selectedPackage.equals("null")) {


                    final Uri uri = Uri.parse("market://details?id=" + selectedPackage);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store page out of the back stack once it is left.
                    // MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app handles market links, opens the web store page for the same
                        // package.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + selectedPackage)));
                    }
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Opens the content screen with no extras.
            startIntent = new Intent(MainActivity.this,SecondActivity.class);
            startActivity(startIntent);

            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.rateApp();
            }
        });
        // Any exception during ad setup is caught and ignored, so the screen still runs without a
        // banner.
        try {
            nativeBannerAd = new NativeBannerAd(this, getString(R.string.Start_native_banner));
            nativeBannerAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // An invalidated ad is not rendered.
                    if (ad.isAdInvalidated()) {
                        return;
                    }

                    // Renders the banner with the 120 dp height template and appends it to the
                    // native1 container.
                    View adView = NativeBannerAdView.render(getApplicationContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                    LinearLayout adContainer = findViewById(R.id.native1);

                    adContainer.addView(adView);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            // Loading is asynchronous, and the listener above is called later.
            nativeBannerAd.loadAd();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        // The ad holds this screen; it is null when the gate or an error stopped its setup.
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        super.onDestroy();
    }

    // Uses the list cached today; otherwise loads it from the server.
    private void loadCachedApps() {

        // Null when nothing was stored, or after a parse failure removed it.
        String storedDate = prefs.getString(dateKey, null);
        // Today's date in the default locale's medium style. The cache holds only while the stored
        // string matches it exactly, so it expires when the date changes or when a locale change
        // alters the format.
        String todayDate = DateFormat.getDateInstance().format(new Date());

        if (storedDate != null && storedDate.equals(todayDate)) {

            // No request runs on this path, so the spinner is hidden at once.
            loader.setVisibility(View.GONE);
            cachedAppData = prefs.getString(appDataKey, null);
            // An empty stored string skips parsing and falls through to a server fetch.
            if(cachedAppData.length()>0){
                try {
                    JSONArray jsonArray = new JSONArray(cachedAppData);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        JSONObject appObj;
                        // Each entry is expected as {"Application": {name, icon, package_name}}.
                        // An empty entry or empty Application object drops the items read so far
                        // and triggers one server fetch for the whole list. A missing key throws
                        // and lands in the catch below.
                        if (obj.length() > 0
                                && (appObj = obj.getJSONObject("Application")).length() > 0) {
                            AppItem appItem = new AppItem();
                            appItem.setName(appObj.getString("name"));
                            appItem.setIcon(appObj.getString("icon"));
                            appItem.setPackageName(appObj.getString("package_name"));
                            appList.add(appItem);
                        } else {
                            appList.clear();
                            fetchAppsFromServer();
                            return;
                        }
                    }
                    // Every entry was read, so no fetch is started.
                    return;

                } catch (JSONException e) {
                    // Storing null removes both keys, so the next launch finds no date and
                    // fetches. On this launch no fetch runs, and items read before the failure
                    // stay in appList.
                    prefsEditor.putString(appDataKey, null);
                    prefsEditor.putString(dateKey, null);
                    prefsEditor.commit();
                    return;
                }
            }

        }
        fetchAppsFromServer();
    }

    private void fetchAppsFromServer() {

       // Each value is passed through Uri.encode and then appendPath.
       String url = Uri.parse(apiUrl)
                .buildUpon()
                .appendPath(Uri.encode(appHelper.getAppId()))
                .appendPath(Uri.encode(contactEmail))
                .appendPath(Uri.encode(appHelper.getAppKey()))
                .build().toString();

        // Added after build, so the suffix joins the app key segment instead of forming a segment
        // of its own.
        url = url+".json";

        // GET with no body. Volley calls both listeners on the main thread, so views can be
        // touched in them.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Hidden on every answer, including the ones that return early below.
                        loader.setVisibility(View.GONE);
                        try {

                            // A fail status or an empty apps array returns before the cache is
                            // written, the adapter is notified or a prompt is shown.
                            if (response.getString("status").equals("fail")) {
                                return;
                            }

                            JSONArray array = response.getJSONArray("apps");
                            if(array.length() <= 0) {
                                return;
                            }

                            // app_info is stored only when present. Otherwise the copy from an
                            // earlier answer stays, and showUpdateDialog uses that.
                            if (response.has("app_info")) {
                                appInfo = response.getJSONObject("app_info");
                                prefsEditor.putString(appInfoKey, appInfo.toString());
                            }

                            // The raw array and today's date are committed before parsing, so a
                            // later launch on the same day reads this copy even if parsing below
                            // fails partway.
                            String date = DateFormat.getDateInstance().format(new Date());
                            prefsEditor.putString(appDataKey, array.toString());
                            prefsEditor.putString(dateKey, date);
                            prefsEditor.commit();

                            // An entry without Application or one of its keys throws and ends the
                            // loop, keeping the items added before it.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                JSONObject appObj = obj.getJSONObject("Application");
                                AppItem appItem = new AppItem();
                                appItem.setName(appObj.getString("name"));
                                appItem.setIcon(appObj.getString("icon"));
                                appItem.setPackageName(appObj.getString("package_name"));
                                appList.add(appItem);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Also runs after a parse failure, showing whatever items were added.
                        adapter.notifyDataSetChanged();

                        // A screen closed or rotated before the answer came has no window for it.
                        if (!isDestroyed()) {
                            showUpdateDialog();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error only the spinner is hidden; nothing is cached
                        // and appList stays empty.
                        loader.setVisibility(View.GONE);
                    }
                });

        requestQueue.add(jsObjRequest);

    }

    /**
     * Reads the stored app_info. A non-empty, non-null alternative_package takes priority and
     * offers to install that package. Otherwise an update prompt is offered when
     * current_version_code is above the installed version code. Missing keys throw JSONException
     * and no dialog is shown.
     */
    private void showUpdateDialog() {
        try {
            // Reads the stored copy rather than the appInfo field, so the prompt reflects the last
            // answer that carried app_info.
            String data = prefs.getString(appInfoKey, null);
            if (data == null || data.equals("")) return;
            JSONObject appInfo = new JSONObject(data);

            // extra_settings holds the dialog titles and the update message.
            JSONObject extraSettings = appInfo.getJSONObject("extra_settings");

            String versionCode = appInfo.getString("current_version_code");
            final String alternativePackage = appInfo.getString("alternative_package");
            String alternativeMessage = appInfo.getString("alternative_message");

            AlertDialog dialog;

            if (alternativePackage != null && !alternativePackage.equals("")
                    && !alternativePackage.equals("null")) {
                AlertDialog.Builder updateAlertBuilder = new AlertDialog.Builder(this);
                updateAlertBuilder.setTitle(extraSettings.getString("app_removal_title"));
                updateAlertBuilder.setMessage(alternativeMessage);
                // Not cancellable, so it closes only through its buttons. Cancel does nothing
                // beyond the default dismiss.
                updateAlertBuilder.setCancelable(false);

                updateAlertBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the store for the alternative package named in app_info.
                        appHelper.openStore(alternativePackage);
                    }
                });

                updateAlertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                dialog = updateAlertBuilder.create();

            } else {

                // The code is compared against the installed version code. For example "2" shows
                // the prompt over an installed 1, while "1", "0", "" or "null" return without a
                // dialog.
                if (versionCode.equals("") || versionCode.equals(null) || versionCode.equals("null")
                        || Integer.parseInt(versionCode)
                        <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) return;

                AlertDialog.Builder updateAlertBuilder = new AlertDialog.Builder(this);
                updateAlertBuilder.setTitle(extraSettings.getString("app_update_title"));
                updateAlertBuilder.setMessage(extraSettings.getString("app_update_message"));
                updateAlertBuilder.setCancelable(false);

                updateAlertBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the store for appId, the same id that names the preferences file.
                        appHelper.openStore(appId);
                    }
                });

                updateAlertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                dialog = updateAlertBuilder.create();
            }

            // Reached only when one of the two dialogs was built; every early return above skips
            // showing.
            dialog.show();


        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain holder for one grid entry, filled from an Application object's name, icon URL and
     * package_name. As an inner class, each instance keeps a reference to the activity.
     */
    public class AppItem {
        private String name;
        private String icon;
        private String packageName;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Process-wide holder of one request queue and one image loader. The first getInstance call
     * fixes the context whose cache directory backs the disk cache, and later calls ignore their
     * argument.
     */
    public static class VolleySingleton {
        private static VolleySingleton instance;
        private static Context appContext;
        private RequestQueue requestQueue;
        private ImageLoader imageLoader;

        private VolleySingleton(Context context) {
            // Stored before getRequestQueue runs, because the queue's disk cache needs it.
            appContext = context;

            requestQueue = getRequestQueue();

            imageLoader = new ImageLoader(requestQueue,
                    new ImageLoader.ImageCache() {
                        // Without a sizeOf override, LruCache counts entries, so it keeps the 20
                        // most recently used bitmaps.
                        private final LruCache<String, Bitmap>
                                cache = new LruCache<String, Bitmap>(20);

                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }

        /**
         * Synchronized so that two threads cannot each build an instance.
         */
        public static synchronized VolleySingleton getInstance(Context context) {
            if (instance == null) {
                instance = new VolleySingleton(context);
            }
            return instance;
        }

        public RequestQueue getRequestQueue() {
            if (requestQueue == null) {
                // Responses are cached under the app cache directory, up to 10 * 1024 * 1024 =
                // 10485760 bytes.
                DiskBasedCache cache = new DiskBasedCache(appContext.getCacheDir(), 10 * 1024 * 1024);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                requestQueue = new RequestQueue(cache, network);
                // A queue built by hand dispatches nothing until it is started.
                requestQueue.start();
            }
            return requestQueue;
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }
    }

    /**
     * Grid adapter over the shared appList. It recycles row views and fetches icons by URL through
     * the singleton image loader.
     */
    public class AppListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<AppItem> items;
        ImageLoader imageLoader;

        public AppListAdapter(Activity activity, List<AppItem> items) {
            this.activity = activity;
            this.items = items;
            // The application context is what the singleton keeps for its disk cache.
            imageLoader = VolleySingleton.getInstance(activity.getApplicationContext()).getImageLoader();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; there is no stable id per app.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused as it is, and only its image URL and title are reset below.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.app_list, null);

            if (imageLoader == null)
                imageLoader = VolleySingleton.getInstance(activity.getApplicationContext()).getImageLoader();

            NetworkImageView thumbNail = convertView.findViewById(R.id.thumbnail);
            TextView title = convertView.findViewById(R.id.title);

            AppItem appItem = items.get(position);

            // On a recycled view this replaces any earlier image request with this item's icon
            // URL.
            thumbNail.setImageUrl(appItem.getIcon(), imageLoader);
            title.setText(appItem.getName());

            return convertView;
        }
    }
}
