/*
 * Zips a folder tree and unzips an archive with java.util.zip. ZipFolder walks the tree
 * recursively through zipFiles and names each entry by its path below the folder's parent. For
 * example, zipping /x/game gives the entries "game/" and "game/files/save.dat". upZipFile writes
 * each entry under the target folder and creates parent folders as needed. Both directions share
 * one buffered copy loop.
 */
package com.veltanor.gamefile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class XZip {

	/**
	 * 压缩文件夹，条目以该文件夹的名称开头
	 * 
	 * @return 成功为0，失败为-1
	 */
	public static int ZipFolder(String srcFilePath, String zipFilePath) {
		File folder = new File(srcFilePath);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
			// The folder's own name is the root prefix, so the archive unpacks back into a folder
			// of that name.
			zipFiles(folder, folder.getName(), out);
			// Any exception, including a null from listFiles on an unreadable folder, is caught
			// below and turned into -1.
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private static void zipFiles(File file, String name, ZipOutputStream out) throws IOException {
		if (file.isDirectory()) {
			// The trailing '/' marks the entry as a directory for ZipEntry.isDirectory, and it
			// keeps empty folders in the archive.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			for (File child : file.listFiles()) {
				zipFiles(child, name + "/" + child.getName(), out);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			try (InputStream in = new FileInputStream(file)) {
				// copy leaves the zip stream open, since later entries still have to be written to
				// it; only the file input is closed.
				copy(in, out);
			}
			out.closeEntry();
		}
	}

	/**
	 * 解压zip到folderPath
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Entry names are resolved relative to folderPath, so a "game/files/a" entry lands
				// at folderPath/game/files/a.
				File file = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Archives may hold a file without its folder entries, so the parent is
					// created here as well.
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						// On a ZipInputStream, read returns -1 at the end of the current entry, so
						// copy writes exactly one file.
						copy(in, out);
					}
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
