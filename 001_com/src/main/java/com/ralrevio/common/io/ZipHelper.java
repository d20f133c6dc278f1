/*
 * Writes the given files into a newly created zip archive, each entry named by the file's bare
 * name. Each file is opened, streamed into its entry and closed before the next one, and success
 * is reported as a boolean.
 */
package com.ralrevio.common.io;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

	private static final Logger log = new Logger("ZipHelper");

	public static boolean zipFiles(Collection<File> inFiles,
			File outZipFile) {
		final File[] inFileArr = inFiles.toArray(new File[inFiles.size()]);
		return zipFiles(inFileArr, outZipFile);
	}

	public static boolean zipFiles(File inFiles[],
			File outZipFile) {
		boolean success = false;
		ZipOutputStream zos = null;
		FileInputStream fis = null;
		try {
			FileOutputStream fos = new FileOutputStream(outZipFile);
			zos = new ZipOutputStream(fos);

			for (int i = 0; i < inFiles.length; i++) {
				final byte[] buffer = new byte[1024];

				fis = new FileInputStream(inFiles[i]);

				// Entries use only the file name, so two inputs with the same name in different
				// folders make putNextEntry throw a ZipException, and the method returns false.
				zos.putNextEntry(new ZipEntry(inFiles[i].getName()));

				int length;

				while ((length = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}

				zos.closeEntry();

				fis.close();
				// Cleared so the finally block closes only a stream left open by an exception.
				fis = null;
			}
			
			// Set only after every file is written; an empty array yields an archive with no
			// entries and true. Close errors in finally are logged but do not change this result.
			success = true;

		} catch (IOException e) {
			log.e("zipFiles IOException zipping", e.getMessage());
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.e("zipFiles IOException closing fis", e.getMessage());
					e.printStackTrace();
				}
			}
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					log.e("zipFiles IOException closing zos", e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return success;
	}

}
