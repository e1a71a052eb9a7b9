/*
 * Drives the Service screen through Robolectric the way Books opens it: a test builds Books from
 * the package's launch intent, clicks a menu item, then builds Service from the Intent that Books
 * started. Dialog input goes into the latest AlertDialog and is saved with its positive button,
 * and the main looper is then idled so posted listeners run. Results are checked in the
 * "localPreferences" SharedPreferences, in the "books" SQLite database opened directly, and in
 * what a freshly built Books shows afterwards.
 */
package com.norlarix.orderbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Service as Books starts it: terms, settings, list maintenance and the rebuild of balances. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * JUnit makes a new instance for each test, so these initializers run again for every test.
     */
    Context context=RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes, so assertions read exactly what the Service
     * stored.
     */
    SharedPreferences settings=context.getSharedPreferences("localPreferences",Context.MODE_PRIVATE);

    Books books() {
        // The launcher Intent, so Books starts as it would from the home screen.
        Intent i=context.getPackageManager().getLaunchIntentForPackage("com.norlarix.orderbook");
        return Robolectric.buildActivity(Books.class,i).setup().get();
    }

    /** Books' menu item menuId and the Service that Books started with it. */
    Service service(int menuId) {
        Books books=books();
        shadowOf(books).clickMenuItem(menuId);
        // getNextStartedActivity hands back the Intent Books passed to startActivity, so Service
        // is built with the same extras.
        return Robolectric.buildActivity(Service.class,shadowOf(books).getNextStartedActivity()).setup().get();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types text into the latest dialog's field, or into its fields one by one, and saves. */
    void answer(String... texts) {
        // The dialog's custom view is either one EditText or a LinearLayout whose i-th child is
        // the i-th field; answer("Shop","Road 1","555","R-9") fills four children in that order.
        View view=shadowOf(dialog()).getView();
        for (int i=0;i<texts.length;i++) {
            ((EditText) (view instanceof EditText ? view : ((LinearLayout) view).getChildAt(i))).setText(texts[i]);
        }
        ok();
    }

    /** Presses the latest dialog's positive button; its listener runs from the main looper. */
    void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, work the listener posts would not have run when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> rows(ListView list) {
        List<String> rows=new ArrayList<>();
        // Items are cast to String, so this only fits adapters that hold plain strings.
        for (int i=0;i<list.getAdapter().getCount();i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void termsShowsTheTermsAddressInTheWebView() {
        Service service=service(R.id.terms);
        assertEquals(context.getString(R.string.termsUrl),shadowOf((WebView) service.findViewById(R.id.webview)).getLastLoadedUrl());
        // The terms screen hides the settings scroll view and shows only the web page.
        assertEquals(View.GONE,service.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void settingsAreSavedAndTheOtherScreensFollowThem() {
        Service service=service(R.id.settings);
        ((Spinner) service.findViewById(R.id.dateFormatSpinner)).setSelection(3);
        ((Spinner) service.findViewById(R.id.setStartDateSpinner)).setSelection(6);
        // Lets the spinners' selection callbacks run so the chosen date format and start-date
        // option are stored.
        shadowOf(Looper.getMainLooper()).idle();
        service.findViewById(R.id.tooltipsToggleButton).performClick();
        service.findViewById(R.id.cashierButton).performClick();
        answer("Ann O'Hara");
        service.findViewById(R.id.businessDetailsButton).performClick();
        answer("Shop","Road 1","555","R-9");
        // The apostrophe is dropped from the cashier name before it is saved.
        assertEquals("Ann OHara",settings.getString("username",""));
        // The four business fields, joined with spaces, must come back in the order they were
        // typed.
        assertEquals("Shop Road 1 555 R-9",settings.getString("businessname","")+" "+settings.getString("businessaddress","")+" "
                +settings.getString("businesscontact","")+" "+settings.getString("businessreg",""));
        assertTrue(((TextView) service.findViewById(R.id.businessNameLabel)).getText().toString().endsWith("Shop"));

        // No books: the hints would show if tooltips were on.
        assertEquals(View.GONE,books().findViewById(R.id.modeTT).getVisibility());
        SQLiteDatabase db=SQLiteDatabase.openDatabase(context.getDatabasePath("books").getPath(),null,SQLiteDatabase.OPEN_READWRITE);
        // Positional insert into books; the txn below gives the book an earliest date to show.
        db.execSQL("INSERT INTO books VALUES ('0','P','USD','Shop orders')");
        db.execSQL("INSERT INTO txns (bookid, date, period, amount, currencycode) VALUES ('0','20240115','202401','10','USD')");
        db.close();
        Books books=books();
        ListView list=books.findViewById(R.id.bookListView);
        // With the date format at spinner position 3, the stored 20240115 is shown as 2024-01-15.
        assertEquals("2024-01-15",((TextView) list.getAdapter().getView(0,null,list).findViewById(R.id.earliestTextTV)).getText().toString());
        shadowOf(list).performItemClick(0);
        Calendar start=Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH,-365);
        // Start-date option 6 makes Books pass today minus 365 days, in yyyyMMdd, as the startDate
        // extra.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(start.getTime()),shadowOf(books).getNextStartedActivity().getStringExtra("startDate"));

        // Last, as the night mode change queues the recreation of the open screens.
        service.findViewById(R.id.themeButton).performClick();
        // Item 1 selects night mode; item 2 of the reopened dialog returns to following the
        // system.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES,AppCompatDelegate.getDefaultNightMode());
        service.findViewById(R.id.themeButton).performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void maintainedListsAddRenameAndDeleteNamesWithApostrophes() {
        Service service=service(R.id.settings);
        ListView list=service.findViewById(R.id.listView);
        // Each button switches the same listView to another maintained list, and the same add,
        // rename and delete steps run on each.
        for (int button : new int[]{R.id.maintainHeadsButton,R.id.maintainMethodsButton,R.id.maintainPartnersButton,R.id.maintainUnitsButton}) {
            service.findViewById(button).performClick();
            // The size is taken first because a list may already hold entries.
            int size=rows(list).size();
            service.findViewById(R.id.addItemButton).performClick();
            answer("Bob's");
            // an empty name, or one already listed, is not stored
            for (String name : new String[]{"","Bob's"}) {
                service.findViewById(R.id.addItemButton).performClick();
                answer(name);
            }
            // Tapping a row opens its rename dialog; saving it empty leaves the name and the count
            // unchanged.
            shadowOf(list).performItemClick(rows(list).indexOf("Bob's"));
            answer("");
            assertEquals(size+1,rows(list).size());
            assertTrue(rows(list).contains("Bob's"));
            shadowOf(list).performItemClick(rows(list).indexOf("Bob's"));
            answer("Bob's 2");
            assertEquals(size+1,rows(list).size());
            // The long-click listener is called directly with a null view; ok() then confirms the
            // delete.
            list.getOnItemLongClickListener().onItemLongClick(list,null,rows(list).indexOf("Bob's 2"),0);
            ok();
            assertEquals(size,rows(list).size());
            // Back from a list returns to the settings scroll view; the second Back below finishes
            // Service.
            service.onBackPressed();
            assertEquals(View.VISIBLE,service.findViewById(R.id.scrollView).getVisibility());
        }
        service.onBackPressed();
        assertTrue(service.isFinishing());
    }

    @Test
    public void rebuildRecomputesRunningBalancesPerBookAndCurrency() {
        Service service=service(R.id.settings);
        SQLiteDatabase db=SQLiteDatabase.openDatabase(context.getDatabasePath("books").getPath(),null,SQLiteDatabase.OPEN_READWRITE);
        // Book 1 USD holds 10 and -4 in 202401 and 6 in 202402; it also has EUR 5, and book 2 has
        // USD 7.
        for (String[] txn : new String[][]{{"1","202401","10","USD"},{"1","202401","-4","USD"},{"1","202402","6","USD"},{"1","202402","5","EUR"},{"2","202401","7","USD"}}) {
            db.execSQL("INSERT INTO txns (bookid, period, amount, currencycode) VALUES (?,?,?,?)",txn);
        }
        // A wrong balance is seeded so the check proves the rebuild replaces bals rather than
        // adding to it.
        db.execSQL("INSERT INTO bals VALUES ('1','202401','99','USD')");
        service.findViewById(R.id.rebuildBalsButton).performClick();
        ok();
        assertEquals(context.getString(R.string.rebuildCompleted),ShadowToast.getTextOfLatestToast());
        // ORDER BY 1 sorts the joined text, so "1 202402 12.0 USD" comes before "1 202402 5.0 EUR"
        // because '1' sorts before '5'.
        Cursor bals=db.rawQuery("SELECT bookid||' '||period||' '||amount||' '||currencycode FROM bals ORDER BY 1",null);
        List<String> rows=new ArrayList<>();
        while (bals.moveToNext()) rows.add(bals.getString(0));
        bals.close();
        db.close();
        // Running per book and currency: 10 - 4 = 6 in 202401, then 6 + 6 = 12 in 202402; EUR and
        // book 2 each stand alone.
        assertEquals(Arrays.asList("1 202401 6.0 USD","1 202402 12.0 USD","1 202402 5.0 EUR","2 202401 7.0 USD"),rows);
    }
}
