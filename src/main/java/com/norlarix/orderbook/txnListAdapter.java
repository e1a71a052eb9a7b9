/*
 * Drives an expandable list of transactions: each group map supplies a groupId, groupCurrencyCode,
 * count and total, and its children are the transaction maps whose groupId and currencyCode both
 * match, in list order. getChild and getChildView each rescan txnList for the n-th match, while
 * getChildrenCount trusts the group's stored "groupCount", so the two must agree. The date
 * pattern, user mode, colors and book id are read from "localPreferences" once in the constructor;
 * "groupBy" and a saved "darkCol" are read again on every group view. The helpers turn stored
 * yyyyMMdd dates, yyyyMM months and decimal strings into display text.
 */
package com.norlarix.orderbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class txnListAdapter extends BaseExpandableListAdapter {
	
	private Context myContext;
	List<HashMap<String, String>> groupList;
	List<HashMap<String, String>> txnList;
	/**
	 * Non-null only when a date pattern other than "" or "Default" is saved.
	 */
	SimpleDateFormat userDateFormat;
	
	// Shared Preferences
	SharedPreferences defaultSettings;
	String userDatePattern = "";
	String userMode, groupBy;
	int currentNightMode;
	/**
	 * recCol and paycol tint the sell and purchase labels; all six are fixed in the constructor,
	 * and only darkCol is changed later, in getGroupView.
	 */
	int lightCol, midCol, darkCol, rowSelectCol, recCol, paycol;
	String bookId;
	
	ArrayList <String> currTextList;
	ArrayList <String> currCodeList;

	public txnListAdapter(Context c, List<HashMap<String, String>> group, List<HashMap<String, String>> txn) {
		myContext = c;
		groupList = group;
		txnList = txn;
		defaultSettings = myContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
		currentNightMode = myContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		
		// User date settings
        userDatePattern = defaultSettings.getString("datePattern", "");
        if(null!=userDatePattern && !userDatePattern.equals("") && !userDatePattern.equals("Default")) {
			userDateFormat = new SimpleDateFormat(userDatePattern);
		}		
        
		// Shared preference - userMode
        userMode = defaultSettings.getString("userMode", "");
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
		recCol = myContext.getResources().getColor(R.color.lightGreen);
		paycol = myContext.getResources().getColor(R.color.lightRed);
		// Night mode overrides the mode colors and swaps in dark selection, sell and purchase
		// colors.
		if(currentNightMode==Configuration.UI_MODE_NIGHT_YES) {
			lightCol = myContext.getResources().getColor(R.color.lightG);
			midCol = myContext.getResources().getColor(R.color.midG);
			darkCol = myContext.getResources().getColor(R.color.darkG);
			rowSelectCol = myContext.getResources().getColor(android.R.color.black);
			recCol = myContext.getResources().getColor(R.color.darkGreen);
			paycol = myContext.getResources().getColor(R.color.darkRed);
		}
		
		// check if all transaction screen is to be displayed
        bookId = defaultSettings.getString("bookId", "");
        // A null book id becomes "" so the bookId.equals check in getChildView does not throw.
        if(null == bookId)
        	bookId = "";
        
        // get currency list
        currTextList = new ArrayList<String>();
        // currTextList and currCodeList are used as parallel lists: Currency grouping finds a
        // code's index in one and shows the text at that index in the other.
        currTextList = Transactions.currencyList.get("currTextList");
        currCodeList = new ArrayList<String>();
        currCodeList = Transactions.currencyList.get("currCodeList");
        
	} 
	
	@Override
	public int getGroupCount() {
		return groupList.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		HashMap<String, String> group = new HashMap<String, String>();
		group = groupList.get(groupPosition);
		// Taken from the group's "groupCount" string, not counted from txnList; a non-numeric
		// value throws NumberFormatException.
		int groupCount = Integer.parseInt(group.get("groupCount"));
		return groupCount;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		HashMap<String, String> group = new HashMap<String, String>();
		group = groupList.get(groupPosition);
		return group;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		HashMap<String, String> group = new HashMap<String, String>();
		group = groupList.get(groupPosition);
		HashMap<String, String> txn = group;
		String groupId = group.get("groupId");
		String groupCurrencyCode = group.get("groupCurrencyCode");
				
		int listSize = txnList.size();
		int count = 0;
		// Walks txnList in order, counting only transactions of this group and currency, and
		// returns the one whose count equals childPosition, e.g. childPosition 1 is the second
		// match.
		for(int j=0; j<listSize;j++) {
			txn = new HashMap<String, String>();
			txn = txnList.get(j);
			String txnGroupId = txn.get("groupId");
			String txnCurrencyCode = txn.get("currencyCode");
			if((txnGroupId.equals(groupId)) && (txnCurrencyCode.equals(groupCurrencyCode))) {
				if(count == childPosition) {
					return txn;
				}
				else
					count++;
			}
		}
		// With fewer matches than childPosition + 1, the last map the loop looked at is returned,
		// or the group map itself when txnList is empty.
		return txn;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return groupPosition;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView==null) {
			LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.txngroup, null);
		}
		// A "darkCol" saved in preferences takes precedence over the constructor's color and also
		// overwrites the field for later calls.
		darkCol = defaultSettings.getInt("darkCol", darkCol);
		convertView.setBackgroundColor(darkCol);
		TextView textView1 = (TextView) convertView.findViewById(R.id.groupTV);
		TextView textView2 = (TextView) convertView.findViewById(R.id.groupAmountTV);
		TextView textView3 = (TextView) convertView.findViewById(R.id.groupCountTV);
		HashMap<String, String> group = new HashMap<String, String>();
		group = groupList.get(groupPosition);
		
		// get display type
		groupBy = defaultSettings.getString("groupBy", "");
		String displayText = group.get("groupId");
		// format displayText depending on display type
		if(groupBy==null||groupBy.equals("")||groupBy.equals("Date")) {
			if(displayText.length()==8 && TextUtils.isDigitsOnly(displayText))
				displayText = this.formatDate(displayText);
		}
		else if(groupBy.equals("Month")) {
			// Month ids are 6 digits in yyyyMM order.
			if(displayText.length()==6 && TextUtils.isDigitsOnly(displayText))
				displayText = this.formatMonth(displayText);			
		}
		else if(groupBy.equals("Book")) {
			// For Book grouping the id is a book id, and the first transaction with that groupId
			// supplies the title.
			HashMap<String, String> txn = new HashMap<String, String>();
			boolean found = false;
			int listSize = txnList.size();
			for(int j=0; j<listSize;j++) {
				txn = new HashMap<String, String>();
				txn = txnList.get(j);
				String txnGroupId = txn.get("groupId");
				if(txnGroupId.equals(displayText)) {
					displayText = txn.get("title");
					found = true;
					break;
				}
			}
			// no matching transaction: show the grouping name
			if(!found)
				displayText = groupBy;
		}
		else if(groupBy.equals("Currency")) {
			String cCode = group.get("groupCurrencyCode");
			// The code is looked up in currCodeList, and the text at the same index in
			// currTextList is shown.
			int index = currCodeList.indexOf(cCode);
			displayText = currTextList.get(index);
		}
		
		// fill in view elements
		textView1.setText(displayText);
		textView3.setText(group.get("groupCount"));
		
		// format group amount based on user settings
		String groupCurrencyCode = group.get("groupCurrencyCode");
		// The total gets groupMinorUnit decimals followed by the currency code, e.g. amount
		// "125.5" with minor unit "2" shows "125.50" and the code.
		textView2.setText(String.format("%s %s", formatAmount(group.get("groupAmount"), group.get("groupMinorUnit")), groupCurrencyCode));
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView==null) {
			LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.txnlist, null);
		}
		
		ImageView ivCB = (ImageView) convertView.findViewById(R.id.checkboxIV);
		TextView tv1 = (TextView) convertView.findViewById(R.id.txnTypeTV);
		TextView tv2 = (TextView) convertView.findViewById(R.id.txnDateTV);
		TextView tv3 = (TextView) convertView.findViewById(R.id.txnAmtTV);
		TextView tv4 = (TextView) convertView.findViewById(R.id.txnCurrTV);
		TextView tv5 = (TextView) convertView.findViewById(R.id.txnHeadTV);
		TextView tv6 = (TextView) convertView.findViewById(R.id.txnBookTitleTV);
		TextView tv7 = (TextView) convertView.findViewById(R.id.txnNarrationTV);
		TextView tv8 = (TextView) convertView.findViewById(R.id.txnNarration2TV);
		
		HashMap<String, String> group = new HashMap<String, String>();
		HashMap<String, String> txn = new HashMap<String, String>();
		group = groupList.get(groupPosition);
		String groupId = group.get("groupId");
		String groupCurrencyCode = group.get("groupCurrencyCode");
				
		int listSize = txnList.size();
		int count = 0;
		boolean found = false;
		// Same matching scan as getChild, so the row drawn and getChild agree on which transaction
		// sits at each position.
		for(int j=0; j<listSize;j++) {
			txn = new HashMap<String, String>();
			txn = txnList.get(j);
			String txnGroupId = txn.get("groupId");
			String txnCurrencyCode = txn.get("currencyCode");
			if((txnGroupId.equals(groupId)) && (txnCurrencyCode.equals(groupCurrencyCode))) {
				if(count == childPosition) {
					found = true;
					break;
				}
				else
					count++;
			}
		}
		// no transaction at this position: leave the row as it is
		if(!found)
			return convertView;
		
		// date, type, checkBox, partner, classification, narration, quantity, delivered, invoiced
		// and method must be non-null here, since length() or equals() is called on each.
		String title = txn.get("title");
		String type = txn.get("type");
		String classification = txn.get("classification");
		String date = txn.get("date");
		String amount = txn.get("amount");
		String currencyCode = txn.get("currencyCode");
		String quantity = txn.get("quantity");
		String unit = txn.get("unit");
		String head = txn.get("head");
		String narration = txn.get("narration");
		String method = txn.get("method");
		String partner = txn.get("partner");
		String minorUnit = txn.get("minorUnit");
		String delivered = txn.get("delivered");
		String invoiced = txn.get("invoiced");
		String checkBox = txn.get("checkBox");
		
		// for the txn
		tv5.setText(head);
		// Only 8-character dates go through formatDate; others are shown as stored.
		if(date.length()==8)
			tv2.setText(this.formatDate(date));
		else
			tv2.setText(date);
		
		// format txn amount based on user settings
		tv3.setText(formatAmount(amount, minorUnit));	
		
		tv4.setText(currencyCode);
		tv6.setText(title);
		
		// Only type "S" counts as a sale; every other type is labeled a purchase.
		if(type.equals("S")) {
			tv1.setBackgroundColor(recCol);
			tv1.setText(myContext.getResources().getString(R.string.sell));
		}
		else {
			tv1.setBackgroundColor(paycol);
			tv1.setText(myContext.getResources().getString(R.string.purchase));
		}
		
		boolean selected = checkBox.equals("ON");
			 
        if(selected) {
        	ivCB.setImageResource(android.R.drawable.checkbox_on_background);
			convertView.setBackgroundColor(rowSelectCol);
        } else {
        	ivCB.setImageResource(android.R.drawable.checkbox_off_background);
        	convertView.setBackgroundColor(lightCol);
			// Striping restarts in each group because it uses childPosition.
			if (childPosition % 2 == 0)
				convertView.setBackgroundColor(midCol);
        }
        
     // Format narration line - combining partner - classification - narration
		ArrayList<String> parts = new ArrayList<String>();
		if(partner.length()!=0)
			parts.add(partner);
		// Classification must be longer than one character to appear, e.g. partner "P",
		// classification "X" and narration "N" give "P - N".
		if(classification.length()>1)
			parts.add(classification);
		if(narration.length()!=0)
			parts.add(narration);
		String narrLine = TextUtils.join(" - ", parts);
		tv7.setText(narrLine);
        
     // Format last narration line - combining ordered - delivered - invoiced - method
		ArrayList<String> deets = new ArrayList<String>();
		if(quantity.length()!=0)
			deets.add(String.format("%s %s %s", myContext.getResources().getString(R.string.ordered), quantity, unit));
		// Delivered and invoiced always appear, as 0 when empty, while ordered appears only with a
		// quantity, e.g. quantity 5, unit kg, nothing delivered or invoiced gives the ordered
		// label with "5 kg", then "Delivered: 0" and "Invoiced: 0" using the resource labels.
		if(delivered.length()==0)
			deets.add(String.format("%s: %s", myContext.getResources().getString(R.string.delivered), "0"));
		else
			deets.add(String.format("%s: %s", myContext.getResources().getString(R.string.delivered), delivered));
		if(invoiced.length()==0)
			deets.add(String.format("%s: %s", myContext.getResources().getString(R.string.invoiced), "0"));
		else
			deets.add(String.format("%s: %s", myContext.getResources().getString(R.string.invoiced), invoiced));
		if(method.length()!=0)
			deets.add(method);
		if(deets.size()!=0) {
			String narrLine2 = TextUtils.join(", ", deets);
			tv8.setText(narrLine2);
		}
		
		// Only book id "XXXT" shows the book title, and then the checkbox icon is hidden while
		// keeping its space.
		if(!bookId.equals("XXXT"))
			tv6.setVisibility(View.GONE);
		else {
			tv6.setVisibility(View.VISIBLE);
			ivCB.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	// Format to user date settings
	public String formatDate(String dateString) {
		Format androidDefault;
		
		// Expects at least 8 characters in yyyyMMdd order; callers check the length first.
		String y=dateString.substring(0, 4);
		String m=dateString.substring(4, 6);
		String d=dateString.substring(6, 8);
		
		String robotDate=d+"/"+m+"/"+y;
		SimpleDateFormat robotFormatter=new SimpleDateFormat("dd/MM/yyyy");
		
		Date robotDate1 = null;
		try {
			robotDate1=robotFormatter.parse(robotDate);
		} catch (ParseException e) {
		}
		
		// The system short date format, used when no user pattern is saved.
		androidDefault = DateFormat.getDateFormat(myContext.getApplicationContext());
		Format userDate;
		if(null==userDateFormat)
			userDate=androidDefault;
		else
			userDate = userDateFormat;
		
		String date = userDate.format(robotDate1);
		return date;
	}
	
	// Format to month year
	public String formatMonth(String dateString) {
		String y=dateString.substring(0, 4);
		String m=dateString.substring(4, 6);
		
		// Pinned to the first day so the month parses as a full date.
		String robotDate="01"+"/"+m+"/"+y;
		SimpleDateFormat robotFormatter=new SimpleDateFormat("dd/MM/yyyy");
		
		Date robotDate1 = null;
		String myString = dateString;
		try {
			robotDate1=robotFormatter.parse(robotDate);
			// Full month name and four-digit year in the default locale; if parsing fails, the raw
			// input is returned instead.
			SimpleDateFormat monthYear = new SimpleDateFormat("MMMM yyyy");
			myString = monthYear.format(robotDate1);
		} catch (ParseException e) {
		}

		return myString;
	}
	
	public String formatAmount(String inValue, String minorUnit) {
		// A missing or empty amount counts as zero.
		if(null == inValue || inValue.equals(""))
			inValue = "0";
		// A decimal comma is turned into a point so parseDouble accepts it. Non-numeric input still
		// throws NumberFormatException.
		inValue = inValue.replace(",", ".");
		Double outValue = Double.parseDouble(inValue);
		// Outside mode "C" amounts lose their sign, so -12.5 and 12.5 display the same.
		if(!userMode.equals("C"))
			outValue = Math.abs(outValue);
		if(null == minorUnit || minorUnit.equals(""))
			minorUnit = "0";
		// minorUnit becomes the decimal count in the pattern: -12.5 with "2" in mode "P" gives
		// "12.50", and with an empty minorUnit "%.0f" rounds half up to "13"; the decimal
		// separator follows the default locale.
		return String.format("%." + minorUnit + "f", outValue);
	}

}
