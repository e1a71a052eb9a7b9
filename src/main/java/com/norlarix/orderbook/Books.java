/*
 * Shows the user's order books one list at a time, purchase books under mode "P" and sale books
 * under mode "S", and lets the user add, edit, delete and open them. The static lists pBookList
 * and sBookList are created empty before DB.fetchBookList() runs. bookList is an alias of
 * whichever list the saved userMode selects, so the adapter, the long-press handler and the save
 * and delete methods all change the list on screen directly. A long press checks a single row and
 * records it in cbListPosition and cbCounter; editBook, deleteBook and the print and export menu
 * items then act on that row. Opening a book starts Transactions with the row's map and a yyyyMMdd
 * date range built in onCreate, and onStart refetches the books once Transactions is recorded as
 * the last screen.
 */
package com.norlarix.orderbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Books extends AppCompatActivity {
    /**
     * Every database call in this class goes through DB: the book and currency fetches, new book
     * ids, and book add, edit and delete.
     */
    DBOps DB;
    /**
     * These are public and static, so they can be reached from outside this class. onCreate
     * replaces both with new empty lists each time the activity is created.
     */
    public static ArrayList<HashMap<String, String>> pBookList;
    public static ArrayList<HashMap<String, String>> sBookList;
    /**
     * When userMode is "P" or "S", this points at pBookList or sBookList itself and is not a copy,
     * so changes made through it change that shared list.
     */
    ArrayList<HashMap<String, String>> bookList;
    SimpleDateFormat userDateFormat;
    /**
     * Dates in this class are yyyyMMdd strings. monthStartDate and currentDate bound the period
     * passed to Transactions when a book is opened or saved.
     */
    String userDatePattern="",title,userMode,bookType,monthStartDate,currentDate;
    SharedPreferences defaultSettings;
    /**
     * Rebuilt on each real mode change, because an adapter stays bound to the one list object it
     * was created with.
     */
    bListAdapter rAdapter;
    ArrayAdapter modeAdapter;
    ListView bookListView;
    Button addButton,editButton,deleteButton,saveButton,cancelButton;
    TextView defCurrLabel,defTitleLabel,defEarliestLabel,defEarliestText,defLatestLabel,defLatestText,defCurrTextLabel,defCurrMessage;
    EditText defTitleText;
    Spinner modeSpinner;
    ConstraintLayout clParent,clTop,clList,clDef,clBottom;
    Dialog dialog;
    ArrayAdapter currAdapter;
    HashMap<String, ArrayList<String>> currencyList;
    ArrayList<String> currTextList,currCodeList,currTextCodeList,currMinorUnitList;
    ImageView defTitleClearTextImage,modeTT,newTT,rowTT;
    InputMethodManager imm;
    /**
     * cbListPosition is the row last long-pressed, which edit, delete, print and export use.
     * cbCounter counts rows whose checkBox is "ON", and the long-press handler keeps it at 0 or 1.
     * originalListViewWidth is the list's width from the layout, taken before any landscape
     * resize.
     */
    int cbListPosition,cbCounter,originalListViewWidth;
    ConnectivityManager cm;
    NetworkInfo ni;
    RelativeLayout rlAds;
    AdView bannerAdView;
    /**
     * saveCaller is "addBook" or "editBook" and tells saveBook whether to insert or update.
     * installSource is the installer package name, or "not found" when there is none.
     */
    String saveCaller,installSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.books);

        // Every setting this screen reads or writes lives in the private preferences file
        // "localPreferences".
        defaultSettings=getSharedPreferences("localPreferences",MODE_PRIVATE);
        // An empty theme setting leaves the night mode unchanged. Any non-empty value other than
        // "light" or "dark" follows the system setting.
        String userThemePref=defaultSettings.getString("theme","");
        if (userThemePref!=null && !userThemePref.equals("")) {
            if (userThemePref.equals("light")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (userThemePref.equals("dark")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }

        // An empty or "Default" pattern leaves userDateFormat null, so formatDate falls back to
        // the system's date format for the current locale.
        userDatePattern=defaultSettings.getString("datePattern","");
        if (userDatePattern!=null && !userDatePattern.equals("") && !userDatePattern.equals("Default")) {
            userDateFormat=new SimpleDateFormat(userDatePattern);
        }

        modeSpinner=findViewById(R.id.modeSpinner);
        clParent=findViewById(R.id.clParent);
        clTop=findViewById(R.id.clTop);
        clList=findViewById(R.id.clList);
        clDef=findViewById(R.id.clDef);
        clBottom=findViewById(R.id.clBottom);

        rlAds=findViewById(R.id.rlAds);

        addButton=findViewById(R.id.addButton);
        editButton=findViewById(R.id.editButton);
        deleteButton=findViewById(R.id.deleteButton);
        saveButton=findViewById(R.id.saveButton);
        cancelButton=findViewById(R.id.cancelButton);

        bookListView=findViewById(R.id.bookListView);

        defCurrLabel=findViewById(R.id.defCurrLabel);
        defTitleLabel=findViewById(R.id.defTitleLabel);
        defTitleClearTextImage=findViewById(R.id.defTitleClearTextImage);
        defEarliestLabel=findViewById(R.id.defEarliestLabel);
        defEarliestText=findViewById(R.id.defEarliestText);
        defLatestLabel=findViewById(R.id.defLatestLabel);
        defLatestText=findViewById(R.id.defLatestText);
        defCurrTextLabel=findViewById(R.id.defCurrTextLabel);
        defTitleText=findViewById(R.id.defTitleText);
        defCurrMessage=findViewById(R.id.defCurrMessage);
        modeTT=findViewById(R.id.modeTT);
        newTT=findViewById(R.id.newTT);
        rowTT=findViewById(R.id.rowTT);

        title=getResources().getString(R.string.main_title);
        setTitle(title);

        DB=new DBOps(this);

        // Calendar.MONTH counts from 0, hence the +1. Month and day are zero-padded so each result
        // is eight digits; for example, month index 2 and day 5 become "03" and "05".
        Calendar calendar=Calendar.getInstance();
        String sysYear=Integer.toString(calendar.get(Calendar.YEAR));
        String sysMonthString=Integer.toString(calendar.get(Calendar.MONTH)+1);
        if (sysMonthString.length()==1) sysMonthString="0"+sysMonthString;
        String sysDayString=Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if (sysDayString.length()==1) sysDayString="0"+sysDayString;
        currentDate=sysYear+sysMonthString+sysDayString;
        // By default the period starts on the first day of the current month.
        monthStartDate=sysYear+sysMonthString+"01";
        // A nonzero userStartDateSetting moves the start to today plus that many days, so -7
        // starts the period seven days before today. Calendar.add rolls the month and year over as
        // needed.
        int userStartDateSetting=defaultSettings.getInt("userStartDateSetting",0);
        if (userStartDateSetting!=0) {
            calendar=Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH,userStartDateSetting);
            sysYear=Integer.toString(calendar.get(Calendar.YEAR));
            sysMonthString=Integer.toString(calendar.get(Calendar.MONTH)+1);
            if (sysMonthString.length()==1) sysMonthString="0"+sysMonthString;
            sysDayString=Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
            if (sysDayString.length()==1) sysDayString="0"+sysDayString;
            monthStartDate=sysYear+sysMonthString+sysDayString;
        }

        bookList=new ArrayList<HashMap<String, String>>();

        // Both lists exist before DB.fetchBookList() is called, so the mode selection below always
        // has a non-null list to point at.
        pBookList=new ArrayList<HashMap<String, String>>();
        sBookList=new ArrayList<HashMap<String, String>>();

        DB.fetchBookList();

        // The spinner order fixes the mode mapping used throughout the class: position 0 is "P"
        // and position 1 is "S".
        modeAdapter=new ArrayAdapter(Books.this, android.R.layout.select_dialog_item, getResources().getStringArray(R.array.modeSpinner));
        modeSpinner.setAdapter(modeAdapter);

        // On first run "P" is chosen and saved. A stored value other than "P" or "S" leaves
        // bookList as the separate empty list created above.
        userMode=defaultSettings.getString("userMode","");
        if (userMode==null || userMode.equals("")) {
            userMode="P";
            defaultSettings.edit().putString("userMode",userMode).apply();
        }

        if (userMode.equals("P")) {
            modeSpinner.setSelection(0);
            bookList=pBookList;
            modeTT.setImageResource(R.drawable.purchaseorderbooktt);
            newTT.setImageResource(R.drawable.neworderbooktt);
        }

        if (userMode.equals("S")) {
            modeSpinner.setSelection(1);
            bookList=sBookList;
            modeTT.setImageResource(R.drawable.salesorderbooktt);
            newTT.setImageResource(R.drawable.neworderbooktt);
        }

        // The key array and the view-id array are paired by position: "bookId" fills bookIdTV,
        // "title" fills bookTitleTV, and so on through "checkBox" into checkBoxTV. Both arrays
        // must therefore keep the same order.
        rAdapter=new bListAdapter(Books.this, bookList, R.layout.blist, new String[]{"bookId", "title", "currencyCode", "minorUnit", "earliestDate", "latestDate", "checkBox"}, new int[]{R.id.bookIdTV,R.id.bookTitleTV,R.id.currencyTV,R.id.minorUnitTV,R.id.earliestTextTV,R.id.latestTextTV,R.id.checkBoxTV});
        bookListView.setAdapter(rAdapter);

        // Tooltips depend on the size and contents of bookList, so they are set only after it
        // points at the mode's list.
        showToolTips();

        // The screen starts in list state: list visible, definition panel hidden, and only the add
        // button shown.
        clList.setVisibility(View.VISIBLE);
        clDef.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        currencyList=new HashMap<String, ArrayList<String>>();
        // fetchCurrencies returns four lists under fixed keys. The code below treats them as
        // parallel, so index i of each list describes the same currency.
        currencyList=DB.fetchCurrencies("currency");

        currTextList=new ArrayList<String>();
        currTextList=currencyList.get("currTextList");

        currCodeList=new ArrayList<String>();
        currCodeList=currencyList.get("currCodeList");

        currTextCodeList=new ArrayList<String>();
        currTextCodeList=currencyList.get("currTextCodeList");

        currMinorUnitList=new ArrayList<String>();
        currMinorUnitList=currencyList.get("currMinorUnitList");

        // A plain tap opens the book. It hides the tooltips, clicks the cancel button to drop any
        // checked row and leave the definition panel, stores the row's id under "bookId", and
        // starts Transactions with the row map and the current period.
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            HashMap<String, String> bookData;
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int listPosition, long l) {
                bookData=new HashMap<>();
                bookData=bookList.get(listPosition);
                hideToolTips();
                cancelButton.performClick();
                defaultSettings.edit().putString("bookId",bookData.get("bookId")).apply();
                Intent i=new Intent(Books.this, Transactions.class);
                i.putExtra("hashmap",bookData);
                i.putExtra("startDate",monthStartDate);
                i.putExtra("endDate",currentDate);
                startActivity(i);
            }
        });

        // A long press toggles the row's "checkBox" value between "OFF" and "ON" and switches the
        // buttons to edit, delete and cancel.
        bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            HashMap<String, String> bookData;
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int listPosition, long l) {
                cbListPosition=listPosition;
                addButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                String checkBoxStatus;
                bookData=new HashMap<String, String>();
                bookData=bookList.get(listPosition);
                checkBoxStatus=bookData.get("checkBox");
                if (checkBoxStatus.equals("OFF")) {
                    // cbCounter changes by one with every toggle, so it follows the number of "ON"
                    // rows.
                    cbCounter++;
                    checkBoxStatus="ON";
                } else {
                    cbCounter--;
                    checkBoxStatus="OFF";
                }
                bookData.put("checkBox",checkBoxStatus);
                bookList.set(listPosition,bookData);
                // Only one row may stay checked: if cbCounter passes 1, every other "ON" row is
                // turned off. For example, with row 2 checked and row 5 long-pressed, cbCounter
                // goes to 2, the loop turns row 2 off and the counter returns to 1, with
                // cbListPosition left at 5.
                if (cbCounter>1) {
                    HashMap<String, String> newBookData;
                    int sListSize=bookList.size();
                    for (int i = 0; i < sListSize; i++) {
                        if (i!=listPosition) {
                            newBookData=new HashMap<>();
                            newBookData=bookList.get(i);
                            if (newBookData.get("checkBox").equals("ON")) {
                                newBookData.put("checkBox","OFF");
                                cbCounter--;
                            }
                            bookList.set(i,newBookData);
                        }
                    }
                }
                // Unchecking the only checked row leaves cbCounter at 0, and the cancel click then
                // restores the list-state buttons.
                if (cbCounter==0) {
                    cancelButton.performClick();
                }
                rAdapter.notifyDataSetChanged();
                hideToolTips();
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which shows or hides
                // print and export according to cbCounter.
                invalidateOptionsMenu();
                // Returning true consumes the long press, so the list does not also deliver it as
                // a tap that would open the book.
                return true;
            }
        });

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A real mode change first clears the checked row of the list still on screen and
                // returns to list state, as a row tap does before it leaves.
                if (!userMode.equals(position==0 ? "P" : "S")) {
                    cancelButton.performClick();
                }
                // The listener also runs for the initial selection made in onCreate. In that case
                // tempMode equals userMode, so only the button texts and background are set and
                // the adapter is not rebuilt.
                String tempMode="";
                if (position==0) {
                    tempMode="P";
                    bookList=pBookList;
                    addButton.setText(getResources().getString(R.string.addPurchaseOrderBook));
                    editButton.setText(getResources().getString(R.string.editBook));
                    deleteButton.setText(getResources().getString(R.string.deleteBook));
                    clParent.setBackgroundColor(getResources().getColor(R.color.dCB));
                    modeTT.setImageResource(R.drawable.purchaseorderbooktt);
                    newTT.setImageResource(R.drawable.neworderbooktt);
                } else if (position==1) {
                    tempMode="S";
                    bookList=sBookList;
                    addButton.setText(getResources().getString(R.string.addSaleOrderBook));
                    editButton.setText(getResources().getString(R.string.editBook));
                    deleteButton.setText(getResources().getString(R.string.deleteBook));
                    clParent.setBackgroundColor(getResources().getColor(R.color.dET));
                    modeTT.setImageResource(R.drawable.salesorderbooktt);
                    newTT.setImageResource(R.drawable.neworderbooktt);
                }
                // In night mode the per-mode background colour is replaced by a single dark colour
                // for both modes.
                int nightModeFlags=getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags==Configuration.UI_MODE_NIGHT_YES) {
                    clParent.setBackgroundColor(getResources().getColor(R.color.darkG));
                }
                // A new adapter is needed because the old one still holds the previous mode's list
                // object. The choice is saved, so the next launch opens in the same mode.
                if (!tempMode.equals(userMode)) {
                    hideToolTips();
                    userMode=tempMode;
                    rAdapter=new bListAdapter(Books.this, bookList, R.layout.blist, new String[]{"bookId", "title", "currencyCode", "minorUnit", "earliestDate", "latestDate", "checkBox"}, new int[]{R.id.bookIdTV,R.id.bookTitleTV,R.id.currencyTV,R.id.minorUnitTV,R.id.earliestTextTV,R.id.latestTextTV,R.id.checkBoxTV});
                    bookListView.setAdapter(rAdapter);
                    defaultSettings.edit().putString("userMode",userMode).apply();
                    showToolTips();
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Tapping the currency label opens a searchable picker over currTextCodeList in a dialog
        // sized 650 by 800 pixels.
        defCurrTextLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog=new Dialog(Books.this);
                dialog.setContentView(R.layout.dialog_searchable_spinner);
                dialog.getWindow().setLayout(650, 800);
                dialog.setTitle(getResources().getString(R.string.selectCurrency));
                dialog.show();
                EditText currSpinnerText=dialog.findViewById(R.id.currSpinnerText);
                currSpinnerText.requestFocus();
                ImageView currClearTextImage=dialog.findViewById(R.id.currClearTextImage);
                ListView currSpinnerListView=dialog.findViewById(R.id.currSpinnerListView);
                currAdapter=new ArrayAdapter<String>(Books.this, R.layout.list_item, currTextCodeList);
                currSpinnerListView.setAdapter(currAdapter);

                // The current label's entry is scrolled into view when it is in the list. If it is
                // not, indexOf gives -1 and the list does not move.
                String txt = defCurrTextLabel.getText().toString();
                if(txt != null) {
                    int position = currTextCodeList.indexOf(txt);
                    if(position != -1){ currSpinnerListView.setSelection(position);}
                }
                currSpinnerText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Filtering changes which entries the adapter holds, so adapter positions
                        // stop matching positions in currTextCodeList.
                        currAdapter.getFilter().filter(s);
                        if (s.length()>0) {
                            currClearTextImage.setVisibility(View.VISIBLE);
                        } else {
                            currClearTextImage.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                currSpinnerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The text is read from the possibly filtered adapter and then mapped back
                        // to its index in the full list with indexOf.
                        String selectedText=currAdapter.getItem(position).toString();
                        defCurrTextLabel.setText(selectedText);
                        dialog.dismiss();
                        // currIndex indexes currTextList, currCodeList and currMinorUnitList in
                        // parallel, so all four lists must keep the same order.
                        int currIndex=currTextCodeList.indexOf(selectedText);
                        // A title is suggested from the currency's text only while the title field
                        // is still empty, so a typed title is kept.
                        String defBookTitle=currTextList.get(currIndex);
                        if (defTitleText.length()==0) {
                            if (userMode.equals("P")) {
                                defTitleText.setText(defBookTitle+ " " +getResources().getString(R.string.bookTitleHint));
                            }
                            if (userMode.equals("S")) {
                                defTitleText.setText(defBookTitle+ " " +getResources().getString(R.string.bookTitleHint));
                            }
                        }
                        // The chosen index becomes the default currency the next time addBook
                        // opens the panel.
                        defaultSettings.edit().putInt("lastNewBookCurrCount",currIndex).apply();
                    }
                });

                currClearTextImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currSpinnerText.setText("");
                    }
                });
            }
        });

        // Used by saveBook and cancelBook to hide the soft keyboard.
        imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard action gets the custom id 99 and the save label. Pressing it runs the save
        // button's click; any other action returns false and is left to default handling.
        defTitleText.setImeActionLabel(getResources().getString(R.string.saveBook),99);
        defTitleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                    if (id == 99) {
                        saveButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

        // The clear icon is shown only while the title field has text.
        defTitleText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length()>0) {
                        defTitleClearTextImage.setVisibility(View.VISIBLE);
                    } else {
                        defTitleClearTextImage.setVisibility(View.GONE);
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void afterTextChanged(Editable s) {

                }
        });

        defTitleClearTextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defTitleText.setText("");
            }
        });

        // getInstallerPackageName returns null when no installer is recorded. "not found" replaces
        // it so the contains checks in the menu never receive null.
        cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        String packageName;
        packageName=getApplicationInfo().packageName;
        installSource=getPackageManager().getInstallerPackageName(packageName);
        if (installSource==null) { installSource="not found"; };

        // The about dialog appears on every launch until Done is pressed, because only that button
        // clears isFirstRun. The terms button closes the dialog without saving anything.
        boolean isFirstRun=defaultSettings.getBoolean("isFirstRun",true);
        if (isFirstRun) {
            AlertDialog.Builder aboutDialog=new AlertDialog.Builder(this);
            aboutDialog.setTitle(getResources().getString(R.string.aboutApp));
            aboutDialog.setMessage(R.string.appInfo);
            aboutDialog.setIcon(R.mipmap.ic_launcher);
            aboutDialog.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    defaultSettings.edit().putBoolean("isFirstRun",false).apply();
                    dialog.cancel();
                }
            });
            aboutDialog.setPositiveButton(getResources().getString(R.string.terms), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getActiveNetworkInfo is null when no network is active, and in that case the
                    // terms screen is not opened.
                    ni=cm.getActiveNetworkInfo();
                    if(ni!=null) {
                        termsOfUsage();
                    }
                }
            });
            aboutDialog.show();
        }

        // In wide landscape screens the list takes 4/5 of the width
        int screenWidthDp=getResources().getConfiguration().screenWidthDp;
        // Density is rounded to a whole multiplier, so 2.625 becomes 3. The width is
        // screenWidthDp*4/5 with integer division, times that multiplier: 732 dp gives 585, then
        // 1755 px. If this exceeds the real pixel width, 4/5 of the pixel width is used instead,
        // so 1600 px gives 1280.
        int density=Math.round(Resources.getSystem().getDisplayMetrics().density);
        ConstraintLayout.LayoutParams params=(ConstraintLayout.LayoutParams) bookListView.getLayoutParams();
        // Saved before any change so that onConfigurationChanged can restore it in portrait.
        originalListViewWidth=params.width;
        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            if (screenWidthDp>450) {
                int calListDeviceWidth=(screenWidthDp*4/5)*density;
                if (calListDeviceWidth>Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)) {
                    calListDeviceWidth=Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)*4/5;
                }
                params.width=calListDeviceWidth;
                bookListView.setLayoutParams( params);
            }
        }

        // The banner is created in code and added to rlAds on every onCreate.
        bannerAdView=new AdView(this);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest=new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        bannerAdView.setVisibility(View.VISIBLE);
        rlAds.addView(bannerAdView);
    }

    @Override
    protected void onStart() {
        // finish() only requests that the activity close; the rest of onStart still runs.
        super.onStart();
        if (bookList==null || rAdapter==null) {
            this.finish();
        }
        // The books are fetched again into the same lists and redrawn only when Transactions was
        // the last screen recorded under lastActivity, so the rows hold the orders' dates.
        String lastActivity=defaultSettings.getString("lastActivity","");
        // Clearing and refilling the same two list objects keeps bookList and the adapter pointing
        // at them, so notifyDataSetChanged is enough to redraw.
        if (lastActivity.equals("Transactions")) {
            pBookList.clear();
            sBookList.clear();
            DB.fetchBookList();
            rAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writing "Books" here means onStart reloads only if another screen writes "Transactions"
        // after this one pauses.
        defaultSettings.edit().putString("lastActivity","Books").apply();
        hideToolTips();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
        }
        int screenWidthDp=newConfig.screenWidthDp;
        int density=Math.round(Resources.getSystem().getDisplayMetrics().density);
        ConstraintLayout.LayoutParams params=(ConstraintLayout.LayoutParams) bookListView.getLayoutParams();
        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
            if (screenWidthDp>450) {
                int calListDeviceWidth=(screenWidthDp*4/5)*density;
                if (calListDeviceWidth>Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)) {
                    calListDeviceWidth=Math.round(Resources.getSystem().getDisplayMetrics().widthPixels)*4/5;
                }
                params.width=calListDeviceWidth;
            }
        } else {
            params.width=originalListViewWidth;
        }
        bookListView.setLayoutParams( params);
    }

    @Override
    public void onBackPressed() {
        // While the definition panel is open, back acts like cancel and returns to the list
        // instead of closing the screen.
        if (clDef.getVisibility()==View.VISIBLE) {
            cancelButton.performClick();
        } else {
            this.finish();
        }
    }

    /**
     * Takes a yyyyMMdd string of at least eight characters; shorter input makes substring throw
     * StringIndexOutOfBoundsException. The digits are reordered to dd/MM/yyyy, parsed, and printed
     * with userDateFormat when a pattern is set, otherwise with the system date format.
     */
    public String formatDate(String dateString) {
        String formattedDate=dateString.substring(6,8)+"/"+dateString.substring(4,6)+"/"+dateString.substring(0,4);
        SimpleDateFormat sd=new SimpleDateFormat("dd/MM/yyyy");
        Date date= null;
        // A parse failure is swallowed and leaves date null.
        try {
            date=sd.parse(formattedDate);
        } catch (ParseException e) {
        }
        java.text.DateFormat defaultDateFormatter=DateFormat.getDateFormat(getApplicationContext());
        java.text.DateFormat formatter=defaultDateFormatter;
        if (userDateFormat!=null) {
            formatter=userDateFormat;
        }
        formattedDate=formatter.format(date);
        return formattedDate;
    }

    /**
     * Opens the definition panel for a new book in the current mode. saveCaller tells saveBook to
     * insert rather than update.
     */
    public void addBook(View view) {
        if (userMode.equals("P")) {
            setTitle(getResources().getString(R.string.addPurchaseOrderBook));
        } else {
            setTitle(getResources().getString(R.string.addSaleOrderBook));
        }
        saveCaller="addBook";
        clTop.setVisibility(View.GONE);
        clList.setVisibility(View.GONE);
        clDef.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        // The default currency is the last one picked in the currency dialog, or index 0 before
        // any pick. The stored index must still fall inside currTextCodeList.
        int defCurrencyPointer=defaultSettings.getInt("lastNewBookCurrCount",0);
        String defCurrText=currTextCodeList.get(defCurrencyPointer);
        defCurrTextLabel.setText(defCurrText);
        defCurrTextLabel.setEnabled(true);
        defTitleText.setText("");
        if (userMode.equals("P")) {
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage));
        } else {
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage));
        }
        // A new book has no entries, so the date rows are hidden and the currency label stays
        // enabled.
        defEarliestLabel.setVisibility(View.GONE);
        defEarliestText.setVisibility(View.GONE);
        defLatestLabel.setVisibility(View.GONE);
        defLatestText.setVisibility(View.GONE);
        if (userMode.equals("P")) {
            defTitleText.setHint(getResources().getString(R.string.nameBook));
        } else {
            defTitleText.setHint(getResources().getString(R.string.nameBook));
        }
        hideToolTips();
        invalidateOptionsMenu();
        // With three or more books in the current list, a review is requested. The review library
        // itself decides whether a prompt actually appears.
        if (bookList.size()>=3) { inAppReview(); }
    }

    /**
     * Fills the definition panel from the row at cbListPosition, the row last long-pressed, and
     * marks the save as an update.
     */
    public void editBook(View view) {
        if (userMode.equals("P")) {
            setTitle(getResources().getString(R.string.editBook));
        } else {
            setTitle(getResources().getString(R.string.editBook));
        }
        saveCaller="editBook";
        clTop.setVisibility(View.GONE);
        clList.setVisibility(View.GONE);
        clDef.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        defEarliestLabel.setVisibility(View.VISIBLE);
        defEarliestText.setVisibility(View.VISIBLE);
        defLatestLabel.setVisibility(View.VISIBLE);
        defLatestText.setVisibility(View.VISIBLE);

        HashMap<String, String> thisBookData=new HashMap<String, String>();
        thisBookData=bookList.get(cbListPosition);
        String thisBookId=thisBookData.get("bookId");
        String thisBookType=thisBookData.get("bookType");
        String thisBookTitle=thisBookData.get("title");
        String thisBookCurrCode=thisBookData.get("currencyCode");
        String thisBookMinorUnit=thisBookData.get("minorUnit");
        String thisBookEarliest=thisBookData.get("earliestDate");
        String thisBookLatest=thisBookData.get("latestDate");
        defTitleText.setText(thisBookTitle);
        defEarliestText.setText("");
        defLatestText.setText("");
        // Stored dates are yyyyMMdd and are shown through formatDate. Empty dates leave the fields
        // blank.
        if (thisBookEarliest!=null && !thisBookEarliest.equals("")) {
            thisBookEarliest=formatDate(thisBookEarliest);
            defEarliestText.setText(thisBookEarliest);
        }
        if (thisBookLatest!=null && !thisBookLatest.equals("")) {
            thisBookLatest=formatDate(thisBookLatest);
            defLatestText.setText(thisBookLatest);
        }
        int defCurrencyPointer;
        // A currency code missing from the list falls back to index 0, the first currency.
        if (currCodeList.contains(thisBookCurrCode)) {
            defCurrencyPointer=currCodeList.indexOf(thisBookCurrCode);
        } else {
            defCurrencyPointer=0;
        }
        String defCurrText=currTextCodeList.get(defCurrencyPointer);
        defCurrTextLabel.setText(defCurrText);
        // The currency is locked once the book has entries
        if (thisBookEarliest.equals("") && thisBookLatest.equals("")) {
            // The label is enabled only when both the earliest and latest dates are empty.
            defCurrTextLabel.setEnabled(true);
        } else {
            defCurrTextLabel.setEnabled(false);
        }
        if (userMode.equals("C")) {
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage));
        } else {
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage));
        }
        invalidateOptionsMenu();
    }

    /**
     * Asks for confirmation before removing the checked book.
     */
    public void deleteBook(View view) {
        HashMap<String, String> thisBookData=new HashMap<String, String>();
        thisBookData=bookList.get(cbListPosition);
        String thisBookTitle=thisBookData.get("title");
        AlertDialog.Builder deleteBookBox=new AlertDialog.Builder(this);
        if (userMode.equals("P")) {
            deleteBookBox.setTitle(getResources().getString(R.string.deleteBook));
            // The confirmation text is a format string whose placeholder receives the book's
            // title.
            deleteBookBox.setMessage(String.format(getResources().getString(R.string.deleteBookConfirmation), thisBookTitle));
        } else {
            deleteBookBox.setTitle(getResources().getString(R.string.deleteBook));
            deleteBookBox.setMessage(String.format(getResources().getString(R.string.deleteBookConfirmation), thisBookTitle));
        }
        deleteBookBox.setIcon(android.R.drawable.ic_delete);
        deleteBookBox.setNegativeButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        deleteBookBox.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the "ON" row from the list. After a removal, i and sListSize step back
                // so the next row, which now sits at the same index, is not skipped.
                HashMap<String, String> newBookData;
                String checkBoxStatus;
                String lastBookId="";
                int sListSize=bookList.size();
                for (int i = 0; i < sListSize; i++) {
                    newBookData=new HashMap<>();
                    newBookData=bookList.get(i);
                    checkBoxStatus=newBookData.get("checkBox");
                    // lastBookId is the id of the last row read. The loop stops as soon as
                    // cbCounter reaches 0, and the long-press handler keeps at most one row
                    // checked, so that row is the removed one. Its id is what the database delete
                    // and the preference cleanup use.
                    lastBookId=newBookData.get("bookId");
                    if (checkBoxStatus.equals("ON")) {
                        bookList.remove(i);
                        i--;
                        sListSize--;
                        cbCounter--;
                    }
                    if (cbCounter==0) {
                        break;
                    }
                }
                rAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                DB.deleteBook(lastBookId);
                // The per-book preference keys are the book id followed by "clBal" and
                // "lastTxnCurr", so both are removed along with the book.
                defaultSettings.edit().remove(lastBookId+"clBal").apply();
                defaultSettings.edit().remove(lastBookId+"lastTxnCurr").apply();
                // List state is restored directly here rather than through the cancel click;
                // cbCounter is already 0 from the loop.
                clTop.setVisibility(View.VISIBLE);
                clList.setVisibility(View.VISIBLE);
                clDef.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        });
        deleteBookBox.show();
    }

    /**
     * Validates the panel, then inserts or updates depending on saveCaller. An unset saveCaller is
     * treated as an add.
     */
    public void saveBook(View view) {
        if (saveCaller==null || saveCaller.equals("")) {
            saveCaller="addBook";
        }
        bookType=userMode;
        String thisBookId="0";
        String thisBookTitle="";
        String thisBookCurrCode="";
        String thisBookMinorUnit="";
        String defCurrTextString="";
        // The keyboard is hidden before validation, so it is also gone when a Snackbar reports a
        // blank field and the panel stays open.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (defTitleText.length()==0) {
            Snackbar.make(clDef, getResources().getString(R.string.titleNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            return;
        }
        if (defCurrTextLabel.getText().length()==0) {
            Snackbar.make(clDef, getResources().getString(R.string.currNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null, null).show();
            return;
        }
        // Only an add gets a new id from the database. An edit keeps "0" here until the old row's
        // id replaces it below.
        if (saveCaller.equals("addBook")) {
            thisBookId=DB.getNewBookId();
        }
        thisBookTitle=defTitleText.getText().toString();
        defCurrTextString=defCurrTextLabel.getText().toString();
        // The label text is mapped back to an index in currTextCodeList, and that index picks the
        // code and minor unit from the parallel lists.
        int currencyIndex=currTextCodeList.indexOf(defCurrTextString);
        thisBookCurrCode=currCodeList.get(currencyIndex);
        thisBookMinorUnit=currMinorUnitList.get(currencyIndex);
        HashMap<String, String> newBookData=new HashMap<String, String>();
        newBookData.put("bookId", thisBookId);
        newBookData.put("bookType", bookType);
        newBookData.put("title", thisBookTitle);
        newBookData.put("currencyCode", thisBookCurrCode);
        newBookData.put("minorUnit", thisBookMinorUnit);
        // A new book starts with empty dates and an unchecked row.
        newBookData.put("earliestDate","");
        newBookData.put("latestDate","");
        newBookData.put("checkBox","OFF");
        if (saveCaller.equals("addBook")) {
            DB.addBook(newBookData);
            bookList.add(newBookData);
            rAdapter.notifyDataSetChanged();
        }
        if (saveCaller.equals("editBook")) {
            // The old row at cbListPosition is replaced by the new map, whose checkBox is "OFF";
            // this is why cbCounter is set to 0 afterwards.
            HashMap<String,String> oldBookData=new HashMap<String,String>();
            oldBookData=bookList.get(cbListPosition);
            String oldBookId=oldBookData.get("bookId");
            newBookData.put("bookId",oldBookId);
            // The dates stay, so the row keeps its range and its currency lock.
            newBookData.put("earliestDate",oldBookData.get("earliestDate"));
            newBookData.put("latestDate",oldBookData.get("latestDate"));
            DB.editBook(oldBookData, newBookData);
            bookList.set(cbListPosition,newBookData);
            rAdapter.notifyDataSetChanged();
        }
        clTop.setVisibility(View.VISIBLE);
        clList.setVisibility(View.VISIBLE);
        clDef.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        cbCounter=0;
        setTitle(title);
        showToolTips();
        invalidateOptionsMenu();
        // After an add, the new book opens straight away in Transactions for the current period.
        if (saveCaller.equals("addBook")) {
            Intent i=new Intent(Books.this, Transactions.class);
            i.putExtra("hashmap",newBookData);
            i.putExtra("startDate",monthStartDate);
            i.putExtra("endDate",currentDate);
            startActivity(i);
        }
    }

    /**
     * Returns to list state and unchecks rows until cbCounter reaches 0. The row maps are changed
     * in place, so the list entries need not be set again.
     */
    public void cancelBook(View view) {
        imm.hideSoftInputFromWindow (view.getWindowToken(),0);
        clTop.setVisibility(View.VISIBLE);
        clList.setVisibility(View.VISIBLE);
        clDef.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // With nothing checked, the loop and the redraw are skipped.
        if (cbCounter>0) {
            HashMap<String, String> newBookData;
            String checkBoxStatus;
            int sListSize=bookList.size();
            for (int i=0;i<sListSize;i++) {
                newBookData=new HashMap<>();
                newBookData=bookList.get(i);
                checkBoxStatus=newBookData.get("checkBox");
                if (checkBoxStatus.equals("ON")) {
                    cbCounter--;
                    checkBoxStatus="OFF";
                }
                newBookData.put("checkBox",checkBoxStatus);
                if (cbCounter==0) {
                    break;
                }
            }
            rAdapter.notifyDataSetChanged();
        }
        setTitle(title);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.menu_books, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem printBook=menu.findItem(R.id.printBook);
        MenuItem exportFile=menu.findItem(R.id.exportFile);
        MenuItem exportMail=menu.findItem(R.id.exportMail);
        MenuItem reportAll=menu.findItem(R.id.reportAll);
        // Print and the two exports need a checked row and the list state. "All books" needs more
        // than one book in the current list and no checked row.
        if (cbCounter>0 && clDef.getVisibility()!=View.VISIBLE) {
            exportFile.setVisible(true);
            exportMail.setVisible(true);
            printBook.setVisible(true);
        } else {
            exportFile.setVisible(false);
            exportMail.setVisible(false);
            printBook.setVisible(false);
        }
        if (bookList.size()>1 && cbCounter==0) {
            reportAll.setVisible(true);
        } else {
            reportAll.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This is the same about dialog as the first-run one, but its buttons do not change
        // isFirstRun.
        if (id==R.id.aboutApp) {
            AlertDialog.Builder aboutDialog=new AlertDialog.Builder(this);
            aboutDialog.setTitle(getResources().getString(R.string.aboutApp));
            aboutDialog.setMessage(getResources().getString(R.string.appInfo));
            aboutDialog.setIcon(R.mipmap.ic_launcher);
            aboutDialog.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            aboutDialog.setPositiveButton(getResources().getString(R.string.terms), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ni=cm.getActiveNetworkInfo();
                    if(ni!=null) {
                        termsOfUsage();
                    }
                }
            });
            aboutDialog.show();
            return true;
        }
        if (id == R.id.terms) {
            ni=cm.getActiveNetworkInfo();
            if(ni!=null) {
                termsOfUsage();
            }
            return true;
        }
        // Settings and terms both open Service and are told apart by the "call" extra.
        if (id == R.id.settings) {
            Intent service=new Intent(Books.this, Service.class);
            service.putExtra("call", "settings");
            startActivity(service);
            return true;
        }

        // The share text lists store links. When the installer name matches one of the checked
        // stores, that store's link is moved to the front.
        if (id == R.id.shareApp) {
            String appPackageName=getApplication().getPackageName();
            String storeLink="Google Play Store: https://play.google.com/store/apps/details?id="+appPackageName;
            String samsungLink="Samsung Galaxy Store: http://apps.samsung.com/appquery/appDetail.as?appId="+appPackageName;
            String amazonLink="Amazon Appstore: http://www.amazon.com/gp/mas/dl/android?p="+appPackageName;
            String appleLink="Apple App Store: https://apps.apple.com/app/id0000000000";
            String windowsLink="Microsoft Store: https://www.microsoft.com/store/apps/XXXXXXXXXXXX";
            String textPrefix="\n\n";
            String textMiddle="\n\n";
            String textSuffix="\n\n";
            String textPostfix="\n\n";
            String extraText="";
            String extraTextAmzn="";
            String extraTextSamsung="";
            extraText=extraText+textPrefix+storeLink;
            extraText=extraText+textMiddle+samsungLink;
            extraText=extraText+textSuffix+amazonLink;
            extraText=extraText+textPostfix+appleLink+textSuffix+windowsLink;
            extraTextAmzn=extraTextAmzn+textPrefix+amazonLink;
            extraTextAmzn=extraTextAmzn+textMiddle+storeLink;
            extraTextAmzn=extraTextAmzn+textSuffix+samsungLink;
            extraTextAmzn=extraTextAmzn+textPostfix+appleLink+textSuffix+windowsLink;
            extraTextSamsung=extraTextSamsung+textPrefix+samsungLink;
            extraTextSamsung=extraTextSamsung+textMiddle+storeLink;
            extraTextSamsung=extraTextSamsung+textSuffix+amazonLink;
            extraTextSamsung=extraTextSamsung+textPostfix+appleLink+textSuffix+windowsLink;
            // The checks run in order, so a later match replaces an earlier one.
            if (installSource.contains("amazon")) {
                extraText=extraTextAmzn;
            }
            if (installSource.contains("samsung")) {
                extraText=extraTextSamsung;
            }
            Intent shareIntent=new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.messageText)+" "+extraText);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
            return true;
        }

        // The mail subject carries a prefix chosen from the installer name; as above, later
        // matches override earlier ones.
        if (id == R.id.contactDev) {
            String subjectLine="Android - "+getResources().getString(R.string.app_name);
            if (installSource.contains("amazon")) {
                subjectLine="Android Amazon - "+getResources().getString(R.string.app_name);
            }
            if (installSource.contains("nokia") || installSource.contains("opera")) {
                subjectLine="Android Nokia - "+getResources().getString(R.string.app_name);
            }
            if (installSource.contains("samsung")) {
                subjectLine="Android Samsung - "+getResources().getString(R.string.app_name);
            }
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.setType("plain/text");
            Email.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@developer.example"});
            Email.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
            startActivity(Intent.createChooser(Email, "Send mail..."));
            return true;
        }

        if (id == R.id.otherApps) {
            if (installSource==null) { installSource="not found"; };
            String appStoreUrl="market://search?q=pub:ExamplePublisher";
            if (installSource.contains("amazon")) {
                appStoreUrl="http://www.amazon.com/gp/mas/dl/android?p=com.norlarix.cashbook&showAll=1";
            }
            if (installSource.contains("nokia") || installSource.contains("opera")) {
                appStoreUrl="http://android.oms.apps.bemobi.com/en_gb/?vendor_id=000000";
            }
            if (installSource.contains("samsung")) {
                appStoreUrl="http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=000000000000";
            }
            // ACTION_VIEW lets whichever installed app handles the URL open it.
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(appStoreUrl));
            startActivity(i);
            return true;
        }

        if (id == R.id.printBook) {
            // The row map is read before the cancel click, which unchecks it in place and resets
            // cbCounter. The same map, now marked "OFF", is what gets passed on.
            HashMap<String, String> oldBookData=new HashMap<String, String>();
            oldBookData=bookList.get(cbListPosition);
            cancelButton.performClick();
            // A book with no entries has empty dates, so the current period from onCreate is used
            // instead.
            String startDate=oldBookData.get("earliestDate");
            if (startDate==null || startDate.equals("")) {
                startDate=monthStartDate;
            }
            String endDate=oldBookData.get("latestDate");
            if (endDate==null || endDate.equals("")) {
                endDate=currentDate;
            }
            // The callMethod extra is the only difference between the print, exportFile and
            // exportMail branches.
            String methodCall="printBook";
            Intent i=new Intent(Books.this, Transactions.class);
            i.putExtra("hashmap",oldBookData);
            i.putExtra("startDate",startDate);
            i.putExtra("endDate",endDate);
            i.putExtra("callMethod",methodCall);
            startActivity(i);
            return true;
        }

        if (id == R.id.exportFile) {
            HashMap<String, String> oldBookData=new HashMap<String, String>();
            oldBookData=bookList.get(cbListPosition);
            cancelButton.performClick();
            String startDate=oldBookData.get("earliestDate");
            if (startDate==null || startDate.equals("")) {
                startDate=monthStartDate;
            }
            String endDate=oldBookData.get("latestDate");
            if (endDate==null || endDate.equals("")) {
                endDate=currentDate;
            }
            String methodCall="exportFile";
            Intent i=new Intent(Books.this, Transactions.class);
            i.putExtra("hashmap",oldBookData);
            i.putExtra("startDate",startDate);
            i.putExtra("endDate",endDate);
            i.putExtra("callMethod",methodCall);
            startActivity(i);
            return true;
        }

        if (id == R.id.exportMail) {
            HashMap<String, String> oldBookData=new HashMap<String, String>();
            oldBookData=bookList.get(cbListPosition);
            cancelButton.performClick();
            String startDate=oldBookData.get("earliestDate");
            if (startDate==null || startDate.equals("")) {
                startDate=monthStartDate;
            }
            String endDate=oldBookData.get("latestDate");
            if (endDate==null || endDate.equals("")) {
                endDate=currentDate;
            }
            String methodCall="exportMail";
            Intent i=new Intent(Books.this, Transactions.class);
            i.putExtra("hashmap",oldBookData);
            i.putExtra("startDate",startDate);
            i.putExtra("endDate",endDate);
            i.putExtra("callMethod",methodCall);
            startActivity(i);
            return true;
        }

        // "All books" asks for confirmation, then opens Transactions with a made-up book map that
        // is in no list. The map uses id "XXXT", the current mode as type, currency "XXX" with
        // minor unit "0", and the current period as its dates.
        if (id == R.id.reportAll) {
            AlertDialog.Builder builder=new AlertDialog.Builder(Books.this);
            builder.setTitle(getResources().getString(R.string.allBooksMessage));
            builder.setIcon(R.drawable.baseline_pages_24);
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    HashMap<String, String> allBookData=new HashMap<String, String>();
                    allBookData.put("bookId","XXXT");
                    allBookData.put("bookType",userMode);
                    allBookData.put("title",getResources().getString(R.string.allBooks));
                    allBookData.put("currencyCode","XXX");
                    allBookData.put("minorUnit","0");
                    allBookData.put("earliestDate",monthStartDate);
                    allBookData.put("latestDate",currentDate);
                    allBookData.put("checkBox","OFF");
                    // As with a row tap, the id is stored under "bookId" before Transactions
                    // starts.
                    defaultSettings.edit().putString("bookId","XXXT").apply();
                    Intent i=new Intent(Books.this, Transactions.class);
                    i.putExtra("hashmap",allBookData);
                    i.putExtra("startDate",monthStartDate);
                    i.putExtra("endDate",currentDate);
                    // An empty callMethod, unlike the print and export branches.
                    i.putExtra("callMethod","");
                    startActivity(i);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void termsOfUsage() {
        Intent service=new Intent(Books.this, Service.class);
        service.putExtra("call", "terms");
        startActivity(service);
    }

    /**
     * Starts with every tooltip hidden and shows them only when the setting is unset, empty or
     * "ON". An empty list shows the mode and new-book tips, and a single book without an earliest
     * date shows the row tip; two or more books show none.
     */
    public void showToolTips() {
        String toolTips;
        modeTT.setVisibility(View.GONE);
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
        toolTips=defaultSettings.getString("tooltips", "");
        if (toolTips==null || toolTips.equals("") || toolTips.equals("ON")) {
            if (bookList.size()==0) {
                modeTT.setVisibility(View.VISIBLE);
                newTT.setVisibility(View.VISIBLE);
            }
            if (bookList.size()==1) {
                HashMap<String,String> singleBook=new HashMap<>();
                singleBook=bookList.get(0);
                String earliestDate=singleBook.get("earliestDate");
                if (earliestDate==null || earliestDate.equals("")) {
                    rowTT.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void hideToolTips() {
        modeTT.setVisibility(View.GONE);
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
    }

    /**
     * Requests review info asynchronously and launches the review flow only when that request
     * succeeds. The flow's outcome is ignored.
     */
    public void inAppReview() {
        ReviewManager manager=ReviewManagerFactory.create(this);
        Task<ReviewInfo> request=manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo=task.getResult();
                Task<Void> flow=manager.launchReviewFlow(Books.this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {

                });
            }
        });
    }
    
}
