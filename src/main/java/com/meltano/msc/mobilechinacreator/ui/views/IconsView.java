/*
 * Shows a comma-separated list of image paths as one composite picture of two, three or four
 * `MaskCircularImage` children. `setImageIcons` removes the old children and picks a builder by
 * path count. The builder adds children in a set order, each with its own mask code, and loads
 * each path through `BitmapUtils`; a missing path gets a transparent image. `onLayout` then places
 * children by their index and the child count, with every offset and size in units of
 * `getWidth()/44`. The LayoutParams set on creation are not read by `onLayout`, which computes its
 * own size.
 */
package com.meltano.msc.mobilechinacreator.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.extend.MaskCircularImage;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

public class IconsView extends ViewGroup {

    private BitmapUtils bitmapUtils = BitmapUtils.getInstance(getContext());
    public IconsView(Context context) {
        super(context);
    }

    public IconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setImageIcons(String icons){
        removeAllViews();
        setBackgroundResource(android.R.color.transparent);
        // One or two paths use the two-icon layout and five or more use the four-icon layout.
        // Paths after the fourth are ignored.
        String[] iconsPath = icons.split(",");
        if(iconsPath.length<=2){
            // With a single path, the second child still exists but shows transparent.
            create2Icons(iconsPath);
        }else if(iconsPath.length==3){
            create3Icons(iconsPath);
        }else{
            create4Icons(iconsPath);
        }
    }


    private void create2Icons(String path[]){
        // The mask value is handed to `MaskCircularImage` unchanged. The order of the `addView`
        // calls matters because `onLayout` positions children by index.
        ImageView view1 = createChildView(4);
        addView(view1);

        ImageView view2 = createChildView(-1);
        addView(view2);


        // An empty slot still gets a child with a transparent image, so the layout keeps its
        // shape.
        if(path.length>0){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[0], view1);
        }else{
            view1.setImageResource(R.color.transparent);
        }
        if(path.length>1){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[1], view2);
        }else{
            view2.setImageResource(R.color.transparent);
        }
    }


    private void create3Icons(String path[]){
        // `onLayout` puts index 0 top centre, index 1 bottom left and index 2 bottom right.
        ImageView view1 = createChildView(6);
        addView(view1);

        ImageView view2 = createChildView(2);
        addView(view2);

        ImageView view3 = createChildView(5);
        addView(view3);


        if(path.length>0){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[0], view1);
        }else{
            view1.setImageResource(R.color.transparent);
        }
        if(path.length>1){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[1], view2);
        }else{
            view2.setImageResource(R.color.transparent);
        }
        if(path.length>2){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[2], view3);
        }else{
            view3.setImageResource(R.color.transparent);
        }

    }


    private void create4Icons(String path[]){
        // `onLayout` puts these four children in a 2×2 grid: top-left, top-right, bottom-left,
        // then bottom-right.
        ImageView view1 = createChildView(3);
        addView(view1);

        ImageView view2 = createChildView(1);
        addView(view2);

        ImageView view3 = createChildView(2);
        addView(view3);

        ImageView view4 = createChildView(0);
        addView(view4);

        if(path.length>0){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[0], view1);
        }else{
            view1.setImageResource(R.color.transparent);
        }
        if(path.length>1){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[1], view2);
        }else{
            view2.setImageResource(R.color.transparent);
        }
        if(path.length>2){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[2], view3);
        }else{
            view3.setImageResource(R.color.transparent);
        }
        if(path.length>3){
            BitmapUtils.getInstance(getContext()).loadImage(getContext(), path[3], view4);
        }else{
            view4.setImageResource(R.color.transparent);
        }

    }



    // mask selects the mask shape applied by MaskCircularImage
    private ImageView createChildView(int mask){
        // Multiplying before dividing keeps integer precision: width 88 gives 88*19/44 = 38.
        // Before the first layout `getWidth()` is 0, so size is 0.
        int size = getWidth()*19/44;
        LayoutParams layoutParams = new LayoutParams(size,size);
        MaskCircularImage imageView = new MaskCircularImage(getContext(),mask);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }


    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Builds plain `ViewGroup` LayoutParams from XML attributes.
        return new LayoutParams(getContext(),attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = this.getChildCount();
        // Grid case. With width 88: size = 42 and padding = 4, giving cells at (4,4), (42,4),
        // (4,42) and (42,42). Neighbouring cells overlap by 4 px.
        if(childCount>3){
            for(int index=0;index<childCount;index++){
                View child = this.getChildAt(index);
                int size = getWidth()*21/44;
                int padding = getWidth()*2/44;
                int left=0,top=0;
                if(index==0){
                    left = padding;
                    top = padding;
                }else  if(index==1){
                    left = size;
                    top = padding;
                }else if(index==2){
                    left = padding;
                    top = size;
                }else if(index==3){
                    left = size;
                    top = size;
                }

                child.layout(left,top,left+size,top+size);

            }
        }else if(childCount==3){
            // Triangle case. With width 88: size = 42 and padding = 6, giving index 0 at (23,6),
            // index 1 at (6,42) and index 2 at (45,39).
            for(int index=0;index<childCount;index++){
                View child = this.getChildAt(index);
                int size = getWidth()*21/44;
                int padding = getWidth()*3/44;
                int left=0,top=0;
                if(index==0){
                    left = getWidth()/2-size/2;
                    top = padding;
                }else  if(index==1){
                    left = padding;
                    top = size;
                }else if(index==2){
                    left = size+padding/2;
                    top = size-padding/2;
                }
                child.layout(left,top,left+size,top+size);
            }
        }else{
            // Two-icon case, also used for zero or one child. With width 88: size = 46 and padding
            // = 8, giving index 0 at (8,8) and index 1 at (38,38).
            for(int index=0;index<childCount;index++){
                View child = this.getChildAt(index);
                int size = getWidth()*23/44;
                int padding = getWidth()*4/44;
                int left=0,top=0;
                if(index==0){
                    left = padding;
                }else if(index==1){
                    left = size-padding;
                }

                // Copying `left` into `top` places the two images along the main diagonal,
                // overlapping in the middle.
                top = left;
                child.layout(left,top,left+size,top+size);
            }
        }
    }
}
