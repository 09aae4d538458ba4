/*
 * Shows a list of schedule entries held as maps with scheduleName, startTime, endTime and
 * isWholeDay keys, with times in yyyyMMddHHmm form. Row 0 is styled as a header, with gray press
 * colors and a hidden time line. Each other row first checks whether start and end fall on the
 * same day through judgeIsSameDay, which stores its result in the shared flag field. formatTime
 * then builds the row's time text from that flag. Backgrounds come from getPressStateDrawable, so
 * rows change color while pressed.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarListAdapter extends BaseAdapter {
	private List<Map<String, Object>> list;
	private Context con;

	public CalendarListAdapter(List<Map<String, Object>> list, Context con) {
		this.list = list;
		this.con = con;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder;
		if (convertView == null) {
			viewholder = new Viewholder();
			convertView = View.inflate(con, R.layout.item_calenadar_list, null);
			viewholder.tv1 = (TextView) convertView
					.findViewById(R.id.calendar_title);
			viewholder.tv2 = (TextView) convertView
					.findViewById(R.id.calendar_time);
			convertView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}
		viewholder.tv1.setText((String) list.get(position).get("scheduleName"));
		// The first row is drawn as a header; its time view is made invisible rather than gone, so
		// it still takes up its space in the layout.
		if (position == 0) {
			viewholder.tv2.setVisibility(View.INVISIBLE);
			convertView.setBackgroundDrawable(getPressStateDrawable(
					R.color.common_gray, R.color.common_gray1));
		} else {
			convertView.setBackgroundDrawable(getPressStateDrawable(
					R.color.white, R.color.common_item_selected));
			String startTime = list.get(position).get("startTime").toString();
			String endTime = list.get(position).get("endTime").toString();
			viewholder.tv2.setVisibility(View.VISIBLE);
			try {
				flag = judgeIsSameDay(startTime, endTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A whole-day entry that stays within one day shows only the whole-day label, and one
			// spanning days shows its start and end dates. Other entries show start and end times
			// and include the date only when the days differ.
			if (list.get(position).get("isWholeDay").equals("1")) {
				if (flag) {
					viewholder.tv2.setText(formatTime(startTime, true, flag));
				} else {
					viewholder.tv2.setText(formatTime(startTime, true, flag)
							+ "-" + formatTime(endTime, true, flag));
				}
			} else {
				viewholder.tv2.setText(formatTime(startTime, false, flag) + "-"
						+ formatTime(endTime, false, flag));
			}
		}
		return convertView;
	}

	/**
	 * Scratch state for judgeIsSameDay; flag carries its result from the call in getView to the
	 * formatTime calls that follow.
	 */
	private int t1;
	private int t2;
	private Date date1;
	private Date date2;
	private boolean flag;

	/**
	 * The year and DAY_OF_YEAR are compared, so only the same date in the same year counts as the
	 * same day. Example: "202403051200" and "202403052330" both give day 65 of 2024, so the result
	 * is true.
	 */
	public boolean judgeIsSameDay(String startTime, String endTime)
			throws ParseException {

		Calendar cal1 = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		try {
			date1 = formatter.parse(startTime);
			cal1.setTime(date1);
			// Day of year never exceeds 366, so multiplying the year by 1000 gives each year and
			// day pair its own number; day 65 of 2024 becomes 2024065.
			t1 = cal1.get(Calendar.YEAR) * 1000 + cal1.get(Calendar.DAY_OF_YEAR);
			date2 = null;
			date2 = formatter.parse(endTime);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		cal1.setTime(date2);
		t2 = cal1.get(Calendar.YEAR) * 1000 + cal1.get(Calendar.DAY_OF_YEAR);
		return t1 == t2;
	}

	private Drawable getPressStateDrawable(int normalColorId,
			int pressedColorId) {
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state must be added before the empty state set, because StateListDrawable
		// uses the first entry that matches and an empty set matches every state.
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(con.getResources().getColor(pressedColorId)));
		drawable.addState(new int[] {}, new ColorDrawable(con.getResources()
				.getColor(normalColorId)));
		return drawable;
	}

	class Viewholder {
		public TextView tv1;
		public TextView tv2;
	}

	/**
	 * Formats a "yyyyMMddHHmm" time string for display.
	 * 
	 * @param dateString
	 *            time string of a schedule entry
	 * @param isWHole
	 *            whether the entry lasts the whole day
	 * @param isSame
	 *            whether start and end fall on the same day
	 * @return
	 */
	public String formatTime(String dateString, boolean isWHole, boolean isSame) {
		// Slices fixed positions of the yyyyMMddHHmm string, so the string needs at least 12
		// characters. With "202403051430", a whole-day entry on one day returns the fixed label,
		// and a whole-day entry across days returns 03 and 05, each with its suffix. A timed entry
		// on one day returns 14:30 plus a suffix, and a timed entry across days returns the month,
		// the day and 14:30.
		if (isWHole) {
			return isSame ? "\u5168\u5929" : dateString.substring(4, 6) + "\u6708"
					+ dateString.substring(6, 8) + "\u65e5";
		} else {
			return isSame ? dateString.substring(8, 10) + ":"
					+ dateString.substring(10, 12) + "\u5206"
					: dateString.substring(4, 6) + "\u6708"
							+ dateString.substring(6, 8) + "\u65e5"
							+ dateString.substring(8, 10) + ":"
							+ dateString.substring(10, 12) + "\u5206";
		}

	}
}
