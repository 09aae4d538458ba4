/*
 * Measures and cuts strings by their GB2312 byte length, in which a Chinese character takes two
 * bytes and ASCII takes one. Both cutting methods count the bytes with the high bit set among the
 * first length bytes. An odd count means the cut would land inside a character, so the cut is
 * moved by one byte. Encoding failures and null input are swallowed.
 */
package com.meltano.msc.mobilechinacreator.uitls;

/**
 * 字符长度操作
 *
 */
public class ChaUtil {
    /**
     * 计算字符串长度（例如：中文算2个字节）
     */
    public static int getLengthString(String str) {
        // A null str throws inside the try and comes back as 0.
        try {
            byte[] data = str.getBytes("gb2312"); //根据需要选择对应的编码方式

            return data.length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 按指定长度（中文算2个字节），返回一截取后的字符串
     */
    public static String getLimitLengthString(String exprStr, int length) {
        int newStrLen = 0;  //新字符串要截取的长度
        int chineseCount = 0;  //中文字符个数
        String newStr = "";
        try {
            byte[] data = exprStr.getBytes("gb2312");  //如果是utf-8编码,则返回的数据是实际字节长度的1.5倍
            if (data.length <= length) {
                return exprStr;
            }
            for (int i = 0; i < length; i++) {
                if (data[i] < 0) {
                    chineseCount++;
                }
            }
            // For example, "ab中" with length 3 holds one high-bit byte, an odd count, so the cut
            // drops back to 2 and returns "ab".
            if(chineseCount%2==0){
                newStrLen = length;
                newStr = new String(data, 0, newStrLen,"gb2312");
            }else{
                newStrLen = length-1;
                newStr = new String(data, 0, newStrLen,"gb2312");
            }
        } catch (Exception e) {

        }
        // On any exception this is still "".
        return newStr;
    }

    /**
     * 按指定长度（中文算2个字节），返回拆分后的字符串
     */
    public static String[] split(String exprStr, int length) {
        String[] newStr = new String[2];  //返回的对象
        int chineseCount = 0;  //中文字符个数
        try {
            byte[] data = exprStr.getBytes("gb2312");  //如果是utf-8编码,则返回的数据是实际字节长度的1.5倍
            if (data.length <= length) {
                newStr[0] = exprStr;
                newStr[1] = "";
                return newStr;
            }

            for (int i = 0; i < length; i++) {
                if (data[i] < 0) {
                    chineseCount++;
                }
            }
            // Unlike getLimitLengthString, an odd count pushes the cut forward. For "ab中d" with
            // length 3 the parts are "ab中" (4 bytes) and "d", so the first part can be length+1
            // bytes.
            if(chineseCount%2 == 0){
                newStr[0] = new String(data, 0, length,"gb2312");
                newStr[1] = new String(data, length, data.length-length,"gb2312");
            }else{
                newStr[0] = new String(data, 0, length+1,"gb2312");
                newStr[1] = new String(data, length+1, data.length-length-1,"gb2312");
            }

        } catch (Exception e) {

        }
        // If an exception occurs, both entries stay null.
        return newStr;
    }
}
