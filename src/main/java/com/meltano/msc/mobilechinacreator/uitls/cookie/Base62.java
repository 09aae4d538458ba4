/*
 * Encodes strings as UTF-8 Base64 with '/', '+', '=' and space replaced by two-letter codes that
 * start with i, and decodes them back. encode and decode wrap the two public escape methods around
 * the Base64 class.
 */
package com.meltano.msc.mobilechinacreator.uitls.cookie;

import java.io.UnsupportedEncodingException;

/** 
 * 用base64处理后的字符串由于经常会包含'/'符号，所以，特将base64字符表进行转义，将特殊分隔符转为字母代替：<br>
 * + -> ip<br>
 * = -> ie<br>
 * / -> is<br>
 * <br>
 * 如果字符串中存在i字符，则用ii代替
 */
public class Base62 {
	private Base62(){
		 
	}
	
	/**
	 * @param 需要编码的字符串 String(utf-8);
	 * @return 编码结果 String(utf-8);
	 * 
	 * */
	public static String encode(String in){
		String out=null;
		try {
			out= new String(Base64.encode(in.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		};
		 
		out = base64ToBase62(out);
		 
		return out;
	}
	
	 
	
	public static String decode(String in){
		String out = null; 
		out =base62ToBase64(in);
		try {
			// Unescapes first, then Base64-decodes and reads the resulting bytes as UTF-8.
			out = new String(Base64.decode(new String(out.getBytes()
					,"utf-8")),"utf-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			return null;
		} 
		return out ;
	}
	
	
	
	public static String base64ToBase62(String out){
		// Capacity is doubled because each input char becomes at most two output chars; "a+i="
		// becomes "aipiiie", and newlines are dropped.
		StringBuffer buf = new StringBuffer(out.length()*2);
		for(int i=0;i<out.length();i++){
			char c = out.charAt(i);
			switch (c) {
			case ' ':// 空格
				buf.append("ib");
				break;
			
			case '/':
				buf.append("is");
				break;
			case '+':
				buf.append("ip");
				break;
			case '=':
				buf.append("ie");
				break;
			case 'i':
				buf.append("ii");
				break;
			case '\n':				
				// TODO: 处理base64加密后，解密前换行问题
				break;
			default:
				buf.append(c);
				break;			
			}
		}
		return buf.toString();
	}
	public static String base62ToBase64(String out){
		StringBuffer buf = new StringBuffer(out.length());
		for(int i=0;i<out.length();i++){
			char c = out.charAt(i);
			switch (c) {
			// An i starts a two-char code that picks the decoded char. An unknown pair throws
			// IllegalStateException, and an i at the very end fails in charAt with
			// StringIndexOutOfBoundsException.
			case 'i':
				i++;
				char c2 = out.charAt(i);
				switch (c2) {
				case 's':
					buf.append('/');
					break;
				case 'p':
					buf.append('+');
					break;
				case 'e':
					buf.append('=');
					break;
				case 'i':
					buf.append('i');
					break;
				case 'b':
					buf.append(' ');
					break;
				default:
					throw new IllegalStateException(
							"Illegal code in base62 encoding");
				}
				break;
			default:
				buf.append(c);
				break;			
			}
		}
		return buf.toString();
	}
	public static void main(String[] args) throws UnsupportedEncodingException{
		String str = "需要建立一个sh脚本。与对账的脚本基本相同 \n进程入口类换成：\n   co m.meltano.admin.acc.main.ModelNameRecoveryMain";
		Base62.encode(str);
	}
	 
}
