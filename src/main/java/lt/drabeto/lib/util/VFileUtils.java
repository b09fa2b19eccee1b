/*
 * Downloads a URL into a local file on an AsyncTask worker thread and reports the outcome through
 * an optional listener as a DownloadResult. doInBackground checks that external storage is mounted
 * and connects, sending the display density as a header when one is set. It then compares the
 * advertised size with free external space and copies the body in 2048-byte chunks. Whole-percent
 * progress goes to onDownloadProgress and the result to onDownloadFinished, both on the main
 * thread through AsyncTask, while onDownloadStarted is called from the worker thread.
 */
package lt.drabeto.lib.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import lt.drabeto.lib.debug.Log;

public class VFileUtils
{
	/**
	 * Task for downloading files from a given url into local drive
	 */
	public static class FileDownloadTask extends AsyncTask<Void, Integer, FileDownloadListener.DownloadResult>
	{
		private final String mPathRemote;
		private final String mPathLocal;

		private FileDownloadListener mDownloadListener;
		/**
		 * Zero, the default, leaves the density header out.
		 */
		private float                mDisplayDensity;

		public FileDownloadTask(String remotePath, String localPath)
		{
			this.mPathRemote = remotePath;
			this.mPathLocal  = localPath;
		}

		public FileDownloadTask(String remotePath, String localPath, FileDownloadListener downloadListener)
		{
			this(remotePath, localPath);
			this.mDownloadListener = downloadListener;
		}

		public void setDisplayDensity(float displayDensity)
		{
			this.mDisplayDensity = displayDensity;
		}

		public void setDownloadListener(FileDownloadListener downloadListener)
		{
			this.mDownloadListener = downloadListener;
		}

		@Override
		protected FileDownloadListener.DownloadResult doInBackground(Void... params)
		{
			// Storage is checked before any network work, so an unmounted card fails without
			// connecting.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return FileDownloadListener.DownloadResult.ERROR_DEVICE_EXTERNAL_STORAGE_UNAVAILABLE;
			}

			URL       url;
			URLConnection connection;
			try {
				url        = new URL(mPathRemote);
				connection = url.openConnection();
				if (mDisplayDensity > 0) {
					connection.addRequestProperty("X-Display-Density", String.valueOf(mDisplayDensity));
				}
				connection.connect();
			} catch (MalformedURLException e) {
				return FileDownloadListener.DownloadResult.ERROR_DEVELOPER_MALFORMED_URL;
			} catch (IOException e) {
				return FileDownloadListener.DownloadResult.ERROR_NETWORK_CONNECTION;
			}

			// Make sure the file fits into the free space of external storage
			final long fileLength = connection.getContentLength();
			// A missing length comes back as -1 and passes the space check below.
			final StatFs stat           = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The block count is widened before multiplying: 1,000,000 blocks of 4,096 bytes is
			// about 4.1 billion, past the int range.
			final long  bytesAvailable  = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
			if (fileLength > bytesAvailable) {
				return FileDownloadListener.DownloadResult.ERROR_DEVICE_NOT_ENOUGH_SPACE;
			}

			// Listeners see 0 before any bytes arrive.
			publishProgress(0);
			long total = 0;
			if (mDownloadListener != null) {
				// Runs on the worker thread, unlike the progress and finish callbacks.
				mDownloadListener.onDownloadStarted();
			}
			// The streams are closed on every way out, a cancel or an IOException included.
			try (InputStream input = new BufferedInputStream(connection.getInputStream());
				OutputStream           output      = new FileOutputStream(mPathLocal)) {
				byte[]                 data        = new byte[2048];
				int                    count;
				int                    prevPercent = 0;
				int                    currPercent;
				while ((count = input.read(data)) != -1) {
					// Checked once per chunk; returning here closes the streams and leaves the
					// bytes written so far in the local file.
					if (isCancelled()) {
						return FileDownloadListener.DownloadResult.CANCELLED;
					}
					total += count;
					// Example: 51,200 of 102,400 bytes gives 50. An update is only published when
					// the whole percent changes, and none when the length is unknown (-1).
					currPercent = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
					if (prevPercent != currPercent) {
						prevPercent = currPercent;
						// Publish progress as caught percentages
						publishProgress(currPercent); // <-- progress
					}
					// writing data to file
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
			} catch (IOException ioe) {
				Log.d("FileDownloadTask: IOException has occurred while trying to download the file. Please make sure WRITE_EXTERNAL_STORAGE permission is declared.", ioe);
				// Covers read and write failures, including a local path that cannot be opened.
				return FileDownloadListener.DownloadResult.ERROR_DEVICE_IO;
			}
			return FileDownloadListener.DownloadResult.OK;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			if (mDownloadListener != null) {
				// values[0] is the single percent value passed to publishProgress.
				mDownloadListener.onDownloadProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(FileDownloadListener.DownloadResult result)
		{
			if (mDownloadListener != null) {
				mDownloadListener.onDownloadFinished(result);
			}
		}
	}

	/**
	 * Only onDownloadFinished must be implemented; the start and progress callbacks do nothing
	 * unless overridden.
	 */
	public static abstract class FileDownloadListener
	{
		public enum DownloadResult
		{
			OK,
			CANCELLED,
			ERROR_UNKNOWN,
			ERROR_NETWORK_CONNECTION,
			ERROR_NETWORK_SERVER,
			ERROR_NETWORK_REQUEST_TIMED_OUT,
			ERROR_DEVELOPER_MALFORMED_URL,
			ERROR_DEVICE_EXTERNAL_STORAGE_UNAVAILABLE,
			ERROR_DEVICE_NOT_ENOUGH_SPACE,
			ERROR_DEVICE_IO
		}

		public void onDownloadStarted()
		{
		}

		public void onDownloadProgress(int progress)
		{
		}

		public abstract void onDownloadFinished(FileDownloadListener.DownloadResult result);
	}
}
