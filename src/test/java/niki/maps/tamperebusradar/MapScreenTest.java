/*
 * Robolectric tests of the map screen TampereBusRadar, fed by the served vehicles file, whose
 * lines hold an id, the line, the vehicle type, longitude, latitude and bearing. saved seeds the
 * preferences the screen reads at start, start waits through getMapAsync until the GoogleMap
 * exists, and marker finds a vehicle by its title, the line. When the screen asks for BusLineList,
 * pickInSelector runs that activity with the same intent and hands its result back. The tests
 * therefore follow the whole round trip to the saved lines preference.
 */
package niki.maps.tamperebusradar;

import static niki.maps.tamperebusradar.TestHost.prefs;
import static niki.maps.tamperebusradar.TestHost.until;
import static niki.maps.tamperebusradar.TestHost.vehicles;
import static niki.maps.tamperebusradar.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<TampereBusRadar> mController;
    private TampereBusRadar mActivity;
    private GoogleMap mMap;

    @Before
    public void setUp() throws Exception {
        TestHost.serve(folder.getRoot());
        write(vehicles, "bus-1 3 bus 23.78 61.49 182", "tram-1 1 tram 23.76 61.50 90", "bus-2 25 bus 23.77 61.47 0");
        // Fine location is granted by default; myLocationOnlyWithPermission denies it to reach the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // destroyEndsThePolling clears mController after destroying the activity, so pause is
        // never called on a destroyed one.
        if (mController != null) {
            mController.pause();
        }
    }

    /**
     * Marks the app as initialized with the given version and selected lines, help shown and line
     * list just updated, so start opens no selector unless the version calls for a migration.
     */
    private static void saved(String lines, int version) {
        prefs().edit().putString("lines", lines).putBoolean("firstTimeInitialized", true)
                .putInt("tampereBusRadarVersionNumber", version)
                .putBoolean("isLineSelectHelpTextShown", true)
                .putLong("lastTimeUpdatedLineList", System.currentTimeMillis()).commit();
    }

    private void start() throws Exception {
        mController = Robolectric.buildActivity(TampereBusRadar.class).setup();
        mActivity = mController.get();
        ((SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.busmap))
                .getMapAsync(map -> mMap = map);
        // until idles the main looper, which is where the map callback runs.
        until(() -> mMap != null);
    }

    private Marker marker(String line) {
        for (Marker marker : mMap.getMarkers()) {
            if (marker.getTitle().equals(line)) {
                return marker;
            }
        }
        return null;
    }

    /** Runs the line selector that the map screen opened, checks the given lines and saves. */
    private void pickInSelector(IntentForResult request, String... lines) {
        ActivityController<BusLineList> selector = Robolectric.buildActivity(BusLineList.class, request.intent).setup();
        // Deselecting all first means only the named lines end up checked, whatever the intent
        // preselected.
        selector.get().findViewById(R.id.deselectall).performClick();
        List<String> picked = List.of(lines);
        for (int i = 0; i < selector.get().getListView().getCount(); i++) {
            if (picked.contains(selector.get().getListView().getItemAtPosition(i).toString())) {
                selector.get().getListView().setItemChecked(i, true);
            }
        }
        selector.get().findViewById(R.id.savebuslines).performClick();
        // Delivers the selector's result code and intent to the map screen as the answer to the
        // same request.
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(selector.get()).getResultCode(),
                shadowOf(selector.get()).getResultIntent());
    }

    @Test
    public void firstStartOpensSelectorAndSavesChosenLines() throws Exception {
        start();
        IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(BusLineList.class.getName(), request.intent.getComponent().getClassName());
        // With no saved preferences the selector opens as a first start, not a migration.
        assertTrue(request.intent.getBooleanExtra("isFirstStart", false));
        assertFalse(request.intent.getBooleanExtra("doMigration", true));

        pickInSelector(request, "1", "12");

        assertEquals("1,12", prefs().getString("lines", null));
        assertTrue(prefs().getBoolean("firstTimeInitialized", false));
        // The first start stores version 21, the value the other tests pass to saved as current.
        assertEquals(21, prefs().getInt("tampereBusRadarVersionNumber", 0));
    }

    @Test
    public void showsSelectedLinesVehiclesAndPrunesUnseenOnes() throws Exception {
        saved("1,3", 21);
        start();
        until(() -> mMap.getMarkers().size() == 2);
        Marker bus = marker("3");
        Marker tram = marker("1");
        assertNull("line 25 is not selected", marker("25"));
        // Markers carry their VehicleType as the tag.
        assertEquals(VehicleType.TRAM, tram.getTag());
        Bitmap icon = bus.getIcon().getBitmap();
        assertEquals(40, icon.getWidth());
        assertEquals(20 + 4 + 40, icon.getHeight());

        // Moved and turned from the 180 to the 200 step: the same marker, a new icon
        write(vehicles, "bus-1 3 bus 23.79 61.48 198", "tram-1 1 tram 23.76 61.50 90");
        // Polling picks up the new file; the wait ends when the marker's latitude shows the move.
        until(() -> bus.getPosition().latitude == 61.48);
        // The marker object is moved in place, not replaced, while a new bitmap is made because
        // the bearing step changed.
        assertSame(bus, marker("3"));
        assertNotSame(icon, bus.getIcon().getBitmap());

        write(vehicles, "bus-1 3 bus 23.79 61.48 198");
        long gone = System.currentTimeMillis();
        until(() -> marker("1") == null);
        // The tram left the file at gone, yet its marker is removed only after more than 10
        // seconds without it.
        assertTrue(System.currentTimeMillis() - gone > 10000);
        assertSame(bus, marker("3"));
    }

    @Test
    public void loadingDialogUntilFirstFetchThenConnectionErrors() throws Exception {
        saved("1,3", 21);
        start();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is showing right after start, before any fetch has returned.
        assertTrue(loading.isShowing());

        until(() -> !loading.isShowing());
        assertEquals("Selected lines: 1,3", ShadowToast.getTextOfLatestToast());

        // Deleting the file makes the next fetch fail, which the screen reports as a connection
        // toast.
        assertTrue(vehicles.delete());
        until(() -> "Could not connect to the server.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void infoWindowOpensTimetableOfTheLine() throws Exception {
        saved("3", 21);
        start();
        until(() -> marker("3") != null);
        mMap.clickInfoWindow(marker("3"));

        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.nysse.fi/aikataulut.html?state=/en/line/3/3", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "fi")
    public void timetableOfATramInFinnish() throws Exception {
        saved("1", 21);
        start();
        until(() -> marker("1") != null);
        mMap.clickInfoWindow(marker("1"));

        // Under the fi qualifier the language segment becomes fi.
        assertEquals("https://www.nysse.fi/aikataulut.html?state=/fi/line/1/0",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void myLocationOnlyWithPermission() throws Exception {
        saved("3", 21);
        start();
        assertTrue(mMap.isMyLocationEnabled());
        mController.pause();

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing mMap makes start wait for the new activity's map instead of returning at once
        // with the old one.
        mMap = null;
        start();
        PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Without permission the screen asks for fine and coarse location together under
        // LOCATION_PERMISSIONS_REQ_CODE.
        assertEquals(TampereBusRadar.LOCATION_PERMISSIONS_REQ_CODE, request.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(request.requestedPermissions));
        assertFalse(mMap.isMyLocationEnabled());

        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(mMap.isMyLocationEnabled());

        // The permission is granted in the application shadow as well, so the permission state
        // matches the granted answer below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(mMap.isMyLocationEnabled());
        assertTrue(mMap.getUiSettings().isMyLocationButtonEnabled());
    }

    @Test
    public void selectLinesButtonReplacesTheLines() throws Exception {
        saved("1,3", 21);
        start();
        // Saved lines and the current version give no reason to open the selector.
        assertNull("no selector without a reason", shadowOf(mActivity).getNextStartedActivityForResult());

        mActivity.findViewById(R.id.selectBuses).performClick();
        IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        // The button passes the current selection as selectedbuses, so the selector can precheck
        // it.
        assertEquals("1,3", request.intent.getStringExtra("selectedbuses"));
        assertFalse(request.intent.getBooleanExtra("isFirstStart", true));
        assertFalse(request.intent.getBooleanExtra("doMigration", true));
        pickInSelector(request, "12");

        assertEquals("Selected lines: 12", ShadowToast.getTextOfLatestToast());
        // The picked line replaces the old selection rather than being added to it.
        assertEquals("12", prefs().getString("lines", null));
    }

    @Test
    public void destroyEndsThePolling() throws Exception {
        saved("3", 21);
        start();
        until(() -> marker("3") != null);
        // The polling thread is read from a private field by reflection.
        Field field = TampereBusRadar.class.getDeclaredField("mUpdateLocationsThread");
        field.setAccessible(true);
        Thread polling = (Thread) field.get(mActivity);
        mController.pause().stop().destroy();
        mController = null;
        // join returns after 5 s even if the thread still runs, so isAlive decides the result.
        polling.join(5000);
        assertFalse(polling.isAlive());
    }

    @Test
    public void upgradeOpensSelectorInMigrationMode() throws Exception {
        // Version 20 with saved lines starts the selector in migration mode and passes the old
        // selection.
        saved("3A,5", 20);
        start();
        IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("doMigration", false));
        assertFalse(request.intent.getBooleanExtra("isFirstStart", true));
        assertEquals("3A,5", request.intent.getStringExtra("selectedbuses"));
        // The new version is already stored when the selector opens, before any answer arrives.
        assertEquals(21, prefs().getInt("tampereBusRadarVersionNumber", 0));
    }
}
