/*
 * Generic base for RecyclerView adapters that bind one item layout to a list of T.
 * onCreateViewHolder builds a BaseViewHolder for mItemLayoutId and wires the click and long-click
 * handlers once per holder. onBindViewHolder then hands the item at each position to the
 * subclass's convert. Clicks reach the optional OnItemClickListener with the holder's current
 * adapter position. Callers replace data with setList and notify the adapter themselves.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * item布局
     */
    protected int mItemLayoutId;
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> mDatas;
    /**
     * item监听
     */
    protected OnItemClickListener mOnItemClickListener;

    public BaseRecyclerAdapter(Context context, List<T> datas, int itemLayoutId) {
        this.mContext = context;
        // The inflater is created once from the context and kept for subclasses.
        this.mInflater = LayoutInflater.from(mContext);
        this.mDatas = datas;
        mItemLayoutId = itemLayoutId;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BaseViewHolder viewHolder = BaseViewHolder.createViewHolder(mContext, parent, mItemLayoutId);
        // Listeners are attached at creation rather than on bind, so each holder gets them once
        // and rebinding does not stack handlers.
        setListener(parent, viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
         convert(holder, mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so the adapter can be built before data arrives.
        return mDatas != null ? mDatas.size() : 0;
    }

    public T getItem(int position) {
        return mDatas.get(position);
    }

    public abstract void convert(BaseViewHolder holder, T item);

    protected void setListener(final ViewGroup parent, final BaseViewHolder viewHolder) {
        viewHolder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The position is read at click time, not captured at creation, so it follows
                    // inserts, removals and moves made since the holder was bound. NO_POSITION,
                    // seen while a removal or layout is pending, drops the click.
                    int position = viewHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(view, viewHolder,position);
                    }
                }
            }
        });

        viewHolder.getConvertView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    int position = viewHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The listener's return value decides whether the long press is consumed;
                        // with no listener or no valid position, false lets it fall through.
                        return mOnItemClickListener.onItemLongClick(view, viewHolder,position);
                    }
                }
                return false;
            }
        });
    }

    public void setList(List<T> mDatas) {
    	// Only the reference changes; no change notification is sent.
    	this.mDatas=mDatas;
    }
    
    
    public List<T> getDatas() {
        return mDatas;
    }

    public void setOnItemClickListener(OnItemClickListener onRecyclerItemClickListener) {
        this.mOnItemClickListener = onRecyclerItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position);
    }
}
