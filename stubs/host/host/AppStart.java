// The host's part in starting the app, which Android does on a device; not a test. Run it with
//   mvn -q test -Dtest=AppStart -Dlines=1,3 -Dseconds=60
// It starts the launcher activity TampereBusRadar under Robolectric, with the stand-in server
// (StubServer) serving stubs/vehicles.txt and stubs/lines.txt, opens the activity that the app
// asks for and hands its result back. As the user's input it checks the given lines in the line
// selector and presses its Save button, then keeps the map screen running for the given seconds,
// printing what the screen shows as it changes: the dialog, the toasts and the markers.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import niki.maps.tamperebusradar.BusLineList;
import niki.maps.tamperebusradar.R;
import niki.maps.tamperebusradar.TampereBusRadar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final int STEP_MS = 250;

    private GoogleMap mMap;
    private String mShown = "";
    private int mToasts;
    private int mElapsedMs;

    @Test
    public void start() throws Exception {
        StubServer.start();
        List<String> picked = Arrays.asList(System.getProperty("lines", "1,3").split(","));
        int seconds = Integer.getInteger("seconds", 60);

        ActivityController<TampereBusRadar> mapScreen = Robolectric.buildActivity(TampereBusRadar.class).setup();
        TampereBusRadar map = mapScreen.get();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.busmap))
                .getMapAsync(googleMap -> mMap = googleMap);
        show();

        IntentForResult request = null;
        for (IntentForResult asked; (asked = shadowOf(map).getNextStartedActivityForResult()) != null; ) {
            if (asked.intent.getComponent() != null
                    && asked.intent.getComponent().getClassName().equals(BusLineList.class.getName())) {
                request = asked;
            } else {
                // Other activities the app starts for a result are only printed and never run, so,
                // unlike on a device, their results never reach the map screen.
                System.out.println("the app asks for " + asked.intent.getAction() + ", left unanswered");
            }
        }
        if (request != null) {
            mapScreen.pause().stop();
            ActivityController<BusLineList> selector = Robolectric.buildActivity(BusLineList.class, request.intent).setup();
            show();
            Dialog help = ShadowDialog.getLatestDialog();
            if (help instanceof AlertDialog && help.isShowing()) {
                ((AlertDialog) help).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            ListView list = selector.get().getListView();
            for (int i = 0; i < list.getCount(); i++) {
                list.setItemChecked(i, picked.contains(list.getItemAtPosition(i).toString()));
            }
            selector.get().findViewById(R.id.savebuslines).performClick();
            shadowOf(map).receiveResult(request.intent, shadowOf(selector.get()).getResultCode(),
                    shadowOf(selector.get()).getResultIntent());
            selector.pause().stop().destroy();
            mapScreen.restart().resume();
        }

        for (int step = 0; step < seconds * 1000 / STEP_MS; step++) {
            Thread.sleep(STEP_MS);
            mElapsedMs += STEP_MS;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            show();
        }
        mapScreen.pause().stop();
    }

    private void show() {
        StringBuilder shown = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.append("dialog: ").append(((ShadowAlertDialog) shadowOf((AlertDialog) dialog)).getMessage())
                        .append('\n');
            }
        }
        if (ShadowToast.shownToastCount() != mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.printf("toast at %.1f s: %s%n", mElapsedMs / 1000.0, ShadowToast.getTextOfLatestToast());
        }
        if (mMap != null) {
            TreeSet<String> markers = new TreeSet<>();
            for (Marker marker : mMap.getMarkers()) {
                Bitmap icon = marker.getIcon().getBitmap();
                markers.add(String.format("marker: line %s at %.4f, %.4f, icon %dx%d", marker.getTitle(),
                        marker.getPosition().latitude, marker.getPosition().longitude, icon.getWidth(), icon.getHeight()));
            }
            shown.append(markers.isEmpty() ? "no markers\n" : String.join("\n", markers) + "\n");
        }
        if (!shown.toString().equals(mShown)) {
            mShown = shown.toString();
            System.out.printf("--- at %.1f s%n%s", mElapsedMs / 1000.0, mShown);
        }
    }
}
