/*
 * Writes a multipart/form-data body part by part into a caller-supplied stream. Callers add any
 * number of text or file parts, each opened with "--" plus the boundary, and then call finish
 * once, which writes the closing boundary and flushes and closes the stream. The boundary must
 * match the one the request declares in its Content-Type header. A listener set before addFileBody
 * gets percent progress for that file.
 */
package com.ralrevio.common.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MultipartUtility {
	
	public interface UploadListener {
		void onFileUploadProgress(int progress);
	}

	@NonNull private static final String BOUNDARY_HYPHENS = "--";
	@NonNull private static final String CR_LF = "\r\n";
	@NonNull private static final String CONTENT_TYPE_CHARSET = "UTF-8";
	
	@NonNull private final String mMultipartBoundary;
	@NonNull private DataOutputStream mOutputStream;
	@Nullable private UploadListener mUploadListener;
	@Nullable private FileInputStream mFileInputStream;
	
	public MultipartUtility(@NonNull DataOutputStream outputStream,
							@NonNull String multipartBoundary) {

		mOutputStream = outputStream;
		mMultipartBoundary = multipartBoundary;
	}
	
	public void addStringBody(@NonNull String name, @NonNull String value) throws IOException {
		mOutputStream.writeBytes(BOUNDARY_HYPHENS + mMultipartBoundary + CR_LF);
		mOutputStream.writeBytes( "Content-Disposition: form-data; name=\"" + name + "\"" + CR_LF);
		mOutputStream.writeBytes( "Content-Type: text/plain; charset=" + CONTENT_TYPE_CHARSET + CR_LF);
		// The blank line ends the part's headers; the value follows as the part body.
		mOutputStream.writeBytes(CR_LF);
		mOutputStream.writeBytes(value);
		mOutputStream.writeBytes(CR_LF);
	}
	
	public void addFileBody(@NonNull String name, @NonNull File uploadFile) throws IOException {
		final int MAX_BUFFERSIZE = 64 * 1024;
		
		DataOutputStream outputStream = mOutputStream;
		
		{ // create the boundary
			outputStream.writeBytes(BOUNDARY_HYPHENS + mMultipartBoundary + CR_LF);
			outputStream.writeBytes( "Content-Disposition: form-data; name=\"" + name + "\"" 
					+ "; filename=\"" + uploadFile.getName() + "\"" + CR_LF);
			outputStream.writeBytes(CR_LF);
		}
		
		{ // write the file bytes to the connection
			mFileInputStream = new FileInputStream(uploadFile.getAbsoluteFile());
			int bytesAvailable = mFileInputStream.available();
			// Chunk size follows what the stream reports as available, capped at 64 KiB.
			int bufferSize = Math.min(bytesAvailable, MAX_BUFFERSIZE);
			byte[] buffer = new byte[bufferSize];
			
			long totalRead = 0L;
			long totalLength = uploadFile.length();
			// The listener is read once here, so setting it during an upload only affects later
			// files.
			UploadListener uploadListener = mUploadListener;
			
			int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
			// The loop stops when read returns 0 or -1, which happens once available() reports
			// nothing left.
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead);
				
				if (uploadListener != null) {
					totalRead += bytesRead;
					// Percent of the file's length sent so far, e.g. 32768 of 131072 bytes gives
					// 25.
					int progress = (int) (totalRead * 100L / totalLength);
					uploadListener.onFileUploadProgress(progress);
				}
				
				bytesAvailable = mFileInputStream.available();
				bufferSize = Math.min(bytesAvailable, MAX_BUFFERSIZE);
	            
	            // read file and write it into form...
	            bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
	        }
		}
		
		outputStream.writeBytes(CR_LF);
	}
	
	public void finish() throws IOException {
		mOutputStream.writeBytes(BOUNDARY_HYPHENS + mMultipartBoundary + BOUNDARY_HYPHENS + CR_LF);
		
		mOutputStream.flush();
		mOutputStream.close();
		// Closes the input stream of the last file added, if any.
		if (mFileInputStream != null)
			mFileInputStream.close();
	}
	
	public void setUploadListener(@NonNull UploadListener uploadListener) {
		mUploadListener = uploadListener;
	}

}
