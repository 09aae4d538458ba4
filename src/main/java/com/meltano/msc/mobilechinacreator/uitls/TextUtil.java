/*
 * Turns text containing ${...} emoji codes into displayable content. formatText replaces each
 * known code with an img tag naming the drawable from Constant.getEmoji(), and the two Html
 * helpers resolve those names through ResourceUtil.getDId, the second scaling images to 40%.
 * generIcon skips HTML and places ImageSpans directly over the codes.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.constant.Constant;

public class TextUtil {
	public static CharSequence getHtmlCharSequence(final Resources resources,String str) {
		return Html.fromHtml(str, new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                // Each image is bounded to its intrinsic size, so Html draws it at full size.
                Drawable d = resources.getDrawable(ResourceUtil.getDId(source));
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        }, null);
	}
	public static CharSequence getSmallHtmlCharSequence(final Resources resources,String str) {
		CharSequence sb = str;
		// If parsing or a drawable lookup throws, sb keeps the raw input string, HTML tags
		// included.
		try {
			sb = Html.fromHtml(str, new Html.ImageGetter() {

	            @Override
	            public Drawable getDrawable(String source) {
	            	Log.d("", "textutilrid-->"+source);
	                Drawable d = resources.getDrawable(ResourceUtil.getDId(source));
	                d.setBounds(0, 0, (int)(d.getIntrinsicWidth()*0.4), (int)(d.getIntrinsicHeight()*0.4));
	                return d;
	            }
	        }, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
		
	}
	


	/**
	 * 资源：文字加表情
	 */
	public static SpannableString generIcon(Context context, String str) {
		// The returned text always ends with one extra space.
		str = str + " ";
		SpannableString spannableString = new SpannableString(str);
		int paramIndex = 0;
		while ((paramIndex = str.indexOf("${", paramIndex)) != -1) {
			int index = str.indexOf("}", paramIndex);
			if (index == -1) {
				return spannableString;
			}
			// The key includes the delimiters, for example "${smile}", and codes missing from the
			// emoji map stay as plain text.
			String emo = str.substring(paramIndex, index + 1);
			if (Constant.getEmoji().containsKey(emo)) {
				int resourceId = context.getResources().getIdentifier(
						context.getPackageName() + ":drawable/"
								+ Constant.getEmoji().get(emo), null, null);
				Drawable d = context.getResources().getDrawable(resourceId);
				d.setBounds(0, 0, (int)(d.getIntrinsicWidth()*0.4), (int)(d.getIntrinsicHeight()*0.4));
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE); /* 用ImageSpan处理 */
				spannableString.setSpan(span, paramIndex,
						index + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			// Scanning resumes one character after "${", so a nested "${" inside an unclosed code
			// is still found.
			paramIndex++;
		}
		return spannableString;
	}
	/**
	 * 通过${}适配textview
	 */
	public static String formatText(String content) {
		String reContent = content;
		int paramIndex = 0;
		while ((paramIndex = content.indexOf("${", paramIndex)) != -1) {
			int index = content.indexOf("}", paramIndex);
			if (index == -1) {
				break;
			}
			String emo = content.substring(paramIndex, index + 1);
			String reEmo = (String) Constant.getEmoji().get(emo);
			if (reEmo != null) {
				// replace changes every occurrence of the code at once, so later copies of the
				// same code are already converted when the scan reaches their original positions.
				reContent = reContent.replace(emo, "<img src='" + reEmo
						+ "'/>");
			}
			paramIndex = index + 1;
		}
		return reContent;
	}
}
