/*
 * Binds each book row of a list from its data map, then restyles it from the "localPreferences"
 * settings. The constructor reads the night-mode flag and an optional date pattern once. getView
 * lets SimpleAdapter fill the text views first, then reads those texts back to set colors, balance
 * visibility, date text and the checkbox state. formatDate turns the compact dates shown in a row
 * into the user's pattern or the system date format.
 */
package com.norlarix.orderbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class bListAdapter extends SimpleAdapter {	
	
	private Context myContext;
	/**
	 * Null unless a date pattern other than "" or "Default" is saved, in which case formatDate
	 * falls back to the system format.
	 */
	SimpleDateFormat userDateFormat;
	
	// Shared Preferences
	SharedPreferences defaultSettings;
	String userDatePattern = "";
	int rowSelectCol, lightCol, darkCol, midCol;
	int currentNightMode;
	String userMode, minorUnit;

	public bListAdapter(Context c, List<HashMap<String, String>> bookList, int resource, String[] from, int[] to) {
		super(c, bookList, resource, from, to);
		myContext = c;
		defaultSettings = myContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
		// Masking keeps only the night bits, so the later comparison with UI_MODE_NIGHT_YES works;
		// it is read once per adapter.
		currentNightMode = myContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        userDatePattern = defaultSettings.getString("datePattern", "");
        if(null!=userDatePattern && !userDatePattern.equals("") && !userDatePattern.equals("Default")) {
			userDateFormat = new SimpleDateFormat(userDatePattern);
		}

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // The base class has already bound the from/to columns, so the texts read below (book id,
        // dates, checkbox) come from this position's map.
        View view = super.getView(position, convertView, parent);

        ImageView booksImage = (ImageView)view.findViewById(R.id.imageRight);
        TextView c1 = (TextView)view.findViewById(R.id.bookIdTV);
        TextView tv1 = (TextView)view.findViewById(R.id.bookTitleTV);
        TextView tv2 = (TextView)view.findViewById(R.id.balanceTextTV);
        TextView tv3 = (TextView)view.findViewById(R.id.clBalanceTV);
        TextView tv4 = (TextView)view.findViewById(R.id.currencyTV);
        TextView tv5 = (TextView)view.findViewById(R.id.minorUnitTV);
        TextView tv6 = (TextView)view.findViewById(R.id.earliestLabelTV);
        TextView tv7 = (TextView)view.findViewById(R.id.earliestTextTV);
        TextView tv8 = (TextView)view.findViewById(R.id.latestLabelTV);
        TextView tv9 = (TextView)view.findViewById(R.id.latestTextTV);
        TextView checkBox = (TextView)view.findViewById(R.id.checkBoxTV);
        
        
        // Shared preference - userMode
        userMode = defaultSettings.getString("userMode", "");
		// A missing or empty mode counts as "P"; modes other than "P" and "S" leave the three
		// colors as they were after the previous call.
		if(userMode==null||userMode.equals("")) {
			userMode = "P";	
		}
		
		// Set color based on userMode     
		if(userMode.equals("P")) {
			lightCol = myContext.getResources().getColor(R.color.lCB);
			midCol = myContext.getResources().getColor(R.color.mCB);
			darkCol = myContext.getResources().getColor(R.color.dCB);
			
		}
		if(userMode.equals("S")) {
			lightCol = myContext.getResources().getColor(R.color.lET);
			midCol = myContext.getResources().getColor(R.color.mET);
			darkCol = myContext.getResources().getColor(R.color.dET);
			
		}
		// Set colors for row selection
		rowSelectCol = myContext.getResources().getColor(R.color.lightGrey);
		// Night mode replaces the mode colors and turns the selection color black.
		if(currentNightMode==Configuration.UI_MODE_NIGHT_YES) {
			lightCol = myContext.getResources().getColor(R.color.lightG);
			midCol = myContext.getResources().getColor(R.color.midG);
			darkCol = myContext.getResources().getColor(R.color.darkG);
			rowSelectCol = myContext.getResources().getColor(android.R.color.black);
		}	
        
        //Balance handling
		String clBalKey = c1.getText().toString() + "clBal";
		String clBal = defaultSettings.getString(clBalKey,"");
		
		// With no balance the currency view is shown; with a balance it becomes INVISIBLE rather
		// than GONE, so it still keeps its space in the layout.
		if((clBal==null || clBal.equals(""))) {
        	tv3.setVisibility(View.GONE);
        	tv2.setVisibility(View.GONE);
        	tv4.setVisibility(View.VISIBLE);
        }
        else {
        	tv3.setText(clBal);
        	tv3.setVisibility(View.VISIBLE);
        	tv2.setVisibility(View.VISIBLE);
        	tv4.setVisibility(View.INVISIBLE);
        }
        
        // Earliest and Latest date handling
        String earliest = tv7.getText().toString();
        // Only an 8-character value is treated as a yyyyMMdd date; anything else hides both the
        // value and its label.
        if(earliest==null || earliest.length()!=8) {
        	tv7.setVisibility(View.GONE);
        	tv6.setVisibility(View.GONE);
        }
        else {
        	tv7.setText(formatDate(earliest));
        	tv7.setVisibility(View.VISIBLE);
        	tv6.setVisibility(View.VISIBLE);
        	
        }
        String latest = tv9.getText().toString();
        if(latest==null || latest.length()!=8) {
        	tv9.setVisibility(View.GONE);
        	tv8.setVisibility(View.GONE);
        }
        else {
        	tv9.setText(formatDate(latest));
        	tv9.setVisibility(View.VISIBLE);
        	tv8.setVisibility(View.VISIBLE);
        	
        }
        
        // Check selected state
        boolean selected = checkBox.getText().toString().equals("ON");
        // The checkbox view's text carries the selection, and only "ON" selects.
        if(selected) {
        	booksImage.setImageResource(android.R.drawable.checkbox_on_background);
			view.setBackgroundColor(rowSelectCol);
        } else {
        	booksImage.setImageResource(android.R.drawable.checkbox_off_background);
	        view.setBackgroundColor(lightCol);
			// Unselected rows alternate: even positions (0, 2, ...) get midCol and odd ones keep
			// lightCol.
			if (position % 2 == 0)
				view.setBackgroundColor(midCol);
        }

        return view;
		
	}
	
	// Format date to user format
	public String formatDate(String dateString) {
		Format androidDefault;
		
		// Splits a yyyyMMdd string by fixed offsets; getView only calls this after checking for a
		// length of 8.
		String y = dateString.substring(0,4);
		String m = dateString.substring(4,6);
		String d = dateString.substring(6, 8);
		
		// Rebuilt as dd/MM/yyyy so it matches robotFormatter's pattern.
		String robotDate = d + "/" + m + "/" + y;
		SimpleDateFormat robotFormatter = new SimpleDateFormat("dd/MM/yyyy");		
		Date robotDate1 = null;
		try {
			robotDate1 = robotFormatter.parse(robotDate);
		} catch (ParseException e) {
		}
		
		// The system short date format, used whenever no user pattern was saved.
		androidDefault = DateFormat.getDateFormat(myContext.getApplicationContext());
		Format userDate;
		if(null == userDateFormat)
			userDate = androidDefault;
		else
			userDate = userDateFormat;		
		
		String date = userDate.format(robotDate1);
		return date;
	}

	

}
