/*
 * Lists organizations from ContactDao.queryAllOrgWithCountNoStranger and reports the tapped one to
 * the host activity through OnOrgItemChoosedListener. onAttach casts the activity to that
 * interface; if the activity does not implement it, the exception is only printed and the listener
 * stays null. onCreateTaskLoadData fills orgContactList, and onEndTaskAddView swaps in the list
 * layout, hides the create-group and active sections, and binds argAdapter and the click listener.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.OrgTreeAdapter;
import com.meltano.msc.mobilechinacreator.ui.fragment.BaseContactFragment;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

public class OperateOrgFragment extends BaseContactFragment
{

    private List<Contact> orgContactList;
    private OrgTreeAdapter argAdapter;
    private ListView listview;


    // 回调机构选中事件
    private OnOrgItemChoosedListener onChoosedListener;

    /**
     * 组织机构被选中时调用回调
     * 
     */
    public interface OnOrgItemChoosedListener
    {
        /**
         * 须在调用fragment的activity中实现此方法
         * 
         * @param contact
         *            选择的组织
         */
        public void onOrgChoosedResponse(Contact contact);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Only an activity that implements OnOrgItemChoosedListener receives selections.
            onChoosedListener = (OnOrgItemChoosedListener) activity;
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected Object onCreateTaskLoadData(Object... param)
    {
        try
        {
            // On an SQL error orgContactList keeps its previous value, null on first load.
            this.orgContactList = ContactDao.queryAllOrgWithCountNoStranger();
        } catch (SQLException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected Object onEndTaskAddView(Object res_return_of_load)
    {
        if (getView() == null)
        {
            return null;
        }

        this.convertView = inflater.inflate(R.layout.layout_organization_listview, null);
        ViewGroup pager = (ViewGroup) getView();
        pager.removeAllViews();
        pager.addView(convertView);

        listview = (ListView) convertView.findViewById(R.id.organization_list_view_slidemenu_beack);

        // Both sections of the shared layout are hidden, so only the organization list remains.
        convertView.findViewById(R.id.organization_create_gruop).setVisibility(View.GONE);
        convertView.findViewById(R.id.organization_activie_layout).setVisibility(View.GONE);


        listview.setAdapter(argAdapter);
        listview.setOnItemClickListener(onItemClickAvoidForceListener);

        return null;
    }

    /**
     * ListView中item点击事件
     */
    private AdapterView.OnItemClickListener onItemClickAvoidForceListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
        {
            String oldSelectedOrgId = orgContactList.get(position).ID;
            // position is used directly as an index into orgContactList, so the list order must
            // match what the adapter shows.
            Contact chooseContact = orgContactList.get(position);
            onChoosedListener.onOrgChoosedResponse(chooseContact);
            argAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public boolean onBackPressed()
    {
        return false;
    }


}
