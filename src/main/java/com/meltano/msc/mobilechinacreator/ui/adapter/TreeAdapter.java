/*
 * Draws each row of a contact tree for TreeListViewAdapter, which supplies mInflater and mContext
 * and calls getConvertView once per visible node. Leaf nodes show a head image and the part of the
 * name before any "|". Inner nodes hide the image and take their label from the contact's
 * PROF_NAME when it is the root, or otherwise from the ATTR1 of the contact that ContactDao loads
 * by ID. setBitmapUtil must be called before any leaf row is drawn, because leaf rows call
 * loadImage on that field.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.tree.Node;
import com.meltano.msc.mobilechinacreator.uitls.tree.TreeListViewAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.util.List;

public class TreeAdapter<T> extends TreeListViewAdapter<T> {
    private BitmapUtils bitmapUtils;
    /**
     * Universal Image Loader options built in the constructor: stretched scaling, memory and disk
     * caching, RGB_565 bitmaps, EXIF handling and corners rounded with radius 20.
     */
    DisplayImageOptions options;

    public TreeAdapter(ListView mTree, Context context, List<T> datas,
                       int defaultExpandLevel) throws IllegalArgumentException,
            IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel);
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20)).build();
    }

    public void setBitmapUtil(BitmapUtils bitmapUtil) {
        this.bitmapUtils = bitmapUtil;
    }

    @Override
    public View getConvertView(Node node, int position, View convertView,
                               ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Passing the parent with attach set to false gives the row the parent's layout params
            // without adding it to the parent.
            convertView = mInflater
                    .inflate(R.layout.tree_multi_detail, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.tree_icon);
            viewHolder.label = (TextView) convertView
                    .findViewById(R.id.tree_name);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.tree_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // An icon value of -1 means no icon. INVISIBLE keeps the icon's space, so labels stay
        // aligned across rows.
        if (node.getIcon() == -1) {
            viewHolder.icon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(node.getIcon());
        }
        if (node.isLeaf() == true) {
            viewHolder.img.setVisibility(View.VISIBLE);
              // split takes a regex, so the pipe is escaped. For example, a name "Li|1001" shows
              // only "Li".
              if (node.getName().contains("|")) {
                String[] nameParts = node.getName().split("\\|");
                viewHolder.label.setText(nameParts[0]);
            } else {
                viewHolder.label.setText(node.getName());
            }
            bitmapUtils.loadImage(mContext, node.getContact().HEAD_IMG,
                    viewHolder.img);
        } else {
            viewHolder.img.setVisibility(View.GONE);
            if (node.getContact().isroot) {
                // The root's label is the text of PROF_NAME before the first "|".
                viewHolder.label.setText(node.getContact().PROF_NAME.split("\\|")[0]);
            } else {
                try {
                    // This database lookup runs on every bind of a non-root inner node. On
                    // SQLException the label keeps whatever text the recycled view last had.
                    Contact temp = ContactDao.getContactById(node.getContact().ID);
                    viewHolder.label.setText(temp.ATTR1.split("\\|")[0]);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return convertView;
    }

    private final class ViewHolder {
        ImageView icon;
        TextView label;
        ImageView img;
    }

}
