/*
 * Makes the status bar translucent on KitKat and later and pads the activity's root content view
 * by the status bar height so content starts below it. It then colors both the status bar tint and
 * the root view, either from the skin's COLOR_MASK_BG value or from the default common_title_blue
 * color.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class StatubarEmpUtil {
   public static void setStatuBar(Activity context){
	   SystemBarTintManager tintManager = new SystemBarTintManager(context);
	   View mContentView = ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
		TintSet set = new TintSet();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// 透明状态栏
			set.setTranslucentStatus(true,context);
			mContentView.setPadding(0, getStatusBarHeight(context), 0, 0);
		} else {
			mContentView.setPadding(0, 0, 0, 0);
		}
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintAlpha(0);
		// COLOR_MASK_BG is read as "#AARRGGBB": "#80112233" gives color #112233 and alpha 0x80 =
		// 128, and 128/255 ≈ 0.50 is applied to the tint and the root view.
		if(SKIN.getGlobalVar("SKIN_ID")!=null) {
			String hint = SKIN.getGlobalVar("COLOR_MASK_BG");
			tintManager.setTintColor(Color.parseColor("#"+hint.substring(3)));
			mContentView.setBackgroundColor(Color.parseColor("#"+hint.substring(3)));
			tintManager.setTintAlpha(Integer.decode("0X"+hint.substring(1,3))/255.0f);
			mContentView.setAlpha(Integer.decode("0X"+hint.substring(1,3))/255.0f);
		}else {
			tintManager.setTintColor(context.getResources().getColor(R.color.common_title_blue));
			tintManager.setTintAlpha(1);
			mContentView.setBackgroundColor(context.getResources().getColor(R.color.common_title_blue));
		}
   }
   /**
    * Looks up the platform dimen status_bar_height and returns 0 if no such resource exists.
    */
   public static int getStatusBarHeight(Activity activity) {
	   int result = 0;  
	   int resourceId = activity.getResources().getIdentifier("status_bar_height","dimen", "android");  
	   if (resourceId > 0) {  
	       result = activity.getResources().getDimensionPixelSize(resourceId);  
	   }  
	   return result;  
   }
}
