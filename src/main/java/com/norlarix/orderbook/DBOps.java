/*
 * Keeps a SQLite database of books, transactions, running balances and lookup lists, which ships
 * as an app asset and is copied into the app's database folder on first use or on a version
 * upgrade. After construction, each query method opens its own connection from the static DB_PATH
 * and closes it before returning, rather than using the helper's cached connection. Transaction
 * writes in addTxn, editTxn and deleteTxns also adjust the bals table through updateBals, which
 * keeps a cumulative balance per book, period and currency. rebuildBals recomputes that table from
 * scratch. Several methods read from or append to static collections on Books and Transactions,
 * including the checkbox state that chooses which rows deleteTxns and markTxns touch.
 */
package com.norlarix.orderbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends SQLiteOpenHelper mainly for its version check: opening through the helper makes Android
 * compare the file's stored version with DB_VERSION and call onUpgrade when the stored one is
 * lower.
 */
public class DBOps extends SQLiteOpenHelper {

    /**
     * Full path of the database file. It is static, so all instances share it. Every query method
     * opens this path, so an instance must be constructed first to set it.
     */
    private static String DB_PATH = "";
    /**
     * Serves both as the database file name and as the asset name opened in copyDataBase, so an
     * asset with exactly this name must exist.
     */
    private static String DB_NAME = "books";
    /**
     * Written into the copied file by copyDataBase. Raising it makes the next helper open run
     * onUpgrade, which replaces the file with the asset.
     */
    private static int DB_VERSION = 1;

    /**
     * Used to resolve database paths and to reach the assets and SharedPreferences.
     */
    private final Context myContext;

    /**
     * Result of the file check taken at construction or upgrade. createEmptyDatabase reads it to
     * decide whether to create a placeholder file before the copy.
     */
    boolean dbFileExists;

    /**
     * Sets DB_PATH from the context. It then either opens the existing file so the helper can run
     * its version check, or copies the asset into place.
     */
    public DBOps(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.myContext = context;
        Log.i(this.getClass().getSimpleName(), "Inside constructor");
        // Get the app's DB Path
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        // Check if the DB File exists, Copy it from assets if not
        dbFileExists = checkDbFileExists();
        // When the file is present, opening it through the helper lets Android run onUpgrade if
        // the stored version is below DB_VERSION. The connection is closed right away because
        // later methods open their own.
        if (dbFileExists) {
            Log.i(this.getClass().getSimpleName(), "Constructor: DB Already exists");
            this.getWritableDatabase();
            this.close();
        } else {
            Log.i(this.getClass().getSimpleName(), "Constructor: DB Does not Exist, to be created");
            try {
                // A failed copy becomes an Error, which is unchecked. Construction therefore
                // either leaves a file in place or aborts the caller.
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Constructor: Error copying database");
            }
        }
    }

    /**
     * Left empty because the schema and rows come from the asset copy. copyDataBase stamps the
     * version afterwards, so the helper does not treat the file as new on later opens.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(this.getClass().getSimpleName(), "Inside OnCreate event");
    }

    /**
     * Runs when the stored version is lower than DB_VERSION. It deletes the current file and
     * copies the asset again, so books, transactions and lists saved on the device are replaced by
     * the asset's contents rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(this.getClass().getSimpleName(), "Inside OnUpgrade event");
        // Get the app's DB Path
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        // Check if the DB File exists, replace it with the one from assets if so
        dbFileExists = checkDbFileExists();
        if (dbFileExists) {
            Log.i(this.getClass().getSimpleName(), "OnUpgrade: DB Already exists");
            // deleting existing database
            myContext.deleteDatabase(DB_NAME);
            Log.i(this.getClass().getSimpleName(), "OnUpgrade: Existing Database Deleted");
            // copy database
            try {
                Log.i(DBOps.class.getName(),
                        "OnUpgrade: Upgrading database from version " + oldVersion + " to " + newVersion);
                Log.i(this.getClass().getSimpleName(), "OnUpgrade: Copy Database Method called");
                // dbFileExists is true on this path, so copyDataBase skips the empty-database step
                // and writes the asset straight to the path that deleteDatabase just cleared.
                copyDataBase();
            } catch (IOException e) {
                throw new Error("OnUpgrade: Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you
     * open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDbFileExists() {
        // Reports only whether a file exists at the resolved path. An empty or partly written file
        // still counts as present.
        File dbFile = myContext.getDatabasePath(DB_PATH);
        return dbFile.exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty
     * database in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {
        // Keeps the path as it was on entry. The version stamp below is written through this path,
        // while the copy writes to the path recomputed from DB_NAME.
        String tempPath = DB_PATH;
        // Create empty DB
        this.createEmptyDatabase();
        // Start DB File Copy
        try {
            Log.i(this.getClass().getSimpleName(), "CopyDatabase: File copy start");
            // The asset is opened under the same name as the database file, so DB_NAME must match
            // an entry in the app's assets.
            InputStream myInput = myContext.getAssets().open(DB_NAME);
            DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
            OutputStream myOutput = new FileOutputStream(DB_PATH);
            // Copies in 1024-byte chunks. read returns -1 at end of stream, and the loop also
            // stops on a zero-length read. A 2500-byte asset, for example, takes reads of 1024,
            // 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
            Log.i(this.getClass().getSimpleName(), "CopyDatabase: File copy completed");
            // Set the DB Version
            SQLiteDatabase db = SQLiteDatabase.openDatabase(tempPath, null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(DB_VERSION);
            db.close();
        } catch (IOException e) {
            throw new Error("CopyDatabase: Error copying file");
        }
    }

    /**
     * Opening the helper for writing creates the database folder and an empty file, which the copy
     * then overwrites. A SQLiteException here is only logged, and the copy still goes ahead.
     */
    private void createEmptyDatabase() {
        // By calling this method an empty database will be created into the default
        // system path of your application so we are going to be able to overwrite that
        // database with your database.
        if (!dbFileExists) {
            try {
                this.getWritableDatabase();
                this.close();
                Log.i(this.getClass().getSimpleName(), "CopyDatabase: New empty DB created");
            } catch (SQLiteException e) {
                Log.i(this.getClass().getSimpleName(), "CopyDatabase: Empty DB not created");
            }
        }
    }

    // fetching book list from database
    public void fetchBookList() {
        // first fetching list of books
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // The left join keeps books whose currency has no currs row; their minorunit comes back
        // null.
        String query = "SELECT a.bookid, a.booktype, a.title, a.currencycode, b.minorunit FROM books AS a LEFT OUTER JOIN currs AS b ON b.currencycode = a.currencycode";
        Cursor bCr = db.rawQuery(query, null);
        if (bCr != null) {
            String bookId = "";
            String bookType;
            String bookTitle;
            String currencyCode;
            String minorUnit;
            while (bCr.moveToNext()) {
                bookId = bCr.getString(bCr.getColumnIndex("bookid"));
                bookType = bCr.getString(bCr.getColumnIndex("booktype"));
                bookTitle = bCr.getString(bCr.getColumnIndex("title"));
                currencyCode = bCr.getString(bCr.getColumnIndex("currencycode"));
                minorUnit = bCr.getString(bCr.getColumnIndex("minorunit"));
                // fetching earliest & latest dates of the book
                String earliestDate = "";
                String latestDate = "";
                // Two single-row queries give the first and last transaction date. CAST to INTEGER
                // orders the dates numerically. A book with no transactions keeps both dates as
                // empty strings.
                String queryDates = "SELECT * FROM txns WHERE bookid = ? ORDER BY CAST(date AS INTEGER) ASC LIMIT 1";
                Cursor dCr = db.rawQuery(queryDates, new String[]{bookId});
                if (dCr != null) {
                    while (dCr.moveToNext()) {
                        earliestDate = dCr.getString(dCr.getColumnIndex("date"));
                    }
                    dCr.close();
                }
                queryDates = "SELECT * FROM txns WHERE bookid = ? ORDER BY CAST(date AS INTEGER) DESC LIMIT 1";
                dCr = db.rawQuery(queryDates, new String[]{bookId});
                if (dCr != null) {
                    while (dCr.moveToNext()) {
                        latestDate = dCr.getString(dCr.getColumnIndex("date"));
                    }
                    dCr.close();
                }
                // Each book becomes a map with fixed keys. checkBox starts as OFF, the same marker
                // that deleteTxns and markTxns test against ON in transaction maps.
                HashMap<String, String> hMap = new HashMap<>();
                hMap.put("bookId", bookId);
                hMap.put("bookType", bookType);
                hMap.put("title", bookTitle);
                hMap.put("currencyCode", currencyCode);
                hMap.put("minorUnit", minorUnit);
                hMap.put("earliestDate", earliestDate);
                hMap.put("latestDate", latestDate);
                hMap.put("checkBox", "OFF");
                // Type P books go into Books.pBookList and type S books into Books.sBookList; any
                // other type is read but not stored. Both lists are appended to and never cleared
                // here, so two calls without clearing list every book twice.
                if (bookType.equals("P"))
                    Books.pBookList.add(hMap);
                if (bookType.equals("S"))
                    Books.sBookList.add(hMap);
            } // First Book list
            bCr.close();
        }
        db.close();
    } // Fetching Book list

    // fetching new book id from database
    public String getNewBookId() {
        // Like the other query methods, this opens the file directly in read-write mode and closes
        // it before returning, so no connection is shared between calls.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Casting to INTEGER picks the numerically highest id. With ids 3 and 10 it takes 10,
        // where a plain text sort would take 3.
        String query = "SELECT * FROM books ORDER BY CAST(bookid AS INTEGER) DESC LIMIT 1";
        Cursor cr = db.rawQuery(query, null);
        int intBId = 0;
        if (cr != null) {
            while (cr.moveToNext()) {
                String bookId = cr.getString(cr.getColumnIndex("bookid"));
                // An empty books table leaves intBId at 0, so the result is "0". Ids 3 and 10 give
                // "11". An id that does not parse leaves intBId at 0, so the result is "1".
                try {
                    intBId = Integer.parseInt(bookId);
                } catch (Throwable t) {
                }
                intBId++;
            }
            cr.close();
        }
        String newBookId = Integer.toString(intBId);
        db.close();
        return newBookId;
    } // Fetching new book id from database

    // fetching list of Item items from database
    public ArrayList<String> fetchHeads(ArrayList<String> headsList) {
        // Appends head names in alphabetical order to the list passed in and returns that same
        // list. Entries already in it stay in front, and a second call adds every name again.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String query = "SELECT * FROM heads ORDER BY head";
        Cursor hCr = db.rawQuery(query, null);
        if (hCr != null) {
            while (hCr.moveToNext()) {
                headsList.add(hCr.getString(hCr.getColumnIndex("head")));
            }
            hCr.close();
        }
        db.close();
        return headsList;
    } // fetching list of Item items from database

    // fetching list of Unit Codes from database
    public ArrayList<String> fetchUnitCodes(ArrayList<String> unitCodesList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Rows are sorted by the unit column, but each entry taken is the unitcode column.
        // addUnitCode writes the text custom into the first column.
        String query = "SELECT * FROM units ORDER BY unit";
        Cursor ucCr = db.rawQuery(query, null);
        if (ucCr != null) {
            while (ucCr.moveToNext()) {
                unitCodesList.add(ucCr.getString(ucCr.getColumnIndex("unitcode")));
            }
            ucCr.close();
        }
        db.close();
        return unitCodesList;
    } // fetching list of Unit Codes from database

    // fetching list of Methods from database
    public ArrayList<String> fetchMethods(ArrayList<String> methodList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Same pattern as fetchHeads: method names are appended in alphabetical order to the
        // caller's list, which is then returned.
        String query = "SELECT * FROM methods ORDER BY method";
        Cursor mCr = db.rawQuery(query, null);
        if (mCr != null) {
            while (mCr.moveToNext()) {
                methodList.add(mCr.getString(mCr.getColumnIndex("method")));
            }
            mCr.close();
        }
        db.close();
        return methodList;
    } // fetching list of Methods from database

    // fetching list of Partners from database
    public ArrayList<String> fetchPartners(ArrayList<String> partnerList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Partner names are appended in alphabetical order to the caller's list, which is then
        // returned.
        String query = "SELECT * FROM partners ORDER BY partner";
        Cursor pCr = db.rawQuery(query, null);
        if (pCr != null) {
            while (pCr.moveToNext()) {
                partnerList.add(pCr.getString(pCr.getColumnIndex("partner")));
            }
            pCr.close();
        }
        db.close();
        return partnerList;
    } // fetching list of Partners from database

    // fetching list of Classifications from database
    public ArrayList<String> fetchClassifications(ArrayList<String> classList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Classifications come from the txns table, not a lookup table, so only values used by
        // some transaction appear. DISTINCT keeps one of each. A NULL classification shows up once
        // as a null entry at the front, since SQLite sorts NULL first in ascending order.
        String query = "SELECT DISTINCT classification FROM txns ORDER BY classification";
        Cursor cfCr = db.rawQuery(query, null);
        if (cfCr != null) {
            while (cfCr.moveToNext()) {
                classList.add(cfCr.getString(0));
            }
            cfCr.close();
        }
        db.close();
        return classList;
    } // fetching list of Classifications from database

    // fetching list of Currencies from database
    public HashMap<String, ArrayList<String>> fetchCurrencies(String sortBy) {
        // Fills four parallel lists in the same row order, so position i in each describes the
        // same currency.
        HashMap<String, ArrayList<String>> currHMap = new HashMap<>();
        ArrayList<String> curTextList = new ArrayList<>();
        ArrayList<String> curCodeList = new ArrayList<>();
        ArrayList<String> curTextCodeList = new ArrayList<>();
        ArrayList<String> curMinorUnitList = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // sortBy is wrapped in double quotes as a column name, with any embedded double quote
        // doubled. A value such as currency therefore sorts by that column.
        String query = "SELECT * FROM currs ORDER BY \"" + sortBy.replace("\"", "\"\"") + "\"";
        Cursor cfCr = db.rawQuery(query, null);
        if (cfCr != null) {
            while (cfCr.moveToNext()) {
                String currency = cfCr.getString(cfCr.getColumnIndex("currency"));
                String currencyCode = cfCr.getString(cfCr.getColumnIndex("currencycode"));
                String minorUnit = cfCr.getString(cfCr.getColumnIndex("minorunit"));
                curTextList.add(currency);
                curCodeList.add(currencyCode);
                // Builds the combined label; currency Euro with code EUR gives "Euro | EUR".
                curTextCodeList.add(String.format("%s | %s", currency, currencyCode));
                curMinorUnitList.add(minorUnit);
            }
            cfCr.close();
            // The lists are put in the map only when a cursor came back. Otherwise the caller gets
            // an empty map and must cope with missing keys.
            currHMap.put("currTextList", curTextList);
            currHMap.put("currCodeList", curCodeList);
            currHMap.put("currTextCodeList", curTextCodeList);
            currHMap.put("currMinorUnitList", curMinorUnitList);
        }
        db.close();
        return currHMap;
    } // fetching list of Currencies from database

    // fetching list transactions from joined tables
    public ArrayList<HashMap<String, String>> fetchTxnList(String bookId, String fd, String td, String group, String sort,
                                                           ArrayList<HashMap<String, String>> txnList) {
        HashMap<String, String> txnMap = new HashMap<>();
        HashMap<String, String> grpTotMap = new HashMap<>();
        String txnId = "";
        String type = "";
        String classification = "";
        String date = "";
        String period = "";
        String amount = "";
        String currencyCode = "";
        String quantity = "";
        String unit = "";
        String head = "";
        String narration = "";
        String method = "";
        String partner = "";
        String delivered = "";
        String invoiced = "";
        String minorUnit = "";
        String bId = "";
        String bTitle = "";

        // viewStatus sets the initial groupStatus. It is ON when viewStatus is missing, empty or
        // equal to txns, and OFF for any other value.
        SharedPreferences localPref = myContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // userMode is used only when bookId is XXXT. In that case it is matched against
        // books.booktype instead of a single book id.
        String userMode = localPref.getString("userMode", "");
        String vs = localPref.getString("viewStatus", "");
        String gs = "ON";
        if (vs != null && !vs.equals("") && !vs.equals("txns")) {
            gs = "OFF";
        }

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

        // Maps the group label to the txns column to group by; an unknown label falls back to
        // date. Only these fixed column names are spliced into the SQL. The book id and date range
        // go in as bound arguments.
        String gp = "date";
        if (group.equals("Date"))
            gp = "date";
        if (group.equals("Month"))
            gp = "period";
        if (group.equals("Item"))
            gp = "head";
        if (group.equals("Partner"))
            gp = "partner";
        if (group.equals("Method"))
            gp = "method";
        if (group.equals("Classification"))
            gp = "classification";
        if (group.equals("Currency"))
            gp = "currencycode";
        if (group.equals("Book"))
            gp = "bookid";

        // First level: one row per group value and currency. total() sums amount as a float and
        // gives 0.0 rather than NULL when nothing sums. Date bounds are compared after CAST to
        // INTEGER, so fd and td must use the same numeric form as stored dates, and both ends are
        // inclusive.
        String query = "SELECT a." + gp + ", a.currencycode, total(a.amount), count(a." + gp + "), b.minorunit FROM txns AS a LEFT OUTER JOIN currs AS b ON b.currencycode = a.currencycode WHERE a.bookid = ?"
                + " AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ?"
                + " GROUP BY a." + gp + ", a.currencycode";
        String[] queryArgs = new String[]{bookId, fd, td};
        // XXXT switches from one book to every book whose booktype equals userMode, joining books
        // to reach the type column.
        if (bookId.equals("XXXT")) {
            query = "SELECT a." + gp + ", a.currencycode, total(a.amount), count(a." + gp + "), b.minorunit FROM txns AS a LEFT OUTER JOIN currs AS b ON b.currencycode = a.currencycode LEFT OUTER JOIN books AS c ON c.bookid = a.bookid WHERE c.booktype = ?"
                    + " AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ?"
                    + " GROUP BY a." + gp + ", a.currencycode";
            queryArgs = new String[]{userMode, fd, td};
        }
        Cursor gtCr = db.rawQuery(query, queryArgs);

        // entNo numbers only groups that produced rows. entCount restarts for each group and
        // numbers the rows inside it.
        int entCount = 0;
        int entNo = 0;
        if (gtCr != null) {
            // First Group
            while (gtCr.moveToNext()) {
                // Column positions follow the SELECT list: 0 is the group value, 1 the currency, 2
                // the total, 3 the count (not read here) and 4 the minor unit.
                String groupName = gtCr.getString(0);
                String groupCurrencyCode = gtCr.getString(1);
                String groupAmount = String.valueOf(gtCr.getDouble(2));
                String groupMinorUnit = gtCr.getString(4);

                // Now fetch second level, transactions list for applicable book
                // & currency
                String oby;
                // The sort label chooses the row order inside a group; unknown labels use the Date
                // order. Amount is cast to INTEGER, so 12.9 and 12.1 tie and fall back to date,
                // then title.
                if (sort.equals("Date"))
                    oby = "ORDER BY CAST(a.date AS INTEGER), c.title ASC, a.type DESC";
                else if (sort.equals("Type"))
                    oby = "ORDER BY a.type DESC, CAST(a.date AS INTEGER) ASC, c.title ASC";
                else if (sort.equals("Amount"))
                    oby = "ORDER BY CAST(a.amount AS INTEGER) DESC, CAST(a.date AS INTEGER) ASC, c.title ASC";
                else if (sort.equals("Item"))
                    oby = "ORDER BY a.head ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
                else if (sort.equals("Method"))
                    oby = "ORDER BY a.method ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
                else if (sort.equals("Partner"))
                    oby = "ORDER BY a.partner ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
                else if (sort.equals("Classification"))
                    oby = "ORDER BY a.classification ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
                else if (sort.equals("Entry"))
                    oby = "ORDER BY CAST(a.txnid AS INTEGER) ASC";
                else if (sort.equals("Book"))
                    oby = "ORDER BY c.title ASC, CAST(a.date AS INTEGER) ASC, a.type DESC";
                else
                    oby = "ORDER BY CAST(a.date AS INTEGER), c.title ASC, a.type DESC";

                // Second level: fetches the rows for one group value and currency, using the same
                // book filter and date range as the first level. A group whose value is NULL finds
                // no rows here, so entCount stays 0 and that group is not added.
                String txnQuery = "SELECT a.txnid, a.type,a.classification,a.date,a.period,a.amount,a.currencycode,a.quantity,"
                        + "a.unit,a.head,a.narration,a.method,a.partner,a.delivered,a.invoiced,"
                        + "b.minorunit,c.bookid,c.title FROM txns AS a LEFT OUTER JOIN "
                        + "currs AS b ON b.currencycode = a.currencycode LEFT OUTER JOIN books AS c ON c.bookid = a.bookid "
                        + "WHERE a.bookid = ? AND a." + gp + " = ? AND a.currencycode = ?"
                        + " AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ? " + oby;
                String[] txnArgs = new String[]{bookId, String.valueOf(groupName), String.valueOf(groupCurrencyCode), fd, td};
                // Applies the same XXXT switch as the first level, so rows from several books of
                // the same type can share one group.
                if (bookId.equals("XXXT")) {
                    txnQuery = "SELECT a.txnid, a.type,a.classification,a.date,a.period,a.amount,a.currencycode,a.quantity,"
                            + "a.unit,a.head,a.narration,a.method,a.partner,a.delivered,a.invoiced,"
                            + "b.minorunit,c.bookid,c.title FROM txns AS a LEFT OUTER JOIN "
                            + "currs AS b ON b.currencycode = a.currencycode LEFT OUTER JOIN books AS c ON c.bookid = a.bookid "
                            + "WHERE c.booktype = ? AND a." + gp + " = ? AND a.currencycode = ?"
                            + "  AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ? " + oby;
                    txnArgs = new String[]{userMode, String.valueOf(groupName), String.valueOf(groupCurrencyCode), fd, td};
                }
                Cursor txnCr = db.rawQuery(txnQuery, txnArgs);
                entCount = 0;
                if (txnCr != null) {
                    // Second Group
                    while (txnCr.moveToNext()) {
                        // Columns are read by name, so their position in the SELECT list does not
                        // matter here.
                        txnId = txnCr.getString(txnCr.getColumnIndex("txnid"));
                        type = txnCr.getString(txnCr.getColumnIndex("type"));
                        classification = txnCr.getString(txnCr.getColumnIndex("classification"));
                        date = txnCr.getString(txnCr.getColumnIndex("date"));
                        period = txnCr.getString(txnCr.getColumnIndex("period"));
                        amount = txnCr.getString(txnCr.getColumnIndex("amount"));
                        currencyCode = txnCr.getString(txnCr.getColumnIndex("currencycode"));
                        quantity = txnCr.getString(txnCr.getColumnIndex("quantity"));
                        unit = txnCr.getString(txnCr.getColumnIndex("unit"));
                        head = txnCr.getString(txnCr.getColumnIndex("head"));
                        narration = txnCr.getString(txnCr.getColumnIndex("narration"));
                        method = txnCr.getString(txnCr.getColumnIndex("method"));
                        partner = txnCr.getString(txnCr.getColumnIndex("partner"));
                        delivered = txnCr.getString(txnCr.getColumnIndex("delivered"));
                        invoiced = txnCr.getString(txnCr.getColumnIndex("invoiced"));
                        minorUnit = txnCr.getString(txnCr.getColumnIndex("minorunit"));
                        // fetching book id and book title
                        bId = txnCr.getString(txnCr.getColumnIndex("bookid"));
                        bTitle = txnCr.getString(txnCr.getColumnIndex("title"));
                        // Optional columns are turned from null into empty strings so consumers of
                        // the map get text. Type, date, period, amount, head, currency, minor
                        // unit, book id and title pass through as read.
                        if (quantity == null)
                            quantity = "";
                        if (unit == null)
                            unit = "";
                        if (method == null)
                            method = "";
                        if (partner == null)
                            partner = "";
                        if (narration == null)
                            narration = "";
                        if (classification == null)
                            classification = "";
                        if (delivered == null)
                            delivered = "";
                        if (invoiced == null)
                            invoiced = "";

                        // A fresh map per row, because reusing one would make every list entry the
                        // same object. groupId, groupNumber and itemNumberInGroup tie the row to
                        // its header in Transactions.groupList.
                        txnMap = new HashMap<>();
                        txnMap.put("bookId", bId);
                        txnMap.put("title", bTitle);
                        txnMap.put("txnId", txnId);
                        txnMap.put("type", type);
                        txnMap.put("classification", classification);
                        txnMap.put("date", date);
                        txnMap.put("period", period);
                        txnMap.put("amount", amount);
                        txnMap.put("currencyCode", currencyCode);
                        txnMap.put("quantity", quantity);
                        txnMap.put("unit", unit);
                        txnMap.put("head", head);
                        txnMap.put("narration", narration);
                        txnMap.put("method", method);
                        txnMap.put("partner", partner);
                        txnMap.put("delivered", delivered);
                        txnMap.put("invoiced", invoiced);
                        txnMap.put("minorUnit", minorUnit);
                        txnMap.put("checkBox", "OFF");
                        // Special Entries
                        txnMap.put("groupId", groupName);
                        txnMap.put("groupNumber", String.valueOf(entNo));
                        txnMap.put("itemNumberInGroup", String.valueOf(entCount));
                        txnList.add(txnMap);
                        entCount++;
                        // Updating per-currency total
                        String amt = amount.replace(",", ".");
                        Double gtF = Double.parseDouble(amt);
                        Double gt = 0D;
                        String gtS = grpTotMap.get(currencyCode);
                        if (gtS == null || gtS.equals("")) {
                            gt = gtF;
                            gtS = Double.toString(gtF);
                        } else {
                            gt = Double.parseDouble(gtS);
                            gt = gt + gtF;
                            gtS = Double.toString(gt);
                        }
                        grpTotMap.put(currencyCode, gtS);
                    } // Second Group
                    txnCr.close();
                }
                // Only groups that yielded rows get a header map. groupNumber therefore counts up
                // from 0 without gaps in both headers and rows.
                if (entCount != 0) {
                    HashMap<String, String> grpMap = new HashMap<>();
                    grpMap.put("groupId", groupName);
                    grpMap.put("groupCurrencyCode", groupCurrencyCode);
                    // groupAmount is the first-level SQL total formatted by String.valueOf, for
                    // example 20.0.
                    grpMap.put("groupAmount", groupAmount);
                    grpMap.put("groupCount", String.valueOf(entCount));
                    grpMap.put("groupMinorUnit", groupMinorUnit);
                    grpMap.put("groupStatus", gs);
                    grpMap.put("groupNumber", String.valueOf(entNo));
                    // Headers are appended to the static Transactions.groupList, which this method
                    // never clears.
                    Transactions.groupList.add(grpMap);
                    entNo++;
                }
            } // First Group
            gtCr.close();
        }
        db.close();
        // Replaces Transactions.txnTotalMap with this call's per-currency totals. Rows go into the
        // txnList passed in, which is also returned.
        Transactions.txnTotalMap = grpTotMap;
        return txnList;
    } // fetchTxnList Method

    // Method to add book
    public void addBook(HashMap<String, String> bMap) {
        String bookId = bMap.get("bookId");
        String bookType = bMap.get("bookType");
        String title = bMap.get("title");
        String currencyCode = bMap.get("currencyCode");
        // Positional insert: values go in as book id, type, currency, title. The books table
        // columns must be in that order.
        String query = "INSERT INTO books VALUES (?,?,?,?)";
        // now adding book
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query, new Object[]{bookId, bookType, currencyCode, title});
        db.close();
    }// Method to add book

    // Method to edit book
    public void editBook(HashMap<String, String> oldBook, HashMap<String, String> newBook) {
        String oldBookId = oldBook.get("bookId");
        String oldBookType = oldBook.get("bookType");
        String oldTitle = oldBook.get("title");
        String oldCurrencyCode = oldBook.get("currencyCode");
        String newBookId = newBook.get("bookId");
        String newBookType = newBook.get("bookType");
        String newTitle = newBook.get("title");
        String newCurrencyCode = newBook.get("currencyCode");
        // Only currency and title change. The row is found by the old book id, so the new map's id
        // and type are read but have no effect.
        String query = "UPDATE books SET currencycode = ?, title = ? WHERE bookid = ?";
        // updating book title and currency
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query, new Object[]{newCurrencyCode, newTitle, oldBookId});
        db.close();
    }// Method to edit book

    // Method to delete book
    public void deleteBook(String bookId) {
        // Removes the book, its transactions and its balance rows as three separate statements
        // with no enclosing transaction. A failure part-way leaves the earlier deletions in place.
        String query = "DELETE FROM books WHERE bookid = ?";
        String txnQuery = "DELETE FROM txns WHERE bookid = ?";
        String balQuery = "DELETE FROM bals WHERE bookid = ?";
        // now deleting book
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query, new Object[]{bookId});
        db.execSQL(txnQuery, new Object[]{bookId});
        db.execSQL(balQuery, new Object[]{bookId});
        db.close();
    }// Method to delete book

    // Method to add Transaction
    public void addTxn(HashMap<String, String> eMap) {
        String bookId = eMap.get("bookId");
        String txnId = eMap.get("txnId");
        String type = eMap.get("type");
        String classification = eMap.get("classification");
        String date = eMap.get("date");
        String period = eMap.get("period");
        String amount = eMap.get("amount");
        String currencyCode = eMap.get("currencyCode");
        String quantity = eMap.get("quantity");
        String unit = eMap.get("unit");
        String head = eMap.get("head");
        String narration = eMap.get("narration");
        String method = eMap.get("method");
        String partner = eMap.get("partner");
        String delivered = eMap.get("delivered");
        String invoiced = eMap.get("invoiced");
        // replacing comma with dot in numeric fields
        amount = amount.replace(",", ".");
        quantity = quantity.replace(",", ".");
        delivered = delivered.replace(",", ".");
        invoiced = invoiced.replace(",", ".");

        // Sixteen bound values fill the leading columns in the order of the Object array, and the
        // five trailing columns get empty strings. txns must therefore have exactly 21 columns in
        // that order.
        String query = "INSERT INTO txns VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'','','','','')";
        // now adding entry
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // The balance update uses the same open connection right after the insert, but no
        // transaction joins the two writes.
        db.execSQL(query, new Object[]{txnId, bookId, type, classification, date, period, amount, currencyCode,
                quantity, unit, head, narration, method, partner, delivered, invoiced});
        // updating bals table
        updateBals(db, bookId, period, amount, currencyCode);
        db.close();
    }// Method to add Transaction

    // Method to edit Transaction
    public void editTxn(HashMap<String, String> oTxnMap, HashMap<String, String> nTxnMap) {
        // getting attributes of Old Transaction
        String oBookId = oTxnMap.get("bookId");
        // From the old row, only the keys that locate it and its balance bucket are read: book,
        // id, period, amount and currency.
        String oTxnId = oTxnMap.get("txnId");
        String oPeriod = oTxnMap.get("period");
        String oAmount = oTxnMap.get("amount");
        String oCCode = oTxnMap.get("currencyCode");

        // getting attributes of New Transaction
        String nBookId = nTxnMap.get("bookId");
        String nTxnId = nTxnMap.get("txnId");
        String nType = nTxnMap.get("type");
        String nClassification = nTxnMap.get("classification");
        String nDate = nTxnMap.get("date");
        String nPeriod = nTxnMap.get("period");
        String nAmount = nTxnMap.get("amount");
        String nCCode = nTxnMap.get("currencyCode");
        String nQuantity = nTxnMap.get("quantity");
        String nUnit = nTxnMap.get("unit");
        String nHead = nTxnMap.get("head");
        String nNarration = nTxnMap.get("narration");
        String nMethod = nTxnMap.get("method");
        String nPartner = nTxnMap.get("partner");
        String nDelivered = nTxnMap.get("delivered");
        String nInvoiced = nTxnMap.get("invoiced");
        // replacing comma with dot in numeric fields
        nAmount = nAmount.replace(",", ".");
        nQuantity = nQuantity.replace(",", ".");
        nDelivered = nDelivered.replace(",", ".");
        nInvoiced = nInvoiced.replace(",", ".");

        String uQuery = "INSERT INTO txns VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'','','','','')";
        // now editing entry
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Editing is a delete followed by an insert of the full new row. This also lets the id or
        // book change.
        db.execSQL("DELETE FROM txns WHERE txnid = ? AND bookid = ?", new Object[]{oTxnId, oBookId});
        db.execSQL(uQuery, new Object[]{nTxnId, nBookId, nType, nClassification, nDate, nPeriod, nAmount, nCCode,
                nQuantity, nUnit, nHead, nNarration, nMethod, nPartner, nDelivered, nInvoiced});
        // Now updating bals table
        nAmount = nAmount.replace(",", ".");
        oAmount = oAmount.replace(",", ".");
        String amount;
        // When book, period and currency are all the same, only the difference goes to updateBals;
        // old 100 and new 80 pass -20.0.
        if (oBookId.equals(nBookId) && oPeriod.equals(nPeriod) && oCCode.equals(nCCode)) {
            double nAmt = Double.parseDouble(nAmount);
            double oAmt = Double.parseDouble(oAmount);
            double diff = nAmt - oAmt;
            amount = Double.toString(diff);
            updateBals(db, oBookId, oPeriod, amount, oCCode);
        } else {
            // Otherwise the old amount is reversed in its own bucket and the new amount added to
            // its own. Old 100 in one period and new 80 in another pass -100.0 and 80.0.
            double oAmt = Double.parseDouble(oAmount);
            double nl = 0;
            amount = Double.toString(nl - oAmt);
            updateBals(db, oBookId, oPeriod, amount, oCCode);
            double nAmt = Double.parseDouble(nAmount);
            amount = Double.toString(nAmt + nl);
            updateBals(db, nBookId, nPeriod, amount, nCCode);
        }
        db.close();
    } // Method to edit Transaction

    // Method to delete Transactions
    public void deleteTxns() {
        HashMap<String, String> txnMap = new HashMap<>();
        String bookId;
        String txnId;
        String amount;
        String currencyCode;
        String period;
        // Scans the static Transactions.txnList and acts only on maps whose checkBox is ON.
        int txnListSize = Transactions.txnList.size();
        int fc = 0;
        // now deleting transactions
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // All deletions run on one connection without a transaction. Each delete is followed at
        // once by its balance adjustment.
        for (int i = 0; i < txnListSize; i++) {
            txnMap = new HashMap<>();
            txnMap = Transactions.txnList.get(i);
            String cbStatus = txnMap.get("checkBox");
            bookId = txnMap.get("bookId");
            txnId = txnMap.get("txnId");
            amount = txnMap.get("amount");
            currencyCode = txnMap.get("currencyCode");
            period = txnMap.get("period");
            if (cbStatus.equals("ON")) {
                // deleting entry
                db.execSQL("DELETE FROM txns WHERE txnid = ? AND bookid = ?", new Object[]{txnId, bookId});
                amount = amount.replace(",", ".");
                // The amount is negated before updateBals, so deleting a 25,5 entry applies -25.5
                // to its book, period and currency.
                double ea = Double.parseDouble(amount);
                double nl = 0;
                ea = nl - ea;
                amount = Double.toString(ea);
                // updating bals table
                updateBals(db, bookId, period, amount, currencyCode);
                fc++;
            } // cbStatus
            // The loop ends as soon as the number deleted equals Transactions.cbCounter, so
            // checked rows beyond that count are left alone.
            if (fc == Transactions.cbCounter) {
                break;
            }
        } // for
        db.close();
    }// Method to delete Transactions

    // Method to mark or unmark Transactions
    public void markTxns(boolean delToggle, boolean invToggle, boolean delMarked, boolean invMarked) {
        HashMap<String, String> txnMap;
        String bookId;
        String txnId;
        String quantity;
        int txnListSize = Transactions.txnList.size();
        int fc = 0;
        // now marking transactions
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < txnListSize; i++) {
            txnMap = new HashMap<>();
            txnMap = Transactions.txnList.get(i);
            String cbStatus = txnMap.get("checkBox");
            bookId = txnMap.get("bookId");
            txnId = txnMap.get("txnId");
            quantity = txnMap.get("quantity");
            if (cbStatus.equals("ON")) {
                // editing the entry
                String query = "UPDATE txns SET delivered = ? WHERE txnid = ? AND bookid = ?";
                // Later flags override earlier ones. The column starts as delivered, invToggle
                // switches it to invoiced, and delMarked or invMarked also set the value to 0
                // instead of the row's quantity. With invToggle alone, invoiced gets the quantity;
                // with delMarked and invMarked both true, invoiced gets 0.
                String value = quantity;
                if (delToggle)
                    query = "UPDATE txns SET delivered = ? WHERE txnid = ? AND bookid = ?";
                if (invToggle)
                    query = "UPDATE txns SET invoiced = ? WHERE txnid = ? AND bookid = ?";
                if (delMarked) {
                    query = "UPDATE txns SET delivered = ? WHERE txnid = ? AND bookid = ?";
                    value = "0";
                }
                if (invMarked) {
                    query = "UPDATE txns SET invoiced = ? WHERE txnid = ? AND bookid = ?";
                    value = "0";
                }
                db.execSQL(query, new Object[]{value, txnId, bookId});
                fc++;
            } // cbStatus
            // Same early stop as in deleteTxns: once the number updated reaches
            // Transactions.cbCounter, the remaining rows are skipped.
            if (fc == Transactions.cbCounter) {
                break;
            }
        } // for
        db.close();
    }// Method to mark or unmark Transactions

    // function to update bals table
    public void updateBals(SQLiteDatabase db, String bookId, String period, String amount, String currencyCode) {
        // comma replaced with dot before parse
        amount = amount.replace(",", ".");
        // bals holds a cumulative balance per book, currency and period. An amount posted to one
        // period is added to that period's row and to every later row. The caller's connection is
        // used and left open for the caller to close.
        String query = "SELECT * FROM bals WHERE bookid = ? AND CAST(period AS INTEGER) >= ?"
                + " AND currencycode = ?";
        Cursor balCr = db.rawQuery(query, new String[]{bookId, period, currencyCode});
        Boolean pmc = false;
        String bamount;
        String bperiod;
        if (balCr != null) {
            while (balCr.moveToNext()) {
                bamount = balCr.getString(balCr.getColumnIndex("amount"));
                bperiod = balCr.getString(balCr.getColumnIndex("period"));
                // pmc records whether a row for exactly this period exists. The comparison is on
                // text, so the period must match the stored string exactly.
                if (period.equals(bperiod))
                    pmc = true;
                Double balAmount = Double.parseDouble(bamount.replace(",", "."));
                Double entAmount = Double.parseDouble(amount);
                balAmount = balAmount + entAmount;
                db.execSQL("UPDATE bals SET amount = ? WHERE bookid = ? AND period = ?"
                        + " AND currencycode = ?", new Object[]{Double.toString(balAmount), bookId, bperiod, currencyCode});
            } // bCr
            balCr.close();
        }
        // When no row exists for this period yet, a new one starts from the latest earlier balance
        // plus this amount, or from the amount alone if there is none. With balances 100 at period
        // 10 and 150 at 30, posting 20 at 20 first raises 30 to 170, then inserts 120 for 20.
        if (pmc == false) {
            Double entAmount = Double.parseDouble(amount);
            // now calculating balances for the previous period
            query = "SELECT * FROM bals WHERE bookid = ? AND CAST(period AS INTEGER) < ?"
                    + " AND currencycode = ? ORDER BY CAST(period AS INTEGER) DESC LIMIT 1";
            balCr = db.rawQuery(query, new String[]{bookId, period, currencyCode});
            if (balCr != null) {
                while (balCr.moveToNext()) {
                    bamount = balCr.getString(balCr.getColumnIndex("amount"));
                    bperiod = balCr.getString(balCr.getColumnIndex("period"));
                    Double balAmount = Double.parseDouble(bamount.replace(",", "."));
                    balAmount = balAmount + entAmount;
                    amount = Double.toString(balAmount);
                }
                balCr.close();
            } // balCr
            // The inserted balance is text from Double.toString, such as 120.0, or the normalised
            // input amount when no earlier row exists.
            db.execSQL("INSERT INTO bals VALUES (?,?,?,?)",
                    new Object[]{bookId, period, amount, currencyCode});
        }
    } // updatesBals function

    // Method to add Head or Head item
    public void addHead(String head) {
        // Single quotes are doubled because the value is spliced into a quoted SQL literal; it's
        // becomes it''s.
        head = head.replace("'", "''");
        String query = "INSERT INTO heads VALUES ('" + head + "')";
        // now adding Head
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to add Head or Head item

    // Method to add Method
    public void addMethod(String method) {
        method = method.replace("'", "''");
        // Same quote doubling as addHead, inserting one row into methods.
        String query = "INSERT INTO methods VALUES ('" + method + "')";
        // now adding Method
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to add Method

    // Method to add Partner
    public void addPartner(String partner) {
        partner = partner.replace("'", "''");
        // Same quote doubling as addHead, inserting one row into partners.
        String query = "INSERT INTO partners VALUES ('" + partner + "')";
        // now adding Partner
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to add Partner

    // Method to add Unit Code
    public void addUnitCode(String unitCode) {
        unitCode = unitCode.replace("'", "''");
        // Units rows get the text custom in their first column and the code in the second.
        String query = "INSERT INTO units VALUES ('custom','" + unitCode + "')";
        // now adding Unit Code
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to add Unit Code

    // Method to edit Head
    public void editHead(String oldHead, String newHead) {
        oldHead = oldHead.replace("'", "''");
        newHead = newHead.replace("'", "''");
        // Renames only the heads row. Transactions keep the head text they were saved with.
        String query = "UPDATE heads SET head = '" + newHead + "' WHERE head = '" + oldHead + "'";
        // now editing Head
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to edit Head

    // Method to edit Method
    public void editMethod(String oldMethod, String newMethod) {
        oldMethod = oldMethod.replace("'", "''");
        newMethod = newMethod.replace("'", "''");
        // Renames only the methods row; transactions keep their stored method text.
        String query = "UPDATE methods SET method = '" + newMethod + "' WHERE method = '" + oldMethod + "'";
        // now editing Method
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to edit Method

    // Method to edit Partner
    public void editPartner(String oldPartner, String newPartner) {
        oldPartner = oldPartner.replace("'", "''");
        newPartner = newPartner.replace("'", "''");
        // Renames only the partners row; transactions keep their stored partner text.
        String query = "UPDATE partners SET partner = '" + newPartner + "' WHERE partner = '" + oldPartner + "'";
        // now editing Partner
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to edit Partner

    // Method to edit Unit Code
    public void editUnitCode(String oldUnitCode, String newUnitCode) {
        oldUnitCode = oldUnitCode.replace("'", "''");
        newUnitCode = newUnitCode.replace("'", "''");
        // Renames the unitcode in every units row that matches, whatever its first column holds.
        String query = "UPDATE units SET unitcode = '" + newUnitCode + "' WHERE unitcode = '" + oldUnitCode + "'";
        // now editing Unit Code
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to edit Unit Code

    // Method to delete Head
    public void deleteHead(String head) {
        head = head.replace("'", "''");
        // Deletes every heads row with exactly this text. Transactions already using it are
        // untouched.
        String query = "DELETE FROM heads WHERE head = '" + head + "'";
        // now deleting Head
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to delete Head

    // Method to delete Method
    public void deleteMethod(String method) {
        method = method.replace("'", "''");
        // Deletes every methods row with exactly this text; transaction rows are not touched.
        String query = "DELETE FROM methods WHERE method = '" + method + "'";
        // now deleting Method
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to delete Method

    // Method to delete Partner
    public void deletePartner(String partner) {
        partner = partner.replace("'", "''");
        // Deletes every partners row with exactly this text; transaction rows are not touched.
        String query = "DELETE FROM partners WHERE partner = '" + partner + "'";
        // now deleting Partner
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to delete Partner

    // Method to delete Unit Code
    public void deleteUnitCode(String unitCode) {
        unitCode = unitCode.replace("'", "''");
        // Deletes every units row with this code, custom or not.
        String query = "DELETE FROM units WHERE unitcode = '" + unitCode + "'";
        // now deleting Unit Code
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(query);
        db.close();
    } // Method to delete Unit Code

    // Method to delete and rebuild Bals
    public void rebuildBals() {
        // deleting old Bals table contents
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Clears all balance rows before recomputing. The table stays empty for any rows not yet
        // rebuilt if the work stops part-way.
        db.execSQL("DELETE FROM bals");
        // now building Bals Table
        String oquery = "SELECT bookid, period, TOTAL(amount), currencycode FROM txns GROUP BY bookid, currencycode, CAST(period AS INTEGER)";
        Cursor bCr = db.rawQuery(oquery, null);
        String bookId = "";
        String period = "";
        String amount = "";
        String pbId = "";
        String cCode = "";
        String pcCode = "";
        Double bb = 0D;
        Double bf = 0D;
        if (bCr != null) {
            while (bCr.moveToNext()) {
                bookId = bCr.getString(0);
                period = bCr.getString(1);
                amount = String.valueOf(bCr.getDouble(2));
                cCode = bCr.getString(3);
                amount = amount.replace(",", ".");
                // running balance per book and currency
                if (bookId.equals(pbId) && cCode.equals(pcCode)) {
                    double amtF = Double.parseDouble(amount);
                    bb = bb + amtF;
                } else {
                    bf = 0D;
                    double amtF = Double.parseDouble(amount);
                    bb = bf + amtF;
                    pbId = bookId;
                    pcCode = cCode;
                }
                db.execSQL("INSERT INTO bals VALUES (?,?,?,?)", new Object[]{bookId, period, Double.toString(bb), cCode});
            }
            bCr.close();
        }
        db.close();
    } // Method to delete and rebuild Bals


}
