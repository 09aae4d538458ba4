/*
 * Shows a month calendar whose days with schedules are marked, plus a list of the selected day's
 * schedules headed by a fixed "add" row. Day lists come from the asynchronous "queryDaySchedules"
 * call: its callback rebuilds calendarlist and builds the adapter, then posts QUERY_OK so the
 * handler attaches it. Month marks come from GetCalendarsOfMonthTask, which calls the synchronous
 * "queryMonthFeedDays" in the background and marks the days in onPostExecute. The flag field, set
 * in onActivityResult and cleared in onCreate and onNewIntent, decides whether onStart queries a
 * day again.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.CalendarListAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskCalendarActivity extends BaseMSCActivity implements View.OnClickListener {

    private View right_info_btn;
    private View add_schedule;
    private ListView showList;
    private CalendarView calendar;
    private List<List<Calendar>> data;
    private CalendarListAdapter cla;
    private Calendar cal, calList;
    private Map<String, Object> response;
    private Map<String, Object> params;
    private List<Map<String, Object>> list;
    private List<List<Calendar>> calsList = new ArrayList<List<Calendar>>();
    private ArrayList<String> markDay = new ArrayList<String>();
    private Map<String, Object> success;
    private View view;
    private Intent intent;
    private boolean flag;
    private List<Map<String, Object>> calendarlist = new ArrayList<>();
    private Date slectdate;
    private BroadcastReceiver changeStatusReceiver;


    private static final int QUERY_FAILED = 1000;
    private static final int QUERY_OK = 1001;

    /**
     * Created with no Looper while the activity is being constructed, so it handles messages on
     * the main thread. QUERY_OK attaches whatever adapter the latest server callback left in cla,
     * so a callback must assign cla before it sends the message.
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QUERY_FAILED:
                    ToastManager.getInstance(TaskCalendarActivity.this).showToast("查询日程失败");
                    break;
                case QUERY_OK:
                    showList.setVisibility(View.VISIBLE);
                    showList.setAdapter(cla);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_task_calendar);
        StatusBarUtil.setStatuBar(this);
        initView();
        initEvent();
        // Registered here and paired with the unregister in onDestroy.
        IntentFilter theFilter = new IntentFilter("DELETE_TASK_BROADCAST");
        registerReceiver(deleteTaskReceicer, theFilter);
        // Starting with flag false makes the first onStart load a day's schedules.
        flag = false;
    }

    /**
     * recreate() destroys this instance and builds a new one, whose onCreate registers its own
     * receiver. The catch in onDestroy covers this receiver having already been removed here.
     */
    BroadcastReceiver deleteTaskReceicer = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TaskCalendarActivity.this.unregisterReceiver(this);
            TaskCalendarActivity.this.recreate();

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The intent is read again on every start, so an intent stored by onNewIntent is used.
        // Once onActivityResult sets flag to true, later starts skip the query until onNewIntent
        // clears it.
        intent = getIntent();
        if (!flag) {
            if (intent.getSerializableExtra("time") == null) {
                QuerySchedule(new Date());
            } else {
                QuerySchedule((Date) intent.getSerializableExtra("time"));
            }
        }

    }

    /**
     * 初始化UI
     */
    private void initView() {
        // A status-change broadcast reruns initEvent, which rewires both calendar listeners and
        // reloads the marks for the current month.
        IntentFilter intentFilter = new IntentFilter("CHNAGE_CALENAAR_STATUS_BROADCASE");
        registerReceiver(changeStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && intent.getAction().equals("CHNAGE_CALENAAR_STATUS_BROADCASE")) {
                    initEvent();
                }
            }
        }, intentFilter);

        TextView titleTextview = (TextView) findViewById(R.id.common_title_view);
        titleTextview.setText("日程安排");
        this.right_info_btn = WindowTitleUtil.getRightLayout(this, 0);
        View localView = WindowTitleUtil.getLeftBackLayout(this);
        localView.setVisibility(View.VISIBLE);
        localView.setOnClickListener(this);
        calendar = (CalendarView) findViewById(R.id.calendar);
        add_schedule = findViewById(R.id.add_schedule);
        showList = (ListView) findViewById(R.id.calendar_list);
        add_schedule.setOnClickListener(this);
        // calList is one Calendar shared by onDateSelected and QuerySchedule to split a date into
        // fields. It has to exist before onStart runs its first query.
        calList = Calendar.getInstance();
        right_info_btn.setOnClickListener(this);
        showList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is always the placeholder map that each rebuild puts first, so tapping it
                // opens the create screen for the selected date with request code 666. Every other
                // row is a server map, and each key read below must be non-null or toString
                // throws.
                if (position == 0) {
                    Intent intent = new Intent(TaskCalendarActivity.this, CreateScheduleActivity.class);
                    intent.putExtra("date", slectdate);
                    startActivityForResult(intent, 666);
                } else {
                    Map<String, Object> map =
                            (Map<String, Object>) parent.getItemAtPosition(position);
                    Intent intent = new Intent(TaskCalendarActivity.this, ActionDetailActivity.class);
                    intent.putExtra("title", map.get("scheduleName").toString());
                    intent.putExtra("starttime", map.get("startTime").toString());
                    intent.putExtra("endtime", map.get("endTime").toString());
                    intent.putExtra("remind", map.get("earlyRemind").toString());
                    intent.putExtra("id", map.get("scheduleId").toString());
                    intent.putExtra("wholeday", map.get("isWholeDay").toString());
                    intent.putExtra("userIds", (Serializable) map.get("userIds"));
                    intent.putExtra("creatorId", map.get("publishUserId").toString());
                    startActivity(intent);

                }

            }
        });
        //记录当前日期
        slectdate = new Date();
        // The placeholder is already usable here because field initializers run when the activity
        // is constructed, before onCreate.
        map.put("scheduleName", "点击添加日程");
    }

    /**
     * One placeholder row, shared by every rebuild of calendarlist, with only scheduleName set.
     */
    Map map = new HashMap<String, Object>();

    /**
     * 初始化事件
     */
    private void initEvent() {
        //选中后在listview显示当天的日程
        calendar.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date data) {
                params = new HashMap<String, Object>();
                //参数时间处理
                calList.setTime(data);
                String day = calList.get(Calendar.DAY_OF_MONTH) + "";
                // MONTH is zero-based, and the int sum is taken before the string is joined on.
                // Month index 2 gives "3" and then "03", and day 5 gives "05", so the key is the
                // year followed by "0305".
                String month = calList.get(Calendar.MONTH) + 1 + "";
                if (Integer.valueOf(day) < 10) {
                    day = "0" + day;
                }
                if (Integer.valueOf(month) < 10) {
                    month = "0" + month;
                }

                params.put("day", calList.get(Calendar.YEAR) + month + day);
                //请求数据
                ServerEngine.serverCall("queryDaySchedules", params, new ServerCallback() {

                    @Override
                    public boolean serverCallback(String methodname, Map<String, Object> response, boolean success, int errorcode,
                                                  String errormessage, Map<String, Object> reservedMap) {
                        // On failure or a null response nothing changes and the old list stays on
                        // screen. On success the list is cleared, the placeholder goes first and
                        // the server's "schedules" follow, so the row positions match the
                        // item-click handler.
                        if (success && response != null) {
                            calendarlist.clear();
                            calendarlist.add(map);
                            list = (List<Map<String, Object>>) response.get("schedules");
                            calendarlist.addAll(list);
                            cla = new CalendarListAdapter(calendarlist, TaskCalendarActivity.this);
                            handle.sendEmptyMessage(QUERY_OK);
                        }
                        return false;
                    }
                });
                // Set as soon as the request is sent rather than in the callback, so row 0 uses
                // the new date even before the list refreshes.
                slectdate = data;
            }


            @Override
            public void onDateUnselected(Date data) {

            }
        });

        //改变月份后重新查询该月的日程安排
        calendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {
            @Override
            public void onChangedToPreMonth(Date data) {
                // Both month directions load marks the same way, keyed by the date the calendar
                // reports for the new month.
                cal = Calendar.getInstance();
                cal.setTime(data);
                new GetCalendarsOfMonthTask(data).execute();

            }

            @Override
            public void onChangedToNextMonth(Date data) {
                cal = Calendar.getInstance();
                cal.setTime(data);
                new GetCalendarsOfMonthTask(data).execute();
            }
        });

        // Always loads the current month, including when the status broadcast reruns this method.
        cal = Calendar.getInstance();
        new GetCalendarsOfMonthTask(cal.getTime()).execute();

    }


    /**
     * 加载该月有日程安排的日期
     */
    private List<List<Calendar>> getCalendarsOfMonth(String year, String month) {

        //加载日程安排
        if (Integer.valueOf(month) < 10) {
            month = "0" + month;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // The key is the four-digit year plus a two-digit month, so month "3" becomes "03".
        params.put("month", year + month);
        // Reached only from doInBackground, so this synchronous call runs on a worker thread.
        response = ServerEngine.serverCallSync("queryMonthFeedDays", params);
        success = null;
        // The response is read as a "head" map whose "success" must equal the string "true", and a
        // "data" map that holds the "days" list.
        if (response != null && response.get("head") != null) {
            success = (Map<String, Object>) response.get("head");
        }
        if (success != null && success.get("success").equals("true")) {
            markDay = (ArrayList<String>) ((Map<String, Object>) response.get("data")).get("days");
            data = new ArrayList<List<Calendar>>();
            int _year = Integer.parseInt(year);
            // The padded month goes back to zero-based for Calendar, so "03" becomes 2. Each day
            // string becomes a Calendar at midnight of that day.
            int _month = Integer.parseInt(month) - 1;
            int _day = 0;
            List<Calendar> date = new ArrayList<Calendar>();

            for (int i = 0; i < markDay.size(); i++) {
                _day = Integer.valueOf(markDay.get(i));
                Calendar cal = Calendar.getInstance();
                cal.set(_year, _month, _day, 0, 0, 0);
                date.add(cal);
            }
            // data ends up holding two lists built from the same days. onPostExecute requires more
            // than one list and marks with the first.
            data.add(date);
            date = new ArrayList<Calendar>();
            for (int i = 0; i < markDay.size(); i++) {
                _day = Integer.valueOf(markDay.get(i));
                Calendar cal = Calendar.getInstance();
                cal.set(_year, _month, _day, 0, 0, 0);
                date.add(cal);
            }
            data.add(date);
        }
        // If the head is missing or not "true", data keeps what an earlier successful call stored,
        // or null before any success.
        return data;
    }

    @Override
    public void onClick(View v) {
        // Only the right title button passes the selected date and request code 666, so only its
        // result leads to a requery through onActivityResult. The add_schedule launch returns no
        // result.
        switch (v.getId()) {
            case R.id.common_top_left_layout:
                finish();
                break;
            case R.id.lin_common_right_function:
                Intent intent = new Intent(this, CreateScheduleActivity.class);
                intent.putExtra("date", slectdate);
                startActivityForResult(intent, 666);
                break;
            case R.id.add_schedule:
                startActivity(new Intent(this, CreateScheduleActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Same day query as onDateSelected, but slectdate is left unchanged. It is called from onStart
     * with the intent's "time" or today, and from onActivityResult with the returned "time".
     */
    public void QuerySchedule(Date data) {
        params = new HashMap<String, Object>();
        //参数时间处理
        calList.setTime(data);
        String day = calList.get(Calendar.DAY_OF_MONTH) + "";
        String month = calList.get(Calendar.MONTH) + 1 + "";
        if (Integer.valueOf(day) < 10) {
            day = "0" + day;
        }
        if (Integer.valueOf(month) < 10) {
            month = "0" + month;
        }

        params.put("day", calList.get(Calendar.YEAR) + month + day);
        //请求数据
        ServerEngine.serverCall("queryDaySchedules", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String methodname, Map<String, Object> response, boolean success, int errorcode,
                                          String errormessage, Map<String, Object> reservedMap) {
                if (success && response != null) {
                    calendarlist.clear();
                    calendarlist.add(map);
                    list = (List<Map<String, Object>>) response.get("schedules");
                    calendarlist.addAll(list);
                    cla = new CalendarListAdapter(calendarlist, TaskCalendarActivity.this);
                    handle.sendEmptyMessage(QUERY_OK);
                }
                return false;
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets the next onStart read the new "time" extra, and clearing flag lets that
        // start run its query.
        setIntent(intent);
        flag = false;
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(deleteTaskReceicer);
        } catch (IllegalArgumentException e) {
            // Already unregistered in onReceive.
        }
        // Registered in initView during onCreate, so it is always registered by the time the
        // activity is destroyed.
        unregisterReceiver(changeStatusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both create-screen launches that expect a result use 666. On RESULT_OK the returned
        // "time" is queried and flag stops the next onStart from querying again.
        if (requestCode == 666) {
            if (resultCode == RESULT_OK) {
                QuerySchedule((Date) data.getSerializableExtra("time"));
                flag = true;
            }
        }
    }

    /**
     * Loads the marked days of the month that dateOfMonth falls in. doInBackground runs the
     * synchronous fetch off the main thread, and onPostExecute applies the marks on the main
     * thread.
     */
    class GetCalendarsOfMonthTask extends AsyncTask<Object, Object, String> {
        Date dateOfMonth;
        List<List<Calendar>> calsOfMonth;

        public GetCalendarsOfMonthTask(Date dateOfMonth) {
            super();
            this.dateOfMonth = dateOfMonth;
        }

        @Override
        protected String doInBackground(Object... params) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateOfMonth);
            // The month is sent one-based, matching the padding done in getCalendarsOfMonth. The
            // result is also kept in calsList.
            calsOfMonth = getCalendarsOfMonth(cal.get(Calendar.YEAR) + "", cal.get(Calendar.MONTH) + 1 + "");
            calsList = calsOfMonth;
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips marking while no successful response has been stored. The zero-based MONTH
            // from dateOfMonth is passed straight through.
            if (calsOfMonth != null && calsOfMonth.size() > 1) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateOfMonth);
                calendar.markDatesOfMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), true, true, calsOfMonth.get(0));
            }
        }

    }
}
