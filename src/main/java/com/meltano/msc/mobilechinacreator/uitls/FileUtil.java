/*
 * Small file helpers: they check external storage, read and write whole files as UTF-8 text, and
 * derive a file name and MIME type from a path.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

	public static boolean checkSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The file's text, or "" when it cannot be read. */
	public static String readFileData(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return "";
		}
		try (FileInputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length and filled in a loop, because one read may
			// return fewer bytes. If the file shrinks meanwhile, the loop stops at end of stream
			// and only the bytes read are decoded.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(bytes, 0, read, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	public static void writeFileData(String dir, String name, String text) {
		// The folder is created first; write failures are only printed, so callers get no signal.
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getFileNameByAbsolutePath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getMIMEType(String path) {
		String name = getFileNameByAbsolutePath(path);
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? null : name.substring(dot + 1);
		String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		return type == null ? "*/*" : type;
	}
}
