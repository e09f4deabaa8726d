/*
 * Robolectric tests that start BusLineList with the extras selectedbuses and doMigration and,
 * optionally, a saved currentLinesOnList preference. They drive its Save, select-all and
 * deselect-all buttons, options menu and dialogs, and check the offered items, the checked items,
 * toasts, dialog messages and the result intent. setUp starts the server on a fresh folder and
 * marks the help text as shown and the line list as just updated, so neither the help dialog nor
 * an automatic fetch appears unless a test undoes that. Every test calls open, because tearDown
 * pauses and stops the controller it sets.
 */
package niki.maps.tamperebusradar;

import static niki.maps.tamperebusradar.TestHost.lines;
import static niki.maps.tamperebusradar.TestHost.prefs;
import static niki.maps.tamperebusradar.TestHost.until;
import static niki.maps.tamperebusradar.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusLineListTest {
    private static final List<String> DEFAULTS = Arrays.asList(Constants.DEFAULT_BUSLINES);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<BusLineList> mController;
    private BusLineList mActivity;

    @Before
    public void setUp() throws Exception {
        TestHost.serve(folder.getRoot());
        // With the last update set to now, the automatic fetch stays off;
        // automaticUpdateOnlyAfterSevenPointTwoHours moves this time back to turn it on.
        prefs().edit().putBoolean("isLineSelectHelpTextShown", true)
                .putLong("lastTimeUpdatedLineList", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        mController.pause().stop();
    }

    /**
     * A null offered list leaves the preference unset, so the activity falls back to
     * Constants.DEFAULT_BUSLINES; stored lists are comma-separated with a trailing comma, as in
     * 1,3,.
     */
    private void open(String offered, String selected, boolean migration) {
        if (offered != null) {
            prefs().edit().putString("currentLinesOnList", offered).commit();
        }
        Intent intent = new Intent().putExtra("selectedbuses", selected).putExtra("doMigration", migration);
        mController = Robolectric.buildActivity(BusLineList.class, intent).setup();
        mActivity = mController.get();
    }

    private List<String> offered() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < mActivity.getListView().getCount(); i++) {
            items.add(mActivity.getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    private List<String> checked() {
        ListView list = mActivity.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.isItemChecked(i)) {
                items.add(list.getItemAtPosition(i).toString());
            }
        }
        return items;
    }

    /**
     * Clicks Save and requires result code 1 and a finishing activity; the returned buslines extra
     * joins the checked lines with commas and no trailing comma, e.g. 1,3,12.
     */
    private String save() {
        mActivity.findViewById(R.id.savebuslines).performClick();
        assertEquals(1, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
        return shadowOf(mActivity).getResultIntent().getStringExtra("buslines");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence message(AlertDialog dialog) {
        return ((ShadowAlertDialog) shadowOf(dialog)).getMessage();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as toasts and list refreshes,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the add dialog from the menu; its view is the EditText itself, so setting its text
     * enters the number before OK is pressed.
     */
    private void addLine(String number) {
        shadowOf(mActivity).clickMenuItem(R.id.menu_add);
        ((EditText) ((ShadowAlertDialog) shadowOf(dialog())).getView()).setText(number);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void offersSortedLinesWithSelectionAndSavesCheckedOnes() throws Exception {
        open("40,12,3,1,", "3,40", false);
        // Order is numeric, not by string: 12 comes before 40, though the stored order was
        // 40,12,3,1.
        assertEquals(List.of("1", "3", "12", "40"), offered());
        assertEquals(List.of("3", "40"), checked());

        mActivity.findViewById(R.id.selectall).performClick();
        assertEquals(offered(), checked());
        mActivity.findViewById(R.id.deselectall).performClick();
        assertEquals(List.of(), checked());

        mActivity.getListView().setItemChecked(0, true);
        mActivity.getListView().setItemChecked(1, true);
        mActivity.getListView().setItemChecked(2, true);
        assertEquals("1,3,12", save());
    }

    @Test
    public void sortsByDigitsWithNamesWithoutDigitsLast() {
        open("x,12,3A,010,3,1,", "", false);
        // Lines are ordered by the value of their digits: 3A and 3 both count as 3 and keep their
        // stored order, 010 counts as 10, and x, with no digits, goes last.
        assertEquals(List.of("1", "3A", "3", "010", "12", "x"), offered());
        assertEquals("nothing checked", "", save());
    }

    @Test
    public void defaultsWhenNothingSavedAndHelpOnlyOnFirstOpening() {
        prefs().edit().putBoolean("isLineSelectHelpTextShown", false).commit();
        open(null, "", false);
        assertEquals(DEFAULTS, offered());
        AlertDialog help = dialog();
        assertEquals("Check the lines you want to see on the map and press Save. Lines can be added, deleted and "
                + "updated from Settings.", message(help).toString());
        // Destroying the first activity makes the second open a fresh one that reads the help flag
        // the first one stored.
        mController.pause().stop().destroy();

        open(null, "", false);
        // The same latest dialog means the second opening showed none.
        assertSame(help, dialog());
    }

    @Test
    public void settingsButtonOpensOptionsMenu() {
        open(null, "", false);
        mActivity.findViewById(R.id.line_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The options menu opens in its own window, so the last view added to the window manager
        // is searched for a menu item's text.
        List<View> windows = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                mActivity.getWindowManager())).getViews();
        ArrayList<View> found = new ArrayList<>();
        windows.get(windows.size() - 1).findViewsWithText(found, "Add a new line", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void addsANewLineButNoDuplicateOrEmptyOne() {
        open("1,3,", "3", false);
        addLine("41");
        assertEquals("Added: 41", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("1", "3", "41"), offered());
        // Adding a line keeps the earlier selection.
        assertEquals(List.of("3"), checked());

        addLine("3");
        assertEquals("The number is already on the list.", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        addLine("");
        // An empty number adds nothing and shows no toast, so the toast count stays the same.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(List.of("1", "3", "41"), offered());
    }

    @Test
    public void deletesTheCheckedLines() {
        open("1,3,12,", "3", false);
        shadowOf(mActivity).clickMenuItem(R.id.menu_delete);
        ListView toDelete = (ListView) ((ShadowAlertDialog) shadowOf(dialog())).getView();
        toDelete.setItemChecked(0, true);
        toDelete.setItemChecked(2, true);
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("3"), offered());
        assertEquals("Deleted: 1,12,", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetBringsTheDefaultsBackAfterConfirming() {
        open("1,99,", "", false);
        shadowOf(mActivity).clickMenuItem(R.id.menu_defaults);
        // Cancelling the confirmation leaves the list as it was.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("1", "99"), offered());

        shadowOf(mActivity).clickMenuItem(R.id.menu_defaults);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DEFAULTS, offered());
        assertEquals("Default lines restored.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateOffersNewLinesFromThePageAndAddsThem() throws Exception {
        write(lines, "1", "3", "55", "56A");
        open("1,3,", "", false);
        shadowOf(mActivity).clickMenuItem(R.id.menu_update_lines);
        press(AlertDialog.BUTTON_POSITIVE);
        // The fetch answers on another thread, so until keeps idling the looper until its dialog
        // is posted.
        until(() -> message(dialog()).toString().startsWith("New lines found:"));
        // 56A is offered as 56, and only lines not yet listed are named.
        assertEquals("New lines found:\n55,56\nDo you want to add them to the list?", message(dialog()).toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("1", "3", "55", "56"), offered());

        shadowOf(mActivity).clickMenuItem(R.id.menu_update_lines);
        press(AlertDialog.BUTTON_POSITIVE);
        // After 55 and 56 were added, the page offers nothing new.
        until(() -> "No new lines found.".equals(message(dialog()).toString()));
    }

    @Test
    public void updateReportsAnUnreachablePage() throws Exception {
        // No lines file is written here, so the fetch fails with the connection toast and the list
        // stays unchanged.
        open("1,3,", "", false);
        shadowOf(mActivity).clickMenuItem(R.id.menu_update_lines);
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> "Could not connect to the server.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("1", "3"), offered());
    }

    @Test
    public void automaticUpdateOnlyAfterSevenPointTwoHours() throws Exception {
        write(lines, "1", "77");
        long hour = 3600 * 1000L;
        // Seven hours is 25,200,000 ms, below the threshold, while 73 * hour / 10 below is
        // 26,280,000 ms, or 7.3 hours, above it.
        prefs().edit().putLong("lastTimeUpdatedLineList", System.currentTimeMillis() - 7 * hour).commit();
        open("1,", "", false);
        // A null latest dialog means nothing was shown at all, neither a fetch result nor the help
        // text.
        assertNull("no fetch before 7.2 h", ShadowDialog.getLatestDialog());
        mController.pause().stop().destroy();

        prefs().edit().putLong("lastTimeUpdatedLineList", System.currentTimeMillis() - 73 * hour / 10).commit();
        open("1,", "", false);
        until(() -> dialog() != null && String.valueOf(message(dialog())).contains("77"));
    }

    @Test
    public void migrationResetsListAndKeepsOnlyOfferedSelection() {
        open("1,3,99,", "3A,3,99,5", true);
        assertEquals(DEFAULTS, offered());
        // Only selected lines that match an offered line exactly survive: 3 and 5 are defaults,
        // while 3A and 99 are dropped.
        assertEquals(List.of("3", "5"), checked());
        assertEquals("The list of lines was reset to the current lines. Lines no longer in service were removed "
                + "from your selection.", message(dialog()).toString());
        assertFalse(prefs().getString("currentLinesOnList", "").contains("99"));
    }
}
