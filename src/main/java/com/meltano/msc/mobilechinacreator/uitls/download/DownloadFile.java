/*
 * Fetches a URL's whole body into memory over HttpURLConnection, with a 10-second connect timeout
 * and a 20-second read timeout.
 */
package com.meltano.msc.mobilechinacreator.uitls.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件
 */
public class DownloadFile {

	/**
	 * 下载url的内容，失败返回null
	 */
	public byte[] download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// For an HTTP error status, getInputStream throws IOException, which is caught below
			// and turned into null.
			InputStream in = conn.getInputStream();
			byte[] data;
			try {
				data = input2byte(in);
			} finally {
				// Runs even when reading fails, so the stream is closed and the connection
				// released before the exception reaches the catch.
				in.close();
				conn.disconnect();
			}
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读出输入流的全部字节
	 */
	public static byte[] input2byte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len;
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		return out.toByteArray();
	}
}
