/*
 * Runs the settings screen or, when the "call" extra is "terms", only loads the terms URL into the
 * web view and returns before any listener or adapter is set up. In settings mode every control
 * writes straight into the "localPreferences" file, and the dialogs that change the theme, cashier
 * or business details call showSettings afterwards to refresh the labels. The four maintain
 * buttons share one listener that puts the button's tag into listCall, swaps the scroll view for
 * the list layout and calls fetchList. editItem and the long-press delete then branch on listCall
 * to the matching DBOps add, edit or delete call and reload through fetchList, and onBackPressed
 * undoes the swap.
 */
package com.norlarix.orderbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Started by Books with the extra "call": "terms" shows the terms of usage in the web view,
 * "settings" shows the settings, the maintenance of the item, method, partner and unit lists and
 * the rebuilding of the balances.
 */
public class Service extends AppCompatActivity {
    /**
     * Database helper created in onCreate, used for the four maintained lists and for rebuildBals.
     */
    DBOps DB;
    /**
     * Same file name and mode that BooksTest reads, so values written here are the ones Books
     * sees; keys used are theme, username, the four business keys, datePattern,
     * userStartDateSetting and tooltips.
     */
    SharedPreferences defaultSettings;
    WebView webview;
    ScrollView scrollView;
    LinearLayout listLayout;
    ListView listView;
    /**
     * The adapter wraps listItems itself, so fetchList must refill that same list object and then
     * notify; assigning a new list to listItems would leave the adapter showing the old one.
     */
    ArrayAdapter<String> listAdapter;
    ArrayList<String> listItems;
    TextView themeLabel,cashierLabel,businessNameLabel,businessAddressLabel,businessContactLabel,businessRegLabel;
    Button themeButton,cashierButton,businessDetailsButton,maintainHeadsButton,maintainMethodsButton,maintainPartnersButton,maintainUnitsButton,addItemButton,rebuildBalsButton;
    Spinner dateFormatSpinner,setStartDateSpinner;
    ToggleButton tooltipsToggleButton;
    /**
     * Filled only in settings mode; the spinner listeners index into them by the selected
     * position, so each array must match its spinner's entries one for one.
     */
    String[] datePatterns,startDates;
    /**
     * listCall names the table shown in listView: "heads", "methods", "partners" or "units".
     */
    String listCall="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);

        // Opened before the terms check so both modes share it, although terms mode never reads
        // it.
        defaultSettings=getSharedPreferences("localPreferences",MODE_PRIVATE);
        DB=new DBOps(this);

        webview=findViewById(R.id.webview);
        scrollView=findViewById(R.id.scrollView);
        listLayout=findViewById(R.id.listLayout);
        listView=findViewById(R.id.listView);
        themeLabel=findViewById(R.id.themeLabel);
        cashierLabel=findViewById(R.id.cashierLabel);
        businessNameLabel=findViewById(R.id.businessNameLabel);
        businessAddressLabel=findViewById(R.id.businessAddressLabel);
        businessContactLabel=findViewById(R.id.businessContactLabel);
        businessRegLabel=findViewById(R.id.businessRegLabel);
        themeButton=findViewById(R.id.themeButton);
        cashierButton=findViewById(R.id.cashierButton);
        businessDetailsButton=findViewById(R.id.businessDetailsButton);
        maintainHeadsButton=findViewById(R.id.maintainHeadsButton);
        maintainMethodsButton=findViewById(R.id.maintainMethodsButton);
        maintainPartnersButton=findViewById(R.id.maintainPartnersButton);
        maintainUnitsButton=findViewById(R.id.maintainUnitsButton);
        addItemButton=findViewById(R.id.addItemButton);
        rebuildBalsButton=findViewById(R.id.rebuildBalsButton);
        dateFormatSpinner=findViewById(R.id.dateFormatSpinner);
        setStartDateSpinner=findViewById(R.id.setStartDateSpinner);
        tooltipsToggleButton=findViewById(R.id.tooltipsToggleButton);

        // Comparing from the literal avoids a NullPointerException when the extra is missing; an
        // absent or unknown call falls through to the settings screen.
        if ("terms".equals(getIntent().getStringExtra("call"))) {
            setTitle(getResources().getString(R.string.terms));
            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(getResources().getString(R.string.termsUrl));
            // Leaving here means listAdapter stays null and no listener is set, so nothing below
            // may be relied on in terms mode; onBackPressed still works because listLayout was
            // found above and stays hidden.
            return;
        }
        setTitle(getResources().getString(R.string.settings));
        scrollView.setVisibility(View.VISIBLE);
        showSettings();

        // The spinners are preset to the saved values before their listeners are set. Position 0
        // of the date patterns is "Default", and position 0 of the start dates stands for 0, the
        // first of the month.
        datePatterns=getResources().getStringArray(R.array.datePatternSpinner);
        // indexOf gives -1 when the saved pattern is unset ("") or no longer in the array, and
        // Math.max turns that into position 0.
        dateFormatSpinner.setSelection(Math.max(0,Arrays.asList(datePatterns).indexOf(defaultSettings.getString("datePattern",""))));
        startDates=getResources().getStringArray(R.array.startDateSpinner);
        // The saved int is turned into text and looked up among the entries, so a stored -30
        // selects the entry "-30"; a value with no matching entry falls back to position 0.
        setStartDateSpinner.setSelection(Math.max(0,Arrays.asList(startDates).indexOf(Integer.toString(defaultSettings.getInt("userStartDateSetting",0)))));
        // Any stored value other than exactly "OFF", including the unset "", shows the toggle as
        // on.
        tooltipsToggleButton.setChecked(!defaultSettings.getString("tooltips","").equals("OFF"));

        dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The pattern text is stored, not the position, so saved choices survive a
                // reordering of the array as long as the strings stay the same.
                defaultSettings.edit().putString("datePattern",datePatterns[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setStartDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only positions after 0 are parsed, so those entries must be integer strings or
                // parseInt throws NumberFormatException; for example the entry "-30" stores -30,
                // which BooksTest shows makes Books open books from 30 days back.
                int userStartDateSetting=0;
                if (position>0) {
                    userStartDateSetting=Integer.parseInt(startDates[position]);
                }
                defaultSettings.edit().putInt("userStartDateSetting",userStartDateSetting).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tooltipsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its state before the click listener runs, so isChecked
                // already holds the new state here.
                defaultSettings.edit().putString("tooltips",tooltipsToggleButton.isChecked() ? "ON" : "OFF").apply();
            }
        });

        // The values and the night modes follow the order of the dialog's items, and the night
        // mode is set as Books.onCreate sets it from the saved value.
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder themeDialog=new AlertDialog.Builder(Service.this);
                themeDialog.setTitle(getResources().getString(R.string.changeTheme));
                themeDialog.setItems(new String[]{getResources().getString(R.string.themeLight), getResources().getString(R.string.themeDark), getResources().getString(R.string.themeDef)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, 0 to 2, and picks the matching entry of both
                        // arrays; for example which 1 saves "dark" and then sets MODE_NIGHT_YES.
                        defaultSettings.edit().putString("theme",new String[]{"light","dark","default"}[which]).apply();
                        // The label is refreshed before the night mode is applied, since applying
                        // the mode can recreate the activity.
                        showSettings();
                        AppCompatDelegate.setDefaultNightMode(new int[]{AppCompatDelegate.MODE_NIGHT_NO,AppCompatDelegate.MODE_NIGHT_YES,AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}[which]);
                    }
                });
                themeDialog.show();
            }
        });

        cashierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefilled with the saved username and limited to 20 characters while typing.
                final EditText edittext=newEditText(R.string.cashier,"username",20);
                AlertDialog.Builder usernameAlert=new AlertDialog.Builder(Service.this);
                usernameAlert.setTitle(getResources().getString(R.string.cashier));
                usernameAlert.setView(edittext);
                usernameAlert.setMessage(getResources().getString(R.string.cashierMessage));
                usernameAlert.setIcon(android.R.drawable.ic_menu_myplaces);
                usernameAlert.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Apostrophes are stripped as Transactions.getUsername strips them.
                        defaultSettings.edit().putString("username",edittext.getText().toString().replace("'", "")).apply();
                        showSettings();
                    }
                });
                // A neutral button with a null listener only closes the dialog and saves nothing.
                usernameAlert.setNeutralButton(getResources().getString(R.string.cancelTxn), null);
                usernameAlert.show();
            }
        });

        businessDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is prefilled from its own key and limited to 50 characters; the keys
                // here must match the ones written on save and read in showSettings.
                final EditText edittext1=newEditText(R.string.businessNameLabel,"businessname",50);
                final EditText edittext2=newEditText(R.string.businessAddressLabel,"businessaddress",50);
                final EditText edittext3=newEditText(R.string.businessContactLabel,"businesscontact",50);
                final EditText edittext4=newEditText(R.string.businessRegLabel,"businessreg",50);
                LinearLayout layout=new LinearLayout(Service.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(edittext1);
                layout.addView(edittext2);
                layout.addView(edittext3);
                layout.addView(edittext4);
                AlertDialog.Builder businessDetailsAlert=new AlertDialog.Builder(Service.this);
                businessDetailsAlert.setTitle(getResources().getString(R.string.businessDetailsLabel));
                businessDetailsAlert.setView(layout);
                businessDetailsAlert.setMessage(getResources().getString(R.string.businessDetailsMessage));
                businessDetailsAlert.setIcon(android.R.drawable.ic_dialog_info);
                businessDetailsAlert.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // All four values go through one editor and one apply, so they are saved
                        // together.
                        defaultSettings.edit().putString("businessname",edittext1.getText().toString())
                                .putString("businessaddress",edittext2.getText().toString())
                                .putString("businesscontact",edittext3.getText().toString())
                                .putString("businessreg",edittext4.getText().toString()).apply();
                        showSettings();
                    }
                });
                businessDetailsAlert.setNeutralButton(getResources().getString(R.string.cancelTxn), null);
                businessDetailsAlert.show();
            }
        });

        View.OnClickListener maintainListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set on each maintain button must be "heads", "methods", "partners" or
                // "units"; any other value leaves fetchList with an empty list and makes add, edit
                // and delete match no branch.
                listCall=(String) v.getTag();
                // The list screen takes its title from the tapped button's label, and
                // onBackPressed puts the settings title back.
                setTitle(((Button) v).getText());
                scrollView.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                fetchList();
            }
        };
        maintainHeadsButton.setOnClickListener(maintainListener);
        maintainMethodsButton.setOnClickListener(maintainListener);
        maintainPartnersButton.setOnClickListener(maintainListener);
        maintainUnitsButton.setOnClickListener(maintainListener);

        // The adapter is created after the listeners that use it, which is fine because they only
        // run on a later tap.
        listItems=new ArrayList<String>();
        listAdapter=new ArrayAdapter<String>(Service.this, R.layout.list_item, listItems);
        listView.setAdapter(listAdapter);

        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem(null);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int listPosition, long l) {
                // The position indexes listItems directly because the adapter shows that list
                // unfiltered and in order.
                editItem(listItems.get(listPosition));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int listPosition, long l) {
                // The pressed name is captured now, so the confirm button deletes this entry even
                // if the list is reloaded while the dialog is open.
                final String item=listItems.get(listPosition);
                AlertDialog.Builder deleteItemBox=new AlertDialog.Builder(Service.this);
                deleteItemBox.setTitle(getResources().getString(R.string.deleteItem));
                deleteItemBox.setMessage(String.format(getResources().getString(R.string.deleteItemConfirmation), item));
                deleteItemBox.setIcon(android.R.drawable.ic_delete);
                deleteItemBox.setNegativeButton(getResources().getString(R.string.cancelTxn), null);
                deleteItemBox.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Separate ifs rather than else-if; only one can match because listCall
                        // holds a single value.
                        if (listCall.equals("heads")) DB.deleteHead(item);
                        if (listCall.equals("methods")) DB.deleteMethod(item);
                        if (listCall.equals("partners")) DB.deletePartner(item);
                        if (listCall.equals("units")) DB.deleteUnitCode(item);
                        fetchList();
                    }
                });
                deleteItemBox.show();
                // Returning true consumes the long press, so the row's ordinary click does not
                // also open the edit dialog.
                return true;
            }
        });

        rebuildBalsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder rebuildBox=new AlertDialog.Builder(Service.this);
                rebuildBox.setTitle(getResources().getString(R.string.rebuildBals));
                rebuildBox.setMessage(getResources().getString(R.string.rebuildConfirmation));
                rebuildBox.setNegativeButton(getResources().getString(R.string.cancelTxn), null);
                rebuildBox.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // rebuildBals runs on the UI thread before the toast, so the completion
                        // message appears only after it returns.
                        DB.rebuildBals();
                        Toast.makeText(Service.this, getResources().getString(R.string.rebuildCompleted), Toast.LENGTH_SHORT).show();
                    }
                });
                rebuildBox.show();
            }
        });
    }

    /**
     * Back leaves a maintained list for the settings first, then the screen.
     */
    @Override
    public void onBackPressed() {
        // In terms mode listLayout is never shown, so back goes straight to finish.
        if (listLayout.getVisibility()==View.VISIBLE) {
            listLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            setTitle(getResources().getString(R.string.settings));
        } else {
            this.finish();
        }
    }

    /**
     * Shows the saved theme, cashier and business details in their labels.
     */
    public void showSettings() {
        // An unset or unknown theme value shows the default theme label, which matches the
        // "default" entry the dialog saves.
        String theme=defaultSettings.getString("theme","");
        int themeText=R.string.themeDef;
        if (theme.equals("light")) themeText=R.string.themeLight;
        if (theme.equals("dark")) themeText=R.string.themeDark;
        themeLabel.setText(getResources().getString(R.string.themeLabel)+": "+getResources().getString(themeText));
        cashierLabel.setText(getResources().getString(R.string.cashierLabel)+": "+defaultSettings.getString("username",""));
        businessNameLabel.setText(getResources().getString(R.string.businessNameLabel)+": "+defaultSettings.getString("businessname",""));
        businessAddressLabel.setText(getResources().getString(R.string.businessAddressLabel)+": "+defaultSettings.getString("businessaddress",""));
        businessContactLabel.setText(getResources().getString(R.string.businessContactLabel)+": "+defaultSettings.getString("businesscontact",""));
        businessRegLabel.setText(getResources().getString(R.string.businessRegLabel)+": "+defaultSettings.getString("businessreg",""));
    }

    /**
     * An edit field with a hint, the saved value of settingKey and at most maxLength characters.
     */
    public EditText newEditText(int hint, String settingKey, int maxLength) {
        EditText edittext=new EditText(this);
        edittext.setHint(getResources().getString(hint));
        edittext.setText(defaultSettings.getString(settingKey,""));
        edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        return edittext;
    }

    /**
     * Reloads listView from the table named by listCall.
     */
    public void fetchList() {
        // The DB fetch calls add into listItems, so it is cleared first to avoid showing each
        // entry twice after a reload.
        listItems.clear();
        if (listCall.equals("heads")) DB.fetchHeads(listItems);
        if (listCall.equals("methods")) DB.fetchMethods(listItems);
        if (listCall.equals("partners")) DB.fetchPartners(listItems);
        if (listCall.equals("units")) DB.fetchUnitCodes(listItems);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for a name and adds it to the table named by listCall, or, with an old name, renames
     * that entry.
     */
    public void editItem(final String oldItem) {
        final EditText edittext=new EditText(this);
        // With a null oldItem the field starts empty, since TextView shows null text as an empty
        // string.
        edittext.setText(oldItem);
        AlertDialog.Builder itemAlert=new AlertDialog.Builder(this);
        if (oldItem==null) {
            itemAlert.setTitle(getResources().getString(R.string.addItemConfirmation));
        } else {
            itemAlert.setTitle(String.format(getResources().getString(R.string.editItemConfirmation), oldItem));
        }
        itemAlert.setView(edittext);
        itemAlert.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is used exactly as typed, without trimming, so " Paper" and "Paper"
                // count as different names; renaming an entry to its current name is skipped
                // because that name is already listed.
                String newItem=edittext.getText().toString();
                // As Transactions does, an empty name or one already listed is not stored.
                if (newItem.equals("") || listItems.contains(newItem)) return;
                if (oldItem==null) {
                    if (listCall.equals("heads")) DB.addHead(newItem);
                    if (listCall.equals("methods")) DB.addMethod(newItem);
                    if (listCall.equals("partners")) DB.addPartner(newItem);
                    if (listCall.equals("units")) DB.addUnitCode(newItem);
                } else {
                    if (listCall.equals("heads")) DB.editHead(oldItem,newItem);
                    if (listCall.equals("methods")) DB.editMethod(oldItem,newItem);
                    if (listCall.equals("partners")) DB.editPartner(oldItem,newItem);
                    if (listCall.equals("units")) DB.editUnitCode(oldItem,newItem);
                }
                // Reloads only after a change has been stored; the early return above leaves the
                // list as it was.
                fetchList();
            }
        });
        itemAlert.setNeutralButton(getResources().getString(R.string.cancelTxn), null);
        itemAlert.show();
    }
}
