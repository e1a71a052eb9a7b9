/*
 * Exercises the Transactions screen through Robolectric: books are created through the Books UI,
 * orders are entered in the editor or written straight through DBOps.addTxn, and results are
 * checked in the views, in Transactions' static lists and maps, and by raw SQL on the "books"
 * database. Transactions keeps txnList, groupList, txnTotalMap and cbCounter in static fields that
 * outlive an activity, so reset clears them before each test together with FileProvider's static
 * path cache. Within a test, the books field and intent, start and end carry the Books activity
 * and the last book's launch Intent from one helper call to the next.
 */
package com.norlarix.orderbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Transactions jobs T1-T15, driven from Books as a user drives them, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * Built on first use, so all the books a test adds share one Books activity.
     */
    Books books;
    Intent intent;
    /**
     * The date range Books put on the last book's Intent; many expected strings are built from
     * them.
     */
    String start, end;

    @Before
    public void reset() throws Exception {
        // Static, so the value would carry over from the previous test; t07 asserts it is back at
        // 0.
        Transactions.cbCounter = 0;
        // FileProvider keeps a static map of path strategies, reached here by reflection because
        // the field is not accessible.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear(); // its roots are the previous test's data dir
        // Also static; a fresh map keeps currency totals from leaking between tests.
        Transactions.txnTotalMap = new HashMap<>();
        // Skips the first-run state and sets a yyyyMMdd pattern, so date fields show the raw
        // stored form, as t02 compares with "20000101".
        prefs().edit().putBoolean("isFirstRun", false).putString("datePattern", "yyyyMMdd").commit();
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }
    static android.content.SharedPreferences prefs() { return app().getSharedPreferences("localPreferences", 0); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Adds a book of the mode (0 purchase, 1 sale) in Books and keeps the Intent Books starts for it. */
    Intent book(int mode, String title) {
        if (books == null) books = Robolectric.buildActivity(Books.class,
                app().getPackageManager().getLaunchIntentForPackage("com.norlarix.orderbook")).setup().get();
        books.modeSpinner.setSelection(mode);
        // Lets the mode spinner's listener run before the add button is used.
        idle();
        books.addButton.performClick();
        books.defTitleText.setText(title);
        books.saveButton.performClick();
        idle();
        // Saving a book starts Transactions with this Intent, which carries startDate, endDate and
        // the book's "hashmap" extra.
        intent = shadowOf(books).getNextStartedActivity();
        start = intent.getStringExtra("startDate");
        end = intent.getStringExtra("endDate");
        return intent;
    }

    static Transactions start(Intent i) { return Robolectric.buildActivity(Transactions.class, i).setup().get(); }

    /** Stores an order of the last book straight through DBOps.addTxn, with its own id. */
    void seed(String id, String date, String amount, String curr, String head, String qty) {
        // The book's "hashmap" extra supplies the bookId and bookType that the seeded order gets.
        HashMap<String, String> b = (HashMap<String, String>) intent.getSerializableExtra("hashmap");
        String[] k = {"bookId", "txnId", "type", "classification", "date", "period", "amount", "currencyCode",
                "quantity", "unit", "head", "narration", "method", "partner", "delivered", "invoiced"};
        // The period is the first six characters of the date, so 20260105 gives 202601; t13
        // expects the receipt mail to go to the fixed partner value.
        String[] v = {b.get("bookId"), id, b.get("bookType"), "", date, date.substring(0, 6), amount, curr,
                qty, "ea", head, "", "", "a@b.c", "", ""};
        HashMap<String, String> m = new HashMap<>();
        for (int j = 0; j < k.length; j++) m.put(k[j], v[j]);
        new DBOps(app()).addTxn(m);
    }

    /** Rows of a query, columns joined by ",", each row ended by ";". */
    static String q(String sql) {
        // Flag 0 is SQLiteDatabase.OPEN_READWRITE; each call opens and closes its own handle.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("books").getPath(), null, 0);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // Two rows of two columns read back as "a,b;c,d;".
            for (int j = 0; j < c.getColumnCount(); j++) s.append(j > 0 ? "," : "").append(c.getString(j));
            s.append(";");
        }
        c.close();
        db.close();
        return s.toString();
    }

    /** The group headers as shown: text, count, amount and currency. */
    static String groups(Transactions t) {
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < t.rAdapter.getGroupCount(); g++) {
            // Each group view is built through the adapter, so the text matches what the list
            // draws.
            View v = t.rAdapter.getGroupView(g, true, null, t.txnListView);
            for (int id : new int[]{R.id.groupTV, R.id.groupCountTV, R.id.groupAmountTV})
                s.append(((TextView) v.findViewById(id)).getText()).append(id == R.id.groupAmountTV ? ";" : "|");
        }
        return s.toString();
    }

    static String row(Transactions t, int g, int c, int id) {
        return ((TextView) t.rAdapter.getChildView(g, c, false, null, t.txnListView).findViewById(id)).getText().toString();
    }

    static void pickDate(String d) {
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so "20200110" becomes 2020, 0, 10.
        p.updateDate(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)) - 1, Integer.parseInt(d.substring(6)));
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickCurr(Transactions t, String code) {
        t.txnCurrencyLabel.performClick();
        ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.currSpinnerListView);
        int p = 0;
        while (!l.getAdapter().getItem(p).toString().endsWith("| " + code)) p++;
        l.performItemClick(null, p, p);
        idle();
    }

    /** Fills the editor opened by the mode's add button and taps Save. */
    static void add(Transactions t, String amount, String item, String qty, String date, String curr) {
        (t.addPOButton.getVisibility() == View.VISIBLE ? t.addPOButton : t.addSOButton).performClick();
        fill(t, amount, item, qty);
        // A null date or currency keeps whatever the editor filled in by default.
        if (date != null) {
            t.txnDateText.performClick();
            pickDate(date);
        }
        if (curr != null) pickCurr(t, curr);
        t.saveTxnButton.performClick();
        idle();
    }

    static void fill(Transactions t, String amount, String item, String qty) {
        t.txnAmountText.setText(amount);
        t.txnHeadText.setText(item);
        t.txnQtyText.setText(qty);
        t.txnUnitText.setText("kg");
        t.txnMethodText.setText("Cash");
        t.txnPartnerText.setText("Acme");
    }

    static void tap(Transactions t, int g, int c) {
        ExpandableListView l = t.txnListView;
        // performItemClick takes a flat list position, so the packed group and child position is
        // converted first.
        l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
        idle();
    }

    static void press(Transactions t, int g, int c) {
        ExpandableListView l = t.txnListView;
        int f = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        // The long-click listener is called directly with the adapter's id at that flat position.
        l.getOnItemLongClickListener().onItemLongClick(l, null, f, l.getAdapter().getItemId(f));
        idle();
    }

    static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static boolean shows(View v, String s) {
        // A depth-first search of the view tree for a TextView whose text matches exactly.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) if (shows(((ViewGroup) v).getChildAt(j), s)) return true;
        return false;
    }

    static Intent menu(Transactions t, int id) {
        shadowOf(t).clickMenuItem(id);
        idle();
        // Null when the menu item opens a dialog instead of starting an activity, as t13 relies
        // on.
        return shadowOf(t).getNextStartedActivity();
    }

    static boolean shown(Transactions t, int id) {
        // The menu is inflated into a RoboMenu and passed through onPrepareOptionsMenu to read the
        // visibility the activity sets.
        android.view.Menu m = new org.robolectric.fakes.RoboMenu(t);
        t.getMenuInflater().inflate(R.menu.menu_transactions, m);
        t.onPrepareOptionsMenu(m);
        return m.findItem(id).isVisible();
    }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    @Test
    public void t01ListGroupsByDateWithCountsAndTotalsPerCurrency() {
        Transactions t = start(book(1, "Shop"));
        // No currency is picked here, so these two orders land in AFN, the editor's default in
        // this setup.
        add(t, "10", "Tea", "1", null, null);
        add(t, "5.25", "Tea", "1", null, null);
        add(t, "300", "Rice", "2", start, "JPY");
        // With two currencies the one-line total is still shown.
        assertEquals(View.VISIBLE, t.totalBalance.getVisibility());
        add(t, "1.5", "Salt", "1", start, "BHD");
        // Each currency keeps its own minor unit: AFN two decimals, BHD three and JPY none.
        String shown = end + "|2|15.25 AFN;" + start + "|1|1.500 BHD;" + start + "|1|300 JPY;";
        // date groups in date order, then by currency; start and end are one date on the 1st
        if (start.compareTo(end) < 0) shown = shown.substring(shown.indexOf(';') + 1) + shown.substring(0, shown.indexOf(';') + 1);
        assertEquals(shown, groups(t));
        // A second activity on the same Intent reloads from the database and must show the same
        // groups.
        Transactions again = start(intent);
        assertEquals(shown, groups(again));
        assertEquals(View.VISIBLE, again.totalClick.getVisibility());
        // After a third currency the one-line total is hidden and totalClick opens a dialog with
        // one total per currency.
        assertEquals(View.GONE, t.totalBalance.getVisibility());
        t.totalClick.performClick();
        idle();
        ListView totals = alert().getListView();
        ArrayList<String> items = new ArrayList<>();
        for (int j = 0; j < totals.getAdapter().getCount(); j++) items.add(totals.getAdapter().getItem(j).toString());
        // Sorted because the test does not rely on the dialog's order.
        items.sort(null);
        assertEquals("[1.500 BHD, 15.25 AFN, 300 JPY]", items.toString());
    }

    @Test
    public void t02DateRangeReloadsAndRejectsAStartAfterTheEnd() {
        book(0, "Range");
        // Dated far before the default range, so the first load finds only the order dated end.
        seed("1", "20000105", "7", "AFN", "Old", "1");
        seed("2", end, "3", "AFN", "New", "1");
        Transactions t = start(intent);
        assertEquals(1, Transactions.txnList.size());
        t.startDateText.performClick();
        pickDate("20000101");
        assertEquals("20000101", t.startDateText.getText().toString());
        // Moving the start back reloads the list, which now holds both orders.
        assertEquals(2, Transactions.txnList.size());
        t.startDateText.performClick();
        pickDate("21000101");
        // A start after the end is refused with dateValidation1; an end before the start gets
        // dateValidation2.
        assertEquals(t.getString(R.string.dateValidation1), shadowOf(alert()).getMessage().toString());
        t.endDateText.performClick();
        pickDate("19991231");
        assertEquals(t.getString(R.string.dateValidation2), shadowOf(alert()).getMessage().toString());
        // The refused picks leave both range fields as they were.
        assertEquals("20000101" + end, t.startDate + t.endDate);
        assertEquals(2, Transactions.txnList.size());
    }

    @Test
    public void t03AddPurchaseAndSaleOrdersInTwoCurrencies() {
        Transactions t = start(book(0, "Buy"));
        add(t, "12.5", "Nails", "3", start, null);
        add(t, "7", "Nails", "2", null, "JPY");
        String p = start.substring(0, 6);
        // A purchase is stored as type P and classification E; AFN gets two decimals ("12.50") and
        // JPY none ("7").
        assertEquals("P,E," + start + ",12.50,AFN,3,kg,Nails,Cash,Acme;P,E," + start + ",7,JPY,2,kg,Nails,Cash,Acme;",
                q("SELECT type,classification,date,amount,currencycode,quantity,unit,head,method,partner FROM txns ORDER BY currencycode"));
        // Each order also creates a balance row for its period and currency.
        assertEquals(p + ",12.50,AFN;" + p + ",7,JPY;", q("SELECT period,amount,currencycode FROM bals ORDER BY currencycode"));
        // Saving records the item, method and partner in their lookup tables.
        assertEquals("Nails;Cash;Acme;", q("SELECT head FROM heads UNION ALL SELECT method FROM methods UNION ALL SELECT partner FROM partners"));
        assertEquals(start + "|1|12.50 AFN;" + start + "|1|7 JPY;", groups(t));
        String total = t.totalBalance.getText().toString();
        assertTrue(total, total.contains("12.50 AFN") && total.contains("7 JPY"));
        Transactions s = start(book(1, "Sell"));
        add(s, "3", "Tea", "", null, null);
        // A sale is stored as S and I, and a blank quantity is saved as 1.
        assertEquals("S,I,3.00,1,kg;", q("SELECT type,classification,amount,quantity,unit FROM txns WHERE bookid='1'"));
        assertEquals("Sale", row(s, 0, 0, R.id.txnTypeTV));
    }

    @Test
    public void t03SaveShowsEachInputErrorAndStoresNothing() {
        Transactions t = start(book(0, "Checks"));
        t.addPOButton.performClick();
        // Each case holds amount, item and quantity, then the name of the string resource the
        // error message must show.
        String[][] cases = {{"", "Nails", "1", "amountNotBlank"}, {"1.234", "Nails", "1", "amountIncorrecDecimals"},
                {"1.5", "", "1", "headNotBlank"}, {"1.5", "Nails", "two", "qtyNotNumeric"},
                {"-", "Nails", "1", "amountNotNumeric"}};
        for (String[] c : cases) {
            fill(t, c[0], c[1], c[2]);
            t.saveTxnButton.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // lets the last Snackbar go
            // The resource id is looked up by name so each case can name its message as text.
            String msg = t.getString(t.getResources().getIdentifier(c[3], "string", t.getPackageName()));
            assertTrue(c[3], shows(t.getWindow().getDecorView(), msg));
        }
        // No failed save stores anything, and the editor stays open for correction.
        assertEquals("0;", q("SELECT count(*) FROM txns"));
        assertEquals(View.VISIBLE, t.clTxn.getVisibility());
        // A comma is accepted as the decimal separator and stored as "2.50".
        fill(t, "2,5", "Nails", "1");
        t.saveTxnButton.performClick();
        assertEquals("2.50;", q("SELECT amount FROM txns"));
    }

    @Test
    public void t04EditAnOrderByTappingItsRow() {
        Transactions t = start(book(0, "Edit"));
        add(t, "10", "Nails", "1", null, null);
        tap(t, 0, 0);
        assertEquals(View.VISIBLE, t.clTxn.getVisibility());
        assertEquals("10.00", t.txnAmountText.getText().toString());
        t.txnAmountText.setText("25");
        t.txnDateText.performClick();
        // Redating moves the order into period 202001.
        pickDate("20200110");
        t.saveTxnButton.performClick();
        idle();
        assertEquals("20200110,202001,25.00;", q("SELECT date,period,amount FROM txns"));
        String p = end.substring(0, 6);
        // The balance runs forward: 202001 holds 25.0, and the later period of end carries the
        // same 25.0.
        assertEquals("202001,25.0;" + p + ",25.0;", q("SELECT period,amount FROM bals ORDER BY period"));
        // The group the order left stays in the list with count 0 and amount 0.00.
        assertEquals("20200110|1|25.00 AFN;" + end + "|0|0.00 AFN;", groups(t));
        assertEquals("25.00 AFN", t.totalBalance.getText().toString());
        // an amount in the millions keeps its cents when saved, shown and opened again
        tap(t, 0, 0);
        t.txnAmountText.setText("1234567.89");
        t.txnDateText.performClick();
        pickDate(end);
        t.saveTxnButton.performClick();
        idle();
        assertEquals("1234567.89;", q("SELECT amount FROM txns"));
        assertEquals("20200110|0|0.00 AFN;" + end + "|1|1234567.89 AFN;", groups(t));
        assertEquals("1234567.89 AFN", t.totalBalance.getText().toString());
        Transactions again = start(intent);
        assertEquals(end + "|1|1234567.89 AFN;", groups(again));
        assertEquals("1234567.89", row(again, 0, 0, R.id.txnAmtTV));
        assertEquals("1234567.89 AFN", again.totalBalance.getText().toString());
        tap(again, 0, 0);
        assertEquals("1234567.89", again.txnAmountText.getText().toString());
    }

    @Test
    public void t05CopyAnOrderLeavesTheOriginal() {
        book(0, "Copy");
        seed("1", end, "10", "AFN", "Tea", "2");
        Transactions t = start(intent);
        press(t, 0, 0);
        // Copy fills the editor from the pressed row; saving then stores a new order under a new
        // id.
        t.copyTxnButton.performClick();
        assertEquals("10.00|Tea|2", t.txnAmountText.getText() + "|" + t.txnHeadText.getText() + "|" + t.txnQtyText.getText());
        t.txnAmountText.setText("4");
        t.saveTxnButton.performClick();
        idle();
        assertEquals("1,10,Tea;", q("SELECT txnid,amount,head FROM txns WHERE amount='10'"));
        assertEquals("4.00,Tea,2;", q("SELECT amount,head,quantity FROM txns WHERE txnid<>'1'"));
        // Original plus copy: 2 orders, 10 + 4 = 14.00.
        assertEquals(end + "|2|14.00 AFN;", groups(t));
    }

    @Test
    public void t06DeleteSeveralOrdersAfterConfirmation() {
        book(0, "Delete");
        for (int j = 1; j <= 3; j++) seed("" + j, end, j + "0", "AFN", "Item" + j, "1");
        Transactions t = start(intent);
        press(t, 0, 0);
        // A long press starts selection and a tap then adds a row, so two are selected and Edit is
        // hidden.
        tap(t, 0, 2);
        assertEquals(View.GONE, t.editTxnButton.getVisibility());
        t.deleteTxnButton.performClick();
        idle();
        assertEquals("Delete 2 order(s)?", shadowOf(alert()).getMessage().toString());
        // Cancelling leaves all three orders in place.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("3;", q("SELECT count(*) FROM txns"));
        t.deleteTxnButton.performClick();
        idle();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Orders 1 and 3 are gone; only order 2 with 20 remains, and its balance follows.
        assertEquals("2,20;", q("SELECT txnid,amount FROM txns"));
        assertEquals("20.0;", q("SELECT amount FROM bals"));
        assertEquals(end + "|1|20.00 AFN;", groups(t));
        assertEquals("20.00 AFN", t.totalBalance.getText().toString());
    }

    @Test
    public void t07MarkOrdersDeliveredInvoicedAndBack() {
        book(1, "Mark");
        seed("1", end, "10", "AFN", "Tea", "3");
        seed("2", end, "20", "AFN", "Rice", "4");
        Transactions t = start(intent);
        // Option 0 sets delivered to the quantity, 1 sets invoiced as well, 2 puts delivered back
        // to 0 and 3 clears both.
        String[] want = {"3,;4,;", "3,3;4,4;", "0,3;0,4;", "0,0;0,0;"};
        for (int which = 0; which < 4; which++) {
            press(t, 0, 0);
            press(t, 0, 1);
            t.markTxnButton.performClick();
            idle();
            shadowOf(alert()).clickOnItem(which);
            idle();
            assertEquals(want[which], q("SELECT delivered,invoiced FROM txns ORDER BY txnid"));
            if (which == 1) assertTrue(row(t, 0, 1, R.id.txnNarration2TV).contains("Delivered: 4, Invoiced: 4"));
        }
        // Each mark clears the selection, so the counter is back at 0.
        assertEquals(0, Transactions.cbCounter);
    }

    @Test
    public void t08SortAndGroupReorderTheListAndAreRemembered() {
        book(0, "Sort");
        seed("1", end, "5", "AFN", "B", "1");
        seed("2", end, "30", "AFN", "A", "1");
        seed("3", end, "12", "AFN", "C", "1");
        Transactions t = start(intent);
        menu(t, R.id.sortList);
        // Sort option 3 orders by amount, largest first: A 30, C 12, B 5.
        shadowOf(alert()).clickOnItem(3);
        idle();
        assertEquals("A,C,B", heads());
        menu(t, R.id.groupList);
        // Group option 2 groups by item, one group per head.
        shadowOf(alert()).clickOnItem(2);
        idle();
        assertEquals("A|1|30.00 AFN;B|1|5.00 AFN;C|1|12.00 AFN;", groups(t));
        // Both choices are saved in preferences, so a new activity on the same Intent groups the
        // same way.
        assertEquals("Amount,Item", prefs().getString("sortBy", "") + "," + prefs().getString("groupBy", ""));
        Transactions again = start(intent);
        assertEquals("A|1|30.00 AFN;B|1|5.00 AFN;C|1|12.00 AFN;", groups(again));
    }

    static String heads() {
        ArrayList<String> h = new ArrayList<>();
        // Heads in txnList order, which shows the sort that was applied.
        for (HashMap<String, String> r : Transactions.txnList) h.add(r.get("head"));
        return String.join(",", h);
    }

    @Test
    public void t09FabCollapsesAndExpandsAllGroups() {
        book(0, "Fab");
        seed("1", end, "5", "AFN", "B", "1");
        seed("2", end, "30", "JPY", "A", "1");
        Transactions t = start(intent);
        // The first click collapses every group and stores the "summary" view status, so a new
        // activity also opens collapsed.
        t.fab.performClick();
        assertFalse(t.txnListView.isGroupExpanded(0) || t.txnListView.isGroupExpanded(1));
        assertEquals("summary", prefs().getString("viewStatus", ""));
        assertFalse(start(intent).txnListView.isGroupExpanded(1));
        t.fab.performClick();
        assertTrue(t.txnListView.isGroupExpanded(0) && t.txnListView.isGroupExpanded(1));
        t.addPOButton.performClick();
        // With the editor open, the fab closes it.
        t.fab.performClick();
        assertEquals(View.GONE, t.clTxn.getVisibility());
    }

    @Test
    public void t10PrintBookOpensTheHtmlThroughTheFileProvider() throws Exception {
        book(0, "Print");
        seed("1", end, "5", "AFN", "Bolts", "1");
        Transactions t = start(intent);
        Intent v = menu(t, R.id.printBook);
        // The file name is bookId, currency, "txns" and the date range; the first book created has
        // id 0.
        String name = "0-AFN-txns-" + start + "-" + end + ".html";
        assertEquals(Intent.ACTION_VIEW + " text/html", v.getAction() + " " + v.getType());
        // The fileprovider path htmlfiles maps to htmlfiles under the cache directory, where the
        // file is read back.
        assertEquals("content://com.norlarix.orderbook.fileprovider/htmlfiles/" + name, v.getData().toString());
        String html = read(new File(t.getCacheDir(), "htmlfiles/" + name));
        assertTrue(html.contains("<td>Bolts</td>") && html.contains("5.00 AFN"));
    }

    @Test
    public void t11ExportToFileWritesTheChosenDocument() throws Exception {
        book(0, "Export");
        seed("1", end, "5", "AFN", "Bolts", "1");
        Transactions t = start(intent);
        // Kept final because the lambda below needs the first export's title.
        final Intent c0 = menu(t, R.id.exportFile);
        Intent c = c0;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, c.getAction());
        assertEquals("0-AFN-txns-" + start + "-" + end + ".html", c.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(t.getFilesDir(), "chosen.html");
        out.createNewFile();
        // The result hands back the chosen file's Uri, and the report is written into that file.
        shadowOf(t).receiveResult(c, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        idle();
        assertTrue(read(out).contains("<td>Bolts</td>"));
        shadowOf(t.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        c = menu(t, R.id.exportFile);
        // A path under a regular file cannot be opened; with write permission and mounted storage
        // the report is written under external storage with the suggested title.
        shadowOf(t).receiveResult(c, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(out, "no.html"))));
        idle();
        try (java.util.stream.Stream<java.nio.file.Path> w = Files.walk(android.os.Environment.getExternalStorageDirectory().toPath())) {
            File auto = w.filter(f -> f.endsWith(c0.getStringExtra(Intent.EXTRA_TITLE))).findFirst().get().toFile();
            assertTrue(read(auto).contains("<td>Bolts</td>"));
        }
    }

    @Test
    public void t12ExportByMailAttachesTheReport() throws Exception {
        book(0, "Mail");
        seed("1", end, "5", "AFN", "Bolts", "1");
        Transactions t = start(intent);
        Intent c = menu(t, R.id.exportMail);
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an ACTION_SEND Intent that carries the report as a stream.
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND, c.getAction() + send.getAction());
        String name = "0-AFN-txns-" + start + "-" + end + ".html";
        // The textfiles path maps to textfiles under the files directory, where the same name is
        // read back.
        assertEquals("content://com.norlarix.orderbook.fileprovider/textfiles/" + name, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(read(new File(t.getFilesDir(), "textfiles/" + name)).contains("<td>Bolts</td>"));
    }

    @Test
    public void t13ReceiptAsksCashierAndBusinessThenPrintsAndMails() throws Exception {
        book(0, "Receipt");
        seed("1", end, "5", "AFN", "Bolts", "1");
        Transactions t = start(intent);
        // The receipt item appears only while a row is selected, and then the whole-book print
        // item is hidden.
        assertFalse(shown(t, R.id.printReceiptMenu));
        press(t, 0, 0);
        assertTrue(shown(t, R.id.printReceiptMenu) && !shown(t, R.id.printBook));
        // The first try asks for the cashier name and starts nothing.
        assertNull(menu(t, R.id.printReceiptMenu));
        ((EditText) shadowOf(alert()).getView()).setText("Ann");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The second try asks for the business details before anything is printed.
        assertNull(menu(t, R.id.printReceiptMenu));
        ((EditText) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(0)).setText("Ann's Shop");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent v = menu(t, R.id.printReceiptMenu);
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        // The receipt file is the purchase-order string, a hyphen and the txnId.
        String html = read(new File(t.getCacheDir(), "htmlfiles/" + t.getString(R.string.po) + "-1.html"));
        // "Ann<" checks that the cashier name is closed by a tag.
        assertTrue(html.contains("Ann's Shop") && html.contains("Ann<") && html.contains("Bolts"));
        tap(t, 0, 0);
        t.mailReceiptButton.performClick();
        Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The receipt mail goes to the order's partner value.
        assertEquals("a@b.c", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void t14AllBooksReportListsEveryBookOfTheMode() {
        // A purchase book, so the all-books report of sale books must leave it out.
        book(0, "Other");
        seed("1", end, "9", "AFN", "Nope", "1");
        book(1, "Alpha");
        seed("2", end, "5", "AFN", "Tea", "1");
        book(1, "Beta");
        seed("3", end, "7", "JPY", "Rice", "1");
        shadowOf(books).clickMenuItem(R.id.reportAll);
        idle();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = shadowOf(books).getNextStartedActivity();
        // The report runs under a fixed bookId rather than the id of one book.
        assertEquals("XXXT", ((HashMap<String, String>) i.getSerializableExtra("hashmap")).get("bookId"));
        Transactions t = start(i);
        // The report has no bottom bar, and tapping a row below does not open the editor.
        assertEquals(View.GONE, t.clTxnBottom.getVisibility());
        assertEquals("Tea,Rice", heads());
        // Each row names its own book, since the report mixes books.
        assertEquals("Alpha|Beta", row(t, 0, 0, R.id.txnBookTitleTV) + "|" + row(t, 1, 0, R.id.txnBookTitleTV));
        tap(t, 0, 0);
        assertEquals(View.GONE, t.clTxn.getVisibility());
        // Takes any Intent still queued on Books, so the next book() call reads the one for Gamma.
        shadowOf(books).getNextStartedActivity();
        Transactions g = start(book(1, "Gamma"));
        add(g, "2", "Salt", "1", null, null);
        // In a single book's list the book title is hidden.
        assertEquals(View.GONE, g.rAdapter.getChildView(0, 0, false, null, g.txnListView).findViewById(R.id.txnBookTitleTV).getVisibility());
    }

    @Test
    public void t15BackEnterAndEscapeKeys() {
        Transactions t = start(book(0, "Keys"));
        t.addPOButton.performClick();
        fill(t, "4", "Nuts", "1");
        // Enter saves the open editor and closes it.
        key(t, KeyEvent.KEYCODE_ENTER);
        assertEquals("1;", q("SELECT count(*) FROM txns"));
        assertEquals(View.GONE, t.clTxn.getVisibility());
        t.addPOButton.performClick();
        // Escape closes the editor without finishing the activity; Back then finishes it.
        key(t, KeyEvent.KEYCODE_ESCAPE);
        assertEquals(View.GONE, t.clTxn.getVisibility());
        assertFalse(t.isFinishing());
        key(t, KeyEvent.KEYCODE_BACK);
        assertTrue(t.isFinishing());
    }

    static void key(Activity a, int code) {
        // Both the down and the up event are sent, so a handler acting on either one runs.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    static String groupRows() {
        StringBuilder s = new StringBuilder();
        // Each group reads as groupId/currency/count/amount.
        for (HashMap<String, String> g : Transactions.groupList)
            s.append(g.get("groupId")).append('/').append(g.get("groupCurrencyCode")).append('/')
                    .append(g.get("groupCount")).append('/').append(g.get("groupAmount")).append(';');
        return s.toString();
    }

    @Test
    public void updateBalsKeepsRunningBalancesAcrossPeriods() {
        book(0, "Bals");
        // The seeds are out of date order, and each addTxn updates the balances.
        seed("1", "20260310", "50", "AFN", "A", "1");
        seed("2", "20260105", "100", "AFN", "A", "1");
        seed("3", "20260220", "20", "AFN", "A", "1");
        seed("4", "20251215", "1", "AFN", "A", "1");
        seed("5", "20260220", "7", "JPY", "A", "1");
        // AFN runs 1, then 1+100 = 101.0, +20 = 121.0, +50 = 171.0; JPY stands alone at 7; the
        // earliest period keeps the amount as written.
        assertEquals("202512,1;202601,101.0;202602,121.0;202603,171.0;202602,7;",
                q("SELECT period,amount FROM bals ORDER BY currencycode,period"));
    }

    @Test
    public void fetchTxnListGroupsAndSortsTheRange() {
        book(0, "Fetch");
        seed("3", "20260105", "5", "AFN", "B", "1");
        seed("2", "20260110", "12.5", "AFN", "C", "1");
        seed("6", "20260120", "8", "AFN", "A", "1");
        seed("4", "20260110", "9", "JPY", "E", "1");
        seed("1", "20260220", "30", "AFN", "D", "1");
        // Dated before the fetched range, so it appears in no case.
        seed("7", "20250101", "1", "AFN", "Out", "1");
        // Month groups: 202601 AFN holds 5 + 12.5 + 8 = 25.5 in 3 rows, JPY 9, and 202602 AFN 30.
        String month = "202601/AFN/3/25.5;202601/JPY/1/9.0;202602/AFN/1/30.0;";
        // Within a group, Date gives B,C,A, Amount gives largest first (C,A,B), Item gives
        // alphabetical order and Entry gives txnId order (2,3,6 → C,B,A).
        String[][] cases = {{"Month", "Date", month + "B,C,A,E,D"}, {"Month", "Amount", month + "C,A,B,E,D"},
                {"Month", "Item", month + "A,B,C,E,D"}, {"Month", "Entry", month + "C,B,A,E,D"},
                {"", "", "20260105/AFN/1/5.0;20260110/AFN/1/12.5;20260110/JPY/1/9.0;20260120/AFN/1/8.0;20260220/AFN/1/30.0;B,C,E,A,D"},
                {"Item", "Date", "A/AFN/1/8.0;B/AFN/1/5.0;C/AFN/1/12.5;D/AFN/1/30.0;E/JPY/1/9.0;A,B,C,D,E"}};
        for (String[] c : cases) {
            // fetchTxnList fills the static groupList, so it is emptied before each case.
            Transactions.groupList = new ArrayList<>();
            Transactions.txnList = new DBOps(app()).fetchTxnList("0", "20260101", "20261231", c[0], c[1], new ArrayList<>());
            assertEquals(c[0] + c[1], c[2], groupRows() + heads());
        }
        // AFN 5 + 12.5 + 8 + 30 = 55.5 and JPY 9.0; the TreeMap gives a fixed order.
        assertEquals("{JPY=9.0, AFN=55.5}", new java.util.TreeMap<>(Transactions.txnTotalMap).descendingMap().toString());
    }

    @Test
    public void updateGroupArrayAddsSubtractsAndKeepsDateGroupsInOrder() {
        Transactions t = start(book(0, "Groups"));
        assertEquals(0, t.updateGroupArray("20260105", "2.5", "AFN", 1));
        assertEquals(1, t.updateGroupArray("20260101", "1", "JPY", 1));
        assertEquals(1, t.updateGroupArray("20260105", "1,25", "AFN", 1));
        assertEquals(1, t.updateGroupArray("20260105", "2.5", "AFN", -1));
        t.groupBy = "Item";
        t.updateGroupArray("Bolts", "3", "BHD", 1);
        t.updateGroupArray("Axes", "1", "AFN", 1);
        // The AFN date group nets 2.5 + 1.25 - 2.5 = 1.25 over 1 + 1 - 1 = 1 order; the date
        // groups keep date order, item groups follow call order, and item amounts use the minor
        // unit (3.000 BHD, 1.00 AFN).
        assertEquals("20260101/JPY/1/1;20260105/AFN/1/1.25;Bolts/BHD/1/3.000;Axes/AFN/1/1.00;", groupRows());
    }

    @Test
    public void formatAmountUsesTheMinorUnit() {
        Transactions t = start(book(0, "Format"));
        // "12,5" with 2 decimals gives 12.50, empty gives 0.00, 2.5 with none gives 3, and a null
        // minor unit leaves 7 as it is.
        assertEquals("12.50|0.00|3|7", t.formatAmount("12,5", "2") + "|" + t.formatAmount("", "2") + "|"
                + t.formatAmount("2.5", "0") + "|" + t.formatAmount("7", null));
    }
}
