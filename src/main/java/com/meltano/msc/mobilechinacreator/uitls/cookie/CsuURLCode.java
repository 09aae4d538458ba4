/*
 * Exposes only the escape and unescape steps of Base62, with no Base64 pass.
 */
package com.meltano.msc.mobilechinacreator.uitls.cookie;

public class CsuURLCode {
	public  static String encode(String str){
		return Base62.base64ToBase62(str);
	}
	
	public  static String decode(String str){
		return Base62.base62ToBase64(str);
	}
}
