/*
 * Runs the order list for one book. It loads that book's orders for a date range from DBOps into a
 * flat row list and a separate list of group rows, and shows both in an expandable list. It also
 * lets the user add, copy, edit, delete and mark orders in an input panel that takes the list's
 * place. Selection state is kept in each row's "checkBox" value and in the static counter
 * cbCounter, and most actions work on the row at listPosition or on the first checked row. Every
 * save or delete updates the database, the in-memory rows, the matching group total through
 * updateGroupArray and the per-currency totals through updateTotalBalance. formExportString turns
 * the same rows into HTML for printing, saving or sharing, and printMailReceipt renders a single
 * order as a receipt.
 */
package com.norlarix.orderbook;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * The fields hold three kinds of state. The first is view references found once in onCreate. The
 * second is the book and date range taken from the launching intent. The third is a set of mode
 * strings (currentUserView, saveTxnCaller, longClicked, groupBy, sortBy, viewStatus) that the
 * button handlers switch between and that onPrepareOptionsMenu and formExportString read to decide
 * what to show.
 */
public class Transactions extends AppCompatActivity {

    /**
     * The banner is built in code in onCreate and added to rlTxnAds rather than inflated from the
     * layout file.
     */
    AdView bannerAdView;

    /**
     * Database helper created in onCreate. Every read and write of orders, heads, units, methods,
     * partners, classifications and currencies on this screen goes through it.
     */
    DBOps DB;
    /**
     * Filled by fetchCurrencies with lists under the keys currTextList, currCodeList,
     * currTextCodeList and currMinorUnitList. The code reads them as parallel lists, so index i of
     * each list describes the same currency.
     */
    public static HashMap<String, ArrayList<String>> currencyList;

    ConstraintLayout clTxnParent;
    ConstraintLayout clTxnTop;
    ConstraintLayout clTxnDates;
    ConstraintLayout clTxnList;
    ConstraintLayout clTxn;
    ConstraintLayout clTxnTotals;
    ConstraintLayout clTxnBottom;
    ConstraintLayout clPrintMail;
    RelativeLayout rlTxnAds;

    TextView mainTitle;
    ExpandableListView txnListView;
    txnListAdapter rAdapter;

    Button copyTxnButton;
    Button addSOButton;
    Button addPOButton;
    Button editTxnButton;
    Button deleteTxnButton;
    Button markTxnButton;
    Button saveTxnButton;
    Button cancelTxnButton;
    Button printReceiptButton;
    Button mailReceiptButton;
    FloatingActionButton fab;


    /**
     * Flat list of order rows. Each row is a map with keys such as txnId, type, date, amount,
     * currencyCode, minorUnit, groupId and checkBox ("ON" or "OFF"). Because the field is public
     * and static it outlives this instance, and onStart closes the screen when it is null.
     */
    public static ArrayList<HashMap<String, String>> txnList;
    /**
     * Group header rows. Each has groupId, groupCurrencyCode, groupAmount, groupCount,
     * groupMinorUnit, groupStatus and groupNumber. A group is one groupId in one currency, so the
     * same groupId in two currencies gives two separate groups.
     */
    public static ArrayList<HashMap<String, String>> groupList;
    /**
     * Index into txnList of the row that edit, copy, save-as-edit and receipts act on. Taps and
     * long-clicks set it, and in long-click mode edit, copy and receipts reset it to the first
     * checked row.
     */
    public static int listPosition;
    ArrayAdapter headsAdapter;
    ArrayAdapter unitCodesAdapter;
    ArrayAdapter methodsAdapter;
    ArrayAdapter partnersAdapter;
    ArrayAdapter classificationAdapter;

    ArrayList<String> headsList;
    ArrayList<String> unitCodesList;
    ArrayList<String> methodsList;
    ArrayList<String> partnersList;
    ArrayList<String> classificationList;

    /**
     * Parallel currency lists taken out of currencyList. They hold the display text, the code, the
     * combined text-and-code shown in the picker, and the minor unit (number of decimals) that
     * formatAmount rounds to.
     */
    ArrayList<String> currTextList;
    ArrayList<String> currCodeList;
    ArrayList<String> currTextCodeList;
    ArrayList<String> currMinorUnitList;

    /**
     * Adapter of the currency picker dialog. Filtering it changes item positions, which is why the
     * item click handler looks the selection up by its text instead of by position.
     */
    ArrayAdapter currAdapter;

    // existing date in EditText in 'yyyyMMdd'
    String startDate;
    String endDate;
    /**
     * txnDate is the order date in the input panel, as yyyyMMdd. currentDate keeps the end date
     * from the intent and serves as the default order date and as the date part of new order ids.
     */
    String txnDate;
    String currentDate;

    TextView startDateLabel;
    EditText startDateText;
    TextView endDateLabel;
    EditText endDateText;
    /**
     * Records which field the open date picker will set: "startDt", "endDt" or "txnDt". The picker
     * callback reads it when a date is chosen, so it must not change while the dialog is open.
     */
    String pickerCaller;


    TextView txnDefTitleLabel;
    EditText txnDateText;
    Spinner txnTypeSpinner;
    TextView txnCurrencyLabel;
    EditText txnAmountText;
    AutoCompleteTextView txnHeadText;
    EditText txnNarrationText;
    EditText txnQtyText;
    AutoCompleteTextView txnUnitText;
    AutoCompleteTextView txnMethodText;
    TextView txnPartnerLabel;
    AutoCompleteTextView txnPartnerText;
    AutoCompleteTextView txnClassificationText;
    TextView txnQtyLabel;
    EditText txnDeliveredText;
    TextView txnDeliveredLabel;
    EditText txnInvoicedText;
    TextView txnInvoicedLabel;

    ImageView amountTextCancel;
    ImageView headTextCancel;
    ImageView narrationTextCancel;
    ImageView qtyTextCancel;
    ImageView unitTextCancel;
    ImageView methodTextCancel;
    ImageView partnerTextCancel;
    ImageView classificationTextCancel;
    ImageView deliveredTextCancel;
    ImageView invoicedTextCancel;

    /**
     * Hint images managed by showToolTips. newTT appears when the list is empty and rowTT when it
     * holds exactly one row.
     */
    ImageView newTT;
    ImageView rowTT;

    TextView totalBalanceText;
    TextView totalBalance;
    TextView totalClick;
    /**
     * Totals line last built by updateTotalBalance. formExportString appends it to every export,
     * so exports show whatever total update ran most recently.
     */
    String totalBalString;

    /**
     * Running total per currency code, stored as already formatted strings. Only
     * updateTotalBalance writes it and totalAlert lists it. Being static, it is shared by every
     * instance of this screen.
     */
    public static HashMap<String,String> txnTotalMap = new HashMap<String,String>();

    /**
     * An empty pattern or "Default" leaves userDateFormat null, and formatDate then falls back to
     * the system date format.
     */
    String userDatePattern = "";
    SimpleDateFormat userDateFormat;

    /**
     * currentUserView is read by onPrepareOptionsMenu and formExportString. It is "txns" for the
     * normal list, "reportAll" for the "XXXT" book and "txnsInput" while the input panel is open.
     */
    String currentUserView;
    String nextUserView;

    /**
     * Background colours for sale (recCol) and purchase (payCol) input. onCreate picks them by
     * night mode, and the type spinner listener applies them to the panel.
     */
    int recCol;
    int payCol;

    /**
     * Tells saveTxn whether to append a new order ("addOrder", set by add and copy) or replace the
     * row at listPosition ("editOrder", set by edit). saveTxn treats null or empty as "addOrder".
     */
    String saveTxnCaller;

    /**
     * Book properties copied from the intent's "hashmap" extra. bookId prefixes the per-book
     * settings keys, and bookCurrCode is the default currency for new orders and the currency
     * whose total is shown after every load.
     */
    String bookId;
    String bookType;
    String bookTitle;
    String bookCurrCode;
    String bookMinorUnit;

    String opBal;
    String clBal;

    String headDrillDown;

    InputMethodManager imm;

    /**
     * longClicked is "Y" while rows are being picked by long-click, which makes a plain tap toggle
     * selection instead of opening the editor. cbCounter counts rows whose checkBox is "ON".
     * Because it is static, onStop sets it back to zero.
     */
    String longClicked;
    public static int cbCounter;

    /**
     * groupBy and sortBy are kept in settings and passed to fetchTxnList, and groupBy also decides
     * the groupId given to saved orders. viewStatus flips between "txns" and "summary" in
     * fabClick.
     */
    String groupBy;
    String sortBy;
    String viewStatus;

    SharedPreferences defaultSettings;
    String userMode;

    Dialog dialog;
    String bookTypeText;

    /**
     * Request code of the create-document intent: exportFile sets it to 1 and onActivityResult
     * matches on it. exportString keeps the HTML from formExportString until the chosen document
     * is written. mailBody is the plain-text title and date range sent with shares.
     */
    int fileIntentCode;
    String exportString;
    String mailBody;

    String username;

    /**
     * Business details printed at the top of a receipt. printMailReceipt reads them from settings
     * and opens getBusinessDetails when the name is empty.
     */
    String businessname;
    String businessaddress;
    String businesscontact;
    String businessreg;

    //original list width, restored in portrait
    int originalListViewWidth;

    /**
     * Sets up the screen for the book in the launching intent. It reads the book and date range,
     * settings, views, currency and suggestion lists, list and field listeners, colours and list
     * width, and then loads the orders. The intent must carry the "hashmap" extra and startDate
     * and endDate as yyyyMMdd strings, because the book lookups and formatDate use them without
     * checks. At the end, an optional "callMethod" extra can start an export.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions);

        // pull data from intents
        Intent txnListIntent = getIntent();

        HashMap<String, String> bookProps = new HashMap<String, String>();

        // intents for books and dates
        bookProps = (HashMap<String, String>)txnListIntent.getSerializableExtra("hashmap");

        // intents for dates
        startDate = txnListIntent.getStringExtra("startDate");
        endDate = txnListIntent.getStringExtra("endDate");
        // New orders default to the end of the viewed range rather than to the clock date.
        // currentDate keeps that value while txnDate follows the order date picker.
        txnDate = endDate;
        currentDate = endDate;


        // bookId is compared with "XXXT" throughout the class and prefixes per-book settings keys
        // such as lastTxnCurr and clBal, so it must not be null.
        bookId = bookProps.get("bookId");
        bookType = bookProps.get("bookType");
        bookTitle = bookProps.get("title");
        bookCurrCode = bookProps.get("currencyCode");
        bookMinorUnit = bookProps.get("minorUnit");

        // initialise settings variables
        defaultSettings = getSharedPreferences("localPreferences",MODE_PRIVATE);
        // txnListAdapter reads the open book from this setting; not every way into this screen writes it.
        defaultSettings.edit().putString("bookId",bookId).apply();
        // userMode "P" or "S" decides which add button is hidden, the screen colour, the add
        // titles and the receipt title. A missing value becomes "P" and is written back, so later
        // reads find it set.
        userMode = defaultSettings.getString("userMode","");

        //select default user mode
        if (userMode == null || userMode.equals("")){
            userMode = "P";
            defaultSettings.edit().putString("userMode",userMode).apply();
        }

        // Any other stored pattern goes straight to SimpleDateFormat, which throws
        // IllegalArgumentException for a malformed pattern. Once set, the pattern is used by every
        // formatDate call on this screen.
        userDatePattern = defaultSettings.getString("datePattern","");
        if (userDatePattern == null || userDatePattern.equals("") || userDatePattern.equals("Default")){
            //do nothing
        }
        else{
            userDateFormat = new SimpleDateFormat(userDatePattern);
        }



        //accessing db
        DB = new DBOps(this);


        // assign variables to views
        clTxnParent = (ConstraintLayout) findViewById(R.id.clTxnParent);
        clTxnTop = (ConstraintLayout) findViewById(R.id.clTxnTop);
        clTxnDates = (ConstraintLayout) findViewById(R.id.clTxnDates);
        clTxnList = (ConstraintLayout) findViewById(R.id.clTxnList);
        clTxn = (ConstraintLayout) findViewById(R.id.clTxn);
        clTxnTotals = (ConstraintLayout) findViewById(R.id.clTxnTotals);
        clTxnBottom = (ConstraintLayout) findViewById(R.id.clTxnBottom);
        clPrintMail = (ConstraintLayout) findViewById(R.id.clPrintMail);
        rlTxnAds = (RelativeLayout) findViewById(R.id.rlTxnAds);

        mainTitle = (TextView) findViewById(R.id.mainTitle);
        txnListView = (ExpandableListView) findViewById(R.id.txnListView);

        addSOButton = (Button) findViewById(R.id.addSOButton);
        addPOButton = (Button) findViewById(R.id.addPOButton);
        editTxnButton = (Button) findViewById(R.id.editTxnButton);
        deleteTxnButton = (Button) findViewById(R.id.deleteTxnButton);
        markTxnButton = (Button) findViewById(R.id.markTxnButton);
        copyTxnButton = (Button) findViewById(R.id.copyTxnButton);
        saveTxnButton = (Button) findViewById(R.id.saveTxnButton);
        cancelTxnButton = (Button) findViewById(R.id.cancelTxnButton);
        printReceiptButton = (Button) findViewById(R.id.printReceiptButton);
        mailReceiptButton = (Button) findViewById(R.id.mailReceiptButton);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        txnDefTitleLabel = (TextView) findViewById(R.id.txnDefTitleLabel);
        startDateLabel = (TextView) findViewById(R.id.startDateLabel);
        startDateText = (EditText) findViewById(R.id.startDateText);
        endDateLabel = (TextView) findViewById(R.id.endDateLabel);
        endDateText = (EditText) findViewById(R.id.endDateText);
        totalBalanceText = (TextView) findViewById(R.id.totalBalanceText);
        totalBalance = (TextView) findViewById(R.id.totalBalance);
        totalClick = (TextView) findViewById(R.id.totalClick);
        txnDateText = (EditText) findViewById(R.id.txnDateText);
        txnTypeSpinner = (Spinner) findViewById(R.id.txnTypeSpinner);
        txnCurrencyLabel = (TextView)findViewById(R.id.txnCurrencyLabel);
        txnAmountText = (EditText)findViewById(R.id.txnAmountText);
        txnHeadText = (AutoCompleteTextView) findViewById(R.id.txnHeadText);
        txnNarrationText = (EditText) findViewById(R.id.txnNarrationText);
        txnQtyLabel = (TextView)findViewById(R.id.txnQtyLabel);
        txnQtyText = (EditText)findViewById(R.id.txnQtyText);
        txnUnitText = (AutoCompleteTextView)findViewById(R.id.txnUnitText);
        txnMethodText = (AutoCompleteTextView) findViewById(R.id.txnMethodText);
        txnPartnerText = (AutoCompleteTextView) findViewById(R.id.txnPartnerText);
        txnClassificationText = (AutoCompleteTextView)findViewById(R.id.txnClassificationText);
        txnDeliveredLabel = (TextView) findViewById(R.id.txnDeliveredLabel);
        txnDeliveredText = (EditText)findViewById(R.id.txnDeliveredText);
        txnInvoicedLabel = (TextView) findViewById(R.id.txnInvoicedLabel);
        txnInvoicedText = (EditText)findViewById(R.id.txnInvoicedText);

        amountTextCancel = (ImageView)findViewById(R.id.amountTextCancel);
        headTextCancel = (ImageView)findViewById(R.id.headTextCancel);
        narrationTextCancel = (ImageView)findViewById(R.id.narrationTextCancel);
        qtyTextCancel = (ImageView)findViewById(R.id.qtyTextCancel);
        unitTextCancel = (ImageView)findViewById(R.id.unitTextCancel);
        txnPartnerLabel = (TextView)findViewById(R.id.txnPartnerLabel);
        methodTextCancel = (ImageView)findViewById(R.id.methodTextCancel);
        partnerTextCancel = (ImageView)findViewById(R.id.partnerTextCancel);
        classificationTextCancel = (ImageView)findViewById(R.id.classificationTextCancel);
        deliveredTextCancel = (ImageView)findViewById(R.id.deliveredTextCancel);
        invoicedTextCancel = (ImageView)findViewById(R.id.invoicedTextCancel);

        newTT = (ImageView)findViewById(R.id.newTT);
        rowTT = (ImageView)findViewById(R.id.rowTT);

        // Display book title
        String formattedDateTxt = formatDate(startDate);
        // The date fields show user-formatted text, while startDate and endDate keep yyyyMMdd.
        // Comparisons and database calls therefore use the fields' stored strings, never the text
        // on screen.
        startDateText.setText(formattedDateTxt);
        formattedDateTxt = formatDate(endDate);
        endDateText.setText(formattedDateTxt);

        // The title shows the orders label and the book title. saveTxn, cancelTxn and
        // loadOrdersList set the same text to undo the add or edit titles used by the panel.
        setTitle(getResources().getString(R.string.orderss) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.orderss) + ": " + bookTitle);

        // not able to input
        startDateText.setFocusable(false);
        // The three date fields can't take keyboard focus. They change only through
        // showDatePicker, so their stored yyyyMMdd values and their text stay in step.
        endDateText.setFocusable(false);
        txnDateText.setFocusable(false);

        //change appearance based on device
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // The current width in dp. Example: 1080 px at density 3 is 360dp, which is above 320,
        // so the larger text is used.
        float widthDp = width/displayMetrics.density;

        // Larger text is used on screens wider than 320dp or in landscape. API levels above M get
        // the platform medium appearance, and older ones a fixed 18sp.
        if (widthDp > 320 || width > height) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                txnDefTitleLabel.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                startDateLabel.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                startDateText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                endDateLabel.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                endDateText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                totalBalanceText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                totalBalance.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            }
            else{
                txnDefTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                startDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                startDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                endDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                endDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                totalBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                totalBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            }
        }

        // get currency details
        currencyList = new HashMap<>(); // empty the list
        // The four parallel lists read below come from this call. saveTxn, updateGroupArray and
        // updateTotalBalance find a currency's decimals by the code's index in currCodeList, so
        // every code used on this screen is expected to be in that list.
        currencyList = DB.fetchCurrencies("currency");

        currTextList = new ArrayList<>();
        currTextList = currencyList.get("currTextList");
        currCodeList = new ArrayList<>();
        currCodeList = currencyList.get("currCodeList");
        currTextCodeList = new ArrayList<>();
        currTextCodeList = currencyList.get("currTextCodeList");
        currMinorUnitList = new ArrayList<>();
        currMinorUnitList = currencyList.get("currMinorUnitList");

        // show currency list
        txnCurrencyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a searchable currency picker in a Dialog sized 650 by 800 pixels. The
                // dialog is kept in a field so the item listener below can dismiss it.
                dialog = new Dialog(Transactions.this);
                dialog.setContentView(R.layout.dialog_searchable_spinner);
                dialog.getWindow().setLayout(650, 800);
                dialog.setTitle(getResources().getString(R.string.selectCurrency));
                dialog.show();

                final EditText currSpinnerText = (EditText) dialog.findViewById(R.id.currSpinnerText);
                currSpinnerText.requestFocus();
                final ImageView currClearTextImage = (ImageView) dialog.findViewById(R.id.currClearTextImage);
                final ListView currListView = (ListView) dialog.findViewById(R.id.currSpinnerListView);

                currAdapter = new ArrayAdapter<String>(Transactions.this, R.layout.list_item, currTextCodeList);
                currListView.setAdapter(currAdapter);

                //scroll to the selected currency
                String selCurr = txnCurrencyLabel.getText().toString();
                // The label holds a code, and its index in currCodeList is used as the list
                // position because the lists are parallel. The picker therefore opens scrolled to
                // the current currency, and an unknown code leaves it at the top.
                if (selCurr != null) {
                    int selCurrIndex = currCodeList.indexOf(selCurr);
                    if(selCurrIndex != -1) {
                        currListView.setSelection(selCurrIndex);
                    }
                }

                //filter options with entered text
                currSpinnerText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // empty
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each keystroke filters the adapter, and the clear icon shows only while
                        // the search text is non-empty.
                        currAdapter.getFilter().filter(s);
                        if (s.length() > 0) {
                            currClearTextImage.setVisibility(View.VISIBLE);
                        } else {
                            currClearTextImage.setVisibility(View.GONE);
                        }
                    }

                    public void afterTextChanged(Editable s) {
                        // empty
                    }
                });

                //display selected option
                currListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // After filtering, position refers to the filtered items, so the text is
                        // looked up in the full currTextCodeList and the code is taken from the
                        // same index of currCodeList. Example: with "eur" typed, position 0 may be
                        // the euro entry even though it is far down the full list.
                        String selCurrText = currAdapter.getItem(position).toString();
                        int selCurrInd = currTextCodeList.indexOf(selCurrText);
                        String selCurr = currCodeList.get(selCurrInd);
                        txnCurrencyLabel.setText(selCurr);
                        dialog.dismiss();
                    }
                });

                //clear filter when text entry is cleared
                currClearTextImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currSpinnerText.setText("");
                    }
                });
            }
        });



        // create blank arraylist of txns
        txnList = new ArrayList<>();
        // Fresh lists replace whatever an earlier instance left in the static fields.
        // loadOrdersList then clears and refills them.
        groupList = new ArrayList<>();

        // default values
        groupBy = defaultSettings.getString("groupBy","");
        // An empty string means no choice has been stored yet. saveTxn then groups by date, and
        // fabClick treats an empty viewStatus like "txns".
        sortBy = defaultSettings.getString("sortBy","");
        viewStatus = defaultSettings.getString("viewStatus","");

        // check if viewing relevant bookid
        if (bookId.equals("XXXT")) {
            // The "XXXT" book id puts the screen into the "reportAll" view and hides the bottom
            // bar. Taps and long-clicks then select nothing, and exports add a per-row book
            // column.
            nextUserView = "reportAll";
            clTxnBottom.setVisibility(View.GONE);
        } else {
            nextUserView = "txns";
            clTxnBottom.setVisibility(View.VISIBLE);
        }

        //Load order list
        loadOrdersList();

        // Starting layout: dates, totals and list visible, input panel hidden, and only the add
        // buttons shown. deleteTxn, markTxnAs, saveTxn and cancelTxn restore this same set.
        clTxnDates.setVisibility(View.VISIBLE);
        clTxnTotals.setVisibility(View.VISIBLE);
        clTxnList.setVisibility(View.VISIBLE);
        clTxn.setVisibility(View.GONE);
        addSOButton.setVisibility(View.VISIBLE);
        addPOButton.setVisibility(View.VISIBLE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        markTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.GONE);

        //turn off sales and purchase orders based on user
        if (userMode.equals("P")){
            // Purchase mode ("P") offers only purchase orders and sale mode ("S") only sale
            // orders. Any other mode value leaves both add buttons visible.
            addSOButton.setVisibility(View.GONE);
        }
        if (userMode.equals("S")){
            addPOButton.setVisibility(View.GONE);
        }


        // fetch headers, partners etc for autocompletion
        headsList = new ArrayList<>();
        // Each suggestion list comes from DBOps and feeds an AutoCompleteTextView. saveTxn adds
        // new values to the same lists and rebuilds the adapters, so suggestions grow during the
        // session.
        headsList = DB.fetchHeads(headsList);
        headsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, headsList);
        txnHeadText.setAdapter(headsAdapter);

        unitCodesList = new ArrayList<>();
        unitCodesList = DB.fetchUnitCodes(unitCodesList);
        unitCodesAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, unitCodesList);
        txnUnitText.setAdapter(unitCodesAdapter);

        methodsList = new ArrayList<>();
        methodsList = DB.fetchMethods(methodsList);
        methodsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, methodsList);
        txnMethodText.setAdapter(methodsAdapter);

        partnersList = new ArrayList<>();
        partnersList = DB.fetchPartners(partnersList);
        partnersAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, partnersList);
        txnPartnerText.setAdapter(partnersAdapter);

        classificationList = new ArrayList<>();
        classificationList = DB.fetchClassifications(classificationList);
        classificationAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, classificationList);
        txnClassificationText.setAdapter(classificationAdapter);


        // on tapping a child item of the expandable list
        txnListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Maps the tapped child to a txnList index. It then either toggles selection
            // (long-click mode) or checks the row and opens it for editing. The loop treats a
            // group's children as the txnList rows with that group's groupId and currency, in list
            // order, and counts matches until it reaches childPosition. Example: group (G, USD),
            // childPosition 1 and rows [G/USD, H/USD, G/USD] give i = 2.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                hideToolTips();

                if(!bookId.equals("XXXT")) {
                    currentUserView = "txns";

                    HashMap<String, String> txnRow = new HashMap<>();
                    HashMap<String, String> groupRow = new HashMap<>();

                    groupRow = groupList.get(groupPosition);
                    String checkGroupId = groupRow.get("groupId");
                    String checkCurr = groupRow.get("groupCurrencyCode");
                    int rowCount = txnList.size();

                    String rowGroupId = "";
                    String rowCurr = "";
                    int txnCount = 0;
                    int i;
                    for (i = 0; i < rowCount; i++) {
                        txnRow = new HashMap<>();
                        txnRow = txnList.get(i);
                        rowGroupId = txnRow.get("groupId");
                        rowCurr = txnRow.get("currencyCode");
                        if (checkGroupId.equals(rowGroupId) && checkCurr.equals(rowCurr)) {
                            if (txnCount == childPosition) {
                                break;
                            }
                            txnCount++;
                        }
                    }
                    // fall back to the first row when no match is found
                    if (i == rowCount) {
                        i = 0;
                    }

                    // In long-click mode a tap only adds the row to the selection or removes it
                    // from it; the editor is not opened.
                    if(longClicked != null && longClicked.equals("Y")){
                        longClickAction(i);
                        return true;
                    }

                    String cbVal;
                    // With nothing checked, the row is checked, stored in listPosition and opened
                    // through the edit button's click handler. editTxn then sees cbCounter at 1
                    // and clears the check again before filling the panel.
                    if (cbCounter == 0) {
                        txnRow = new HashMap<>();
                        txnRow = txnList.get(i);
                        cbVal = "ON";
                        cbCounter++;
                        txnRow.put("checkBox", cbVal);
                        txnList.set(i, txnRow);
                        // Redraws the list so the row's new checkBox value shows.
                        rAdapter.notifyDataSetChanged();
                        listPosition = i;
                        editTxnButton.performClick();
                    } else {
                        // Tapping a different row moves the single check from listPosition to that
                        // row. cbCounter goes down and up once, so it ends unchanged.
                        if (i != listPosition) {
                            txnRow = new HashMap<>();
                            txnRow = txnList.get(listPosition);
                            cbVal = "OFF";
                            cbCounter--;
                            txnRow.put("checkBox", cbVal);
                            txnList.set(listPosition, txnRow);

                            txnRow = new HashMap<>();
                            txnRow = txnList.get(i);
                            cbVal = "ON";
                            cbCounter++;
                            txnRow.put("checkBox", cbVal);
                            txnList.set(i, txnRow);
                        } else {
                            // Tapping the remembered row again flips its check. The editor below
                            // opens only when the row ends up "ON", so a second tap on an open
                            // selection just clears it.
                            txnRow = new HashMap<>();
                            txnRow = txnList.get(listPosition);
                            cbVal = txnRow.get("checkBox");
                            if (cbVal.equals("ON")) {
                                cbVal = "OFF";
                                cbCounter--;
                            }
                            else if (cbVal.equals("OFF")) {
                                cbVal = "ON";
                                cbCounter++;
                            }
                            txnRow.put("checkBox", cbVal);
                            txnList.set(listPosition, txnRow);
                        }

                        rAdapter.notifyDataSetChanged();
                        if (!cbVal.equals("OFF")) {
                            listPosition = i;
                            editTxnButton.performClick();
                        }
                    }
                }
                else{
                    // In the "reportAll" view a tap only sets the view mode, and no row is checked
                    // or opened.
                    currentUserView = "reportAll";
                }

                return true;
            }
        }
        );

        //on long clicking an item of the expandable list
        txnListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Only child rows start a selection. For a group header the method returns false, so
            // the list keeps its default handling. The child index is found with the same
            // group-and-currency counting as a tap, stored in listPosition and passed to
            // longClickAction.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if(bookId.equals("XXXT")) {
                    currentUserView = "reportAll";
                }
                else {
                    currentUserView = "txns";

                    // The long-click id is a packed position, which the ExpandableListView helpers
                    // split into its type, group and child.
                    int itemType = ExpandableListView.getPackedPositionType(id);
                    if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                        int childPosition = ExpandableListView.getPackedPositionChild(id);

                        HashMap<String, String> txnRow = new HashMap<>();
                        HashMap<String, String> groupRow = new HashMap<>();

                        groupRow = groupList.get(groupPosition);
                        String checkGroupId = groupRow.get("groupId");
                        String checkCurr = groupRow.get("groupCurrencyCode");
                        int rowCount = txnList.size();

                        String rowGroupId = "";
                        String rowCurr = "";
                        int txnCount = 0;
                        int i;
                        for (i = 0; i < rowCount; i++) {
                            txnRow = new HashMap<>();
                            txnRow = txnList.get(i);
                            rowGroupId = txnRow.get("groupId");
                            rowCurr = txnRow.get("currencyCode");
                            if (checkGroupId.equals(rowGroupId) && checkCurr.equals(rowCurr)) {
                                if (txnCount == childPosition) {
                                    break;
                                }
                                txnCount++;
                            }
                        }
                        // fall back to the first row when no match is found
                        if (i == rowCount) {
                            i = 0;
                        }
                        listPosition = i;

                        longClickAction(listPosition);
                        return true;
                    }
                }
                return false;
            }
        });

        // select onchange
        txnTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is a sale and 1 a purchase, and the panel colour and partner label
                // follow the choice. recCol and payCol are read when the listener fires, so their
                // later assignment in onCreate still takes effect.
                if (position == 0){
                    clTxn.setBackgroundColor(recCol);
                    txnPartnerLabel.setText(getResources().getString(R.string.saleTo));
                }
                else{
                    clTxn.setBackgroundColor(payCol);
                    txnPartnerLabel.setText(getResources().getString(R.string.purchaseFrom));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });


        // Every input field gets the save label with the custom IME action id 99. The listeners
        // below run saveTxnButton's click handler for that id and return false for other actions,
        // which leaves those to the default handling.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        txnAmountText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnHeadText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnNarrationText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnQtyText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnUnitText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnMethodText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnPartnerText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnClassificationText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnDeliveredText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnInvoicedText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);

        // The same listener shape repeats for all ten fields, so the keyboard's action key saves
        // from any field.
        txnAmountText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnHeadText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnNarrationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnQtyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnUnitText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnMethodText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnPartnerText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnClassificationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnDeliveredText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnInvoicedText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });


        // Shows a field's clear icon while the field has focus and hides it again on focus loss.
        // The icons of the amount, quantity, delivered and invoiced fields stay GONE in both
        // states.
        View.OnFocusChangeListener visListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                // Determine which View that the event is from
                int eventId = v.getId();

                if (eventId == R.id.txnAmountText) {
                    if (hasFocus) {
                        amountTextCancel.setVisibility(View.GONE);
                    }
                    else{
                        amountTextCancel.setVisibility(View.GONE);
                    }
                }

                else if (eventId == R.id.txnHeadText) {
                    if (hasFocus) {
                        headTextCancel.setVisibility(View.VISIBLE);
                    }
                    else{
                        headTextCancel.setVisibility(View.GONE);
                    }
                }

                else if (eventId == R.id.txnNarrationText) {
                    if (hasFocus) {
                        narrationTextCancel.setVisibility(View.VISIBLE);
                    }
                    else{
                        narrationTextCancel.setVisibility(View.GONE);
                    }

                }

                else if (eventId == R.id.txnQtyText) {
                    if (hasFocus) {
                        qtyTextCancel.setVisibility(View.GONE);
                    }
                    else{
                        qtyTextCancel.setVisibility(View.GONE);
                    }

                }

                else if (eventId == R.id.txnUnitText) {
                    if (hasFocus) {
                        unitTextCancel.setVisibility(View.VISIBLE);
                    }
                    else{
                        unitTextCancel.setVisibility(View.GONE);
                    }
                }

                else if (eventId == R.id.txnMethodText) {
                    if (hasFocus) {
                        methodTextCancel.setVisibility(View.VISIBLE);
                    }
                    else{
                        methodTextCancel.setVisibility(View.GONE);
                    }
                }

                else if (eventId == R.id.txnPartnerText) {
                    if (hasFocus) {
                        partnerTextCancel.setVisibility(View.VISIBLE);
                    }
                    else{
                        partnerTextCancel.setVisibility(View.GONE);
                    }
                }

                else if (eventId == R.id.txnClassificationText) {
                    if (hasFocus) {
                        classificationTextCancel.setVisibility(View.VISIBLE);
                    }
                    else{
                        classificationTextCancel.setVisibility(View.GONE);
                    }
                }

                else if (eventId == R.id.txnDeliveredText) {
                    if (hasFocus) {
                        deliveredTextCancel.setVisibility(View.GONE);
                    }
                    else{
                        deliveredTextCancel.setVisibility(View.GONE);
                    }
                }

                else if (eventId == R.id.txnInvoicedText) {
                    if (hasFocus) {
                        invoicedTextCancel.setVisibility(View.GONE);
                    }
                    else{
                        invoicedTextCancel.setVisibility(View.GONE);
                    }
                }
            }};


        txnAmountText.setOnFocusChangeListener(visListener);
        txnHeadText.setOnFocusChangeListener(visListener);
        txnNarrationText.setOnFocusChangeListener(visListener);
        txnQtyText.setOnFocusChangeListener(visListener);
        txnUnitText.setOnFocusChangeListener(visListener);
        txnMethodText.setOnFocusChangeListener(visListener);
        txnPartnerText.setOnFocusChangeListener(visListener);
        txnClassificationText.setOnFocusChangeListener(visListener);
        txnDeliveredText.setOnFocusChangeListener(visListener);
        txnInvoicedText.setOnFocusChangeListener(visListener);

        // Mode colours are set first, and night mode then overrides the background and switches
        // the sale and purchase colours to their dark variants.
        if (userMode.equals("P")){
            clTxnParent.setBackgroundColor(getResources().getColor(R.color.dCB));
        }
        if (userMode.equals("S")){
            clTxnParent.setBackgroundColor(getResources().getColor(R.color.dET));
        }



        // check night mode
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Default sale and purchase colours, replaced below in night mode.
        recCol = getResources().getColor(R.color.lightGreen);
        payCol = getResources().getColor(R.color.lightRed);

        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES){
            clTxnParent.setBackgroundColor(getResources().getColor(R.color.darkG));
            recCol = getResources().getColor(R.color.darkGreen);
            payCol = getResources().getColor(R.color.darkRed);
        }


        //setting factor down if landscape
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        // Density is rounded to a whole number (for example 2.625 becomes 3), so the dp-to-pixel
        // step below uses an integer factor.
        int scale = Math.round(Resources.getSystem().getDisplayMetrics().density);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)txnListView.getLayoutParams();
        // Stored before any landscape change, so onConfigurationChanged can put the layout's own
        // width back in portrait.
        originalListViewWidth = params.width;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // In landscape
            if (screenWidth > 450) {
                // Landscape screens over 450dp get a list width of 4/5 of the width in dp times
                // the rounded density, capped at 4/5 of the physical pixel width. Example: 600dp
                // at density 3 gives 1440 px. On a 1200 px wide screen that is too wide, so 960 px
                // is used instead.
                int newWidthInt = screenWidth * 4 / 5 * scale;
                int screenWidthInt = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels);
                if (newWidthInt > screenWidthInt) {
                    //if the width is already calculated to be wider than the screen
                    params.width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels) * 4 / 5;
                } else {
                    params.width = newWidthInt;
                }

                txnListView.setLayoutParams(params);
            }
        }



        // create ad view for mob ads

        bannerAdView = new AdView(this);
        // The banner is built in code with the smart banner size, loaded once with a default
        // request and placed in rlTxnAds.
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();

        bannerAdView.loadAd(adRequest);
        bannerAdView.setVisibility(View.VISIBLE);
        rlTxnAds.addView(bannerAdView);



        //call specific method if required
        String quickCaller = "";
        // The "callMethod" extra lets the launching screen start printBook, exportFile or
        // exportMail straight away. They run after loadOrdersList, because they read txnList,
        // currentUserView and totalBalString.
        quickCaller = txnListIntent.getStringExtra("callMethod");

        if(quickCaller != null && !quickCaller.equals("")){

            //remove intent call to prevent this from being called again and again
            txnListIntent.removeExtra("callMethod");

            // Each name is checked on its own, and an unknown name runs nothing.
            if (quickCaller.equals("printBook")) {
                printBook();
            }
            if (quickCaller.equals("exportFile")) {
                exportFile();
            }
            if (quickCaller.equals("exportMail")) {
                exportMail();
            }
        }



    }

    /**
     * Closes the screen when the static list or the adapter is missing, since nearly every handler
     * reads both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(txnList == null || rAdapter == null){
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown totals text under bookId plus "clBal" and records this screen as the last
     * activity, then hides the hints.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The stored text is the line as displayed. With three or more currencies that is the
        // multiple-balances label, not the amounts.
        defaultSettings.edit().putString(bookId + "clBal", totalBalance.getText().toString()).apply();
        defaultSettings.edit().putString("lastActivity", "Transactions").apply();

        hideToolTips();
    }

    /**
     * cbCounter is static and longClicked switches tap behaviour, so both are reset whenever the
     * screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        cbCounter = 0;
        longClicked = "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs when configuration changes are delivered to the activity instead of recreating it. It
     * repeats the landscape width rule from onCreate, puts originalListViewWidth back in portrait,
     * and applies the params in both cases.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int screenWidth = newConfig.screenWidthDp;
        int scale = Math.round(Resources.getSystem().getDisplayMetrics().density);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)txnListView.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // In landscape
            if (screenWidth > 450) {
                int newWidthInt = screenWidth * 4 / 5 * scale;
                int screenWidthInt = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels);
                if (newWidthInt > screenWidthInt) {
                    //if the width is already calculated to be wider than the screen
                    params.width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels) * 4 / 5;
                } else {
                    params.width = newWidthInt;
                }
            }
        }

        else{
            //In portrait
            params.width = originalListViewWidth;
        }

        txnListView.setLayoutParams(params);


    }


    /**
     * Escape behaves like back. Either Enter key code saves when the input panel is open, and both
     * are consumed even when the panel is closed, so they never reach the default key handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            onBackPressed();
            return true;
        }

        // handle enter key
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if(clTxn.getVisibility() == View.VISIBLE){
                saveTxnButton.performClick();
            }
            return true;
        }
        // handle enter key - another code
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if(clTxn.getVisibility() == View.VISIBLE){
                saveTxnButton.performClick();
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back closes the input panel through cancelTxn when it is open and leaves the screen
     * otherwise. The menu is rebuilt in both cases so its items match the new view.
     */
    @Override
    public void onBackPressed() {
        if(clTxn.getVisibility() == View.VISIBLE){
            cancelTxnButton.performClick();
        }
        else {
            finish();
        }
        invalidateOptionsMenu();
    }


    // on long click - do this
    public void longClickAction(int listPosition){

        // Toggles one row and shows the selection buttons. The parameter shadows the static
        // listPosition, so this method does not change which row the tap logic remembers. Edit and
        // copy work on a single row, so they are hidden while two or more rows are checked. When
        // the last check is removed, the screen is reset through the cancel button. Example:
        // checking rows 2 and 5 gives cbCounter 2 and hides edit and copy; unchecking row 5 shows
        // them again.
        longClicked = "Y";

        // set ui scenario
        addSOButton.setVisibility(View.GONE);
        addPOButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.VISIBLE);
        deleteTxnButton.setVisibility(View.VISIBLE);
        copyTxnButton.setVisibility(View.VISIBLE);
        markTxnButton.setVisibility(View.VISIBLE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.VISIBLE);
        // The floating button is hidden while rows are being selected.
        fab.hide();

        // add checkbox
        HashMap<String, String> txnRow = new HashMap<>();
        txnRow = txnList.get(listPosition);

        String cbVal;
        cbVal = txnRow.get("checkBox");

        // A row whose checkBox is "OFF" becomes "ON" and the counter goes up. Any other value
        // becomes "OFF" and the counter goes down.
        if (cbVal.equals("OFF")) {
            cbVal = "ON";
            cbCounter++;
        }
        else {
            cbVal = "OFF";
            cbCounter--;
        }

        txnRow.put("checkBox", cbVal);
        txnList.set(listPosition, txnRow);

        //if more than one checkbox - prevent copying of values
        rAdapter.notifyDataSetChanged();
        // The list is redrawn before the buttons are adjusted, so the new check shows even when
        // the reset below runs.
        if(cbCounter > 1){
            editTxnButton.setVisibility(View.GONE);
            copyTxnButton.setVisibility(View.GONE);
        }
        else{
            editTxnButton.setVisibility(View.VISIBLE);
            copyTxnButton.setVisibility(View.VISIBLE);
        }

        //reset screen by clicking cancel
        if (cbCounter == 0){
            longClicked = "";
            cancelTxnButton.performClick();
        }

        invalidateOptionsMenu();
        hideToolTips();
    }


    // function to clear textediting
    public void clearText(View v) {

        // Click handler of the clear icons: each icon id empties its own field, and an id not
        // listed here does nothing.
        int eventId = v.getId();

        if (eventId == R.id.amountTextCancel) {
            txnAmountText.setText("");
        }

        else if (eventId == R.id.headTextCancel) {
            txnHeadText.setText("");
        }

        else if (eventId == R.id.narrationTextCancel) {
            txnNarrationText.setText("");
        }

        else if (eventId == R.id.qtyTextCancel) {
            txnQtyText.setText("");
        }

        else if (eventId == R.id.unitTextCancel) {
            txnUnitText.setText("");
        }

        else if (eventId == R.id.methodTextCancel) {
            txnMethodText.setText("");
        }

        else if (eventId == R.id.partnerTextCancel) {
            txnPartnerText.setText("");
        }

        else if (eventId == R.id.classificationTextCancel) {
            txnClassificationText.setText("");
        }

        else if (eventId == R.id.deliveredTextCancel) {
            txnDeliveredText.setText("");
        }

        else if (eventId == R.id.invoicedTextCancel) {
            txnInvoicedText.setText("");
        }

    }

    // Function takes a string date and formats as per user's pattern
    public String formatDate(String strDate) {

        // Turns a yyyyMMdd string into display text. It rebuilds the string as dd/MM/yyyy from
        // characters 6-8 (day), 4-6 (month) and 0-4 (year), parses that, and formats the Date with
        // the user pattern or the system date format. The input must hold at least eight
        // characters, because substring runs without checks.
        String dateText = strDate;
        String newDate = dateText.substring(6,8) + "/" + dateText.substring(4,6) + "/" + dateText.substring(0,4);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date d = null;
        try {
            d = sdf.parse(newDate);
        } catch (ParseException e) {
        }

        Format defDateFormat = DateFormat.getDateFormat(getApplicationContext());

        Format dateFormat;
        // A user pattern from settings takes priority; otherwise the system date format for the
        // current locale is used.
        if (userDateFormat != null){
            dateFormat = userDateFormat;
        }
        else{
            dateFormat = defDateFormat;
        }

        newDate = dateFormat.format(d);

        return newDate;
    }

    // Function takes a string month and formats it as full month name and year
    public String formatMonth(String strMonth) {

        // Turns a string starting with yyyyMM into the full month name and year. It parses the
        // first day of that month and formats it with "MMMM yyyy". If parsing fails, the input is
        // returned unchanged.
        String monText = strMonth;
        String newMon = "01" + "/" + monText.substring(4,6) + "/" + monText.substring(0,4);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date d = null;
        try {
            d = sdf.parse(newMon);

            Format mFormat = new SimpleDateFormat("MMMM yyyy");

            newMon = mFormat.format(d);

        } catch (ParseException e) {
            newMon = monText;
        }

        return newMon;
    }


    //function to format amount as per relevant minor currency unit
    public String formatAmount(String inputString, String minorUnit){
        // Rounds an amount string to minorUnit decimals. Null or empty becomes "0", a comma
        // decimal is read as a dot, and a missing unit means no decimals. Text that is still not a
        // number makes parseDouble throw NumberFormatException. String.format uses the default
        // locale, so the result may carry a comma, which is why callers replace commas before
        // parsing a formatted amount. Example: "12,5" with "2" gives "12.50" ("12,50" in a comma
        // locale).
        String outputString;

        //convert NULL value to 0
        if (inputString == null || inputString.equals("")){
            inputString = "0";
        }

        Double amountFloat;
        inputString = inputString.replace(",",".");
        amountFloat = Double.parseDouble(inputString);

        if (minorUnit == null || minorUnit.equals("")){
            minorUnit = "0";
        }

        // The format is built from the unit, so "2" yields "%.2f" and "0" yields "%.0f", which
        // rounds to a whole number.
        outputString = String.format("%." + minorUnit + "f",amountFloat);


        return outputString;
    }

    // function to show date picker
    public void showDatePicker(View v) {

        // Opens a date picker for the tapped date field, starting on that field's stored yyyyMMdd
        // value rather than today. The callback writes the picked date back, makes sure the start
        // is not after the end, and reloads the list when either end of the range changes.
        pickerCaller = "startDt";
        String dpTitle = getResources().getString(R.string.selectStartDate);

        startDateText = (EditText) findViewById(R.id.startDateText);
        endDateText = (EditText) findViewById(R.id.endDateText);

        // Determine which View called the showDatePicker function
        int eventId = v.getId();
        // Views other than the three date fields keep the "startDt" default set above.
        if (eventId == R.id.startDateText) {
            pickerCaller = "startDt";
        } else if (eventId == R.id.endDateText) {
            pickerCaller = "endDt";
        } else if (eventId == R.id.txnDateText) {
            pickerCaller = "txnDt";
        }

        // Assign existing date in EditText to date pickers
        String dateText;
        // The picker opens on the date currently stored for the calling field, not on today.
        dateText = startDate;

        if (pickerCaller.equals("startDt")){
            dpTitle = getResources().getString(R.string.selectStartDate);
            dateText = startDate;
        }
        if (pickerCaller.equals("endDt")){
            dpTitle = getResources().getString(R.string.selectEndDate);
            dateText = endDate;
        }
        if (pickerCaller.equals("txnDt")){
            dpTitle = getResources().getString(R.string.selectTxnDate);
            dateText = txnDate;
        }

        // The stored string is split into year, month and day for the dialog, and the dialog needs
        // the month counted from 0.
        String year1 = dateText.substring(0, 4);
        String month1 = dateText.substring(4, 6);
        String day1 = dateText.substring(6, 8);
        int year = Integer.parseInt(year1);
        int month = Integer.parseInt(month1) - 1; // range of month starts at 0
        int day = Integer.parseInt(day1);



        // Callback function when date set
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            // Lets this listener act only on its first onDateSet call. showDatePicker builds a new
            // listener each time, so every new dialog starts with the flag cleared.
            boolean pickerDone = FALSE;
            @Override
            public void onDateSet(DatePicker view, int pickYear, int pickMonth,
                                  int pickDay) {


                if (pickerDone == FALSE) {

                    pickerDone = TRUE;

                    // format day to two digit
                    String dayDate = Integer.toString(pickDay);
                    // Day and month are padded to two digits, so the result is a fixed-width
                    // yyyyMMdd string. Example: pickMonth 2 and pickDay 5 give "03" and "05".
                    String dayDate2 = dayDate;
                    int dayDateLen = dayDate.length();
                    if (dayDateLen == 1) {
                        dayDate2 = "0" + dayDate2;
                    }

                    // format month to two digit
                    String monthTot = Integer.toString(pickMonth+1); // add 1 to match picker to date
                    String monthTot2 = monthTot;
                    int monthLen = monthTot.length();
                    if (monthLen == 1) {
                        monthTot2 = "0" + monthTot2;
                    }

                    String yearTot = Integer.toString(pickYear);

                    // store string date in EditText
                    String dateString;
                    dateString = yearTot + monthTot2 + dayDate2;

                    //store formatted date to show in EditText
                    String formattedDateString;
                    formattedDateString = formatDate(dateString);



                    //check order of dates & set appropriate fields
                    if (pickerCaller.equals("startDt")){
                        // check if end date is earlier than start date
                        int dateNumber2 = Integer.parseInt(dateString);
                        // Fixed-width yyyyMMdd strings compare correctly as integers. A start
                        // later than the current end is refused with an alert, and the field,
                        // startDate and list stay as they were.
                        int endDateNumber2 = Integer.parseInt(endDate);
                        if (dateNumber2 > endDateNumber2) {
                            String errorMsg = getResources().getString(R.string.dateValidation1);
                            errorAlert(errorMsg);
                        } else {
                            if (startDate != dateString) {
                                startDateText.setText(formattedDateString);
                                startDate = dateString;
                                loadOrdersList(); //change listview as per dates
                            }
                        }
                    }
                    if (pickerCaller.equals("endDt")){
                        // check if end date is earlier than start date
                        int dateNumber2 = Integer.parseInt(dateString);
                        // An end earlier than the start is refused the same way. Otherwise the
                        // field, endDate and the list are updated.
                        int startDateNumber2 = Integer.parseInt(startDate);
                        if (dateNumber2 < startDateNumber2) {
                            String errorMsg = getResources().getString(R.string.dateValidation2);
                            errorAlert(errorMsg);
                        } else {
                            if (endDate != dateString) {
                                endDateText.setText(formattedDateString);
                                endDate = dateString;
                                loadOrdersList(); //change listview as per dates
                            }
                        }
                    }
                    // The order date only updates its field and txnDate. The list is not reloaded,
                    // because nothing is saved until saveTxn runs.
                    if (pickerCaller.equals("txnDt")){
                        if (txnDate != dateString) {
                            txnDateText.setText(formattedDateString);
                            txnDate = dateString;
                        }
                    }

                }

            }

        };



        // date picker dialog
        DatePickerDialog pickerDialog = new DatePickerDialog(
                Transactions.this,
                myDateListener,
                year, month, day);

        // The title names which of the three dates is being chosen.
        pickerDialog.setTitle(dpTitle);
        pickerDialog.show();
    }


    /**
     * Opens the input panel for a new order. The tapped button decides sale (spinner position 0)
     * or purchase (1), and the spinner is then locked. The panel title follows userMode, not the
     * button. saveTxnCaller "addOrder" makes saveTxn append a new row with a new id.
     */
    public void addTxn(View v){
        if (userMode.equals("P")){
            setTitle(getResources().getString(R.string.addPurchaseOrder));
            txnDefTitleLabel.setText(getResources().getString(R.string.addPurchaseOrder));
        }
        if (userMode.equals("S")){
            setTitle(getResources().getString(R.string.addSaleOrder));
            txnDefTitleLabel.setText(getResources().getString(R.string.addSaleOrder));
        }

        String transactionType = "";

        int eventId = v.getId();
        if (eventId == R.id.addSOButton) {
            transactionType = "addSO";
        } else if (eventId == R.id.addPOButton) {
            transactionType = "addPO";
        }

        saveTxnCaller = "addOrder";

        // set ui scenario
        clTxnDates.setVisibility(View.GONE);
        clTxnTotals.setVisibility(View.GONE);
        clTxnList.setVisibility(View.GONE);
        clTxn.setVisibility(View.VISIBLE);
        addSOButton.setVisibility(View.GONE);
        addPOButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        markTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.VISIBLE);
        cancelTxnButton.setVisibility(View.VISIBLE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);

        // While the panel is open the floating button shows the revert icon, and fabClick treats a
        // tap on it as back.
        fab.setImageResource(android.R.drawable.ic_menu_revert);
        fab.hide();
        fab.show();

        // add current date
        if (txnDateText.length() == 0) {
            // The date is filled only when the field is empty, so a date left from an earlier
            // entry stays, together with txnDate.
            String strDate;
            strDate = currentDate;

            //store formatted date to show in EditText
            strDate = formatDate(strDate);
            txnDateText.setText(strDate);
            txnDate = currentDate;
        }

        //transaction type
        if (transactionType.equals("addSO")) {
            txnTypeSpinner.setSelection(0);
        }
        if (transactionType.equals("addPO")) {
            txnTypeSpinner.setSelection(1);
        }

        // The spinner is locked, so the type chosen by the button can't change in the panel.
        txnTypeSpinner.setEnabled(false);


        // get previous currency used
        String lastTxnCurr = defaultSettings.getString(bookId+"lastTxnCurr","");
        // The last currency saved in this book, stored per book id by saveTxn, takes priority over
        // the book currency.
        if (lastTxnCurr == null || lastTxnCurr.equals("")){
            txnCurrencyLabel.setText(bookCurrCode);
        }
        else{
            txnCurrencyLabel.setText(lastTxnCurr);
        }


        // Method and partner are not cleared here, so they carry over from the previous entry into
        // the new order.
        txnAmountText.setText("");
        txnHeadText.setText("");
        txnNarrationText.setText("");
        txnQtyText.setText("");
        txnUnitText.setText("");
        txnClassificationText.setText("");
        txnDeliveredText.setText("");
        txnInvoicedText.setText("");

        // "txnsInput" hides the book-wide menu items in onPrepareOptionsMenu until the panel
        // closes.
        currentUserView = "txnsInput";
        invalidateOptionsMenu();
        hideToolTips();

        // Focus starts in the amount field, the first value saveTxn checks.
        txnAmountText.requestFocus();
    }


    /**
     * Fills the input panel from the row at listPosition, or from the first checked row in
     * long-click mode, so saveTxn can replace that row in place. saveTxnCaller "editOrder" tells
     * saveTxn to keep the row's txnId and position. Unlike add, the receipt buttons are shown,
     * because the order already exists.
     */
    public void editTxn(View v){
        setTitle(getResources().getString(R.string.editOrder));

        saveTxnCaller = "editOrder";

        // set ui scenario
        clTxnDates.setVisibility(View.GONE);
        clTxnTotals.setVisibility(View.GONE);
        clTxnList.setVisibility(View.GONE);
        clTxn.setVisibility(View.VISIBLE);
        addSOButton.setVisibility(View.GONE);
        addPOButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        markTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.VISIBLE);
        cancelTxnButton.setVisibility(View.VISIBLE);
        // Print and mail receipt buttons appear only while an existing order is open.
        printReceiptButton.setVisibility(View.VISIBLE);
        mailReceiptButton.setVisibility(View.VISIBLE);

        fab.setImageResource(android.R.drawable.ic_menu_revert);
        fab.hide();
        fab.show();


        // txnRow starts as the row at listPosition. In long-click mode the loop below replaces
        // both with the first checked row.
        HashMap<String, String> txnRow = new HashMap<>();
        txnRow = txnList.get(listPosition);

        //find checked listposition
        if(longClicked != null && !longClicked.equals("")) {
            for (int i = 0; i < txnList.size(); i++) {
                txnRow = new HashMap<>();
                txnRow = txnList.get(i);
                String cbVal = txnRow.get("checkBox");
                if (cbVal.equals("ON")){
                    listPosition = i;
                    break;
                }
            }
        }

        //uncheck in case long clicked
        String cbVal;
        // With exactly one row checked, that check is cleared and selection mode ends before the
        // panel opens, so the list shows no selection after saving or cancelling.
        if (cbCounter == 1) {
            cbVal = "OFF";
            cbCounter--;
            txnRow.put("checkBox", cbVal);
            txnList.set(listPosition, txnRow);
            rAdapter.notifyDataSetChanged();
            longClicked = "";
        }

        // fetch current txn details
        String txnId = txnRow.get("txnId");
        String type = txnRow.get("type");
        String classification = txnRow.get("classification");
        String txnDateStr = txnRow.get("date");
        String amount = txnRow.get("amount");
        String currencyCode = txnRow.get("currencyCode");
        String quantity = txnRow.get("quantity");
        String unit = txnRow.get("unit");
        String head = txnRow.get("head");
        String narration = txnRow.get("narration");
        String method = txnRow.get("method");
        String partner = txnRow.get("partner");
        String minorUnit = txnRow.get("minorUnit");
        String delivered = txnRow.get("delivered");
        String invoiced = txnRow.get("invoiced");


        // edit title
        txnDefTitleLabel.setText(String.format("%s %s", getResources().getString(R.string.editOrder), txnId));

        // add date
        txnDate = txnDateStr;
        String strDate;
        strDate = txnDate;

        //store formatted date to show in EditText
        strDate = formatDate(strDate);
        txnDateText.setText(strDate);


        // set transaction type
        if (type.equals("S")) {
            // Type "S" selects the sale item and "P" the purchase item, and the type can't be
            // changed while editing.
            txnTypeSpinner.setSelection(0);
        }
        if (type.equals("P")) {
            txnTypeSpinner.setSelection(1);
        }
        txnTypeSpinner.setEnabled(false);

        // The order keeps its own currency, which may differ from the book currency.
        txnCurrencyLabel.setText(currencyCode);

        //make amount absolute
        Double amountFloat = Double.parseDouble(amount.replace(",","."));
        // Stored amounts may use a comma. The comma becomes a dot, the value is made positive and
        // then rounded to the row's minor unit for display. Example: "-7,5" with minor unit "2"
        // becomes 7.5 and shows "7.50".
        Double amtFloat = Math.abs(amountFloat);
        amount = String.valueOf(amtFloat);

        //format amount as per minor currency unit
        amount = formatAmount(amount, minorUnit);
        txnAmountText.setText(amount);

        txnHeadText.setText(head);
        txnNarrationText.setText(narration);
        txnQtyText.setText(quantity);
        txnUnitText.setText(unit);
        txnMethodText.setText(method);
        txnPartnerText.setText(partner);
        txnClassificationText.setText(classification);
        txnDeliveredText.setText(delivered);
        txnInvoicedText.setText(invoiced);

        currentUserView = "txnsInput";
        invalidateOptionsMenu();
    }

    /**
     * Works like editTxn, except that saveTxnCaller is "addOrder" and no id is shown. Saving
     * therefore creates a new order with a fresh id from the copied values, including the original
     * order's date, which the picker can still change.
     */
    public void copyTxn(View v){
        if (userMode.equals("P")){
            setTitle(getResources().getString(R.string.addPurchaseOrder));
            txnDefTitleLabel.setText(getResources().getString(R.string.addPurchaseOrder));
        }
        if (userMode.equals("S")){
            setTitle(getResources().getString(R.string.addSaleOrder));
            txnDefTitleLabel.setText(getResources().getString(R.string.addSaleOrder));
        }

        saveTxnCaller = "addOrder";

        // set ui scenario
        clTxnDates.setVisibility(View.GONE);
        clTxnTotals.setVisibility(View.GONE);
        clTxnList.setVisibility(View.GONE);
        clTxn.setVisibility(View.VISIBLE);
        addSOButton.setVisibility(View.GONE);
        addPOButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        markTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.VISIBLE);
        cancelTxnButton.setVisibility(View.VISIBLE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);

        fab.setImageResource(android.R.drawable.ic_menu_revert);
        fab.hide();
        fab.show();


        HashMap<String, String> txnRow = new HashMap<>();
        txnRow = txnList.get(listPosition);

        //find checked listposition
        if(longClicked != null && !longClicked.equals("")) {
            for (int i = 0; i < txnList.size(); i++) {
                txnRow = new HashMap<>();
                txnRow = txnList.get(i);
                String cbVal = txnRow.get("checkBox");
                if (cbVal.equals("ON")){
                    listPosition = i;
                    break;
                }
            }
        }

        //clear checkbox in case long clicked
        String cbVal;
        // As in editTxn, a single check is cleared and selection mode ends before the panel opens.
        if (cbCounter == 1) {
            cbVal = "OFF";
            cbCounter--;
            txnRow.put("checkBox", cbVal);
            txnList.set(listPosition, txnRow);
            rAdapter.notifyDataSetChanged();
            longClicked = "";
        }

        // fetch current txn details
        String type = txnRow.get("type");
        String classification = txnRow.get("classification");
        String txnDateStr = txnRow.get("date");
        String amount = txnRow.get("amount");
        String currencyCode = txnRow.get("currencyCode");
        String quantity = txnRow.get("quantity");
        String unit = txnRow.get("unit");
        String head = txnRow.get("head");
        String narration = txnRow.get("narration");
        String method = txnRow.get("method");
        String partner = txnRow.get("partner");
        String minorUnit = txnRow.get("minorUnit");
        String delivered = txnRow.get("delivered");
        String invoiced = txnRow.get("invoiced");

        // add date
        txnDate = txnDateStr;
        // The copy starts with the source order's date, not currentDate.
        String strDate;
        strDate = txnDate;

        //store formatted date to show in EditText
        strDate = formatDate(strDate);
        txnDateText.setText(strDate);


        // set transaction type
        if (type.equals("S")) {
            txnTypeSpinner.setSelection(0);
        }
        if (type.equals("P")) {
            txnTypeSpinner.setSelection(1);
        }
        txnTypeSpinner.setEnabled(false);

        txnCurrencyLabel.setText(currencyCode);

        //make amount absolute
        Double amountFloat = Double.parseDouble(amount.replace(",","."));
        Double amtFloat = Math.abs(amountFloat);
        amount = String.valueOf(amtFloat);

        //format amount as per minor currency unit
        amount = formatAmount(amount,minorUnit);
        txnAmountText.setText(amount);

        txnHeadText.setText(head);
        txnNarrationText.setText(narration);
        txnQtyText.setText(quantity);
        txnUnitText.setText(unit);
        txnMethodText.setText(method);
        txnPartnerText.setText(partner);
        txnClassificationText.setText(classification);
        txnDeliveredText.setText(delivered);
        txnInvoicedText.setText(invoiced);

        currentUserView = "txnsInput";
        invalidateOptionsMenu();
    }

    /**
     * Asks for confirmation before deleting. Nothing changes unless Delete is pressed, and Cancel
     * only closes the dialog.
     */
    public void deleteTxn(View v) {
        AlertDialog.Builder delTxnAlert = new AlertDialog.Builder(this);
        delTxnAlert.setTitle(getResources().getString(R.string.deleteOrder));
        // The deleteConfirmation string is a format that receives the number of checked rows.
        delTxnAlert.setMessage(String.format(getResources().getString(R.string.deleteConfirmation),cbCounter));
        delTxnAlert.setIcon(android.R.drawable.ic_delete);

        delTxnAlert.setNegativeButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        delTxnAlert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The database delete runs first and takes no arguments. The loop then drops every
                // "ON" row from txnList and steps i back after each removal, so the row that moves
                // into slot i is checked too. Each removed row takes its amount out of its group
                // and its total, and the loop ends early once cbCounter reaches zero.
                DB.deleteTxns();

                HashMap<String, String> txnRow = new HashMap<>();
                String txnAmount;
                String cbVal;
                String currencyCode;
                String groupId;
                int txnListSize = txnList.size();
                for (int i = 0; i < txnListSize; i++) {
                    txnRow = new HashMap<>();
                    txnRow = txnList.get(i);
                    cbVal = txnRow.get("checkBox");
                    txnAmount = txnRow.get("amount");
                    currencyCode = txnRow.get("currencyCode");
                    groupId = txnRow.get("groupId");


                    if (cbVal.equals("ON")) {
                        txnList.remove(i);
                        i = i - 1;
                        txnListSize = txnListSize - 1;
                        cbCounter--;

                        //update group
                        int updatedGroupPos = updateGroupArray(groupId, txnAmount, currencyCode, -1);
                        // The group the amount was removed from is expanded, so the changed group
                        // total is visible.
                        txnListView.expandGroup(updatedGroupPos);

                        // update total
                        Double amtFloat = 0 - Double.parseDouble(txnAmount.replace(",", "."));
                        // The negated amount makes updateTotalBalance subtract the deleted order
                        // from its currency's total.
                        updateTotalBalance(amtFloat, currencyCode);
                    }
                    if (cbCounter == 0) {
                        break;
                    }
                }

                // adjust screen
                rAdapter.notifyDataSetChanged();
                // Back to the list layout, with the add buttons filtered by userMode as in
                // onCreate.
                clTxnDates.setVisibility(View.VISIBLE);
                clTxnTotals.setVisibility(View.VISIBLE);
                clTxnList.setVisibility(View.VISIBLE);
                clTxn.setVisibility(View.GONE);
                addSOButton.setVisibility(View.VISIBLE);
                addPOButton.setVisibility(View.VISIBLE);
                editTxnButton.setVisibility(View.GONE);
                deleteTxnButton.setVisibility(View.GONE);
                copyTxnButton.setVisibility(View.GONE);
                markTxnButton.setVisibility(View.GONE);
                saveTxnButton.setVisibility(View.GONE);
                cancelTxnButton.setVisibility(View.GONE);
                printReceiptButton.setVisibility(View.GONE);
                mailReceiptButton.setVisibility(View.GONE);

                //turn off sales and purchase orders based on user
                if (userMode.equals("P")){
                    addSOButton.setVisibility(View.GONE);
                }
                if (userMode.equals("S")){
                    addPOButton.setVisibility(View.GONE);
                }

                longClicked = "";
                currentUserView = "txns";
                invalidateOptionsMenu();
            }
        });

        delTxnAlert.show();



    }

    /**
     * Offers four marks in a fixed order, and the chosen index maps to the status string passed to
     * markTxnAs.
     */
    public void markTxn(View v){

        AlertDialog.Builder markAlert = new AlertDialog.Builder(this);
        markAlert.setTitle(getResources().getString(R.string.markStatus));
        markAlert.setIcon(android.R.drawable.ic_input_get);

        final CharSequence[] markOptions = {getResources().getString(R.string.delivered),
                getResources().getString(R.string.invoiced), getResources().getString(R.string.notdelivered),
                getResources().getString(R.string.notinvoiced)};

        markAlert.setItems(markOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Index 0 is delivered, 1 invoiced, 2 not delivered and 3 not invoiced, matching
                // the order of markOptions.
                if (which == 0) {
                    markTxnAs("delivered");
                } else if (which == 1) {
                    markTxnAs("invoiced");
                } else if (which == 2) {
                    markTxnAs("notdelivered");
                } else if (which == 3) {
                    markTxnAs("notinvoiced");
                }

            }
        });

        // Cancel only closes the dialog.
        markAlert.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });


        markAlert.show();
    }

    /**
     * Turns the status into one of four flags and passes them to DBOps, then mirrors the change on
     * each checked row. Delivered or invoiced is set to the row's full quantity, or to "0" for the
     * not-delivered and not-invoiced marks. Each marked row is unchecked, and the loop stops once
     * cbCounter is zero. Example: a checked row with quantity "3" marked delivered gets delivered
     * "3".
     */
    public void markTxnAs(String status){

        Boolean markDelivered = FALSE;
        Boolean markInvoiced = FALSE;
        Boolean markNotDelivered = FALSE;
        Boolean markNotInvoiced = FALSE;

        if (status.equals("delivered")){
            markDelivered = TRUE;
        }
        if (status.equals("invoiced")){
            markInvoiced = TRUE;
        }
        if (status.equals("notdelivered")){
            markNotDelivered = TRUE;
        }
        if (status.equals("notinvoiced")){
            markNotInvoiced = TRUE;
        }

        // DBOps receives only the four flags; the in-memory rows are updated separately below.
        DB.markTxns(markDelivered,markInvoiced,markNotDelivered,markNotInvoiced);

        HashMap<String, String> txnRow = new HashMap<>();
        String txnQty;
        String cbVal;
        int txnListSize = txnList.size();
        for (int i = 0; i < txnListSize; i++) {
            txnRow = new HashMap<>();
            txnRow = txnList.get(i);
            cbVal = txnRow.get("checkBox");
            txnQty = txnRow.get("quantity");


            if (cbVal.equals("ON")) {

                // The quantity is copied as stored, so a row with an empty quantity gets an empty
                // delivered or invoiced value.
                if (markDelivered){
                    txnRow.put("delivered", txnQty);
                }
                if (markInvoiced){
                    txnRow.put("invoiced", txnQty);
                }

                if (markNotDelivered){
                    txnRow.put("delivered", "0");
                }
                if (markNotInvoiced){
                    txnRow.put("invoiced", "0");
                }

                cbVal = "OFF";
                cbCounter--;
                txnRow.put("checkBox", cbVal);
                txnList.set(i, txnRow);

            }
            if (cbCounter == 0) {
                break;
            }
        }

        rAdapter.notifyDataSetChanged();
        clTxnDates.setVisibility(View.VISIBLE);
        clTxnTotals.setVisibility(View.VISIBLE);
        clTxnList.setVisibility(View.VISIBLE);
        clTxn.setVisibility(View.GONE);
        addSOButton.setVisibility(View.VISIBLE);
        addPOButton.setVisibility(View.VISIBLE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        markTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.GONE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);

        //turn off sales and purchase orders based on user
        if (userMode.equals("P")){
            addSOButton.setVisibility(View.GONE);
        }
        if (userMode.equals("S")){
            addPOButton.setVisibility(View.GONE);
        }

        longClicked = "";
        currentUserView = "txns";
        invalidateOptionsMenu();

    }


    // function to save txns on tapping save button
    public void saveTxn(View v) {

        // Validates the panel, builds the order map and either appends it ("addOrder") or replaces
        // the row at listPosition ("editOrder"), keeping database, list, groups and totals in
        // step. Validation stops at the first failure and shows a Snackbar. The checks, in order:
        // amount empty, amount not numeric, too many decimals for the currency, currency unknown,
        // head empty, quantity not numeric. On success it adds new suggestions, remembers the
        // currency and returns to the list.
        if (saveTxnCaller == null || saveTxnCaller.equals("")){
            saveTxnCaller = "addOrder";
        }

        // The keyboard is hidden first, whether or not validation passes.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        if (txnAmountText.length() == 0) {
            Snackbar.make(clTxn, getResources().getString(R.string.amountNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            return;
        }
        try {
            // Only the parse result matters here. A comma decimal is accepted because it is turned
            // into a dot first.
            Double.parseDouble(txnAmountText.getText().toString().replace(",","."));
        } catch (NumberFormatException e) {
            Snackbar.make(clTxn, getResources().getString(R.string.amountNotNumeric), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            return;
        }

        // The chosen currency's minor unit comes from the parallel lists by the code's index. It
        // is used both for the decimals check and for rounding the stored amount.
        String txnCurr = txnCurrencyLabel.getText().toString();
        int currPos = currCodeList.indexOf(txnCurr);
        String Dps = currMinorUnitList.get(currPos);

        //check if amount has more than minorunit decimals
        String amountString = txnAmountText.getText().toString();
        // Splitting on a dot or comma and measuring the part after it catches extra decimals.
        // Example: "12.345" with minor unit "2" splits into "12" and "345", and 3 > 2 is refused.
        // "12" has no second part and passes.
        String arrOfStr[] = amountString.split("[.,]");
        if (txnAmountText.length() > 0) {
            if (arrOfStr.length > 1) {
                String part2 = arrOfStr[1];
                if (part2.length() > Integer.parseInt(Dps)) {
                    Snackbar.make(clTxn, getResources().getString(R.string.amountIncorrecDecimals), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                    return;
                }
            }
        }

        // The currency label must hold a code present in currCodeList.
        if (txnCurr == null || txnCurr.length() == 0 || !currCodeList.contains(txnCurr)) {
            Snackbar.make(clTxn, getResources().getString(R.string.currNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            return;
        }



        // validate head
        if (txnHeadText.length() == 0) {
            Snackbar.make(clTxn, getResources().getString(R.string.headNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            return;
        }

        // validate qty
        String qtyString = txnQtyText.getText().toString();
        // Quantity is optional, but when given it must parse as a float.
        if (qtyString != null && !qtyString.equals("")) {
            try {
                Float.parseFloat(qtyString);
            } catch (NumberFormatException e) {
                Snackbar.make(clTxn, getResources().getString(R.string.qtyNotNumeric), Snackbar.LENGTH_SHORT)
                        .setAction(null, null).show();
                return;
            }
        }

        // create time stamp for ID
        String timeToSave2 = "";
        String timeToSave3 = "";
        String timeToSave4 = "";
        String timeToSave = "";

        // Hour, minute and second are each padded to two digits and joined. Example: 9:05:07 gives
        // "090507".
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        timeToSave = Integer.toString(hour);
        timeToSave2 = timeToSave;
        int timeLen = timeToSave.length();
        if(timeLen == 1){
            timeToSave2 = "0"+timeToSave2;
        }

        int min = Calendar.getInstance().get(Calendar.MINUTE);
        timeToSave = Integer.toString(min);
        timeToSave3 = timeToSave;
        timeLen = timeToSave.length();
        if(timeLen == 1){
            timeToSave3 = "0"+timeToSave3;
        }

        int sec = Calendar.getInstance().get(Calendar.SECOND);
        timeToSave = Integer.toString(sec);
        timeToSave4 = timeToSave;
        timeLen = timeToSave.length();
        if(timeLen == 1){
            timeToSave4 = "0"+timeToSave4;
        }
        // The new order id below is currentDate (the end date from the intent, yyyyMMdd) followed
        // by this HHmmss stamp, so two orders saved in the same second share a prefix-and-time id.
        String timeStamp = timeToSave2 + timeToSave3 + timeToSave4;




        // variable initialisations
        String
                txnType,
                classification,
                txnHead,
                txnNarration,
                qty,
                unit,
                method,
                partner,
                delivered,
                invoiced,
                txnId,
                amtString,
                currString,
                groupId;

        Double amtFloat;


        // get txn parameters
        txnHead = txnHeadText.getText().toString();
        txnNarration = txnNarrationText.getText().toString();
        qty = qtyString;
        unit = txnUnitText.getText().toString();
        method = txnMethodText.getText().toString();
        partner = txnPartnerText.getText().toString();
        classification = txnClassificationText.getText().toString();
        delivered = txnDeliveredText.getText().toString();
        invoiced = txnInvoicedText.getText().toString();


        if (txnNarration == null){
            txnNarration = "";
        }

        // An empty quantity becomes "1".
        if (qty == null || qty.equals("")){
            qty = "1";
        }

        if (unit == null){
            unit = "";
        }

        if (method == null){
            method = "";
        }

        if (partner == null){
            partner = "";
        }

        if (classification == null){
            classification = "";
        }

        if (delivered == null){
            delivered = "";
        }

        if (invoiced == null){
            invoiced = "";
        }


        //force quantity units for consistency and tracking
        if (!qty.equals("") && unit.equals("")){
            // Quantity is never empty after the default above, so an empty unit is always set to
            // "ea".
            unit = "ea";
        }

        //create unique IDs for txns
        txnId = currentDate + timeStamp;


        //set values of transaction category
        if(txnTypeSpinner.getSelectedItemPosition() == 0 && classification.equals("")){
            // A sale (position 0) with no classification gets "I". A purchase (position 1) with
            // none gets "E" and type "P", and every other position gets type "S".
            classification = "I";
        }
        if(txnTypeSpinner.getSelectedItemPosition() == 1){
            if (classification.equals("")){
                classification = "E";
            }
            txnType = "P";
        }
        else{
            txnType = "S";
        }


        //set period
        String periodString;
        // The period is the first six characters of txnDate, so a yyyyMMdd date gives yyyyMM.
        periodString = txnDate.substring(0,6); // YYYYMM

        //make amount absolute
        amtFloat = Double.parseDouble(txnAmountText.getText().toString().replace(",","."));
        // Amounts are stored positive and rounded to the currency's decimals; whether the order is
        // a sale or a purchase is recorded in type, not in the sign.
        amtFloat = Math.abs(amtFloat);

        //change to text
        amtString = String.valueOf(amtFloat);

        //format amount as per minor currency unit
        amtString = formatAmount(amtString,Dps);

        //fetch currency value
        currString = txnCurrencyLabel.getText().toString();


        //group calculations
        if (groupBy.equals("Date")){
            // groupId takes the field named by groupBy: the date for "Date", the yyyyMM period for
            // "Month", the head for "Item", then partner, method, classification, currency code or
            // book id. An empty or unknown groupBy groups by date.
            groupId = txnDate;
        }
        else if (groupBy.equals("Month")){
            groupId = periodString;
        }
        else if (groupBy.equals("Item")){
            groupId = txnHead;
        }
        else if (groupBy.equals("Partner")){
            groupId = partner;
        }
        else if (groupBy.equals("Method")){
            groupId = method;
        }
        else if (groupBy.equals("Classification")){
            groupId = classification;
        }
        else if (groupBy.equals("Currency")){
            groupId = currString;
        }
        else if (groupBy.equals("Book")){
            groupId = bookId;
        }
        else {
            groupId = txnDate;
        }

        // load new values
        HashMap<String,String> txnValueMap = new HashMap<>();
        // Every key a row needs is filled. checkBox is "OFF", so the new row starts unselected,
        // and groupId lets updateGroupArray place it.
        txnValueMap.put("bookId", bookId);
        txnValueMap.put("txnId", txnId);
        txnValueMap.put("type", txnType);
        txnValueMap.put("classification", classification);
        txnValueMap.put("date", txnDate);
        txnValueMap.put("period", periodString);
        txnValueMap.put("amount", amtString);
        txnValueMap.put("currencyCode", currString);
        txnValueMap.put("quantity", qty);
        txnValueMap.put("unit", unit);
        txnValueMap.put("head", txnHead);
        txnValueMap.put("narration", txnNarration);
        txnValueMap.put("method", method);
        txnValueMap.put("partner", partner);
        txnValueMap.put("delivered", delivered);
        txnValueMap.put("invoiced", invoiced);
        txnValueMap.put("minorUnit", Dps);
        txnValueMap.put("checkBox","OFF");
        txnValueMap.put("groupId",groupId);


        //saveTxnCaller can be addOrder or editorder
        if (saveTxnCaller.equals("addOrder")){
            // add txn to database and array
            DB.addTxn(txnValueMap);
            // New orders are appended to txnList. The matching group is then raised (or created)
            // and expanded, and the amount is added to its currency's total.
            txnList.add(txnValueMap);

            //update group
            int updatedGroupPos = updateGroupArray(groupId,amtString,currString, 1);
            txnListView.expandGroup(updatedGroupPos);
            rAdapter.notifyDataSetChanged();

            //update total
            updateTotalBalance(amtFloat,currString);
        }

        // Edits keep the old txnId, pass both maps to DBOps and replace the row in place. The new
        // amount is added to its group before the old amount is taken from the old group, so
        // moving an order between groups or currencies updates both sides.
        if (saveTxnCaller.equals("editOrder")){
            HashMap<String, String> txnOldMap = new HashMap<>();
            txnOldMap = txnList.get(listPosition);

            txnValueMap.put("txnId", txnOldMap.get("txnId")); // maintain txnId
            DB.editTxn(txnOldMap,txnValueMap);
            txnList.set(listPosition,txnValueMap);

            //add amount to new group
            int updatedGroupPos = updateGroupArray(groupId,amtString,currString, 1);
            txnListView.expandGroup(updatedGroupPos);

            //remove amount from old group
            updatedGroupPos = updateGroupArray(txnOldMap.get("groupId"),txnOldMap.get("amount"),txnOldMap.get("currencyCode"), -1);
            txnListView.expandGroup(updatedGroupPos);

            rAdapter.notifyDataSetChanged();

            //update old & new balances
            String txnDateOld = txnOldMap.get("date");
            String oldAmt = txnOldMap.get("amount");
            String oldCurr = txnOldMap.get("currencyCode");
            String txnDateNew = txnValueMap.get("date");
            String newAmt = txnValueMap.get("amount");
            String newCurr = txnValueMap.get("currencyCode");

            // Totals change only when amount, date or currency differ after commas are normalised.
            // The old amount is subtracted and the new one added, so a changed date with the same
            // amount and currency leaves the total unchanged.
            oldAmt = oldAmt.replace(",",".");
            newAmt = newAmt.replace(",",".");

            if (!oldAmt.equals(newAmt) || !txnDateOld.equals(txnDateNew) || !oldCurr.equals(newCurr)){
                amtFloat = 0 - Double.parseDouble(oldAmt);
                updateTotalBalance(amtFloat,oldCurr);
                amtFloat = 0 + Double.parseDouble(newAmt);
                updateTotalBalance(amtFloat,newCurr);
            }
        }

        // update mapped lists and suggestions
        if (headsList != null){
            // A new head is added to the suggestions, the adapter is rebuilt and the head is
            // stored through DBOps. New methods and partners follow the same steps, skipping empty
            // values.
            if (!headsList.contains(txnHead)){
                headsList.add(txnHead);
                headsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, headsList);
                txnHeadText.setAdapter(headsAdapter);
                DB.addHead(txnHead);
            }
        }

        if (methodsList != null){
            if (!methodsList.contains(method) && !method.equals("")){
                methodsList.add(method);
                methodsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, methodsList);
                txnMethodText.setAdapter(methodsAdapter);
                DB.addMethod(method);
            }
        }

        if (partnersList != null){
            if (!partnersList.contains(partner) && !partner.equals("")){
                partnersList.add(partner);
                partnersAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, partnersList);
                txnPartnerText.setAdapter(partnersAdapter);
                DB.addPartner(partner);
            }
        }

        if (classificationList != null){
            // New classifications are only added to the in-memory suggestions; no DBOps call is
            // made for them here.
            if (!classificationList.contains(classification) && !classification.equals("")){
                classificationList.add(classification);
                classificationAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, classificationList);
                txnClassificationText.setAdapter(classificationAdapter);
            }
        }

        // set default currency
        defaultSettings.edit().putString(bookId+"lastTxnCurr",currString).apply();


        //reset checkbox and longclicked
        cbCounter = 0;
        // The currency just used is stored per book for addTxn. Then the selection counter and
        // long-click mode are cleared, since saving ends any selection.
        longClicked = "";

        // set ui scenario
        clTxnDates.setVisibility(View.VISIBLE);
        clTxnTotals.setVisibility(View.VISIBLE);
        clTxnList.setVisibility(View.VISIBLE);
        clTxn.setVisibility(View.GONE);
        addSOButton.setVisibility(View.VISIBLE);
        addPOButton.setVisibility(View.VISIBLE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        markTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.GONE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);

        //turn off sales and purchase orders based on user
        if (userMode.equals("P")){
            addSOButton.setVisibility(View.GONE);
        }
        if (userMode.equals("S")){
            addPOButton.setVisibility(View.GONE);
        }

        // The floating button gets the edit icon back now that the panel is closed.
        fab.show();
        fab.setImageResource(android.R.drawable.ic_menu_edit);
        fab.hide();
        fab.show();


        setTitle(getResources().getString(R.string.orderss) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.orderss) + ": " + bookTitle);
        currentUserView = "txns";
        invalidateOptionsMenu();

        // Hints are re-evaluated because the row count may have just become 1.
        showToolTips();
    }




    // discard changes on back button
    public void cancelTxn(View v) {

        // Closes the input panel without saving and restores the list layout. It then unchecks
        // checked rows until cbCounter is zero and leaves selection mode. Row maps are changed in
        // place, so no set() is needed before notifyDataSetChanged.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // set ui scenario
        clTxnDates.setVisibility(View.VISIBLE);
        clTxnTotals.setVisibility(View.VISIBLE);
        clTxnList.setVisibility(View.VISIBLE);
        clTxn.setVisibility(View.GONE);
        addSOButton.setVisibility(View.VISIBLE);
        addPOButton.setVisibility(View.VISIBLE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        markTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.GONE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);

        //turn off sales and purchase orders based on user
        if (userMode.equals("P")){
            addSOButton.setVisibility(View.GONE);
        }
        if (userMode.equals("S")){
            addPOButton.setVisibility(View.GONE);
        }

        fab.show();
        fab.setImageResource(android.R.drawable.ic_menu_edit);
        fab.hide();
        fab.show();

        // Runs only when something is checked, and the loop stops as soon as the last checked row
        // has been cleared.
        if (cbCounter > 0) {
            HashMap<String, String> txnRow = new HashMap<>();
            String cbVal;
            int txnListSize = txnList.size();
            for (int i = 0; i < txnListSize; i++) {
                txnRow = new HashMap<>();
                txnRow = txnList.get(i);
                cbVal = txnRow.get("checkBox");
                if (cbVal.equals("ON")) {
                    cbVal = "OFF";
                    cbCounter--;
                }
                txnRow.put("checkBox", cbVal);
                if (cbCounter == 0) {
                    break;
                }
            }

            rAdapter.notifyDataSetChanged();
        }

        // Ends long-click mode, so later taps open the editor again.
        longClicked = "";

        setTitle(getResources().getString(R.string.orderss) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.orderss) + ": " + bookTitle);
        currentUserView = "txns";
        invalidateOptionsMenu();

    }


    // function which updates group and sorts
    public int updateGroupArray(String groupId, String amtString, String currencyCode, int groupCount){

        // Adds (groupCount > 0) or subtracts (groupCount < 0) an amount to the group with that
        // groupId and currency, formats the new total with the group's minor unit, changes its
        // count by groupCount and marks it "ON". If no group matches, a new group is appended with
        // the formatted amount and count "1". Returns the index where the group was found, or, for
        // a new group, the list size before it was added.
        HashMap<String,String> groupMap = new HashMap<>();
        Boolean groupFound = FALSE;
        int groupListSize = groupList.size();
        int i;
        for (i = 0; i < groupListSize; i++) {
            groupMap = new HashMap<>();
            groupMap = groupList.get(i);
            String rowGroupId = groupMap.get("groupId");
            String rowCurr = groupMap.get("groupCurrencyCode");

            // A group matches only when both groupId and currency code are equal.
            if(rowGroupId.equals(groupId) && rowCurr.equals(currencyCode)){

                //update group details
                String rowGroupTotalStr = groupMap.get("groupAmount");
                String rowGroupMinorUnit = groupMap.get("groupMinorUnit");

                // Stored group totals and amounts may use a comma decimal, so commas become dots
                // before parsing.
                rowGroupTotalStr = rowGroupTotalStr.replace(",",".");
                amtString = amtString.replace(",",".");

                double rowGroupTotalFloat = Double.parseDouble(rowGroupTotalStr);
                double amtFloat = Double.parseDouble(amtString);
                // groupCount 0 leaves the amount unchanged but still marks the group "ON".
                if (groupCount > 0) {
                    rowGroupTotalFloat = rowGroupTotalFloat + amtFloat;
                }
                else if (groupCount < 0) {
                    rowGroupTotalFloat = rowGroupTotalFloat - amtFloat;
                }
                rowGroupTotalStr = String.valueOf(rowGroupTotalFloat);
                rowGroupTotalStr = formatAmount(rowGroupTotalStr,rowGroupMinorUnit);
                groupMap.put("groupAmount", rowGroupTotalStr);
                // The count moves by groupCount, so +1 for an added order and -1 for a removed
                // one.
                String rowGroupCountStr = groupMap.get("groupCount");
                int rowGroupCountInt = Integer.parseInt(rowGroupCountStr);
                rowGroupCountInt = rowGroupCountInt + groupCount;
                rowGroupCountStr = Integer.toString(rowGroupCountInt);
                groupMap.put("groupCount", rowGroupCountStr);
                groupMap.put("groupStatus", "ON");
                groupFound = TRUE;
                break;
            }
        }

        if (!groupFound){
            // A new group takes its currency's decimals from the parallel lists and stores them as
            // groupMinorUnit for later updates.
            int currPos = currCodeList.indexOf(currencyCode);
            String Dps = currMinorUnitList.get(currPos);

            String amtFormatted;
            amtFormatted = formatAmount(amtString,Dps);

            groupMap = new HashMap<>();
            groupMap.put("groupId", groupId);
            groupMap.put("groupAmount", amtFormatted);
            groupMap.put("groupCurrencyCode", currencyCode);
            groupMap.put("groupCount", "1");
            groupMap.put("groupMinorUnit", Dps);
            groupMap.put("groupStatus", "ON");
            // groupNumber records the group's position when it was created.
            groupMap.put("groupNumber", String.valueOf(groupList.size()));
            groupList.add(groupMap);

            //sort changes in group order when grouped by date
            if (groupBy == null || groupBy.equals("") || groupBy.equals("Date")) {
                // sort group list when changes
                int groupListSize2 = groupList.size();

                //create tempGroupList
                ArrayList<String> tempGroupList = new ArrayList<>();
                // When grouping by date or with no grouping set, groups are re-sorted by
                // "groupId|currency" after a new group is added. yyyyMMdd ids have a fixed width,
                // so string order is date order, and the currency code breaks ties. Example: keys
                // "B|USD" and "A|EUR" end up in the order A, B.
                int k;
                for (k = 0; k < groupListSize2; k++) {
                    HashMap<String, String> sortMap = new HashMap<>();
                    sortMap = groupList.get(k);
                    String sortString = sortMap.get("groupId") + "|" + sortMap.get("groupCurrencyCode");
                    tempGroupList.add(sortString);
                }

                // The sorted keys give each group its new index.
                Collections.sort(tempGroupList);

                //create tempGroupList2
                ArrayList<HashMap<String, String>> tempGroupList2 = new ArrayList<>(groupList);

                // Groups are read from the copy, so writing a map into its sorted slot never
                // overwrites a map that still has to be placed.
                for(k = 0; k < groupListSize2; k++) {
                    HashMap<String, String> sortMap = new HashMap<>();
                    sortMap = tempGroupList2.get(k);
                    String sortString = sortMap.get("groupId") + "|" + sortMap.get("groupCurrencyCode");
                    int k2 = tempGroupList.indexOf(sortString);
                    groupList.set(k2, sortMap);
                }
            }
        }

        return i;

    }


    /**
     * Keeps one running total per currency in the static txnTotalMap, stored as already-formatted
     * strings, and rebuilds the totals line. Calling it with 0.0 changes nothing but ensures the
     * currency has an entry and redraws the line, which is how loadOrdersList and fabClick use it.
     */
    public void updateTotalBalance(Double amtFloat, String currencyCode){

        //pull out old total
        String curVal;
        double oldPrice;
        double newPrice;

        // A currency with no entry yet starts from zero.
        curVal = txnTotalMap.get(currencyCode);
        if (curVal == null || curVal.equals("")){
            oldPrice = 0;
        }
        else {
            curVal = curVal.replace(",",".");
            oldPrice = Double.parseDouble(curVal);
        }

        // The sum is stored formatted with the currency's decimals. Example: 10 added to "5.00"
        // USD stores "15.00".
        newPrice = oldPrice + amtFloat;

        //store in hashmap
        curVal = Double.toString(newPrice);
        int position = currCodeList.indexOf(currencyCode);
        String Dps;
        Dps = currMinorUnitList.get(position);
        curVal = formatAmount(curVal,Dps);
        txnTotalMap.put(currencyCode, curVal);

        // form balance string
        totalBalString = "";

        // Every currency is rebuilt into "amount code" pairs separated by commas, in HashMap key
        // order, which is not defined and may differ between runs.
        ArrayList<String> keys = new ArrayList<>(txnTotalMap.keySet());

        int len = keys.size();
        for (int i = 0; i < len; i++){
            String crKey;
            crKey = keys.get(i);

            curVal = txnTotalMap.get(crKey);
            // Each stored value is formatted again with its own currency's decimals before
            // display.
            int position2 = currCodeList.indexOf(crKey);
            String Dps2 = currMinorUnitList.get(position2);
            curVal = formatAmount(curVal,Dps2);
            if (i == 0){
                totalBalString = curVal + " " + crKey;
            }
            else{
                totalBalString = totalBalString + ", " + curVal + " " + crKey;
            }
        }

        // show balance or multiple balance
        totalBalance.setText(totalBalString);
        // With three or more currencies the line is replaced by totalClick, which opens
        // totalAlert; one or two currencies are shown directly.
        if (len > 2){
            totalBalance.setText(getResources().getString(R.string.multipleBals));
            totalBalance.setVisibility(View.GONE);
            totalClick.setVisibility(View.VISIBLE);
        }
        else{
            totalBalance.setVisibility(View.VISIBLE);
            totalClick.setVisibility(View.GONE);
        }
    }



    /**
     * Shows a modal error whose single Done button only closes it.
     */
    public void errorAlert(String alertMsg) {

        AlertDialog.Builder alertObj = new AlertDialog.Builder(this);
        alertObj.setTitle(getResources().getString(R.string.error));
        alertObj.setMessage(alertMsg);
        alertObj.setIcon(android.R.drawable.stat_notify_error);

        alertObj.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alertObj.show();
    }


    /**
     * Reloads the current book for startDate to endDate with the stored grouping and sorting. Both
     * lists are cleared, txnList is replaced by what fetchTxnList returns, and a new adapter is
     * bound over groupList and txnList. Groups are then expanded or collapsed from their
     * groupStatus, the date fields re-enabled, the totals line refreshed and the hints and bottom
     * bar set for the book.
     */
    public void loadOrdersList(){
        currentUserView = "txns";
        if(bookId.equals("XXXT")) {
            currentUserView = "reportAll";
        }

        // loading list of transactions
        setTitle(getResources().getString(R.string.orderss) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.orderss) + ": " + bookTitle);
        groupList.clear();
        txnList.clear();

        // fetchTxnList receives the cleared list, and its return value becomes the new txnList.
        txnList = DB.fetchTxnList(bookId, startDate, endDate, groupBy, sortBy, txnList);

        // A new adapter is bound on every load, so sortList and groupList, which only notify, keep
        // using the adapter built here.
        rAdapter = new txnListAdapter(Transactions.this, groupList, txnList);
        txnListView.setAdapter(rAdapter);

        // expand list
        int groupCount = groupList.size();
        HashMap<String,String> groupRow = new HashMap<>();
        for (int i = 0; i < groupCount; i++) {
            groupRow = new HashMap<>();
            groupRow = groupList.get(i);
            // groupStatus "ON" expands a group, and any other value collapses it.
            if (groupRow.get("groupStatus").equals("ON") ){
                txnListView.expandGroup(i);
            }
            else{
                txnListView.collapseGroup(i);
            }
        }

        startDateText.setEnabled(TRUE);
        endDateText.setEnabled(TRUE);

        //show balance of main currency by default
        updateTotalBalance(0.0,bookCurrCode);

        // The "XXXT" book shows no hints and no bottom bar; other books re-check the hints for the
        // loaded row count.
        if (bookId.equals("XXXT")) {
            hideToolTips();
            clTxnBottom.setVisibility(View.GONE);
        } else {
            showToolTips();
            clTxnBottom.setVisibility(View.VISIBLE);
        }

        invalidateOptionsMenu();
    }


    /**
     * While the input panel is open, the button refreshes the totals line and acts as back.
     * Otherwise it flips viewStatus between "txns" and "summary", saves it, and writes the
     * matching groupStatus into every group. Groups are expanded for "txns" and collapsed for
     * "summary".
     */
    public void fabClick(View v){

        String fabVal;

        // The totals line is refreshed before leaving the panel.
        if(clTxn.getVisibility() == View.VISIBLE){
            updateTotalBalance(0.0,bookCurrCode);
            onBackPressed();
        }
        else {

            if (viewStatus == null || viewStatus.equals("") || viewStatus.equals("txns")) {
                viewStatus = "summary";
                fabVal = "OFF";
            } else {
                viewStatus = "txns";
                fabVal = "ON";
            }
            // viewStatus is saved to settings, so onCreate reads the same mode next time.
            defaultSettings.edit().putString("viewStatus", viewStatus).apply();

            int groupListSize = groupList.size();
            HashMap<String, String> groupRow = new HashMap<>();

            for (int i = 0; i < groupListSize; i++) {
                groupRow = new HashMap<>();
                groupRow = groupList.get(i);
                // groupStatus is written into each group map so loadOrdersList restores the same
                // expansion when the list is rebuilt.
                groupRow.put("groupStatus", fabVal);
                if (fabVal.equals("ON")){
                    txnListView.expandGroup(i);
                }
                else{
                    txnListView.collapseGroup(i);
                }
            }
            rAdapter.notifyDataSetChanged();
       }

        fab.setImageResource(android.R.drawable.ic_menu_edit);
        fab.hide();
        fab.show();


    }



    /**
     * Lists every currency total as "amount code" in a dialog. Tapping an item does nothing, and
     * Done closes the dialog.
     */
    public void totalAlert(View v) {

        ArrayList<String> keys = new ArrayList<>(txnTotalMap.keySet());

        String curVal;
        String crKey;

        int len = keys.size();

        String arr[] = new String[len];

        for (int i = 0; i < len; i++){
            crKey = keys.get(i);

            curVal = txnTotalMap.get(crKey);
            int position = currCodeList.indexOf(crKey);
            String Dps = currMinorUnitList.get(position);
            curVal = formatAmount(curVal,Dps);

            arr[i] = curVal + " " + crKey;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.showTotal));
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        builder.show();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_transactions, menu);

        return true;
    }

    /**
     * Book-wide items (print, export, mail, sort, group) show in the "txns" and "reportAll" views
     * and hide in the input view. They are hidden in every view while any row is checked. Receipt
     * items show only when an existing order is open for editing, or when exactly one row is
     * checked with the panel closed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // menu for print book
        MenuItem menuPrintBook = menu.findItem(R.id.printBook);
        MenuItem menuExportFile = menu.findItem(R.id.exportFile);
        MenuItem menuExportMail = menu.findItem(R.id.exportMail);
        MenuItem menuSortList = menu.findItem(R.id.sortList);
        MenuItem menuGroupList = menu.findItem(R.id.groupList);
        MenuItem menuPrintReceipt = menu.findItem(R.id.printReceiptMenu);
        MenuItem menuMailReceipt = menu.findItem(R.id.mailReceiptMenu);


        if(currentUserView.equals("txns")) {
            menuExportFile.setVisible(true);
            menuExportMail.setVisible(true);
            menuPrintBook.setVisible(true);
            menuSortList.setVisible(true);
            menuGroupList.setVisible(true);
        }
        else if(currentUserView.equals("reportAll")) {
            menuExportFile.setVisible(true);
            menuExportMail.setVisible(true);
            menuPrintBook.setVisible(true);
            menuSortList.setVisible(true);
            menuGroupList.setVisible(true);
        }
        else{
            menuExportFile.setVisible(false);
            menuExportMail.setVisible(false);
            menuPrintBook.setVisible(false);
            menuSortList.setVisible(false);
            menuGroupList.setVisible(false);
        }

        // Any checked row hides the book-wide items, so exports never run in the middle of a
        // selection.
        if (cbCounter != 0){
            menuExportFile.setVisible(false);
            menuExportMail.setVisible(false);
            menuPrintBook.setVisible(false);
            menuSortList.setVisible(false);
            menuGroupList.setVisible(false);
        }

        // A receipt needs one known order: the one open for editing, or the only checked row.
        if ((clTxn.getVisibility() == View.VISIBLE && saveTxnCaller.equals("editOrder")) ||
                (clTxn.getVisibility() == View.GONE && cbCounter == 1) ){
            menuPrintReceipt.setVisible(true);
            menuMailReceipt.setVisible(true);
        }
        else{
            menuPrintReceipt.setVisible(false);
            menuMailReceipt.setVisible(false);
        }



        return true;
    }


    /**
     * Book actions run directly. Sort and group open a choice list whose selection is saved to
     * settings before the list is refetched, and the receipt items reuse printMailReceipt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.printBook) {
            printBook();
            return true;
        }

        if (id == R.id.exportFile) {
            exportFile();
            return true;
        }

        if (id == R.id.exportMail) {
            exportMail();
            return true;
        }


        if (id == R.id.sortList) {

            // The first sort option is labelled with the purchase or sale book name, depending on
            // userMode.
            bookTypeText = getResources().getString(R.string.pob);
            if (userMode.equals("P")) {
                bookTypeText = getResources().getString(R.string.pob);
            } else if (userMode.equals("S")) {
                bookTypeText = getResources().getString(R.string.sob);
            }


            String bookName = String.format(getResources().getString(R.string.sortBook), bookTypeText);

            AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            alert2.setTitle(getResources().getString(R.string.sortMessage));
            alert2.setIcon(android.R.drawable.ic_menu_sort_alphabetically);

            final CharSequence[] options2 = {
                    bookName, getResources().getString(R.string.sortDate), getResources().getString(R.string.sortType),
                    getResources().getString(R.string.sortAmount), getResources().getString(R.string.sortHead),
                    getResources().getString(R.string.sortMethod), getResources().getString(R.string.sortPartner),
                    getResources().getString(R.string.sortClassification), getResources().getString(R.string.sortEntry)};

            alert2.setItems(options2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) {
                        sortBy = "Book";
                    } else if (which == 1) {
                        sortBy = "Date";
                    } else if (which == 2) {
                        sortBy = "Type";
                    } else if (which == 3) {
                        sortBy = "Amount";
                    } else if (which == 4) {
                        sortBy = "Item";
                    } else if (which == 5) {
                        sortBy = "Method";
                    } else if (which == 6) {
                        sortBy = "Partner";
                    } else if (which == 7) {
                        sortBy = "Classification";
                    } else if (which == 8) {
                        sortBy = "Entry";
                    }

                    // The choice is saved before sortList runs, so the next load of this screen
                    // uses it too.
                    defaultSettings.edit().putString("sortBy",sortBy).apply();

                    sortList();

                }
            });

            alert2.setNeutralButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert2.show();
            return true;
        }


        // Group options 0-7 map to Date, Month, Item, Partner, Method, Classification, Currency
        // and Book. The choice is saved, and the list is refetched by groupList.
        if (id == R.id.groupList) {

            AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            alert2.setTitle(getResources().getString(R.string.groupMessage));
            alert2.setIcon(android.R.drawable.ic_menu_sort_by_size);

            final CharSequence[] options2 = {
                    getResources().getString(R.string.groupDate), getResources().getString(R.string.groupMonth),
                    getResources().getString(R.string.groupItem), getResources().getString(R.string.groupPartner),
                    getResources().getString(R.string.groupMethod), getResources().getString(R.string.groupClassification),
                    getResources().getString(R.string.groupCurrency), getResources().getString(R.string.groupBook)};

            alert2.setItems(options2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) {
                        groupBy = "Date";
                    } else if (which == 1) {
                        groupBy = "Month";
                    } else if (which == 2) {
                        groupBy = "Item";
                    } else if (which == 3) {
                        groupBy = "Partner";
                    } else if (which == 4) {
                        groupBy = "Method";
                    } else if (which == 5) {
                        groupBy = "Classification";
                    } else if (which == 6) {
                        groupBy = "Currency";
                    } else if (which == 7) {
                        groupBy = "Book";
                    }

                    defaultSettings.edit().putString("groupBy",groupBy).apply();

                    groupList();
                }
            });

            alert2.setNeutralButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert2.show();

            return true;
        }


        // The receipt menu items pass the matching receipt button, whose id decides between
        // viewing and mailing in printMailReceipt.
        if (id == R.id.printReceiptMenu) {
            printMailReceipt(printReceiptButton);
            return true;
        }

        if (id == R.id.mailReceiptMenu) {
            printMailReceipt(mailReceiptButton);
            return true;
        }



        return super.onOptionsItemSelected(item);

    }


    // Function which prints book as HTML
    public void printBook() {

        // Builds the HTML export, writes it over any file of the same name in the cache htmlfiles
        // folder, and opens it with an ACTION_VIEW intent through a FileProvider URI. Any
        // exception is shown in a Snackbar with its message.
        bookTypeText = getResources().getString(R.string.pob);
        if (userMode.equals("P")) {
            bookTypeText = getResources().getString(R.string.pob);
        } else if (userMode.equals("S")) {
            bookTypeText = getResources().getString(R.string.sob);
        }

        // The file name is book id, book currency, view, start and end date. Example: book "B1",
        // currency USD, view txns and range S to E give "B1-USD-txns-S-E.html". For the "XXXT"
        // book, userMode replaces the id and currency.
        String htmlFileName = bookId + "-" + bookCurrCode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
        if(bookId.equals("XXXT")) {
            htmlFileName = userMode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
        }

        formExportString();


        try {

            // mkdirs creates the folder when it is missing and does nothing when it already
            // exists.
            String FILEPATH = getCacheDir()+File.separator+"htmlfiles";

            //create directory in cache
            new File(FILEPATH).mkdirs();

            //create path to file
            File file = new File(FILEPATH+File.separator+htmlFileName);

            FileOutputStream overWrite=new FileOutputStream(file,false);
            overWrite.write(exportString.getBytes()); //overwrite file in cache
            overWrite.close();

            File filelocation = new File(getCacheDir(),"htmlfiles");
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths, and the catch below then shows the message.
            Uri path = FileProvider.getUriForFile(this, "com.norlarix.orderbook.fileprovider", new File(filelocation,htmlFileName));

            // open html file in browser
            Intent intent1 = new Intent();
            intent1.setAction(Intent.ACTION_VIEW);
            // The read grant lets the viewing app open the private cache file through the content
            // URI.
            intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent1.setDataAndType(path, "text/html");
            startActivity(intent1);

        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(clTxnList, e.getMessage(), Snackbar.LENGTH_LONG).setAction(null, null).show();
        }

    }

    /**
     * Builds the HTML first and keeps it in exportString, then lets the user pick a document
     * location. onActivityResult writes exportString there once the picker returns.
     */
    public void exportFile() {

        bookTypeText = getResources().getString(R.string.pob);
        if (userMode.equals("P")) {
            bookTypeText = getResources().getString(R.string.pob);
        } else if (userMode.equals("S")) {
            bookTypeText = getResources().getString(R.string.sob);
        }

        String htmlFileName = bookId + "-" + bookCurrCode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
        if(bookId.equals("XXXT")) {
            htmlFileName = userMode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
        }


        formExportString();

        // Create file intent
        fileIntentCode = 1; // file intent
        // ACTION_CREATE_DOCUMENT lets the user choose a name and place, with htmlFileName as the
        // suggested name.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TITLE, htmlFileName);

        startActivityForResult(intent, fileIntentCode);

    }

    /**
     * Writes the HTML export to the textfiles folder under app files and offers it through a share
     * chooser as an attachment. mailBody is the text, and the subject is built from book type,
     * title, view and the shown date range.
     */
    public void exportMail() {

        bookTypeText = getResources().getString(R.string.pob);
        if (userMode.equals("P")) {
            bookTypeText = getResources().getString(R.string.pob);
        } else if (userMode.equals("S")) {
            bookTypeText = getResources().getString(R.string.sob);
        }

        //store mail subject
        String mailSubject = bookTypeText + " - " + bookTitle + " - " + currentUserView + " - " + startDateText.getText().toString() + " " + getResources().getString(R.string.to) + " " + endDateText.getText().toString();

        // Same file name rule as printBook, so the attachment name shows the book, view and range.
        String htmlFileName = bookId + "-" + bookCurrCode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
        if(bookId.equals("XXXT")) {
            htmlFileName = userMode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
        }


        formExportString();

        // store file in app specific directory
        File FILEPATH = new File(getFilesDir()+File.separator+"textfiles");
        // A separate folder in app files is used here, not the cache.
        FILEPATH.mkdirs();

        File file = new File(FILEPATH,htmlFileName);
        try {
            FileOutputStream overWrite=new FileOutputStream(file,false);
            overWrite.write(exportString.getBytes()); //overwrite file in files directory
            overWrite.close();
        } catch (IOException e) {
            e.printStackTrace();
            errorAlert(getResources().getString(R.string.mailExportFailure));
        }

        File filelocation = new File(getFilesDir(),"textfiles");
        Uri path = FileProvider.getUriForFile(this, "com.norlarix.orderbook.fileprovider", new File(filelocation,htmlFileName));


        // ACTION_SEND with EXTRA_STREAM attaches the file, and the chooser lets the user pick the
        // sending app.
        Intent mailIntent = new Intent();
        mailIntent.setAction(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_TEXT,mailBody);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        mailIntent.putExtra(Intent.EXTRA_STREAM,path);
        mailIntent.setType("text/html");

        // empty chooser for all mail options
        startActivity(Intent.createChooser(mailIntent, "Sending mail..."));

    }


    /**
     * Renders the selected order as an HTML receipt and either opens it (print button) or shares
     * it (mail button). It needs a username and a business name first. When either is missing it
     * opens the matching dialog and returns, so the user has to request the receipt again after
     * filling them in.
     */
    public void printMailReceipt(View v){

        //get username
        username = defaultSettings.getString("username","");
        // Single quotes are removed from the stored name before use.
        username = username.replace("'", "");
        if (username == null || username.equals("")){
            getUsername();
            return;
        }

        //get business details
        businessname = defaultSettings.getString("businessname","");
        if (businessname == null || businessname.equals("")){
            getBusinessDetails();
            return;
        }
        // Address, contact and registration are optional and may appear empty on the receipt.
        businessaddress = defaultSettings.getString("businessaddress","");
        businesscontact = defaultSettings.getString("businesscontact","");
        businessreg = defaultSettings.getString("businessreg","");


        //store if editing txn
        if (clTxn.getVisibility() == View.VISIBLE && saveTxnCaller.equals("editOrder")){
            // An order open for editing is saved first, so the receipt shows the saved values.
            // saveTxn also closes the panel and returns to the list.
            saveTxn(saveTxnButton);
        }


        //variable initialisations
        String exportString2;

        // Purchase mode gets the purchase order title and any other mode the sale order title. The
        // title is used in the heading, mail subject and file name.
        String receiptTitle = getResources().getString(R.string.po);
        if (userMode.equals("P")) {
            receiptTitle = getResources().getString(R.string.po);
        }
        else {
            receiptTitle = getResources().getString(R.string.so);
        }


        // create HTML string to format text
        exportString2 = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + receiptTitle + "</title>";
        exportString2 = exportString2 + "<script type=\"text/javascript\"></script>";
        exportString2 = exportString2 + "</head>";
        exportString2 = exportString2 + "<body>";

        // add print function
        exportString2 = exportString2 + "<form><input type=\"button\" value=\"Print\" onclick=\"window.print()\"/></form>";

        // add business details
        exportString2 = exportString2 + "<h1 style=\"text-align:center;\">" + businessname + "</h1>";
        exportString2 = exportString2 + "<p style=\"text-align:center;\"><small>" + businessaddress + "<br>" + businesscontact + "<br>" + businessreg + "</small></p><br>";

        exportString2 = exportString2 + "<h2 style=\"text-align:center;\">" + receiptTitle + "</h2>";


        // The receipt page starts with a Print button that calls window.print() in the browser,
        // followed by the business block and the title.
        HashMap<String, String> txnRow = new HashMap<>();


        //find checked listposition
        if(longClicked != null && !longClicked.equals("")) {
            // In long-click mode the first checked row is taken, unchecked, and the list buttons
            // are restored, so exactly that row is printed.
            for (int i = 0; i < txnList.size(); i++) {
                txnRow = new HashMap<>();
                txnRow = txnList.get(i);
                String cbVal = txnRow.get("checkBox");
                if (cbVal.equals("ON")){
                    listPosition = i;

                    //uncheck long clicked variables
                    cbCounter--;
                    txnRow.put("checkBox", "OFF");
                    rAdapter.notifyDataSetChanged();
                    longClicked = "";
                    invalidateOptionsMenu();

                    // reset ui scenario
                    addSOButton.setVisibility(View.VISIBLE);
                    addPOButton.setVisibility(View.VISIBLE);
                    editTxnButton.setVisibility(View.GONE);
                    deleteTxnButton.setVisibility(View.GONE);
                    copyTxnButton.setVisibility(View.GONE);
                    markTxnButton.setVisibility(View.GONE);
                    saveTxnButton.setVisibility(View.GONE);
                    cancelTxnButton.setVisibility(View.GONE);
                    printReceiptButton.setVisibility(View.GONE);
                    mailReceiptButton.setVisibility(View.GONE);

                    //turn off sales and purchase orders based on user
                    if (userMode.equals("P")){
                        addSOButton.setVisibility(View.GONE);
                    }
                    if (userMode.equals("S")){
                        addPOButton.setVisibility(View.GONE);
                    }

                    break;
                }
            }
        }


        // Outside long-click mode the row comes from listPosition as set by the last tap or by
        // editTxn.
        txnRow = new HashMap<>();
        txnRow = txnList.get(listPosition);


        //fetch values
        String type = txnRow.get("type");
        String classification = txnRow.get("classification");
        String txnDateStr = txnRow.get("date");
        String amount = txnRow.get("amount");
        String currencyCode = txnRow.get("currencyCode");
        String head = txnRow.get("head");
        String narration = txnRow.get("narration");
        String method = txnRow.get("method");
        String partner = txnRow.get("partner");
        String minorUnit = txnRow.get("minorUnit");
        String txnId = txnRow.get("txnId");


        //format dates
        txnDateStr = formatDate(txnDateStr);

        //format amount as per minor currency unit
        amount = formatAmount(amount,minorUnit);


        // show receipt values

        exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.txnDate) + ":&nbsp;" + txnDateStr + "</p>";

        // The receipt number is the order id when classification is empty, "I" or "E". Any other
        // classification is printed as the receipt number instead.
        if (classification.length() == 0 || classification.equals("I") || classification.equals("E")){
            exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.receiptNo) + ":&nbsp;" + txnId + "</p>";
        }
        else{
            exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.receiptNo) + ":&nbsp;" + classification + "</p>";
        }

        // Sales name the partner as the buyer and everything else as the seller.
        if (type.equals("S")) {
            exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.saleTo) + ":&nbsp;<b>" + partner + "</b></p>";
        }
        else {
            exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.purchaseFrom) + ":&nbsp;<b>" + partner + "</b></p>";
        }

        exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.beingFor) + ":&nbsp;<b>" + head + "</b>&nbsp;" + narration + "</p>";

        exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.amount) + ":&nbsp;<b>" + amount + "&nbsp;" + currencyCode + "</b></p>";

        exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.cashier) + ":&nbsp;" + username + "</p>";
        exportString2 = exportString2 + "<p style=\"text-align:center;\">" + getResources().getString(R.string.payMethod) + ":&nbsp;" + method + "</p>";

        // close tags
        exportString2 = exportString2 + "</body></html>";


        // print the output file
        try {

            // The file is named after the receipt title and order id, so a new receipt for the
            // same order overwrites the earlier one in the cache.
            String receiptFileName = receiptTitle + "-" + txnId + ".html";
            String FILEPATH = getCacheDir()+File.separator+"htmlfiles";

            //create directory locally
            new File(FILEPATH).mkdirs();

            //create file
            File file = new File(FILEPATH+File.separator+receiptFileName);

            //store in cache
            FileOutputStream overWrite=new FileOutputStream(file,false);
            overWrite.write(exportString2.getBytes());
            overWrite.close();

            File filelocation = new File(getCacheDir(),"htmlfiles");
            Uri path = FileProvider.getUriForFile(this, "com.norlarix.orderbook.fileprovider", new File(filelocation,receiptFileName));


            // open html file in browser when printer clicked
            if (v.getId() == R.id.printReceiptButton) {
                // The hidden button passed in decides the action: the print button opens the file
                // for viewing.
                Intent intent1 = new Intent();
                intent1.setAction(Intent.ACTION_VIEW);
                intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent1.setDataAndType(path, "text/html");

                startActivity(intent1);
            }

            // mail html file when mail button clicked
            else if (v.getId() == R.id.mailReceiptButton) {
                Intent mailIntent = new Intent();
                mailIntent.setAction(Intent.ACTION_SEND);
                // The partner text is passed as the recipient, so a partner entered as an email
                // address fills the To field of the mail.
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {partner});
                mailIntent.putExtra(Intent.EXTRA_TEXT,mailBody);
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, receiptTitle + "-" + txnId);
                mailIntent.putExtra(Intent.EXTRA_STREAM,path);
                mailIntent.setType("text/html");

                startActivity(Intent.createChooser(mailIntent, "Sending mail..."));
            }




        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(clTxnList, e.getMessage(), Snackbar.LENGTH_LONG).setAction(null, null).show();
        }

    }


    /**
     * Asks for the cashier name. The receipt is not continued afterwards, so the user repeats the
     * receipt action.
     */
    public void getUsername(){

        final EditText edittext = new EditText(this);
        edittext.setHint(getResources().getString(R.string.cashier));
        edittext.setText(username);
        // Input is limited to 20 characters.
        edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

        AlertDialog.Builder usernameAlert = new AlertDialog.Builder(this);

        usernameAlert.setTitle(getResources().getString(R.string.cashier));
        usernameAlert.setView(edittext);
        usernameAlert.setMessage(getResources().getString(R.string.cashierMessage));
        usernameAlert.setIcon(android.R.drawable.ic_menu_myplaces);

        usernameAlert.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String usernameNew = edittext.getText().toString();
                // Single quotes are stripped, and the name is saved only when it differs from the
                // current one.
                usernameNew = usernameNew.replace("'", "");
                if (!usernameNew.equals(username)){
                    username = usernameNew;
                    defaultSettings.edit().putString("username",username).apply();
                }


            }
        });

        usernameAlert.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        usernameAlert.show();
    }

    /**
     * Asks for business name, address, contact and registration in four 50-character fields
     * stacked in one dialog. Each value is saved to settings only if it changed.
     */
    public void getBusinessDetails(){

        final EditText edittext1 = new EditText(this);
        edittext1.setHint(getResources().getString(R.string.businessNameLabel));
        edittext1.setText(businessname);
        edittext1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        edittext1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        final EditText edittext2 = new EditText(this);
        edittext2.setHint(getResources().getString(R.string.businessAddressLabel));
        edittext2.setText(businessaddress);
        edittext2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        edittext2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        final EditText edittext3 = new EditText(this);
        edittext3.setHint(getResources().getString(R.string.businessContactLabel));
        edittext3.setText(businesscontact);
        edittext3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        final EditText edittext4 = new EditText(this);
        edittext4.setHint(getResources().getString(R.string.businessRegLabel));
        edittext4.setText(businessreg);
        edittext4.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        // The four fields are stacked in a vertical LinearLayout, because the dialog takes a
        // single view.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edittext1);
        layout.addView(edittext2);
        layout.addView(edittext3);
        layout.addView(edittext4);

        AlertDialog.Builder businessDetailsAlert = new AlertDialog.Builder(this);

        businessDetailsAlert.setTitle(getResources().getString(R.string.businessDetailsLabel));
        businessDetailsAlert.setView(layout);
        businessDetailsAlert.setMessage(getResources().getString(R.string.businessDetailsMessage));
        businessDetailsAlert.setIcon(android.R.drawable.ic_dialog_info);

        businessDetailsAlert.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String businessNameNew = edittext1.getText().toString();
                // Each field is compared with its current value and written to settings only when
                // it differs.
                if (!businessNameNew.equals(businessname)){
                    businessname = businessNameNew;
                    defaultSettings.edit().putString("businessname",businessname).apply();
                }

                String businessAddressNew = edittext2.getText().toString();
                if (!businessAddressNew.equals(businessaddress)){
                    businessaddress = businessAddressNew;
                    defaultSettings.edit().putString("businessaddress",businessaddress).apply();
                }

                String businesscontactNew = edittext3.getText().toString();
                if (!businesscontactNew.equals(businesscontact)){
                    businesscontact = businesscontactNew;
                    defaultSettings.edit().putString("businesscontact",businesscontact).apply();
                }

                String businessregNew = edittext4.getText().toString();
                if (!businessregNew.equals(businessreg)){
                    businessreg = businessregNew;
                    defaultSettings.edit().putString("businessreg",businessreg).apply();
                }

            }
        });

        businessDetailsAlert.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        businessDetailsAlert.show();
    }


    // export stringmaker
    public void formExportString(){

        // clear existing exportstring
        exportString = "";

        //make booktypetext consistent for userMode
        bookTypeText = getResources().getString(R.string.pob);
        // Builds the HTML table for the current rows into exportString and the plain-text
        // mailBody. Columns depend on currentUserView: "txns" has 14 columns, "reportAll" adds a
        // leading book column filled from each row's "title", and any other view shows account,
        // amount and currency. Dates go through formatDate, amounts through each row's minor unit,
        // and types "S" and "P" show the spinner's labels.
        if (userMode.equals("P")) {
            bookTypeText = getResources().getString(R.string.pob);
        } else if (userMode.equals("S")) {
            bookTypeText = getResources().getString(R.string.sob);
        }


        // create HTML string to format text
        exportString = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>";

        // The title leaves out the book type in "reportAll" and includes it otherwise.
        String title = "";
        if(currentUserView.equals("txns")) {
            title = bookTypeText + " - " + bookTitle + " - " + getResources().getString(R.string.orderss);
        }
        else if(currentUserView.equals("reportAll")) {
            title = bookTitle + " - " + getResources().getString(R.string.orderss);
        }
        else{
            title = bookTypeText + " - " + bookTitle + " - " + getResources().getString(R.string.orderss);
        }

        exportString = exportString + title + "</title>";
        exportString = exportString + "<script type=\"text/javascript\"></script>";
        exportString = exportString + "</head>";
        exportString = exportString + "<body>";

        // add print function
        exportString = exportString + "<form><input type=\"button\" value=\"Print this Page\" onclick=\"window.print()\"/></form>";

        // The title and the shown date range also form mailBody, one per line.
        exportString = exportString + "<p>" + title + "</p>";
        mailBody = title;

        exportString = exportString + "<p>" +  startDateText.getText().toString() + "&nbsp;" + getResources().getString(R.string.to) + "&nbsp;" + endDateText.getText().toString() + "</p>";
        mailBody = mailBody + "\n" +  startDateText.getText().toString() + " " + getResources().getString(R.string.to) + " " + endDateText.getText().toString();

        // The header row must match the cell order written for each row below.
        exportString = exportString + "<table id=\"book\" border=\"1\">";
        exportString = exportString + "<tr>";
        if(currentUserView.equals("txns")) {
            exportString = exportString + "<th>" + getResources().getString(R.string.type) + "</th>" + "<th>" + getResources().getString(R.string.classification) + "</th>" + "<th>" + getResources().getString(R.string.txnDate) + "</th>" +
                    "<th>" + getResources().getString(R.string.amount) + "</th><th>" + getResources().getString(R.string.currency) + "</th><th>" +
                    getResources().getString(R.string.quantity) + "</th><th>" + getResources().getString(R.string.unit) + "</th><th>" +
                    getResources().getString(R.string.account) + "</th><th>" + getResources().getString(R.string.partner) + "</th><th>" +
                    getResources().getString(R.string.narration) + "</th><th>" + getResources().getString(R.string.payMethod) + "</th><th>" +
                    getResources().getString(R.string.orderNumber) + "</th><th>" + getResources().getString(R.string.delQty) + "</th><th>" + getResources().getString(R.string.invQty) + "</th>";
        }
        else if(currentUserView.equals("reportAll")) {
            exportString = exportString + "<th>" + bookTypeText + "</th>" + "<th>" + getResources().getString(R.string.type) + "</th>" + "<th>" + getResources().getString(R.string.classification) + "</th>" + "<th>" + getResources().getString(R.string.txnDate) + "</th>" +
                    "<th>" + getResources().getString(R.string.amount) + "</th><th>" + getResources().getString(R.string.currency) + "</th><th>" +
                    getResources().getString(R.string.quantity) + "</th><th>" + getResources().getString(R.string.unit) + "</th><th>" +
                    getResources().getString(R.string.account) + "</th><th>" + getResources().getString(R.string.partner) + "</th><th>" +
                    getResources().getString(R.string.narration) + "</th><th>" + getResources().getString(R.string.payMethod) + "</th><th>" +
                    getResources().getString(R.string.orderNumber) + "</th><th>" + getResources().getString(R.string.delQty) + "</th><th>" + getResources().getString(R.string.invQty) + "</th>";
        }
        else{
            exportString = exportString + "<th>" + getResources().getString(R.string.account) + "</th><th>" + getResources().getString(R.string.amount) + "</th><th>" + getResources().getString(R.string.currency) + "</th>";
        }
        exportString = exportString + "</tr>";


        HashMap<String, String> txnRow = new HashMap<>();

        // add table contents
        String title2;
        String type;
        String classification;
        String txnDateStr;
        String amount;
        String currencyCode;
        String quantity;
        String unit;
        String head;
        String narration;
        String method;
        String partner;
        String delivered;
        String invoiced;
        String minorUnit;
        String txnId;

        // Rows are written in txnList order, so the export follows the current sort.
        int txnListSize = txnList.size();
        for (int i = 0; i < txnListSize; i++) {

            txnRow = new HashMap<>();
            txnRow = txnList.get(i);

            title2 = txnRow.get("title");
            type = txnRow.get("type");
            // Type codes are replaced by the spinner's labels at positions 0 and 1, so they appear
            // in the screen's language.
            if (type.equals("S")) {
                type = txnTypeSpinner.getItemAtPosition(0).toString();
            }
            if (type.equals("P")) {
                type = txnTypeSpinner.getItemAtPosition(1).toString();
            }

            classification = txnRow.get("classification");

            txnDateStr = txnRow.get("date");
            // A row with an empty or null date keeps that value instead of going through
            // formatDate.
            if (txnDateStr == null || txnDateStr.equals("")) {
               // do nothing
            }
            else{
                txnDateStr = formatDate(txnDateStr);
            }

            amount = txnRow.get("amount");
            currencyCode = txnRow.get("currencyCode");
            minorUnit = txnRow.get("minorUnit");

            //format amount as per minor currency unit
            amount = amount.replace(",",".");
            // Amounts are normalised to a dot and rounded to the row's own currency decimals.
            amount = formatAmount(amount,minorUnit);

            quantity = txnRow.get("quantity");
            unit = txnRow.get("unit");
            head = txnRow.get("head");
            narration = txnRow.get("narration");
            method = txnRow.get("method");
            partner = txnRow.get("partner");
            delivered = txnRow.get("delivered");
            invoiced = txnRow.get("invoiced");
            txnId = txnRow.get("txnId");


            exportString = exportString + "<tr>";
            // Row cells follow the same three layouts as the header.
            if (currentUserView.equals("txns")) {
                exportString = exportString + "<td>" + type + "</td><td>" + classification + "</td><td>" + txnDateStr + "</td><td align=\"right\">" +
                        amount + "</td><td>" + currencyCode + "</td><td align=\"right\">" + quantity + "</td><td>" +
                        unit + "</td><td>" + head + "</td><td>" + partner + "</td><td>" + narration + "</td><td>" +
                        method + "</td><td>" + txnId + "</td><td align=\"right\">" + delivered + "</td><td align=\"right\">" + invoiced + "</td>";
            }
            else if (currentUserView.equals("reportAll")) {
                exportString = exportString + "<td>" + title2 + "</td><td>" + type + "</td><td>" + classification + "</td><td>" + txnDateStr + "</td><td align=\"right\">" +
                        amount + "</td><td>" + currencyCode + "</td><td align=\"right\">" + quantity + "</td><td>" +
                        unit + "</td><td>" + head + "</td><td>" + partner + "</td><td>" + narration + "</td><td>" +
                        method + "</td><td>" + txnId + "</td><td align=\"right\">" + delivered + "</td><td align=\"right\">" + invoiced + "</td>";
            }
            else {
                exportString = exportString + "<td>" + head + "</td><td align=\"right\">" + amount + "</td><td>" + currencyCode + "</td>";
            }
            exportString = exportString + "</tr>";

        }

        // close tags
        exportString = exportString + "</table>";
        // The totals line is whatever updateTotalBalance produced last.
        exportString = exportString + "<p>" + getResources().getString(R.string.total) + "&nbsp;" + totalBalString + "</p>";
        exportString = exportString + "</body></html>";
    }

    /**
     * Writes exportString to the document picked in exportFile. A missing file or a write error
     * shows a Toast and falls back to exportFileAutoLocation. A cancelled picker or another
     * request code does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == fileIntentCode && resultCode == RESULT_OK) {

            // The result data contains a URI for the document or directory that
            // the user selected.
            if (resultData != null && fileIntentCode == 1) {
                Uri uri = resultData.getData();

                ParcelFileDescriptor pfd = null;

                try {
                    // The URI is opened for writing ("w"), the whole export is written through its
                    // file descriptor, and both stream and descriptor are closed after the write.
                    pfd = this.getContentResolver().
                            openFileDescriptor(uri, "w");
                    FileOutputStream fileOutputStream =
                            new FileOutputStream(pfd.getFileDescriptor());

                    fileOutputStream.write((exportString).getBytes());

                    fileOutputStream.close();
                    pfd.close();

                    Snackbar.make(clTxn, getResources().getString(R.string.fileExportSuccess), Snackbar.LENGTH_LONG)
                            .setAction(null, null).show();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.fileExportFailure),
                            Toast.LENGTH_SHORT).show();
                    exportFileAutoLocation();
                }
                catch (IOException io) {
                    io.printStackTrace();
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.fileExportFailure),
                            Toast.LENGTH_SHORT).show();
                    exportFileAutoLocation();

                }
            }

        }


    }


    /**
     * Fallback writer. Without write permission it only requests the permission and returns, so
     * the export has to be started again. With permission and mounted external storage, it writes
     * exportString to a fixed folder under the storage root and shows the path. Unmounted storage
     * or a write error shows an alert.
     */
    public void exportFileAutoLocation() {

        int permissionCheck = ContextCompat.checkSelfPermission(Transactions.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Transactions.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
        }
        else{

            String htmlFileName = bookId + "-" + bookCurrCode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
            if(bookId.equals("XXXT")) {
                htmlFileName = userMode + "-" + currentUserView + "-" + startDate + "-" + endDate + ".html";
            }

            File root = null;
            File file = null;
            String FILEPATH = null;
            // The storage state is checked before any path is built, because the root is only
            // usable when mounted.
            String state = Environment.getExternalStorageState();

            if(Environment.MEDIA_MOUNTED.equals(state)){
                root = Environment.getExternalStorageDirectory();

                // The folder is created when missing, and a file with the same name is
                // overwritten.
                FILEPATH = root+File.separator+"PocketCashBookReports";
                //create directory
                new File(FILEPATH).mkdirs();
                file = new File(FILEPATH+File.separator+htmlFileName);

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write((exportString).getBytes());
                    fileOutputStream.close();
                    Toast.makeText(getBaseContext(), "File exported - " + file.toString(), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorAlert(getResources().getString(R.string.fileExportFailureMail));
                }



            }
            else{
                errorAlert(getResources().getString(R.string.fileExportFailureCardError));
            }
        }
    }



    // Function to sort the listview
    public void sortList(){
        // Clears both lists and refetches with the stored grouping and sorting, then notifies the
        // adapter and reports the sort in a Snackbar. Unlike loadOrdersList, it keeps the existing
        // adapter and does not change group expansion or totals.
        groupList.clear();
        txnList.clear();
        txnList = DB.fetchTxnList(bookId, startDate, endDate, groupBy, sortBy, txnList);

        rAdapter.notifyDataSetChanged();

        Snackbar.make(clTxnList, String.format(getResources().getString(R.string.sortedMessage),sortBy) , Snackbar.LENGTH_SHORT)
                .setAction(null, null).show();
    }

    // Function to group the listview
    public void groupList(){


        // Same refetch as sortList, reported with the name of the new grouping.
        groupList.clear();
        txnList.clear();
        txnList = DB.fetchTxnList(bookId, startDate, endDate, groupBy, sortBy, txnList);

        rAdapter.notifyDataSetChanged();

        Snackbar.make(clTxnList, String.format(getResources().getString(R.string.groupedMessage),groupBy), Snackbar.LENGTH_SHORT)
                .setAction(null, null).show();
    }

    /**
     * Hints start hidden. When the "tooltips" setting is empty or "ON", newTT appears for an empty
     * list and rowTT for exactly one row.
     */
    public void showToolTips(){
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);

        String showTTSetting = defaultSettings.getString("tooltips","");
        if (showTTSetting == null || showTTSetting.equals("") || showTTSetting.equals("ON")) {

            if (txnList.size() == 0) {
                newTT.setVisibility(View.VISIBLE);
            }

            if (txnList.size() == 1) {
                rowTT.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides both hints regardless of the tooltips setting.
     */
    public void hideToolTips(){
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
    }


}
