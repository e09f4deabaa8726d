/*
 * Shows the user's list of line numbers as a multiple-choice list, checks the ones named in the
 * launching intent, and lets the user add, delete, reset or fetch lines before returning the
 * checked set to the caller. The list lives in currentLinesOnList, which is loaded from shared
 * preferences or from Constants.DEFAULT_BUSLINES, and every edit ends with sortAndRefreshBusList
 * so the view matches it. saveBusLineSettings writes the list and the help-text flag back to
 * preferences; it runs from onStop, the save button, migration and the first-start path. Fetching
 * runs in FetchNewLinesTask, guarded by mRunningUpdateLock and mRunningUpdate so at most one fetch
 * is in flight.
 */
package niki.maps.tamperebusradar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//Allows the user to manage list of public transport lines which will be shown on a map by default
//Takes the previous list (list of visible lines on the map), and manages a new list of lines which will
//be saved to the shared preferences as user-defined list of line numbers

public class BusLineList extends ListActivity {
    
    private Button bSelectAll;
    private Button bDeselectAll;
    private Button bSaveBusLines;
    private Button bLineSettings;
    
    /**
     * Assigned in sortAndRefreshBusList, so it stays null until that method has run once during
     * onCreate.
     */
    private ListView listView;
    /**
     * Line numbers from the "selectedbuses" extra, split on commas; sortAndRefreshBusList checks
     * list items that equal one of these exactly.
     */
    private String[] mSelectedBuses;
    /**
     * Shown by fetchNewLinesAsync and dismissed and cleared in FetchNewLinesTask.onPostExecute.
     */
    private ProgressDialog loadingDialog;
    
    /**
     * Persisted under "isLineSelectHelpTextShown"; once true, the first-time help popup is not
     * shown again.
     */
    private boolean mIsHelperTextShown;
    /**
     * Backing list of the adapter and of the delete dialog, so list positions in those views are
     * indexes into this list.
     */
    private ArrayList<String> currentLinesOnList = new ArrayList<String>();
    
    /**
     * Guards mRunningUpdate between the menu handler, fetchNewLinesAsync and the task's
     * onPostExecute.
     */
    private Object mRunningUpdateLock;
    /**
     * True from the moment a fetch starts until onPostExecute finishes, which blocks both the menu
     * entry and a second automatic fetch.
     */
    private boolean mRunningUpdate;
    
    private Resources mResources;
    
    private View.OnClickListener mSelectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for(int i=0; i< listView.getCount(); i++)
            {
                listView.setItemChecked(i, true);
            }
        }
    };
    
    private View.OnClickListener mDeselectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for(int i=0; i< listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
        }
    };
    
    private View.OnClickListener mLineSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openOptionsMenu();
        }
    };
    
    private View.OnClickListener mSaveBusLinesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves the line list first, so the preferences hold it even though the activity
            // finishes right after.
            saveBusLineSettings();
            
            Intent intent = new Intent();
            BusLineList.this.setResult(1, intent);
            
            String linesToIntent = "";
            // Positions map to adapter items, which are the entries of currentLinesOnList in
            // sorted order.
            final SparseBooleanArray checkedValues = listView.getCheckedItemPositions();
            
            for(int i=0; i<listView.getCount();i++)
            {
                if(checkedValues.get(i))
                {
                    linesToIntent += listView.getItemAtPosition(i).toString() + ",";
                }
            }
            
            // Drops the trailing comma: checked "1" and "3" give "1,3," and then "1,3"; with
            // nothing checked the string is empty and end is 0, giving "".
            int end;
            if(linesToIntent.length() > 0) {
                end = linesToIntent.length() - 1;
            }
            else {
                end = 0;
            }
            
            intent.putExtra("buslines", linesToIntent.substring(0, end));
            BusLineList.this.finish();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buslinelist);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.busListLayout), (v, windowInsets) -> {
            // Combines system bar, display cutout and gesture insets, so the layout is padded
            // clear of all three.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemGestures());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Consuming the insets stops child views from applying the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });

        // Created before any menu action or fetch can synchronize on it.
        mRunningUpdateLock = new Object();
        mRunningUpdate = false;
        
        mResources = getResources();
        
        bSelectAll = findViewById(R.id.selectall);
        bSelectAll.setOnClickListener(mSelectAllListener);        
        
        bDeselectAll = findViewById(R.id.deselectall);
        bDeselectAll.setOnClickListener(mDeselectAllListener);
                
        bLineSettings = findViewById(R.id.line_settings);
        bLineSettings.setOnClickListener(mLineSettingsListener);     

        bSaveBusLines = findViewById(R.id.savebuslines);
        bSaveBusLines.setOnClickListener(mSaveBusLinesListener);
        
        //Check if first time helper text should be shown
        SharedPreferences settings = getSharedPreferences("MyPreferencesTest", MODE_PRIVATE);
        mIsHelperTextShown = settings.getBoolean("isLineSelectHelpTextShown", false);
                
        // On the first start the popup is shown, and the flag is set and saved at once so later
        // starts skip it.
        if(mIsHelperTextShown == false)
        {
            showFirstTimeHelpPopup();
            mIsHelperTextShown = true;
            saveBusLineSettings();
        }
        
        //Get user-defined list of lines if it exists
        String savedLines = settings.getString("currentLinesOnList", "");
        
        // A missing or empty saved list falls back to the default lines.
        if(savedLines == null || savedLines.length() == 0)
        {
            setDefaultLinesToList();
        }
        else {
            setUserDefinedLinesToList(savedLines);
        }
        
        //Set currently selected lines on the map as enabled checkboxes on the list
        Intent intent = getIntent();       
        Bundle extras = intent.getExtras();     
        
        // Expects the launching intent to carry extras with "selectedbuses"; an empty string
        // splits into a single empty entry that matches no item.
        mSelectedBuses = extras.getString("selectedbuses").split(",");
        final boolean doMigration = extras.getBoolean("doMigration");
        final boolean isFirstStart = extras.getBoolean("isFirstStart");

        // Migration resets the list to defaults and filters the selection before the view is
        // built, so only lines still in the default list get checked.
        if(doMigration) {
            migrateSettingsToNewestVersion();
            sortAndRefreshBusList(); 
        } else if(isFirstStart) {
            sortAndRefreshBusList();    
        } else {
            sortAndRefreshBusList();
            
            //If last update line list was too long ago, fetch new lines
            final long prevUpdate = settings.getLong("lastTimeUpdatedLineList", 0);
            final long currentTime = System.currentTimeMillis();
            // Refetches when the last update is more than 25920000 ms (7.2 hours) old; with no
            // stored time the default 0 always triggers it, and passing false hides the "no new
            // lines" dialog.
            if((currentTime - prevUpdate) > 25920000L) {
                fetchNewLinesAsync(false);
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();        
        // Persists additions and deletions even when the user leaves without pressing the save
        // button.
        saveBusLineSettings();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.buslinelist_menu, menu);
        return true;        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_add) {
            showAddNewLinePopup();
        } else if (itemId == R.id.menu_delete) {
            showDeletePopup();
        } else if (itemId == R.id.menu_defaults) {
            showConfirmDefaultsPopup();
        } else if (itemId == R.id.menu_update_lines) {
            // A fetch already running makes this menu item do nothing; fetchNewLinesAsync checks
            // the flag again under the same lock.
            synchronized(mRunningUpdateLock)
            {
                if(mRunningUpdate == false)
                {
                    showFetchNewLinesDialog();
                }
            }
        }
        
        return true;
    }
    
    /**
     * Replaces the list with the defaults, then keeps only selected lines that exist in it, stores
     * the list and tells the user about the new version.
     */
    private void migrateSettingsToNewestVersion() {
        //Reset to the default list of lines
        setDefaultLinesToList();
        
        ArrayList<String> newSelectedLines = new ArrayList<String>();
        
        //User might have selected a lines which are no longer in service
        for(String number : mSelectedBuses) {
            // Reduces an entry to its digits, so "3B" becomes "3" and is kept if "3" is a default
            // line; the second check drops duplicates.
            number = BusNumberContainer.stripNumberOnly(number);
            if(currentLinesOnList.contains(number) && newSelectedLines.contains(number) == false) {
                newSelectedLines.add(number);
            }
        }
        
        mSelectedBuses = newSelectedLines.toArray(new String[newSelectedLines.size()]);
        saveBusLineSettings();
        showNewVersionHelpPopup();            
    }
    
    private void showNewVersionHelpPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.new_version_number_text);
        alert.setMessage(R.string.new_version_help_text);
        alert.setPositiveButton(R.string.ok, null);
        alert.show();        
    }
    
    /**
     * StringTokenizer returns no empty tokens, so the trailing comma written by
     * saveBusLineSettings adds no blank entry: "1,2," gives "1" and "2".
     */
    private void setUserDefinedLinesToList(String savedLines) {
        //Add line numbers to list
        StringTokenizer st = new StringTokenizer(savedLines, ",");
        
        while(st.hasMoreTokens()) {
            currentLinesOnList.add(st.nextToken());
        }
    }
    
    /**
     * Stores the list joined with a trailing comma after each entry, for example "1,2,", along
     * with the help-text flag, using a synchronous commit.
     */
    private void saveBusLineSettings() {
        SharedPreferences settings = getSharedPreferences("MyPreferencesTest", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        StringBuilder sb = new StringBuilder();

        for(String s : currentLinesOnList) {
            sb.append(s);
            sb.append(",");
        }
        
        editor.putString("currentLinesOnList", sb.toString());
        editor.putBoolean("isLineSelectHelpTextShown", mIsHelperTextShown);
        
        // Commit the edits!
        editor.commit();
    }
    
    /**
     * Builds a fresh adapter over currentLinesOnList after sorting; the checked state is rebuilt
     * from mSelectedBuses alone, not carried over from the previous view.
     */
    private void sortAndRefreshBusList() {
        // Sort all listed bus lines according to their number
        sortBusList();
        
        // Setup a list view to show array of items in "currentLinesOnList"
        // The format of the selector is set to type multiple, meaning you can select more than one value
        setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_multiple_choice, currentLinesOnList));
        
        listView = getListView();        
        // Clears old checks before choice mode and the new checks are applied.
        listView.clearChoices();        
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // Filter values from "selectedBuses" and "currentLinesOnList"
        for (int i = 0; i < listView.getCount(); i++)
        {
            // Compares every list item with every selected entry by exact string equality, so "3"
            // does not match "03" or "3B".
            for (int j = 0; j < mSelectedBuses.length; j++)
            {
                if (listView.getItemAtPosition(i).toString().equals(mSelectedBuses[j]))
                {
                    listView.setItemChecked(i, true);
                }
            }
        }        
    }
    
    /**
     * Orders lines by the number formed from their digits; "3B" (3) sorts before "12" (12), and an
     * entry without digits is given 99999 so it goes last.
     */
    private void sortBusList() {
        Collections.sort(currentLinesOnList,new Comparator<String>(){
            public int compare(String s1, String s2) {
                String bus1 = s1.replaceAll("[^0-9]", ""); 
                String bus2 = s2.replaceAll("[^0-9]", "");
        
                if (bus1.length() > 0) {
                    // Parsing and printing again drops leading zeros, so "007" compares as 7.
                    bus1 = Integer.parseInt(bus1) + "";
                }
                else {
                    bus1 = "99999";
                }
        
                if (bus2.length() > 0) {
                    bus2 = Integer.parseInt(bus2) + "";
                }
                else {
                    bus2 = "99999";
                }
        
                Integer i1 = Integer.valueOf(bus1);
                Integer i2 = Integer.valueOf(bus2);        
                // Entries with the same number, such as "3" and "3B", compare equal, and the
                // stable sort keeps their existing order.
                return i1.compareTo(i2);
            }
        });
    }
    
    /**
     * Clears first so the defaults replace the list instead of being appended to it.
     */
    private void setDefaultLinesToList() {
        currentLinesOnList.clear();
        currentLinesOnList.addAll(Arrays.asList(Constants.DEFAULT_BUSLINES));
    }
    
    private void showToast(String toShow) {
        Toast toast = Toast.makeText(BusLineList.this, toShow, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    private void showLongToast(String toShow) {
        Toast toast = Toast.makeText(BusLineList.this, toShow, Toast.LENGTH_LONG);
        toast.show();
    }
    
    private void showFirstTimeHelpPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.first_time_bus_line_helper_popup);
        alert.setPositiveButton(R.string.ok, null);
        alert.show();
    }
    
    private void showAddNewLinePopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.line_number);
        
        final EditText input = new EditText(this);
        InputFilter[] filter = new InputFilter[1];
        // Input is limited to five characters and a numeric keyboard.
        filter[0] = new InputFilter.LengthFilter(5);
        input.setFilters(filter);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);
        
        alert.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                
                if(value != null && value.length() > 0) {
                    // Keeps only the digits, so input such as "12a" is stored as "12"; input with
                    // no digits adds nothing.
                    final String num = parseLineNumberString(value.toString());
                    
                    if(!num.isEmpty()) {
                        // A number already listed is rejected with a toast, so the list holds no
                        // duplicate from this path.
                        if(currentLinesOnList.contains(num)) {              
                            showToast(mResources.getString(R.string.number_already_on_the_list));                        
                        }
                        else {
                            currentLinesOnList.add(num);
                            showToast(mResources.getString(R.string.added) + num);
                            sortAndRefreshBusList();
                        }
                    }
                }
            }
        });
        
        alert.setNegativeButton(R.string.cancel, null);        
        alert.show();
    }
    
    private void showConfirmDefaultsPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.are_you_sure_reset_defaults);
        
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {  
                setDefaultLinesToList();
                showToast(mResources.getString(R.string.restored_defaults));
                sortAndRefreshBusList();
            }
        });
        
        alert.setNegativeButton(R.string.cancel, null);  
        alert.show();            
    }
    
    private void showDeletePopup() {
        AlertDialog.Builder deleteLines = new AlertDialog.Builder(this);    
        deleteLines.setTitle(R.string.delete_selected_lines);
        
        // A second list view over the same currentLinesOnList, so a checked position here is the
        // index of that line in the list.
        final ListView toBeDeletedListView = new ListView(this);
        toBeDeletedListView.setAdapter(new ArrayAdapter<String>(
                this, 
                android.R.layout.simple_list_item_multiple_choice, 
                currentLinesOnList));
        
        toBeDeletedListView.clearChoices();
        toBeDeletedListView.setItemsCanFocus(false);
        toBeDeletedListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        toBeDeletedListView.setCacheColorHint(Color.TRANSPARENT);
        
        deleteLines.setView(toBeDeletedListView);
        
        deleteLines.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                
                final SparseBooleanArray checkedList = toBeDeletedListView.getCheckedItemPositions();
                
                ArrayList<String> toBeDeletedList = new ArrayList<String>();
                
                for(int i=0; i< toBeDeletedListView.getCount(); i++) {                        
                    if(checkedList.get(i)) {
                        toBeDeletedList.add(currentLinesOnList.get(i));
                    }
                }                
            
                if(toBeDeletedList.size() > 0) {
                    // removeAll removes every occurrence of each chosen value, not only the
                    // checked position.
                    currentLinesOnList.removeAll(toBeDeletedList);
                    StringBuilder deleted = new StringBuilder();
                    
                    for(String s : toBeDeletedList) {
                        deleted.append(s);
                        deleted.append(",");
                    }
                    
                    // The toast text ends with a trailing comma, as the loop appends one after
                    // each deleted line.
                    showToast(mResources.getString(R.string.deleted) + deleted);
                    sortAndRefreshBusList();
                }
            }
        });
    
        deleteLines.setNegativeButton(R.string.cancel, null);    
        deleteLines.show();        
    }
    
    private void showFetchNewLinesDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.line_number_update);
        alert.setMessage(R.string.do_you_want_to_fetch_new_lines);
        
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {  
                fetchNewLinesAsync(true);
            }
        });
        
        alert.setNegativeButton(R.string.cancel, null);  
        alert.show();        
    }
    
    /**
     * With no new lines, a result dialog appears only for a fetch the user started; automatic
     * fetches stay silent.
     */
    private void showAcceptNewLines(final ArrayList<String> newLines, boolean isLaunchedByUser) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.result);        
       
        if(newLines.size() > 0) {
            alert.setMessage(getString(R.string.new_lines_found) +  "\n" + 
                    TextUtils.join(",", newLines) + "\n" + 
                    getString(R.string.do_you_want_to_add_new_lines));
         
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {  
                    for(String s : newLines) {
                       // Skips lines added to the list while the dialog was open, so accepting
                       // adds no duplicates.
                       if(currentLinesOnList.contains(s) == false) {
                           currentLinesOnList.add(s);    
                       }
                    }
                
                    sortAndRefreshBusList();
                }
            });
            
            alert.setNegativeButton(R.string.cancel, null);  
            alert.show(); 
        } else if(isLaunchedByUser) {
            alert.setMessage(getString(R.string.no_new_lines_found));            
            alert.setPositiveButton(R.string.ok, null);
            alert.show();
        }
    }    
    
    private String parseLineNumberString(String st) {
        // Keeps only the digits of the input, for example "12a" becomes "12" and "abc" becomes "".
        return st.toUpperCase().replaceAll("[^0-9]", "");
    }
    
    /**
     * Sets the flag and shows the progress dialog under the lock before starting the task, so a
     * second call sees the flag and does nothing.
     */
    private void fetchNewLinesAsync(boolean isLaunchedByUser) {
        synchronized(mRunningUpdateLock) {
            if(!mRunningUpdate) {
                mRunningUpdate = true;                            
                loadingDialog = ProgressDialog.show(this,"", getString(R.string.fetching_data), true);            
                new FetchNewLinesTask().execute(isLaunchedByUser);
            }
        }
    }
    
    /**
     * Downloads a page of line symbols in the background and returns the line numbers not already
     * listed, or null on any failure.
     */
    private class FetchNewLinesTask extends AsyncTask<Boolean, Void, ArrayList<String> > {
        private boolean mLaunchedByUser = false;
        
        @Override
        protected ArrayList<String>  doInBackground(Boolean ... launchedByUser) {
            // Kept so onPostExecute knows whether to show the "no new lines" result.
            mLaunchedByUser = launchedByUser[0];
            ArrayList<String> newLines = new ArrayList<String>();
        
            try {                
                // Any network or parse failure lands in the catch below and makes the result null.
                final Document doc = Jsoup.connect("https://lines.example/tbr/num").get();
                // Matches div elements whose class attribute contains "lineSymbol".
                final Elements linesFromHtml = doc.select("div[class*=lineSymbol]");
                
                for(Element e : linesFromHtml) {
                    //Line ids have an 11-character prefix followed by the line number
                    if(e.hasAttr("id") && e.attr("id").length() > 11) {
                        String id = e.attr("id").substring(11);
                        
                        if(id != null) {
                            String lineNumber = BusNumberContainer.stripNumberOnly(id);
                            
                            // Adds a number once only, and only when it is non-empty and not
                            // already on the list.
                            if(lineNumber != null && !lineNumber.isEmpty() && !currentLinesOnList.contains(lineNumber) && !newLines.contains(lineNumber)) {
                                newLines.add(lineNumber);    
                            }                            
                        }
                    }
                }
                
                return newLines;
            }
            catch(Exception e) {
                return null;
            }
        }
        
        @Override
        protected void onPostExecute(ArrayList<String> result) {         
            // The dialog is dismissed first so the result dialog or toast is not hidden behind it.
            if(loadingDialog != null) {
                loadingDialog.dismiss();
            }         
            
            loadingDialog = null;
            
            if(result != null) {
                showAcceptNewLines(result, mLaunchedByUser);
            }
            else {
                showToast(mResources.getString(R.string.could_not_connect));
            }
            
            // The update time is recorded even when the fetch failed, so the automatic refetch in
            // onCreate also waits out the interval after a failure; clearing mRunningUpdate last
            // lets the next fetch start.
            synchronized(mRunningUpdateLock)
            {
                SharedPreferences settings = getSharedPreferences("MyPreferencesTest", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();         
                editor.putLong("lastTimeUpdatedLineList", System.currentTimeMillis());
                editor.commit();
                mRunningUpdate = false;
            }
        }
    }
}
