/*
 * Provides static string helpers for null handling, MD5 hashing, URL checks, byte-size formatting,
 * extension extraction and query-string parsing. URLRequest depends on TruncateUrlPage to isolate
 * the text after the '?', and the extension helpers use deNull so that a null argument yields "".
 */
package com.meltano.msc.mobilechinacreator.uitls;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class StrUtils {

    public static String o2s(Object object) {
        return object == null ? "" : object.toString();
    }

    /**
     * The literal text "null" and whitespace-only strings count as blank, in addition to null.
     */
    public static boolean isBlank(Object str) {
        return (str == null) || (str.toString().trim().length() == 0)|| "null".equals(str.toString()) ;
    }
    
    /**
     * Any exception, including a null argument, yields "". The digest is padded with leading
     * zeros to the standard 32 hex characters.
     */
    public static String toMD5(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes();

            md5.update(bytes, 0, bytes.length);
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (Exception e) {
            return "";
        }
    }
    public static boolean isUrl(String uuid) {
        if (uuid == null) {
            return false;
        }
        if (uuid.toLowerCase().startsWith("http://") || uuid.toLowerCase().startsWith("https://")) {
            return true;
        }
        return false;
    }
    /**
     * The size is divided by 1024 until the next unit would be below 1. For example, 1536 gives
     * 1.5 KB and the result "1.50KB", while 500 gives "500.0B" because a double is concatenated.
     * Values of a terabyte or more are formatted from the raw double.
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return size + "B";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }
    /**
     * Returns the text after the last '.', for example "a/b.png" gives "png". Without a dot,
     * lastIndexOf is -1, so the whole string is returned.
     */
    public static String getExtensionByURL(String path) {
    	String extension = "";
    	if(!"".equals(StrUtils.deNull(path))) {	
    		extension = path.substring(path.lastIndexOf(".")+ 1);
    	}
        return extension;
    }
    /**
     * Returns the text after the last '/', so "image/jpeg" gives "jpeg".
     */
    public static String getExtensionByFileType(String filetype) {
    	String extension = "";
    	if(!"".equals(StrUtils.deNull(filetype))) {
    		extension = filetype.substring(filetype.lastIndexOf("/")+ 1);
    	}
        return extension;
    }
    public static String UrlPage(String strURL) { 
       		String strPage = null; 
       		String[] arrSplit = null; 
       		strURL = strURL.trim(); 
       		arrSplit = strURL.split("[?]"); 
        if (strURL.length() > 0)  { 
         		if (arrSplit.length > 1) { 
           			if (arrSplit[0] != null) { 
             				strPage = arrSplit[0]; 
           			} 
         		} 
       		} 
       		return strPage;  
    } 
    /**
     * Returns the segment between the first and second '?', or null when the URL contains no '?'.
     */
    private static String TruncateUrlPage(String strURL) { 
       		String strAllParam = null; 
       		String[] arrSplit = null; 
       		strURL = strURL.trim(); 
       		arrSplit = strURL.split("[?]"); 
        if (strURL.length() > 1) { 
         if (arrSplit.length > 1) { 
           if (arrSplit[1] != null) { 
             strAllParam = arrSplit[1]; 
           } 
         } 
       } 
        return strAllParam; 
    } 
      
    /**
     * "u?a=1&b&c=" gives {a=1, b="", c=""}, because split drops the trailing empty string after
     * "c=". Values are not decoded, a later duplicate key overwrites an earlier one, and "a=1=2"
     * keeps only "1".
     */
    public static Map<String,String> URLRequest(String URL) { 
       		Map<String,String> mapRequest = new HashMap<String,String>(); 
       		String[] arrSplit = null; 
       		String strUrlParam = TruncateUrlPage(URL); 
        if (strUrlParam == null) { 
         		return mapRequest; 
       		} 
        	//每个键值为一组
       		arrSplit = strUrlParam.split("[&]"); 
       		for (String strSplit : arrSplit) { 
         		String[] arrSplitEqual = null; 
         		arrSplitEqual = strSplit.split("[=]"); 

         		//解析出键值 
         		if (arrSplitEqual.length > 1) {
           			//正确解析 
           			mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]); 

         		} else { 
           			if (!"".equals(arrSplitEqual[0])) { 
             				//只有参数没有值，值记为空串 
             				mapRequest.put(arrSplitEqual[0], ""); 
           			} 
         		} 
       		} 
       		return mapRequest; 
    } 
    public static String deNull(String str) {
    	if(str == null) {
    		return "";
    	}
    	return str;
    }
}
