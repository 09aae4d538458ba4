/*
 * Lets the user tick any number of options from a list passed in as "options", and returns that
 * list when "确定" is pressed. A tap toggles the selected flag on the Option the adapter gives for
 * that row, then redraws. Leaving by the title-bar back arrow or the system back key returns
 * result code 1 with no data, while confirming returns 10003 with the list in the "options" extra.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.entity.Option;
import com.meltano.msc.mobilechinacreator.ui.adapter.MultiSelectAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.ArrayList;

/**
 * 多选框返回功能
 */
public class MultiSelectActivity extends BaseMSCActivity {

    private ListView lvOptions;
    /**
     * Option list from the caller's extras, also passed to the adapter. It stays null if the
     * intent has no extras.
     */
    ArrayList<Option> options;
    private MultiSelectAdapter multiSelectAdapter;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select);
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initData() {
        if (getIntent().getExtras() != null) {
            options = (ArrayList<Option>) getIntent().getExtras().get("options");
        }
        title = getIntent().getStringExtra("title");
    }

    public void initView() {
        TextView textView = (TextView) findViewById(R.id.common_title_view);
        textView.setText(title);
        // Makes the title bar's left area visible before a click listener is attached to the back
        // layout.
        View commonBackReturn = findViewById(R.id.common_top_left_layout);
        commonBackReturn.setVisibility(View.VISIBLE);
        WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1 with no intent means cancel, the same as onBackPressed.
                MultiSelectActivity.this.setResult(1);

                finish();
            }
        });
        lvOptions = (ListView) findViewById(R.id.lv_options);
        multiSelectAdapter = new MultiSelectAdapter(this, getImageFetcherInstance(this), options);

        lvOptions.setAdapter(multiSelectAdapter);
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Option option = (Option) parent.getItemAtPosition(position);
                // Toggles the flag, so a second tap on the same row clears it again.
                option.setSelected(!option.isSelected());
                multiSelectAdapter.notifyDataSetChanged();
            }
        });
        View tv = WindowTitleUtil.getRightLayout(this, "确定");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("options", options);
                intent.putExtras(bundle);
                // Code 10003 tells the caller that the confirmed list is in the "options" extra.
                MultiSelectActivity.this.setResult(10003, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives code 1.
        setResult(1);
        super.onBackPressed();
    }
}
