/*
 * Shows live positions of the chosen lines' vehicles as markers on a Google map. onCreate restores
 * the selected lines and stored app version from SharedPreferences, may open the line selector
 * activity, and requests the map; onMapReady then starts a worker thread running run(), which once
 * a second fetches a JSON array of vehicle locations, posts marker updates to the UI thread and
 * drops markers not refreshed for over ten seconds. onPause, onResume and onDestroy change the
 * background flag and activity reference under mPauseLock, which the worker waits on while in the
 * background. Tapping a marker's info window opens a timetable page for its line.
 */
package niki.maps.tamperebusradar;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TampereBusRadar extends FragmentActivity implements Runnable,
        ActivityCompat.OnRequestPermissionsResultCallback, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    /**
     * Icons keyed by vehicle type, line and bearing step; a type and line pair's entries are
     * removed once pruning leaves no marker of that pair.
     */
    private BitmapCache mBitmapCache;

    private ProgressDialog mProgressDialog;

    /**
     * Monitor the worker waits on while mOnBackground is true; onResume and onDestroy notify it.
     */
    private Object mPauseLock;
    private boolean mOnBackground;
    /**
     * Set to null in onDestroy, which is the stop condition of the run() loop.
     */
    private Activity mThisActivity;
    /**
     * One toast is reused for both the selected-lines and the connection-error messages, so each
     * message replaces the text of the last; onStop cancels it.
     */
    private Toast mMainToast;

    private Thread mUpdateLocationsThread;

    /**
     * Held whenever mMarkers is read or changed, both by the UI-thread marker updates and by
     * pruning on the worker thread.
     */
    private Object mMarkerMapLock;

    private BusNumberContainer mBusLineNumbers;
    private GoogleMap mMap;
    private Button mButtonSelectBuses;
    /**
     * Keyed by the feed's vehicle id, not by line number, so several vehicles of one line each
     * keep their own marker.
     */
    private Map<String, MarkerData> mMarkers;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    static final int LOCATION_PERMISSIONS_REQ_CODE = 10110;
    /**
     * Saved under "tampereBusRadarVersionNumber" and compared with the installed versionCode in
     * onCreate to detect an upgrade.
     */
    private int mAppVersionNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Pads the button layout by the system bar, cutout and gesture insets so the buttons stay
        // clear of them; returning CONSUMED keeps the insets from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.buttonLayout), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemGestures());

            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

            return WindowInsetsCompat.CONSUMED;
        });

        mThisActivity = this;
        mOnBackground = false;
        mPauseLock = new Object();
        mMarkerMapLock = new Object();
        mMarkers = new HashMap<>();
        mBitmapCache = new BitmapCache(getResources());

        LetsEncryptCertificateTrust.trustCertificate();

        mButtonSelectBuses = findViewById(R.id.selectBuses);
        mButtonSelectBuses.setOnClickListener(mSelectBusesListener);

        // saveBusLineSettings writes the same preferences file and keys; "lines" defaults to an
        // empty string before anything was saved.
        SharedPreferences savedDefaults = getSharedPreferences("MyPreferencesTest", MODE_PRIVATE);
        mBusLineNumbers = new BusNumberContainer(savedDefaults.getString("lines", ""));

        mAppVersionNumber = savedDefaults.getInt("tampereBusRadarVersionNumber", 0);

        // Stays 0 if the package lookup fails, which makes the upgrade check below false.
        int newAppVersionNumber = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            newAppVersionNumber = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // On first start the selector opens with isFirstStart. Otherwise, if the stored version is
        // lower than the installed one (stored 5, installed 6), the new version is saved before
        // the selector opens with doMigration, so the next start does not repeat the migration.
        if (!savedDefaults.getBoolean("firstTimeInitialized", false)) {
            this.startBusLineSelector(false, true);

        } else {
            if (mAppVersionNumber < newAppVersionNumber) {

                mAppVersionNumber = newAppVersionNumber;
                this.saveBusLineSettings();

                this.startBusLineSelector(true, false);
            }
        }
        // Assigned in every branch, so later saves store the installed version, including after a
        // first start.
        mAppVersionNumber = newAppVersionNumber;

        mMainToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Indeterminate dialog dismissed by the worker after the first successful fetch; while it
        // shows, failed fetches produce no error toast.
        mProgressDialog = ProgressDialog.show(this, "", this.getString(R.string.loading_locations), true);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.busmap);
        // The worker thread is started in onMapReady rather than here because updateMarkers needs
        // mMap.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnInfoWindowClickListener(this);

        // Centres the camera on fixed coordinates at zoom 12 before any marker arrives.
        LatLng tampere = new LatLng(61.49706, 23.780251);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tampere, 12));

        tryEnableUsersLocation();

        // Replaces any earlier polling thread before starting a new one that runs run().
        if (mUpdateLocationsThread != null)
            mUpdateLocationsThread.stop();
        mUpdateLocationsThread = new Thread(this);
        mUpdateLocationsThread.start();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String language;
        // Timetable pages are requested in Finnish when the device language is "fi", otherwise in
        // English.
        String configLanguage = this.getResources().getConfiguration().locale.getLanguage();

        if (configLanguage.equals("fi")) {
            language = "fi";
        } else {
            language = "en";
        }

        // The tag is set when updateMarkers creates the marker; trams use line type "0",
        // everything else "3". A tram marker titled "1" on an English device gives the state path
        // "/en/line/1/0".
        Object tag = marker.getTag();
        String linetype = "3"; // default for bus
        if (tag == VehicleType.TRAM) {
            linetype = "0";
        }
        String nysseURL = String.format("https://www.nysse.fi/aikataulut.html?state=/%s/line/%s/%s", language, marker.getTitle(), linetype);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nysseURL));

        startActivity(browserIntent);
    }

    private void tryEnableUsersLocation() {
        try {
            // Permissions are requested only when neither fine nor coarse location is granted; if
            // either is granted the my-location layer is enabled at once, otherwise the result
            // arrives in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, LOCATION_PERMISSIONS_REQ_CODE);
                return;
            }
            mMap.setMyLocationEnabled(true);
        } catch (Exception e) {
            // Any exception while enabling is only logged, and the map keeps working without the
            // location layer.
            Log.w("TampereBusRadar", "Network provider disabled.");
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSIONS_REQ_CODE) {
            // Only the first result is checked; the re-check below enables the layer and its
            // button if either fine or coarse permission ended up granted.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("TampereBusRadar", "Location permission granted.");

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    Log.d("TampereBusRadar", "Enabled my location.");
                }
            } else {
                Log.d("TampereBusRadar", "Location permission denied.");
            }
        }
    }

    private void startBusLineSelector(boolean doMigration, boolean isFirstStart) {
        // Passes the current selection as a string plus the two flags; onActivityResult reacts to
        // the result code, not to request code 1.
        Intent intent = new Intent(this, BusLineList.class);
        intent.putExtra("selectedbuses", mBusLineNumbers.getNumbersString());
        intent.putExtra("doMigration", doMigration);
        intent.putExtra("isFirstStart", isFirstStart);
        startActivityForResult(intent, 1);
    }

    private void showSelectedBusesToast() {
        // Posted to the UI thread because dismissLoadingDialog calls this from the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainToast.setText(TampereBusRadar.this.getString(R.string.selected_lines) + mBusLineNumbers.getNumbersString());
                mMainToast.setDuration(Toast.LENGTH_LONG);
                mMainToast.show();
            }
        });
    }

    /**
     * Called from run() on the worker thread, hence the post to the UI thread.
     */
    private void showConnectionErrorToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainToast.setText(TampereBusRadar.this.getString(R.string.could_not_connect));
                mMainToast.setDuration(Toast.LENGTH_SHORT);
                mMainToast.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 means the selector returned a new line string under "buslines"; it
        // replaces the container and is announced and saved at once. Any other result code leaves
        // the selection untouched.
        if (resultCode == 1) {
            mBusLineNumbers = new BusNumberContainer(data.getStringExtra("buslines"));
            this.showSelectedBusesToast();
            this.saveBusLineSettings();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        saveBusLineSettings();
        mMainToast.cancel();
    }

    private void saveBusLineSettings() {
        SharedPreferences settings = this.getSharedPreferences("MyPreferencesTest", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lines", mBusLineNumbers.getNumbersString());
        // Marks initialization as done so later starts skip the first-run selector.
        editor.putBoolean("firstTimeInitialized", true);
        editor.putInt("tampereBusRadarVersionNumber", mAppVersionNumber);

        // commit writes synchronously, so the values are stored before onStop returns.
        editor.commit();
    }

    protected void onPause() {
        super.onPause();
        synchronized (mPauseLock) {
            // While this is true fetchVehicleLocations returns null and the worker then waits on
            // mPauseLock.
            mOnBackground = true;
        }
    }

    protected void onResume() {
        super.onResume();
        synchronized (mPauseLock) {
            mOnBackground = false;
            // Wakes the worker waiting in run() so polling resumes.
            mPauseLock.notifyAll();
        }
    }

    protected void onDestroy() {
        synchronized (mPauseLock) {
            mThisActivity = null;
            // Wakes the polling thread so that run() ends.
            mPauseLock.notifyAll();
        }
        super.onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Polling loop, one cycle per second: fetch, update markers, prune stale ones, then block
     * while the activity is in the background, until the activity is destroyed. Interrupts during
     * the sleep are logged and the loop continues.
     */
    @Override
    public void run() {
        // Ends once onDestroy has cleared mThisActivity.
        while (mThisActivity != null) {


            try {
                // The sleep comes first, so the first fetch happens about a second after the
                // thread starts.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String locationsJson = fetchVehicleLocations();
            if (locationsJson != null) {
                // The first non-null fetch dismisses the loading dialog and shows the
                // selected-lines toast.
                dismissLoadingDialog();
                updateMarkers(locationsJson);
                // Pruning iterates mMarkers, so it takes the same lock as the UI-thread updates.
                synchronized (mMarkerMapLock) {
                    pruneOldMarkers();
                }
            }
            synchronized (mPauseLock) {
                // The error toast appears only for a failed fetch in the foreground after loading
                // finished; a null caused by being in the background shows nothing, and failures
                // during loading are silent while polling retries each second.
                if (locationsJson == null && !mOnBackground && !mProgressDialog.isShowing()) {
                    this.showConnectionErrorToast();
                }
                // Looped so that a wakeup only resumes polling once mOnBackground is really false,
                // or ends it once the activity is destroyed. Interrupts are ignored.
                while (mOnBackground && mThisActivity != null) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Called from the worker thread on every successful fetch; it only acts while the dialog is
     * still showing, and any exception from dismissing is ignored.
     */
    private void dismissLoadingDialog() {
        if (mProgressDialog.isShowing()) {
            try {
                this.showSelectedBusesToast();
                mProgressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }
    private String fetchVehicleLocations() {
        // Returns null if should not update or could not connect
        if (mOnBackground) return null;

        // Returns null while paused, which run() treats like a failed fetch but without the toast.
        StringBuilder builder = new StringBuilder();

        try {
            URL url = new URL("https://bus-locations.example/tbr/loc");
            URLConnection urlConnection = url.openConnection();
            // Only a 15-second read timeout is set here; no connect timeout is set.
            urlConnection.setReadTimeout(15 * 1000);
            // The body is decoded as ISO-8859-1; each line gets a trailing newline, which the JSON
            // parser skips as whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"), 8192);
            try {
                String line = null;

                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any connect, timeout or read failure yields null.
            return null;
        }

        return builder.toString();
    }
    private void updateMarkers(String result) {
        // Expects a top-level JSON array of objects with lCode, bearing, id, x, y and type, where
        // y is latitude and x longitude. Entries whose lCode is not a selected line are skipped. A
        // parse error stops the remaining entries, but updates already posted for earlier entries
        // still run.
        if (result != null && result.length() > 0) {
            try {
                JSONTokener jsonTokener = new JSONTokener(result);
                JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String busNumber = jsonObject.getString("lCode");

                        if (this.mBusLineNumbers.contains(busNumber)) {
                            float rawBearing = (float) jsonObject.getDouble("bearing");
                            // Rounding the bearing to a step lets small heading changes reuse the
                            // same cached icon, and the marker icon is replaced only when the step
                            // changes.
                            final int bearing = MathHelper.getNearestBearingStep(rawBearing);
                            final String vehicleId = jsonObject.getString("id");
                            final LatLng loc = new LatLng(jsonObject.getDouble("y"), jsonObject.getDouble("x"));

                            String vType = jsonObject.getString("type");

                            final VehicleType vehicleType = VehicleType.fromString(vType);

                            // The icon is obtained on the worker thread and only applied on the UI
                            // thread.
                            final BitmapDescriptor newIcon = mBitmapCache.getBitmap(vehicleType, busNumber, bearing);


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mMarkerMapLock) {
                                        // A known vehicle is moved and its timestamp refreshed; an
                                        // unknown one gets a new marker titled with its line
                                        // number and tagged with its type for onInfoWindowClick.
                                        if (mMarkers.containsKey(vehicleId)) {
                                            MarkerData data = mMarkers.get(vehicleId);
                                            data.marker.setPosition(loc);

                                            if (bearing != data.steppedBearing) {
                                                data.steppedBearing = bearing;

                                                data.marker.setIcon(newIcon);
                                            }

                                            // Refreshing the timestamp keeps pruneOldMarkers from
                                            // removing a vehicle that is still reported.
                                            data.lastUpdated = System.currentTimeMillis();
                                        }
                                        else {
                                            MarkerData data = new MarkerData();
                                            data.marker = mMap.addMarker(new MarkerOptions()
                                                    .position(loc)
                                                    .title(busNumber)
                                                    .snippet(getResources().getString(R.string.timetables))
                                                    .icon(newIcon));
                                            data.marker.setTag(vehicleType);

                                            data.steppedBearing = bearing;
                                            data.busNumber = busNumber;
                                            data.lastUpdated = System.currentTimeMillis();
                                            data.vehicleType = vehicleType;

                                            mMarkers.put(vehicleId, data);

                                        }
                                    }
                                }
                                });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Per-vehicle state: lastUpdated in milliseconds, steppedBearing is the step of the current
     * icon, and vehicleType with busNumber let pruneOldMarkers clear cached icons.
     */
    private class MarkerData {
        Marker marker;
        long lastUpdated;
        int steppedBearing;
        VehicleType vehicleType;
        String busNumber;
    }

    /**
     * Removes entries not updated for over 10000 ms (last update at t=0 is dropped by the first
     * call after t=10000); the map entry goes at once through the iterator while the marker
     * removal is posted to the UI thread. Cached icons of a pruned type and line pair are freed
     * only if no remaining marker shares that pair. Callers hold mMarkerMapLock.
     */
    private void pruneOldMarkers() {
        // Value key of type and line number; equals and hashCode compare both fields so set
        // lookups match by content.
        class VehicleInfo {
            private final String number;
            private final VehicleType type;

            VehicleInfo(VehicleType vehicleType, String number) {
                this.number = number;
                this.type = vehicleType;
            }

            @Override
            public String toString() {
                return "VehicleInfo{" +
                        "number='" + number + '\'' +
                        ", type=" + type +
                        '}';
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                VehicleInfo that = (VehicleInfo) o;

                if (number != null ? !number.equals(that.number) : that.number != null)
                    return false;
                return type == that.type;

            }

            @Override
            public int hashCode() {
                int result = number != null ? number.hashCode() : 0;
                result = 31 * result + (type != null ? type.hashCode() : 0);
                return result;
            }
        }
        Set<VehicleInfo> prunedVehicles = new HashSet<>();
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<String, MarkerData>> iterator = mMarkers.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, MarkerData> entry = iterator.next();
            if ((currentTime - entry.getValue().lastUpdated) > 10000) {
                prunedVehicles.add(new VehicleInfo(entry.getValue().vehicleType, entry.getValue().busNumber));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        entry.getValue().marker.remove();
                    }
                });
                iterator.remove();

            }
        }
        if (prunedVehicles.size() > 0) {
            Iterator<MarkerData> remainingIterator = mMarkers.values().iterator();
            while(remainingIterator.hasNext()) {
                MarkerData data = remainingIterator.next();
                VehicleInfo info = new VehicleInfo(data.vehicleType, data.busNumber);
                if (prunedVehicles.contains(info)) {
                    prunedVehicles.remove(info);
                }
            }
            for (VehicleInfo vehicleInfo: prunedVehicles) {
                mBitmapCache.removeBitmaps(vehicleInfo.type, vehicleInfo.number);
            }
        }
    }

     /**
      * Opens the selector with neither the migration nor the first-start flag.
      */
     private View.OnClickListener mSelectBusesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startBusLineSelector(false, false);
        }
    };
}
