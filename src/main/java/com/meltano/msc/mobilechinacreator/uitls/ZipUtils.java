/*
 * Extracts every entry of a zip archive into a folder, creating folders as needed.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** 解压缩工具 */
public class ZipUtils {

	/** 解压 zipFile 的全部条目到 folderPath，按需建立子目录。 */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File root = new File(folderPath);
		root.mkdirs();
		try (ZipFile zf = new ZipFile(zipFile)) {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File out = new File(root, entry.getName());
				String rootPath = root.getCanonicalPath();
				String outPath = out.getCanonicalPath();
				// The separator is appended so that a sibling such as /data/out2 does not pass as
				// lying under /data/out.
				String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
				// Each entry's canonical path must be the folder itself or lie under it. A name
				// such as ../x fails here with ZipException, and entries already written stay in
				// place.
				if (!outPath.equals(rootPath) && !outPath.startsWith(rootPrefix)) {
					throw new ZipException("bad entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parents are created because an archive need not list directory entries before
				// their files.
				out.getParentFile().mkdirs();
				try (InputStream in = zf.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				}
			}
		}
	}
}
