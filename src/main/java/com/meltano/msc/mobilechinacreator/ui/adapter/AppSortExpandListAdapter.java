/*
 * Groups every stored app that has a non-empty appType into four fixed categories for an
 * expandable list. Construction calls setDataList, which loads apps from PublicAccountDao, keeps
 * those with an appType, and calls packageData to build one AppSets per category that has at least
 * one match. groupList and ChildAppSetsList are filled together, so one group index finds both the
 * title and the children. Child rows show name, description and the debug and official markers.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * @Description 应用目录ExpendLIstViewAdapter
 * */
public class AppSortExpandListAdapter extends BaseExpandableListAdapter
{
	private LayoutInflater inflater = null;// 执行控件的填充过程
	private Contact currentSelectOrg = null;
	/**
	 * Children per group, index-aligned with groupList.
	 */
	private List<AppSets> ChildAppSetsList;
	private List<PublicAccount> sortApps;
	private List<PublicAccount> allApps;
	/**
	 * Category codes searched in order. Each code has a title in judgeName.
	 */
	private List<String> dictList = new ArrayList<String>();
	private List<String> groupList = new ArrayList<String>();
	private BitmapUtils imageFetcher;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param imageFetcher
	 */
	public AppSortExpandListAdapter(Context context, BitmapUtils imageFetcher)
	{
		this.imageFetcher = imageFetcher;
		inflater = LayoutInflater.from(context);
		setDataList();
	}

	/**
	 * A failed database read gives an empty list, so the adapter shows no groups instead of
	 * failing.
	 */
	public void setDataList()
	{
		try
		{
			allApps = PublicAccountDao.getAllPublicAccount();// 获取全部应用
		} catch(SQLException e)
		{
			e.printStackTrace();
			allApps = new ArrayList<PublicAccount>();
		}
		sortApps = new ArrayList<PublicAccount>();
		sortApps.clear();
		// Only apps with a non-empty appType are kept, which also lets packageData call contains
		// on appType without a null check.
		for(PublicAccount account : allApps)
		{
			if(!StringUtil.isEmpty(account.appType))
				sortApps.add(account);
		}
		dictList.add("61");
		dictList.add("62");
		dictList.add("63");
		dictList.add("64");
		packageData();
	}

	/**
	 * Maps a category code to its group title. Only the four codes in dictList are handled, and
	 * each adds exactly one title, which keeps groupList aligned with ChildAppSetsList.
	 */
	public void judgeName(String name)
	{
		if(name.equals("61")){
			groupList.add("娱乐");
		}
		if(name.equals("62")){
			groupList.add("新闻");
		}
		if(name.equals("63")){
			groupList.add("信息");
		}
		if(name.equals("64")){
			groupList.add("学校");
		}
	}

	/**
	 * For each code, collects every app whose appType contains it, then adds a title and an
	 * AppSets only when the collection is not empty.
	 */
	public void packageData()
	{
		ChildAppSetsList = new ArrayList<AppSets>();
		for(String appName : dictList)
		{
			List<PublicAccount> list = new ArrayList<PublicAccount>();
			for(PublicAccount app : sortApps)
			{
				// A substring match: an appType of "61,63" puts the app in both the 娱乐 and the 信息
				// groups.
				if(app.appType.contains(appName))
				{
					list.add(app);
				}
			}
			// 如果获得的数据是空的，就不放进去。
			if(!isObjEmpty(list))
			{
				// Adding the title and the children in the same step keeps the indexes in step, so
				// a skipped empty category drops out of both lists.
				judgeName(appName);
				AppSets appSets = new AppSets(list);
				ChildAppSetsList.add(appSets);
			}
		}
	}

	/**
	 * Treats null, the strings "" and "0", Boolean false, and empty collections or maps as empty.
	 * Everything else counts as not empty.
	 */
	public boolean isObjEmpty(Object obj)
	{
		{
			if(obj == null)
				return true;
			if((obj instanceof String) && (obj.equals("") || obj.equals("0")))
				return true;
			if((obj instanceof Boolean) && !((Boolean) obj).booleanValue())
				return true;
			if((obj instanceof Collection<?>) && ((Collection<?>) obj).isEmpty())
				return true;
			if((obj instanceof Map<?, ?>) && ((Map<?, ?>) obj).isEmpty())
				return true;
			return false;
		}
	}

	/*
	 * 大组件要显示的文本数据 (non-Javadoc)
	 * @see
	 * android.widget.BaseExpandableListAdapter#getGroup(int)
	 */
	@Override
	public Object getGroup(int groupPosition)
	{
		return groupList.get(groupPosition);
	}

	/*
	 * 每个大组件下小文本的数组--》 (non-Javadoc)
	 * @see
	 * android.widget.BaseExpandableListAdapter#getChild(int, int)
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Looks up the group's AppSets, then the app at the given index within it.
		return ChildAppSetsList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	// 总的大组件的数量
	@Override
	public int getGroupCount()
	{
		// The group count comes from the titles, which match ChildAppSetsList one for one.
		return groupList == null ? 0 : groupList.size();
	}

	/*
	 * 每个大组件下的Children的数量
	 * @see
	 * android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return ChildAppSetsList.get(groupPosition).size();
	}

	/*
	 * 每个大组件下View的显示效果
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
	 * android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Group headers reuse the contact list layout and fill only its treetext field.
		if(convertView == null)
			convertView = inflater.inflate(R.layout.layout_contact_list, null);
		TextView textView = (TextView) convertView.findViewById(R.id.treetext);
		textView.setText(groupList.get(groupPosition));
		return convertView;

	}

	// 每个小组件下View的显示效果
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.ltem_list_noapp, null);
		}
		TextView appName = (TextView) convertView.findViewById(R.id.app_text);
		ImageView appPic = (ImageView) convertView.findViewById(R.id.app_pic);
		TextView app_info = (TextView) convertView.findViewById(R.id.app_info_text);
		TextView app_office_type = (TextView) convertView.findViewById(R.id.app_office_type);
		TextView app_debug = (TextView) convertView.findViewById(R.id.app_debug_mode);
		// Fills the text fields and the debug and official markers. A marker shows only when its
		// value is exactly "1".
		appName.setText(ChildAppSetsList.get(groupPosition).get(childPosition).appName);
		app_info.setText(ChildAppSetsList.get(groupPosition).get(childPosition).funcDesc);
		app_debug.setVisibility(
				"1".equals(ChildAppSetsList.get(groupPosition).get(childPosition).getValue("debugMode")) ? View.VISIBLE : View.GONE);
		app_office_type.setVisibility(
				"1".equals(ChildAppSetsList.get(groupPosition).get(childPosition).getValue("isOfficial")) ? View.VISIBLE : View.GONE);
		
		return convertView;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * Wraps one category's app list so children can be read by index and counted.
	 */
	class AppSets
	{
		public List<PublicAccount> publicAccount;

		public AppSets(List<PublicAccount> publicAccount)
		{
			this.publicAccount = publicAccount;
		}

		public PublicAccount get(int childPosition)
		{
			return publicAccount.get(childPosition);
		}

		public int size()
		{
			return publicAccount.size();
		}
	}

	// 当一个大组被点击的时候获取大组的状态的方法
	public void onGroupExpanded(int groupPosition)
	{
		super.onGroupExpanded(groupPosition);
	}

	// 当一个大组被收缩的时候获取大组的状态的方法
	public void onGroupCollapsed(int groupPosition)
	{
		super.onGroupCollapsed(groupPosition);
	}
}
