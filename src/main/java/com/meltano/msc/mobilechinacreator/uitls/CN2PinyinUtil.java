package com.meltano.msc.mobilechinacreator.uitls;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CN2PinyinUtil {


    public static String getPinYin(String src)
    {
        StringBuffer sb = new StringBuffer();

        char[] char_arr=src.toCharArray();
        HanyuPinyinOutputFormat format=new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        try{
            for(int i= 0;i < char_arr.length; i++){
                //忽略符号
                if(".\u3002\uff0c\u3001\uff1b\uff1a\uff01\uff1f\u02c9\u02c7\u00a8`~ \u3005\uff5e\u2016\u2236'`\u00b7\u2026 \u2014 \uff5e - \u3003\u2018\u2019\u201c\u201d\u301d\u301e\u3014\u3015\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3016\u3017\u3010\u3011()[]{\uff5d\ufe3b\ufe3c\ufe44\ufe43".contains(String.valueOf(char_arr[i]))){
                    char_arr[i] = 0;
                }
                if(char_arr[i] > 128){
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(char_arr[i],format);//toHanyuPinyinStringArray返回汉字拼音字符串数组
                    if(pinyins != null && pinyins.length > 0){
                        sb.append(pinyins[0]);
                    }else{
                        // 非汉字字符没有拼音，原样保留
                        sb.append(char_arr[i]);
                    }
                }else{
                    sb.append(char_arr[i]);
                }
            }
        }catch(BadHanyuPinyinOutputFormatCombination e){
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String getPinYinInital(String src)
    {
        String s = getPinYin(src);
        s = s.substring(0,1).toUpperCase();
        return s;
    }
}
