/*
 * Runs a small HTTP server on the loopback address that answers GET requests by streaming a file
 * from external storage, so a media player can read local files by URL. run() loops on accept with
 * a one-second timeout. Each connection's request line and headers are parsed on that same thread
 * by processRequest, and only a parsed request is handed to an AsyncTask whose doInBackground
 * writes the response head and the file bytes. The volatile mIsRunning flag is shared by the
 * accept loop and every streaming task, so stop() ends both. getInputStream is the hook through
 * which subclasses can transform the file bytes before they are sent.
 */
package lt.drabeto.lib.network.stream;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javolution.util.FastMap;

/**
 * Serves local media files to the Android MediaPlayer through a proxy
 * server on the device.
 * 
 */
public class StreamProxy implements Runnable {

	private static final String LOG_TAG = "StreamProxy";
	private static final int SERVER_PORT = 8888;

	// ----------------------------------------------------------------

	private ServerSocket mSocket;
	private Thread mThread;
	/**
	 * Written by run() and stop() and read by each streaming task's copy loop; volatile so a false
	 * set by stop() is seen by those other threads.
	 */
	private volatile boolean mIsRunning;

	// ----------------------------------------------------------------

	public StreamProxy() {
		try {
			// A backlog of 0 lets ServerSocket pick its default queue length. If binding fails the
			// exception is logged and mSocket stays null, which start() checks.
			mSocket = new ServerSocket(SERVER_PORT, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
			// accept() now gives up after one second with SocketTimeoutException, which lets run()
			// recheck mIsRunning instead of blocking indefinitely.
			mSocket.setSoTimeout(1000);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException initializing server", e);
		}
	}
	
	public ServerSocket getSocket() {
		return mSocket;
	}
	
	public void start() {
		// Without a server socket (the port was taken) there is nothing to serve
		if(mThread == null && mSocket != null) {
			// mThread is set once and never cleared, so a proxy runs at most once; calling start()
			// again, even after stop(), does nothing.
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	public void stop() {
		if(mThread != null) {
			// Clearing the flag makes the accept loop exit at its next timeout, about a second
			// later at most, and makes streaming tasks stop after their current chunk; the join
			// waits up to five seconds for the accept thread only.
			mIsRunning = false;
			mThread.interrupt();
			try {
				mThread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// The server socket is closed after the wait, whether or not the accept thread
				// ended within the five seconds.
				mSocket.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException closing server", e);
			}
		}
	}
	
	@Override
	public void run() {
		// Gives the accept thread a Looper before any AsyncTask is created on it.
		Looper.prepare();
		
		mIsRunning = true;
		while(mIsRunning) {
			try {
				final Socket client = mSocket.accept();
				if(client == null) {
					continue;
				}
				Log.d(LOG_TAG, "\r\n###### Client connected ######\r\n");
				final StreamToMediaPlayerTask task = new StreamToMediaPlayerTask(client);
				// processRequest runs synchronously on this thread, so reading one client's
				// request head delays accepting the next; only the file copy runs in the task.
				if(task.processRequest()) {
					Log.d(LOG_TAG, "Request processed successfully");
					task.execute();
				}
			} catch (SocketTimeoutException e) { } catch (IOException e) {
				Log.e(LOG_TAG, "Error connecting to client", e);
			}
		}
		Log.d(LOG_TAG, "Proxy interrupted. Shutting down.");
	}
	
	// ----------------------------------------------------------------
	
	protected InputStream getInputStream(final FileInputStream fis) {
		// The base hook returns the file stream unchanged. An override may wrap it, but
		// Content-Length and Content-Range come from the file's size on disk, so the returned
		// stream must yield exactly that many bytes, and skip() is called on it for Range
		// requests.
		return fis;
	}
	
	// ----------------------------------------------------------------
	// ----------------------------------------------------------------
	
	private class StreamToMediaPlayerTask extends AsyncTask<String, Void, Integer> {
		
		// ----------------------------------------------------------------
		
		private final Socket mClient;
		/**
		 * Both set by processRequest: the request path, used as a file path as it stands, and the
		 * byte offset from a Range header, 0 when absent or unmatched.
		 */
		private String mURI;
		private long mSkip;
		
		// ----------------------------------------------------------------
		
		public StreamToMediaPlayerTask(final Socket client) {
			mClient = client;
		}
		
		/**
		 * Sends only a status line and then closes the client socket, so after this call the task
		 * must not use mClient.
		 */
		private void replyToRequest(final String reply) {
			try {
				final OutputStream out = new BufferedOutputStream(mClient.getOutputStream());
				final PrintStream pout = new PrintStream(out);
				pout.print("HTTP/1.1 " + reply + "\r\n");
				pout.close();
				out.close();
				mClient.close();
			} catch (Exception e) {
				Log.d(LOG_TAG, "Failed to reply to client: ", e);
			}
		}
		
		// ----------------------------------------------------------------
		// Parsing request
		// ----------------------------------------------------------------
		
		public boolean processRequest() {
			Log.d(LOG_TAG, "*** Process request called..");
			try {
				// --- Parsing HTTP headers ---
				BufferedReader in = new BufferedReader(new InputStreamReader(mClient.getInputStream()), 8192);
				
				// --- Checking method ---
				String request = in.readLine();

				// A null line means the client closed the stream before sending anything; an empty
				// line is treated the same way.
				if (request == null || request.length() < 1) {
					Log.i(LOG_TAG, "Proxy client closed connection without a request.");
					in.close();
					mClient.close();
					return false;
				}

				// A request line of only whitespace, or one without a URI, makes nextToken throw
				// NoSuchElementException, which the outer catch turns into a 500 reply.
				StringTokenizer st = new StringTokenizer(request);
				String method = st.nextToken();
				if(!method.equals("GET")){
					Log.e(LOG_TAG, "Only GET is supported. Provided: " + method);
					replyToRequest("405 Method Not Allowed");
					in.close();
					return false;
				}
				
				// --- Checking URI ---
				mURI = st.nextToken();
				Log.d(LOG_TAG, "URI: " + mURI);

				// --- Parsing headers ---
				Pattern regexp = Pattern.compile("^([\\w-]+): (.*)$");
				// Header names are stored as sent, so the lookup below matches only the exact
				// spelling Range, and a repeated header keeps its last value.
				FastMap<String, String> headers = new FastMap<String, String>();
				
				String line;
				Log.d(LOG_TAG, "** Request headers:");
				// Reading stops at the blank line that ends the head or at end of stream; any
				// request body is never read.
				while ((line = in.readLine()) != null && (line = line.trim()).length() > 0) {
					Log.d(LOG_TAG, line);
					Matcher matcher = regexp.matcher(line);
					if (!matcher.matches()) {
						Log.e(LOG_TAG, "Found malformed data in the HTTP head:\n" + line);
						continue;
					}

					headers.put(matcher.group(1), matcher.group(2));
				}
				
				// --- Checking the "Range" header ---
				if(headers.get("Range") != null){
					// Only a single range with an explicit start is recognised: bytes=500- and
					// bytes=500-999 both give mSkip 500 and the response still runs to the end of
					// the file, while bytes=-500 does not match and leaves mSkip 0.
					Pattern rangePattern = Pattern.compile("^bytes=(\\d+)-(\\d+)?$");
					Matcher matcher = rangePattern.matcher(headers.get("Range"));
					if(matcher.matches()) {
						mSkip = Long.valueOf(matcher.group(1));
					}
				}
				
				// --- Success ---
				return true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception occurred while processing client's request: ", e);
				replyToRequest("500 Internal Server Error");
				return false;
			}
		}
		
		// ----------------------------------------------------------------
		// Serving requested file
		// ----------------------------------------------------------------
		
		@Override
		protected Integer doInBackground(String... params) {
			// The URI is taken as a filesystem path, so a request for /dir/clip.mp4 opens the file
			// at that absolute path.
			final File video = new File(mURI);

			FileInputStream fis;
			try {
				// Only files on the external storage are served
				if(!video.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
					// Canonical paths resolve .. and symbolic links before the prefix test, and
					// the trailing separator stops a sibling directory whose name merely begins
					// with the storage path from matching. This, a missing file or any other
					// IOException ends in a 404 reply and a return of 0.
					throw new FileNotFoundException(mURI);
				}
				fis = new FileInputStream(video);
			} catch (IOException fnfe) {
				Log.e(LOG_TAG, "File not found", fnfe);
				replyToRequest("404 Not Found");
				return 0;
			}
			
			// For a 1000-byte file and Range bytes=500-, the head is 206 Partial Content,
			// Content-Length 500 and Content-Range bytes 500-999/1000; with no Range, or bytes=0-,
			// it is 200 OK with Content-Length 1000 and no Content-Range.
			String httpResponse = "HTTP/1.1 ";
			
			// Partial content or OK
			httpResponse += ((mSkip > 0) ? "206 Partial Content" : "200 OK") + "\r\n";
			
			// Content-Ranges
			httpResponse += "Accept-Ranges: bytes\r\n";
			
			// Keep-alive
			httpResponse += "Connection: Keep-Alive\r\n";
			
			// Content-Length
			httpResponse += "Content-Length: " + (video.length() - mSkip) + "\r\n";
			
			// Content-Range
			if(mSkip > 0){
				httpResponse += "Content-Range: bytes " + mSkip + "-" + (video.length() - 1) + "/" + video.length() + "\r\n";
			}
			
			// Content-Type
			httpResponse += "Content-Type: " + 
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(
								MimeTypeMap.getFileExtensionFromUrl(video.getName())) + "\r\n";
			
			// Keep-Alive duration
			httpResponse += "Keep-Alive: timeout=5, max=100\r\n";
			
			// Send closing CRLF
			httpResponse += "\r\n";
			
			Log.d(LOG_TAG, "** Response headers:\r\n" + httpResponse);

			// data starts as the raw file stream so the cleanup below closes the file even if an
			// exception is thrown before getInputStream is called.
			InputStream data = fis;
			try {
				byte[] buffer = httpResponse.getBytes();
				mClient.getOutputStream().write(buffer, 0, buffer.length);
				mClient.getOutputStream().flush();
				
				
				byte[] buff = new byte[50 * 1024];
				data = getInputStream(fis);
				if(mSkip > 0) {
					// The skip is applied to the stream from getInputStream, so mSkip counts bytes
					// as they will be sent.
					data.skip(mSkip);
				}
				
				int i = 0, readBytes;
				// Copies in 50 KB chunks, flushing each one, until end of file or until stop()
				// clears mIsRunning, which takes effect at the next chunk boundary.
				while (mIsRunning && (readBytes = data.read(buff, 0, buff.length)) != -1) {
					i++;
					mClient.getOutputStream().write(buff, 0, readBytes);
					mClient.getOutputStream().flush();
					
					Log.d(LOG_TAG, "Iteration #" + i + ": Written some shit successfully.");
				}
			} catch (SocketException se) {
				Log.e(LOG_TAG, "SocketException() thrown, proxy client has probably closed. This can exit harmlessly", se);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception thrown from streaming task:", e);
			}

			// Cleanup
			try {
				if (data != null) {
					data.close();
				}
				
				mClient.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException while cleaning up streaming task: ", e);
			}
			
			// That's all.
			return 1;
		}

	}

}
