/*
 * Shows a list of app categories, each with up to four app icons and a count, and opens that
 * category's app list when an item is tapped. Categories come from DictDataAccountDao and apps
 * from PublicAccountDao. onCreateView inflates the layout, and initViews joins the two lists
 * before handing the categories to DictDataViewAdapter.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.SortAppActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.DictDataViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.uitls.AppUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppSortFragment extends BaseMSCFragment {

	/**
	 * Shared by the adapter and the click listener, which looks categories up by list position.
	 */
	List<DictDataAccount> appTypes = new ArrayList<DictDataAccount>();
	private DictDataViewAdapter type_adapter;

	/**
	 * 初始化视图
	 */
	@Override
	protected Object onEndTaskAddView(Object obj) {
		convertView = inflater.inflate(
				R.layout.fragment_sort_app, null);
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		convertView = inflater.inflate(
				R.layout.fragment_sort_app, null);
		initViews();
		return convertView;
	}

	private void initViews() {
		ListView list = (ListView) convertView.findViewById(R.id.app_type_list);
		try {
			// If either query throws, the loop is skipped and appTypes keeps what it held. The
			// list may then show no categories, or categories without icons.
			appTypes = DictDataAccountDao.queryDictDataAccount("6");
			List<PublicAccount> apps = PublicAccountDao.getAllPublicAccount();
			for (DictDataAccount typeInfo : appTypes) {
				for (PublicAccount app : apps) {
					// This check runs before each add, so a category collects at most four icons,
					// taken from the first matching apps in query order.
					if (typeInfo.getIcons().size() >= 4) {
						break;
					}
					// The surrounding commas make a name match only as a whole list entry. For
					// example, "news,tools" becomes ",news,tools,", which contains ",tools," but not
					// ",tool," or ",ols,".
					if (("," + app.getAppType() + ",").indexOf("," + typeInfo
							.getDictdataName() + ",") != -1) {
						typeInfo.getIcons().add(app.getHeadImg());
					}
				}
				// The field other stores, as a string, how many entries AppUtil.calculation
				// returns for the category name.
				typeInfo.other = String.valueOf(AppUtil.calculation(
						typeInfo.getDictdataName()).size());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		list.setAdapter(type_adapter = new DictDataViewAdapter(appTypes,
				getActivity(), getImageFetcherInstance(getActivity())));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The extras carry the tapped category's name and value to SortAppActivity.
				intent.putExtra("typeName", appTypes.get(position).dictdataName);
				intent.putExtra("typeValue", appTypes.get(position).dictdataValue);
				intent.setClass(getActivity(), SortAppActivity.class);
				startActivity(intent);
			}

		});

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	protected Object onCreateTaskLoadData(Object... arg0) {
		return null;
	}

}
