/*
 * Builds all its views in the constructor: a header with previous/next arrows and a title, a
 * weekday row starting on Sunday, and a grid of 42 day cells. month holds the first day of the
 * shown month, and selected holds the chosen day or null. refresh redraws every cell from month,
 * selected, marks and today. Clicks change month or selected, redraw, then notify the listeners;
 * markDatesOfMonth adds marks from outside.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日历控件：按月显示日期，可前后翻月、点选日期，并标记有日程的日期
 */
public class CalendarView extends LinearLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    public interface OnMonthChangedListener {
        void onChangedToPreMonth(Date date);

        void onChangedToNextMonth(Date date);
    }

    private static final String[] WEEKS = {"日", "一", "二", "三", "四", "五", "六"};
    private Calendar month = Calendar.getInstance();// 当前显示月份的1号
    /**
     * selected starts as now, so today is highlighted until another day is clicked, or until today
     * is clicked again to clear it.
     */
    private Calendar selected = Calendar.getInstance();
    /**
     * Marks are whole Calendars matched by year and day of year, so their time of day does not
     * matter; duplicates are kept.
     */
    private List<Calendar> marks = new ArrayList<Calendar>();
    private TextView title;
    /**
     * 42 cells fit any month: at most 6 leading blanks plus 31 days is 37, which fits in six
     * weeks.
     */
    private TextView[] cells = new TextView[42];
    private OnDateSelectedListener onDateSelectedListener;
    private OnMonthChangedListener onMonthChangedListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Pinning month to day 1 lets refresh read the weekday of the month's first day straight
        // from it.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // 40dp converted to pixels; every row uses this height.
        int h = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout head = row(h);
        TextView pre = cell(head, "<");
        title = cell(head, "");
        // The title takes weight 5 against the arrows' 1 each, so it fills 5/7 of the header.
        title.setLayoutParams(new LayoutParams(0, h, 5));
        TextView next = cell(head, ">");
        pre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add rolls the year, so January 2024 minus one month is December 2023;
                // day 1 stays valid in every month.
                month.add(Calendar.MONTH, -1);
                refresh();
                if (onMonthChangedListener != null) {
                    // The listener gets day 1 of the new month, after the grid already shows that
                    // month.
                    onMonthChangedListener.onChangedToPreMonth(month.getTime());
                }
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                refresh();
                if (onMonthChangedListener != null) {
                    onMonthChangedListener.onChangedToNextMonth(month.getTime());
                }
            }
        });

        LinearLayout week = row(h);
        for (String w : WEEKS) {
            cell(week, w).setTextColor(Color.GRAY);
        }
        LinearLayout line = null;
        for (int i = 0; i < cells.length; i++) {
            // Every seventh cell starts a new row, giving six week rows.
            if (i % 7 == 0) {
                line = row(h);
            }
            cells[i] = cell(line, "");
            cells[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the cell's day as set by refresh, or null for a blank cell
                    // outside the month, which ignores clicks.
                    Calendar day = (Calendar) v.getTag();
                    if (day == null) {
                        return;
                    }
                    // Clicking the selected day again clears the selection and reports
                    // onDateUnselected; any other day replaces the selection.
                    if (selected != null && isSameDay(selected, day)) {
                        selected = null;
                        refresh();
                        if (onDateSelectedListener != null) {
                            onDateSelectedListener.onDateUnselected(day.getTime());
                        }
                    } else {
                        // selected keeps this cell's Calendar; the next refresh tags the cell with
                        // a fresh clone, so this one is not changed.
                        selected = day;
                        refresh();
                        if (onDateSelectedListener != null) {
                            onDateSelectedListener.onDateSelected(day.getTime());
                        }
                    }
                }
            });
        }
        refresh();
    }

    private LinearLayout row(int h) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, h));
        return row;
    }

    private TextView cell(LinearLayout row, String text) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        tv.setText(text);
        row.addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return tv;
    }

    private boolean isSameDay(Calendar a, Calendar b) {
        // Comparing year and day of year ignores the time of day; for example, 1 March 10:00 and 1
        // March 23:00 of one year match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private void refresh() {
        title.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
        Calendar today = Calendar.getInstance();
        // The column of day 1 runs from 0 for Sunday to 6 for Saturday; for a month starting on
        // Wednesday it is 3, so cells 0–2 stay blank and cell 3 shows 1.
        int first = month.get(Calendar.DAY_OF_WEEK) - 1;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < cells.length; i++) {
            TextView tv = cells[i];
            // d is the day number of cell i; with first 3, cell 33 is day 31.
            int d = i - first + 1;
            if (d < 1 || d > days) {
                // Blank cells lose their tag and background, so a day left from the last month
                // drawn is neither clickable nor highlighted.
                tv.setTag(null);
                tv.setText("");
                tv.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            // The clone keeps month's year, month and time; only the day changes.
            Calendar day = (Calendar) month.clone();
            day.set(Calendar.DAY_OF_MONTH, d);
            tv.setTag(day);
            boolean marked = false;
            for (Calendar c : marks) {
                marked |= isSameDay(c, day);
            }
            // A marked day shows a dot on a second line under its number.
            tv.setText(marked ? d + "\n•" : String.valueOf(d));
            // The selected style wins over today's; today, when not selected, only gets blue text.
            if (selected != null && isSameDay(selected, day)) {
                tv.setBackgroundColor(Color.parseColor("#2B7CD3"));
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(isSameDay(today, day) ? Color.parseColor("#2B7CD3") : Color.BLACK);
            }
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener onDateSelectedListener) {
        this.onDateSelectedListener = onDateSelectedListener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener onMonthChangedListener) {
        this.onMonthChangedListener = onMonthChangedListener;
    }

    /**
     * 标记某月中有日程的日期；clear 为 true 时先清除该月原有的标记，refresh 为 true 时立即重绘
     */
    public void markDatesOfMonth(int year, int month, boolean clear, boolean refresh, List<Calendar> days) {
        if (clear) {
            // The loop runs backwards, so removing an index does not skip the element after it.
            for (int i = marks.size() - 1; i >= 0; i--) {
                // The month parameter hides the field and is compared with Calendar.MONTH, so it
                // is 0-based: March is 2.
                if (marks.get(i).get(Calendar.YEAR) == year && marks.get(i).get(Calendar.MONTH) == month) {
                    marks.remove(i);
                }
            }
        }
        // days are added without checking that they fall in the given month or are already marked.
        marks.addAll(days);
        // With refresh false, the new marks appear on the next redraw, such as after a click or a
        // month change.
        if (refresh) {
            refresh();
        }
    }
}
