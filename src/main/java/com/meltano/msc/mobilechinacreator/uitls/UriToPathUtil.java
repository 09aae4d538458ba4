/*
 * Resolves a Uri to a file-system path. File Uris give their path directly, and external-storage
 * documents are resolved from their id. Media documents and other content Uris are looked up
 * through the DATA column.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** Uri 转文件路径 */
public class UriToPathUtil {

	/** 文档或媒体库的 content Uri、file Uri 转为文件路径；查不到时返回 null。 */
	public static String getRealPathFromUriAboveApi19(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String selection = null;
		String[] args = null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// Document ids have the form type:rest, such as primary:DCIM/a.jpg; the last
			// colon-separated part is the relative path or the row id.
			String[] parts = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				if (!"primary".equalsIgnoreCase(parts[0])) {
					// A volume other than primary is taken to be mounted under /storage by its id.
					return "/storage/" + parts[0] + "/" + parts[parts.length - 1];
				}
				return android.os.Environment.getExternalStorageDirectory() + "/" + parts[parts.length - 1];
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				if ("video".equals(parts[0])) {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(parts[0])) {
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				// The media document's last id part is the row id, looked up in the matching
				// collection; images are the default for any type other than video or audio.
				selection = MediaStore.Images.Media._ID + "=?";
				args = new String[] { parts[parts.length - 1] };
			} else if ("raw".equals(parts[0])) {
				// Ids starting with raw: carry the path after that four-character prefix.
				return DocumentsContract.getDocumentId(uri).substring(4);
			}
		}
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, args, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No row, an empty cursor or a failed query all give null.
		return null;
	}
}
