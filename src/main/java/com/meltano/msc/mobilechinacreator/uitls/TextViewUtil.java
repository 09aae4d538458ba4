/*
 * Colors the characters from start up to end in a TextView's text with a single foreground color
 * span.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class TextViewUtil {
	/**  
	 * 设置TextView不同字段不同颜色，选高亮  
	 * @param color 要设置的颜色  
	 * @param start 要设置的首字段起始位置  
	 * @param end 要设置的尾字段 结束位置  
	 */    
	public static void setColorfulText(TextView tv,String text,int color,int start, int end) {    
	    SpannableStringBuilder builder = new SpannableStringBuilder(text);  
	      
	    ForegroundColorSpan redSpan = new ForegroundColorSpan(color);  
	    //利用setSpan进行设置  
	    builder.setSpan(redSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
	    tv.setText(builder);
	}
}
