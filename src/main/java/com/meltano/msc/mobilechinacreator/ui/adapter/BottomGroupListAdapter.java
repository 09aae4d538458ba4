/*
 * Lists Contact entries in horizontal list rows, showing each one's name with either a composite
 * of several head images or a single loaded head image. getView inflates item_horizontal_listview
 * only when no recycled view is offered and caches the child views in a ViewHolder stored as the
 * view's tag. Data starts as an empty list and is replaced wholesale by setDatalist.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.List;

public class BottomGroupListAdapter extends BaseAdapter {

	private BitmapUtils imageFetcher;
	private Context mContext;
	private LayoutInflater inflater = null;
	/**
	 * Starts empty so getCount returns 0 before setDatalist is called.
	 */
	protected List<Contact> list = new ArrayList<>();

	public BottomGroupListAdapter(Context context, BitmapUtils imageFetcher) {
		this.imageFetcher = imageFetcher;
		this.mContext = context;
		inflater = LayoutInflater.from(context);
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

	public void setDatalist(List<Contact> list) {
		this.list = list;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolder holder;
		Contact contact = (Contact) getItem(position);
		if (view == null) {
			view = inflater.inflate(R.layout.item_horizontal_listview, null);
			holder = new ViewHolder();
			holder.icview = (IconsView)view.findViewById(R.id.view_icons);
			holder.groupname = (TextView) view.findViewById(R.id.tv_user_name);
			holder.headimg = (ImageView) view
					.findViewById(R.id.iv_bottom_headimg);
			// Storing the holder as the tag lets later binds of this recycled view skip the
			// findViewById lookups.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Non-empty headImages selects the IconsView; otherwise HEAD_IMG goes to the image loader.
		// Both branches set both visibilities because a recycled view may still be showing the
		// other mode.
		if(contact.headImages!=null && contact.headImages.length()>0){
			holder.headimg.setVisibility(View.GONE);
			holder.icview.setVisibility(View.VISIBLE);
			holder.icview.setImageIcons(contact.headImages);
		}
		else{
			holder.headimg.setVisibility(View.VISIBLE);
			holder.icview.setVisibility(View.GONE);
			imageFetcher.loadImage(mContext, contact.HEAD_IMG, holder.headimg);
		}
		
		holder.groupname.setText(contact.NAME);
		return view;
	}

	class ViewHolder {
		ImageView headimg;
		IconsView icview;
		TextView groupname;
	}

}
