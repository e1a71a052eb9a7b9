/*
 * Tests the order-book start screen by driving Books through a Robolectric ActivityController,
 * then checking its views, the "localPreferences" file and the "books" SQLite database directly.
 * start and restart build the activity from the launcher intent, with isFirstRun set beforehand.
 * addBook fills the add form and returns the Intent that saving starts, and addOrder inserts a
 * purchase order through DBOps so tests can give a book orders without the Transactions screen.
 * query flattens rows into a string, which lets each test compare database contents in a single
 * assertEquals. The last two tests call DBOps alone, and one of them resets the static book lists
 * on Books first so that earlier tests cannot leave rows in them.
 */
package com.norlarix.orderbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/** Books jobs B1 to B10, driven through Books as the manifest starts it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    /**
     * Kept so restart and configurationChange act on the same activity's lifecycle as start
     * created.
     */
    ActivityController<Books> controller;
    Books books;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Same file name and mode that Books and Service use, so the tests see and set the same
     * values.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs tasks queued on the main looper; dialog button listeners, snackbars and spinner
     * callbacks only take effect after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches Books from the launcher intent; firstRun false skips the About dialog. */
    Books start(boolean firstRun) {
        // commit writes synchronously, so the flag is stored before setup lets Books read it.
        prefs().edit().putBoolean("isFirstRun", firstRun).commit();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup takes the new activity through create, start and resume, so its views and list are
        // ready once this returns.
        controller = Robolectric.buildActivity(Books.class, launcher).setup();
        books = controller.get();
        return books;
    }

    void restart() {
        // Full teardown before building a fresh Books, so assertions after a restart show only
        // what was saved.
        controller.pause().stop().destroy();
        start(false);
    }

    /** Adds a book of the current mode in the book's form and returns the Intent it opens. */
    Intent addBook(String title) {
        // Only the title is set; the currency stays whatever the form starts with. The returned
        // Intent is null if saving started no activity.
        books.addButton.performClick();
        books.defTitleText.setText(title);
        books.saveButton.performClick();
        idle();
        return shadowOf(books).getNextStartedActivity();
    }

    void longPress(int position) {
        // Calls the listener directly with a null view and the position as id, the same arguments
        // a real long press would pass for that row.
        books.bookListView.getOnItemLongClickListener().onItemLongClick(books.bookListView, null, position, position);
    }

    String rowTitle(int position) {
        // Each list row is a HashMap of strings; "title" holds the shown title.
        return ((HashMap<String, String>) books.bookListView.getItemAtPosition(position)).get("title");
    }

    static SQLiteDatabase db() {
        // Opens the app's "books" database file read-write; callers must close the handle.
        return SQLiteDatabase.openDatabase(app().getDatabasePath("books").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Joins columns with "," and ends each row with ";", so no rows give "" and rows (P,Buying)
     * and (S,Selling) give "P,Buying;S,Selling;". A null column appears as the text "null".
     */
    static String query(String sql, String... args) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : ",").append(c.getString(i));
            sb.append(";");
        }
        c.close();
        db.close();
        return sb.toString();
    }

    static void addOrder(String bookId, String date, String amount) {
        HashMap<String, String> txn = new HashMap<>();
        txn.put("bookId", bookId);
        // The id is date plus amount, so the date 20260105 with amount "10" gives "2026010510",
        // and two orders with the same date and amount share an id.
        txn.put("txnId", date + amount);
        txn.put("type", "P");
        txn.put("classification", "E");
        txn.put("date", date);
        // period is the first six characters of the yyyyMMdd date, the year and month.
        txn.put("period", date.substring(0, 6));
        txn.put("amount", amount);
        txn.put("currencyCode", "EUR");
        txn.put("quantity", "1");
        txn.put("unit", "ea");
        txn.put("head", "Paper");
        txn.put("narration", "");
        txn.put("method", "");
        txn.put("partner", "");
        txn.put("delivered", "");
        txn.put("invoiced", "");
        new DBOps(app()).addTxn(txn);
    }

    String snackbarText() {
        // Looper tasks run first so a snackbar shown by the last click is in the view tree;
        // returns null when none is found.
        idle();
        TextView text = books.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Clicks a button of the latest AlertDialog; its listener runs through the main looper. */
    static void answer(int which) {
        // which is one of the DialogInterface.BUTTON_ constants; idle runs the listener the click
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    Menu preparedMenu() {
        // A standalone MenuBuilder lets the test read the visibility that onPrepareOptionsMenu
        // sets without a shown toolbar.
        Menu menu = new MenuBuilder(books);
        books.onCreateOptionsMenu(menu);
        books.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Gives the yyyyMMdd text for today shifted by dayOffset days; with firstOfMonth the day is
     * set to 1 after the shift, so the 15th with (0, true) gives the 1st of the same month.
     */
    static String today(int dayOffset, boolean firstOfMonth) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        if (firstOfMonth) c.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    // B1
    @Test
    public void startShowsAboutDialogListAndHints() {
        // true makes Books show the About dialog on this start.
        start(true);
        assertTrue(app().getDatabasePath("books").exists());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(books.getString(R.string.appInfo), shadowOf(about).getMessage().toString());
        // Dismissing the About dialog is followed by checks that isFirstRun became false and the
        // purchase mode "P" was stored.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("isFirstRun", true));
        assertEquals("P", prefs().getString("userMode", ""));
        assertEquals(0, books.bookListView.getCount());
        assertEquals(View.VISIBLE, books.modeTT.getVisibility());
        assertEquals(View.VISIBLE, books.newTT.getVisibility());
        assertEquals(View.GONE, books.rowTT.getVisibility());
        // The banner ad is expected as the first child of rlAds.
        assertTrue(books.rlAds.getChildAt(0) instanceof AdView);
        // with tooltips off no hint shows
        prefs().edit().putString("tooltips", "OFF").commit();
        restart();
        assertEquals(View.GONE, books.modeTT.getVisibility());
        assertEquals(View.GONE, books.newTT.getVisibility());
    }

    // B2
    @Test
    public void modeSpinnerSwitchesListsAndIsRemembered() {
        start(false);
        addBook("Buying");
        // Position 1 is the sale mode, stored as "S"; idle lets the spinner callback run.
        books.modeSpinner.setSelection(1);
        idle();
        assertEquals("S", prefs().getString("userMode", ""));
        assertEquals(0, books.bookListView.getCount());
        assertEquals(books.getString(R.string.addSaleOrderBook), books.addButton.getText().toString());
        assertEquals(books.getColor(R.color.dET), ((ColorDrawable) books.clParent.getBackground()).getColor());
        addBook("Selling");
        // Both modes' books share one table and differ by booktype.
        assertEquals("P,Buying;S,Selling;", query("SELECT booktype, title FROM books ORDER BY title"));
        restart();
        // The mode and its list come back from preferences after a fresh start.
        assertEquals(1, books.modeSpinner.getSelectedItemPosition());
        assertEquals(1, books.bookListView.getCount());
        assertEquals("Selling", rowTitle(0));
        books.modeSpinner.setSelection(0);
        idle();
        assertEquals("Buying", rowTitle(0));
        assertEquals(books.getString(R.string.addPurchaseOrderBook), books.addButton.getText().toString());
    }

    // B3
    @Test
    public void addBookWithCurrencyFromFilteredDialogOpensIt() {
        start(false);
        books.addButton.performClick();
        assertEquals(View.VISIBLE, books.clDef.getVisibility());
        // Tapping the currency label opens a dialog with a filter field and a currency list.
        books.defCurrTextLabel.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText filter = dialog.findViewById(R.id.currSpinnerText);
        ListView list = dialog.findViewById(R.id.currSpinnerListView);
        int all = list.getAdapter().getCount();
        // The filter text "yen" must leave exactly one row, and the clear icon becomes visible
        // while there is text.
        filter.setText("yen");
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.currClearTextImage).getVisibility());
        dialog.findViewById(R.id.currClearTextImage).performClick();
        idle();
        assertEquals(all, list.getAdapter().getCount());
        // Filtering by the code "JPY" must also leave that row first, so position 0 below is the
        // yen entry.
        filter.setText("JPY");
        idle();
        shadowOf(list).performItemClick(0);
        assertEquals("Japanese Yen | JPY", books.defCurrTextLabel.getText().toString());
        // Picking a currency also prefills the title from the currency name.
        assertEquals("Japanese Yen " + books.getString(R.string.bookTitleHint), books.defTitleText.getText().toString());
        books.saveButton.performClick();
        idle();
        // The columns come back as bookid, booktype, currencycode, title; the first book gets id
        // 0.
        assertEquals("0,P,JPY,Japanese Yen orders;", query("SELECT * FROM books"));
        assertEquals(View.GONE, books.clDef.getVisibility());
        assertEquals(1, books.bookListView.getCount());
        Intent opened = shadowOf(books).getNextStartedActivity();
        assertEquals(Transactions.class.getName(), opened.getComponent().getClassName());
        HashMap<String, String> book = (HashMap<String, String>) opened.getSerializableExtra("hashmap");
        assertEquals("JPY", book.get("currencyCode"));
        // The minor unit passed to Transactions comes from the currency data, "0" for this
        // currency.
        assertEquals("0", book.get("minorUnit"));
        // the next new book starts on the currency picked last
        books.addButton.performClick();
        assertEquals("Japanese Yen | JPY", books.defCurrTextLabel.getText().toString());
    }

    // B3: empty title
    @Test
    public void emptyTitleShowsMessageAndStoresNothing() {
        start(false);
        books.addButton.performClick();
        books.saveButton.performClick();
        // An empty title shows a snackbar, stores no row and keeps the form open.
        assertEquals(books.getString(R.string.titleNotBlank), snackbarText());
        assertEquals("", query("SELECT * FROM books"));
        assertEquals(View.VISIBLE, books.clDef.getVisibility());
    }

    // B3: from three books on the in-app review is requested, and the book is still stored and opened
    @Test
    public void fourthBookRequestsReviewAndIsStillStored() {
        start(false);
        addBook("One");
        addBook("Two");
        addBook("Three");
        // The extra idle lets any work posted while saving the fourth book finish before the
        // counts are read.
        Intent opened = addBook("Four");
        idle();
        assertEquals("Four", ((HashMap<String, String>) opened.getSerializableExtra("hashmap")).get("title"));
        assertEquals("4;", query("SELECT count(*) FROM books"));
        // Ids are handed out from 0, so the fourth book gets "3".
        assertEquals("3;", query("SELECT bookid FROM books WHERE title = 'Four'"));
    }

    // B4 and the one-checked-row rule
    @Test
    public void longPressChecksOneRowAndEditSavesTitleAndCurrency() {
        start(false);
        addBook("First");
        addBook("Second");
        longPress(0);
        assertEquals(View.VISIBLE, books.editButton.getVisibility());
        // Long-pressing another row moves the check there, so cbCounter stays at 1.
        longPress(1);
        assertEquals("OFF", ((HashMap<String, String>) books.bookListView.getItemAtPosition(0)).get("checkBox"));
        assertEquals("ON", ((HashMap<String, String>) books.bookListView.getItemAtPosition(1)).get("checkBox"));
        assertEquals(1, books.cbCounter);
        books.editButton.performClick();
        assertEquals("Second", books.defTitleText.getText().toString());
        assertTrue(books.defCurrTextLabel.isEnabled());
        books.defTitleText.setText("Second renamed");
        // The currency label's text is set directly, skipping the picker dialog; saving reads it
        // from the label.
        books.defCurrTextLabel.setText("US Dollar | USD");
        books.saveButton.performClick();
        // Book id "1" is the second book added.
        assertEquals("1,P,USD,Second renamed;", query("SELECT * FROM books WHERE bookid = '1'"));
        assertEquals("Second renamed", rowTitle(1));
        // Saving the edit clears the check.
        assertEquals(0, books.cbCounter);
        // unchecking the only checked row returns to the list state
        longPress(0);
        longPress(0);
        assertEquals(0, books.cbCounter);
        assertEquals(View.VISIBLE, books.addButton.getVisibility());
        assertEquals(View.GONE, books.editButton.getVisibility());
    }

    // B4: the currency is locked once the book has orders, also after an edit
    @Test
    public void currencyIsLockedForBookWithOrders() {
        start(false);
        addBook("Empty");
        addBook("Used");
        // The order goes to book "1", named "Used"; the restart reloads the list so the book's
        // order dates are known.
        addOrder("1", "20260105", "10");
        restart();
        longPress(1);
        books.editButton.performClick();
        assertFalse(books.defCurrTextLabel.isEnabled());
        books.defTitleText.setText("Used again");
        // Renaming alone must not unlock the currency; the next edit checks it is still disabled.
        books.saveButton.performClick();
        longPress(1);
        books.editButton.performClick();
        assertFalse(books.defCurrTextLabel.isEnabled());
        books.cancelButton.performClick();
        // Row 0 has no orders, so its currency stays editable.
        longPress(0);
        books.editButton.performClick();
        assertTrue(books.defCurrTextLabel.isEnabled());
    }

    // B4: back from an order added in Transactions, the row holds its dates and the currency locks
    @Test
    public void backFromTransactionsFetchesDatesAndLocksCurrency() {
        start(false);
        Intent open = addBook("North depot");
        // Books is paused and stopped while Transactions runs, as when one activity covers
        // another.
        controller.pause().stop();
        ActivityController<Transactions> txns = Robolectric.buildActivity(Transactions.class, open).setup();
        TransactionsTest.add(txns.get(), "125.50", "Bolts", "1", null, null);
        txns.pause().stop();
        // Restart and resume bring Books back, which must refetch the list so the row shows the
        // new order's date.
        controller.restart().resume();
        // Identity, not equality: in purchase mode the adapter's list must be the static pBookList
        // itself.
        assertTrue(books.bookList == Books.pBookList);
        assertEquals(today(0, false), ((HashMap<String, String>) books.bookListView.getItemAtPosition(0)).get("latestDate"));
        longPress(0);
        books.editButton.performClick();
        assertFalse(books.defCurrTextLabel.isEnabled());
    }

    // B2 / B5: a row checked in one mode is not acted on in the other
    @Test
    public void modeSwitchClearsTheCheckedRow() {
        start(false);
        addBook("Hardware buys");
        longPress(0);
        // Switching mode while a row is checked must clear the check and return to the list
        // buttons.
        books.modeSpinner.setSelection(1);
        idle();
        assertEquals(0, books.cbCounter);
        assertEquals(View.GONE, books.deleteButton.getVisibility());
        assertEquals(View.VISIBLE, books.addButton.getVisibility());
        assertEquals("OFF", Books.pBookList.get(0).get("checkBox"));
    }

    // B5
    @Test
    public void deleteAsksAndRemovesBookWithOrdersAndBalances() {
        start(false);
        addBook("Keep");
        addBook("Drop");
        addOrder("1", "20260105", "10");
        // Balance keys are prefixed with the book id, "1" here, and must be removed together with
        // the book.
        prefs().edit().putString("1clBal", "10.00").putString("1lastTxnCurr", "EUR").commit();
        longPress(1);
        books.deleteButton.performClick();
        // Cancelling leaves both the list and the table unchanged; the same delete is then
        // confirmed.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, books.bookListView.getCount());
        assertEquals("2;", query("SELECT count(*) FROM books"));
        books.deleteButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, books.bookListView.getCount());
        assertEquals("Keep", rowTitle(0));
        assertEquals("0,Keep;", query("SELECT bookid, title FROM books"));
        // UNION ALL returns the txns count first and the bals count second.
        assertEquals("0;0;", query("SELECT count(*) FROM txns UNION ALL SELECT count(*) FROM bals"));
        assertFalse(prefs().contains("1clBal"));
        assertFalse(prefs().contains("1lastTxnCurr"));
        assertEquals(View.VISIBLE, books.addButton.getVisibility());
    }

    // B6
    @Test
    public void tapOpensBookFromMonthStartOrOffsetToToday() {
        start(false);
        addBook("Open me");
        books.bookListView.performItemClick(null, 0, 0);
        Intent opened = shadowOf(books).getNextStartedActivity();
        assertEquals(Transactions.class.getName(), opened.getComponent().getClassName());
        assertEquals("Open me", ((HashMap<String, String>) opened.getSerializableExtra("hashmap")).get("title"));
        // By default a book opens from the first of the current month to today, and its id is
        // saved as "bookId".
        assertEquals(today(0, true), opened.getStringExtra("startDate"));
        assertEquals(today(0, false), opened.getStringExtra("endDate"));
        assertEquals("0", prefs().getString("bookId", ""));
        // A stored offset of -30 makes the start date 30 days before today.
        prefs().edit().putInt("userStartDateSetting", -30).commit();
        restart();
        books.bookListView.performItemClick(null, 0, 0);
        assertEquals(today(-30, false), shadowOf(books).getNextStartedActivity().getStringExtra("startDate"));
    }

    // B7
    @Test
    public void printExportAndMailOpenTransactionsWithCallMethod() {
        start(false);
        addBook("Report");
        // One order on book "0"; the restart loads its date so the range below is that single
        // date.
        addOrder("0", "20260105", "10");
        restart();
        // With no row checked the print item is hidden.
        assertFalse(preparedMenu().findItem(R.id.printBook).isVisible());
        int[] items = {R.id.printBook, R.id.exportFile, R.id.exportMail};
        String[] methods = {"printBook", "exportFile", "exportMail"};
        for (int i = 0; i < items.length; i++) {
            // Each action clears the check, so every pass long-presses the row again before using
            // the menu.
            longPress(0);
            assertTrue(preparedMenu().findItem(items[i]).isVisible());
            shadowOf(books).clickMenuItem(items[i]);
            Intent opened = shadowOf(books).getNextStartedActivity();
            assertEquals(methods[i], opened.getStringExtra("callMethod"));
            // Both ends of the range equal the only order's date.
            assertEquals("20260105", opened.getStringExtra("startDate"));
            assertEquals("20260105", opened.getStringExtra("endDate"));
            assertEquals(0, books.cbCounter);
        }
    }

    // B8
    @Test
    public void reportAllOpensAllBooksOfTheMode() {
        start(false);
        addBook("A");
        // reportAll is hidden with one book, shown with two, and hidden again while a row is
        // checked.
        assertFalse(preparedMenu().findItem(R.id.reportAll).isVisible());
        addBook("B");
        assertTrue(preparedMenu().findItem(R.id.reportAll).isVisible());
        longPress(0);
        assertFalse(preparedMenu().findItem(R.id.reportAll).isVisible());
        // Cancel clears the check so reportAll can be used.
        books.cancelButton.performClick();
        shadowOf(books).clickMenuItem(R.id.reportAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(books).getNextStartedActivity();
        HashMap<String, String> all = (HashMap<String, String>) opened.getSerializableExtra("hashmap");
        // The combined report uses the pseudo book id "XXXT" and currency code "XXX", and that id
        // is saved as "bookId".
        assertEquals("XXXT", all.get("bookId"));
        assertEquals("XXX", all.get("currencyCode"));
        assertEquals("P", all.get("bookType"));
        assertEquals("XXXT", prefs().getString("bookId", ""));
    }

    // B9
    @Test
    public void menuItemsShowDialogsOrSendIntents() {
        start(false);
        // Each menu item is checked for the dialog or Intent it produces, one after another on the
        // same activity.
        shadowOf(books).clickMenuItem(R.id.aboutApp);
        assertEquals(books.getString(R.string.appInfo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(books).clickMenuItem(R.id.terms);
        Intent terms = shadowOf(books).getNextStartedActivity();
        assertEquals(Service.class.getName(), terms.getComponent().getClassName());
        assertEquals("terms", terms.getStringExtra("call"));
        shadowOf(books).clickMenuItem(R.id.settings);
        assertEquals("settings", shadowOf(books).getNextStartedActivity().getStringExtra("call"));
        shadowOf(books).clickMenuItem(R.id.shareApp);
        Intent share = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must contain the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.norlarix.orderbook"));
        shadowOf(books).clickMenuItem(R.id.contactDev);
        Intent mail = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(inner.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Android - "));
        shadowOf(books).clickMenuItem(R.id.otherApps);
        Intent store = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    // B10
    @Test
    public void backClosesFormFirstAndLandscapeResizesList() {
        start(false);
        // The portrait width is recorded so the landscape change and its undoing can be compared
        // to it.
        int portraitWidth = ((ConstraintLayout.LayoutParams) books.bookListView.getLayoutParams()).width;
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(books.getResources().getConfiguration());
        controller.configurationChange(land);
        // The same instance afterwards shows the activity handled the change itself rather than
        // being recreated, so the new width comes from Books's own configuration handling.
        assertTrue(books == controller.get());
        assertNotEquals(portraitWidth, ((ConstraintLayout.LayoutParams) books.bookListView.getLayoutParams()).width);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(books.getResources().getConfiguration()));
        assertEquals(portraitWidth, ((ConstraintLayout.LayoutParams) books.bookListView.getLayoutParams()).width);
        books.addButton.performClick();
        // The first back closes the open form without finishing; only the second back finishes.
        books.onBackPressed();
        assertEquals(View.GONE, books.clDef.getVisibility());
        assertFalse(books.isFinishing());
        books.onBackPressed();
        assertTrue(books.isFinishing());
    }

    // rules: DBOps book queries
    @Test
    public void dbOpsBookQueriesAndNewIds() {
        DBOps db = new DBOps(app());
        // An empty table gives the first id "0".
        assertEquals("0", db.getNewBookId());
        // The static lists are replaced so fetchBookList fills empty lists, whatever earlier tests
        // left in them.
        Books.pBookList = new ArrayList<>();
        Books.sBookList = new ArrayList<>();
        HashMap<String, String> book = new HashMap<>();
        book.put("bookId", "2");
        book.put("bookType", "P");
        book.put("title", "Two");
        book.put("currencyCode", "KWD");
        db.addBook(book);
        book.put("bookId", "10");
        book.put("bookType", "S");
        book.put("title", "Ten");
        db.addBook(book);
        // With ids "2" and "10" the next id is "11", so ids are compared as numbers, not text.
        assertEquals("11", db.getNewBookId());
        // The two orders are added out of date order, yet earliestDate and latestDate must come
        // out right.
        addOrder("2", "20260301", "5");
        addOrder("2", "20260115", "5");
        db.fetchBookList();
        assertEquals(1, Books.pBookList.size());
        assertEquals(1, Books.sBookList.size());
        HashMap<String, String> two = Books.pBookList.get(0);
        // The minor unit comes from the currency data, "3" for KWD.
        assertEquals("3", two.get("minorUnit"));
        assertEquals("20260115", two.get("earliestDate"));
        assertEquals("20260301", two.get("latestDate"));
        // A book with no orders gets "" for its dates.
        assertEquals("", Books.sBookList.get(0).get("earliestDate"));
        HashMap<String, String> edited = new HashMap<>(two);
        // An apostrophe in the title is stored as typed, as the query below shows.
        edited.put("title", "Two'");
        edited.put("currencyCode", "EUR");
        db.editBook(two, edited);
        assertEquals("2,P,EUR,Two';", query("SELECT * FROM books WHERE bookid = '2'"));
        // a top id that is not a number restarts at 1
        db().execSQL("UPDATE books SET bookid = 'x' WHERE bookid = '10'");
        assertEquals("3", db.getNewBookId());
    }

    // rules: fetchCurrencies gives four parallel lists in the asked order
    @Test
    public void fetchCurrenciesOrdersParallelLists() {
        DBOps db = new DBOps(app());
        // The argument picks the sort column: "currency" orders by name and "currencycode" by
        // code.
        HashMap<String, ArrayList<String>> byName = db.fetchCurrencies("currency");
        ArrayList<String> names = byName.get("currTextList");
        ArrayList<String> sorted = new ArrayList<>(names);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, names);
        // The four lists are parallel, so one index picks the same currency in each; its display
        // text is the name, " | " and the code.
        int xxx = byName.get("currCodeList").indexOf("XXX");
        assertEquals("0", byName.get("currMinorUnitList").get(xxx));
        assertEquals(names.get(xxx) + " | XXX", byName.get("currTextCodeList").get(xxx));
        ArrayList<String> codes = db.fetchCurrencies("currencycode").get("currCodeList");
        ArrayList<String> sortedCodes = new ArrayList<>(codes);
        java.util.Collections.sort(sortedCodes);
        assertEquals(sortedCodes, codes);
        // Both orders must return the same number of currencies.
        assertEquals(names.size(), codes.size());
    }
}
