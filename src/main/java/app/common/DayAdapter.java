package app.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The month grid of the train search: whole weeks from Sunday to Saturday, so the first and
 * last rows hold days of the months around it. {@link #dayString} holds each cell's date.
 */
public class DayAdapter extends BaseAdapter {

	/** Date "yyyy-MM-dd" of each grid cell, by position. */
	public static List<String> dayString = new ArrayList<>();

	private final Context context;
	private final GregorianCalendar month;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private ArrayList<String> items = new ArrayList<>();
	private View selected;

	public DayAdapter(Context context, GregorianCalendar month) {
		this.context = context;
		this.month = month;
		refreshDays();
	}

	/** Rebuilds the cells for the month the calendar now shows. */
	public void refreshDays() {
		// A new list replaces the old one rather than clearing it, so anyone still holding the
		// previous list keeps the old dates.
		dayString = new ArrayList<>();
		GregorianCalendar day = (GregorianCalendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// Steps back to the Sunday on or before the 1st. SUNDAY is 1, so a month starting on a
		// Wednesday (4) goes back 3 days.
		day.add(Calendar.DATE, -(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		GregorianCalendar end = (GregorianCalendar) month.clone();
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Steps forward to the Saturday on or after the last day. SATURDAY is 7, so a month ending
		// on a Tuesday (3) gains 4 days, and the cell count is always a multiple of 7.
		end.add(Calendar.DATE, Calendar.SATURDAY - end.get(Calendar.DAY_OF_WEEK));
		while (!day.after(end)) {
			dayString.add(format.format(day.getTime()));
			day.add(Calendar.DATE, 1);
		}
	}

	/** Dates "yyyy-MM-dd" to mark in the grid. */
	public void setItems(ArrayList<String> items) {
		this.items = new ArrayList<>(items);
	}

	/**
	 * Only one cell is highlighted at a time: the previous one goes back to transparent. The view
	 * must not be null.
	 */
	public View setSelected(View view) {
		if (selected != null) {
			selected.setBackgroundColor(Color.TRANSPARENT);
		}
		view.setBackgroundColor(Color.rgb(255, 224, 130));
		selected = view;
		return view;
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		String date = dayString.get(position);
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, 16, 0, 16);
		// substring(8) is the day part; parsing drops the leading zero, so "2024-03-05" shows "5".
		cell.setText(String.valueOf(Integer.parseInt(date.substring(8))));
		// The date's month is 1-based and Calendar.MONTH is 0-based, hence the +1.
		boolean inMonth = Integer.parseInt(date.substring(5, 7)) == month.get(Calendar.MONTH) + 1;
		cell.setTextColor(inMonth ? Color.BLACK : Color.LTGRAY);
		cell.setTypeface(null, items.contains(date) ? Typeface.BOLD : Typeface.NORMAL);
		return cell;
	}
}
