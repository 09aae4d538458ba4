/*
 * Backs a list of message sessions, drawing each row with one of two layouts: sessions with a
 * non-empty stickTime use the stuck-row layout, and the rest use the normal one. setDataList keeps
 * the caller's list and reorders it in place so stuck sessions come first. getView then reads rows
 * by position from that same list. Both row builders take the MainMsgTabViewHolder from a recycled
 * view's tag, or create one, and bind the session through it.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.MainMsgTabViewHolder;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseAdapter{
	private Context context;
	private List<MessageSession> list = null;
	private LayoutInflater inflater = null;
	private BitmapUtils imageFetcher;
	
	public ListViewAdapter(Context context, BitmapUtils imageFetcher){
		this.context = context;
		this.imageFetcher = imageFetcher;
		inflater = LayoutInflater.from(context);
		
	}
	
	/**
	 * Stores the reference, not a copy, and then sorts that same list in place, so the caller's
	 * list is reordered too. It does not call notifyDataSetChanged, so the caller must. The list
	 * and every session's stickTime must be non-null.
	 */
	public void  setDataList(List<MessageSession> messageSessionList){		
		list = messageSessionList;
		sortStickMessage(messageSessionList);		
	}
	
	public List<MessageSession> getList(){
		return list;
	}
	
	@Override
	public int getCount() {
		// A null list shows no rows.
		return null == list ? 0 :list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The two view types match the 0 and 1 returned by getItemViewType, so the ListView only
		// hands getView recycled rows of the same layout.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Returns 1 for a stuck session (non-empty stickTime) and 0 otherwise; getView branches on
		// this value.
		return ((!list.get(position).stickTime.equals(""))? 1 : 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		MessageSession msgSession = list.get(position);
		int type = getItemViewType(position);
		switch (type) {
		case 0:
			convertView = getListView(convertView,msgSession);
			break;
		case 1:
			convertView = getStickView(convertView,msgSession);
			break;
		}
		return convertView;
	}
	
	private View getListView(View convertView,MessageSession msgSession){
		View view = convertView;
		MainMsgTabViewHolder holder = null;
		
		if(null == convertView){
			view = inflater.inflate(
					R.layout.item_main_msgtab_listview, null);
		}
		// A freshly inflated view has no tag yet, so a holder is created on first bind and cached
		// with setTag; later reuses pick it up from the tag.
		Object o = view.getTag();
		if(null ==o ){
			holder = new MainMsgTabViewHolder(this.context,view,imageFetcher);
		}else{		
			holder = (MainMsgTabViewHolder)o;
		}
		holder.setValue(msgSession);			
		view.setTag(holder);
		
		return view;		
	}
	
	private View getStickView(View convertView,MessageSession msgSession){
		View view =convertView;
		MainMsgTabViewHolder holder = null;
		
		if(null == convertView){
			view = inflater.inflate(
					R.layout.item_stick_msg_listview, null);			
		}
		Object o = view.getTag();
		
		if(null == o){
			holder = new MainMsgTabViewHolder(this.context,view,imageFetcher);
		}else{
			holder = (MainMsgTabViewHolder) o;
		}	
		holder.setValue(msgSession);
		view.setTag(holder);
		return view;
	}

	// Moves stuck sessions to the front, newest stick time first
	public void sortStickMessage(List<MessageSession> list){
		List<MessageSession> copyList = new ArrayList<MessageSession>();
		int stickCount = 0;
		int tempMaxIndex = -1;
		// An empty list is left unchanged, and so is a list with no stuck sessions.
		if(0 != list.size()){
			for(MessageSession stickMsg:list){
				if(!stickMsg.stickTime.equals("")){
					stickCount ++;
				}
			}
			if(stickCount != 0){
				// Each pass is a selection-sort step over the stuck entries. It finds the greatest
				// stickTime by String.compareTo among the remaining entries, starting from a bound
				// of "1", moves that entry to copyList and removes it from list. On ties the
				// strict comparison keeps the first entry in list order. Example: stickTimes "",
				// "20", "", "30" give two passes, which pick "30" and then "20".
				for (int i= 0;i < stickCount;i++) {
					String stickTime_max = "1";
					for(MessageSession stickMsg:list){
						if(stickMsg.stickTime.compareTo(stickTime_max)>0){
							stickTime_max = stickMsg.stickTime;
							tempMaxIndex = list.indexOf(stickMsg);
						}
					}
					copyList.add(list.get(tempMaxIndex));
					list.remove(tempMaxIndex);
				}
				// Unstuck sessions follow in their existing order, giving "30", "20", "", "" for
				// the example.
				for(MessageSession stickMsg:list){
					copyList.add(stickMsg);
				}
				// Refills the original list object instead of replacing it, so both the adapter's
				// field and the caller's reference see the new order.
				list.clear();
				for(MessageSession stickMsg:copyList){
					list.add(stickMsg);
				}
			}
			
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
