/*
 * Holds a user's id, nickname, VIP flag and local photo path, and adds two helpers built around
 * the HotVibes application object. LoginStateListener turns a login change into a call to one of
 * its two abstract hooks, and can first unregister itself so that it runs only once.
 * LoadUserPhotoTask finds the logged-in user's thumbnail. In the background it either decodes the
 * cached file or asks the server for the current photo URL and compares file ids. Back on the main
 * thread it downloads a new file if one is needed, records its path, and reports the bitmap
 * through onPhotoLoaded.
 */
package lt.drabeto.flirtas.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiResponse;
import lt.drabeto.lib.util.VFileUtils;

public class HUser {

	private String mThumb;
	private boolean mIsVip;
	private final int mId;
	private final String mNickName;

	public HUser(int id, String nick, boolean isVip) {
		mId = id;
		mNickName = nick;
		mIsVip = isVip;
	}

	public int getId() {
		return mId;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getPhotoThumb() {
		return mThumb;
	}

	public void setThumbPath(String thumbPath) {
		mThumb = thumbPath;
	}

	public boolean isVip() {
		return mIsVip;
	}

	@Override
	public String toString() {
		return "HUser(uid[" + mId + "] name[" + mNickName + "] isVip[" + mIsVip + "] photo[" + mThumb + "])";
	}

	public void setIsVip(boolean state) {
		mIsVip = state;
	}

	public static abstract class LoginStateListener {

		/**
		 * -1 keeps the listener registered; any id above -1, set through setIsExecutedOnce, makes
		 * it remove itself from the application on its first state change.
		 */
		private int mListenerId = -1;
		private final HotVibes mAppContext;

		public LoginStateListener(HotVibes appContext) {
			mAppContext = appContext;
		}

		public void setIsExecutedOnce(int listenerId) {
			mListenerId = listenerId;
		}

		public void onUserStateChanged(boolean loggedIn) {
			// remove immediately for one-time execution
			if (mListenerId > -1) {
				mAppContext.removeUserLoginStateListener(mListenerId);
			}
			if (loggedIn) {
				onUserLoggedIn();
			} else {
				onUserLoggedOut();
			}
		}

		protected abstract void onUserLoggedIn();
		protected abstract void onUserLoggedOut();
	}

	public static abstract class LoadUserPhotoTask extends AsyncTask<Void, Void, Bitmap> {

		private final HotVibes mAppContext;
		private int mRemoteFileId;
		private String mRemotePath;
		private final boolean mForce;

		public LoadUserPhotoTask(HotVibes appContext, boolean force) {
			mAppContext = appContext;
			mForce = force;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			HUser user = mAppContext.getLoggedInUser();
			if (user != null) {
				String thumbPath = user.getPhotoThumb();
				// A null path means no photo is cached yet; mForce skips the cached file and
				// always asks the server.
				if (thumbPath == null || mForce) {
					// File doesn't exist yet or we're forcing the update.. Let's see what
					// can we do..
					ApiResponse response = new HApiRequest(Const.URL + "/files/get_photo/w50h50").execute();
					if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// Let's see if we need to download anything..
						try {
							// Takes the digits that follow a slash and precede an underscore in a
							// .jpg URL, e.g. "/img/123_abc.jpg?99" gives 123; if nothing matches,
							// mRemoteFileId stays 0.
							Pattern pattern = Pattern.compile("/(\\d+)_.*\\.jpg(?:\\?\\d+)?$");
							Matcher regexMatcher = pattern.matcher(response.getResponseBody());
							if (regexMatcher.find()) { // match found
								mRemoteFileId = Integer.valueOf(regexMatcher.group(1));
							} else {
								Log.d("Failed to get remote file ID from URL[" + response.getResponseBody() + "]");
							}
						} catch (Exception e) {
							Log.d("Failed to extract fileID from a remote URL: ", e);
						}
						if (thumbPath != null) {
							// Reads the id from the name written in onPostExecute, e.g.
							// "photo_123.jpg" splits on "_" into "123.jpg" at index 1, which gives
							// 123.
							int localFileId = Integer.valueOf(thumbPath.split("_")[1].replace(".jpg", ""));
							if (localFileId == mRemoteFileId) {
								Log.d("The file IDs are identical local[" + localFileId + "] remote[" + mRemoteFileId + "], will not download anything");
								// Returns null with mRemotePath still unset, so onPostExecute
								// neither downloads a file nor calls onPhotoLoaded.
								return bitmap;
							}
						}
						mRemotePath = response.getResponseBody();
						// The server may answer with a path relative to Const.URL, so the base URL
						// is prepended to make it downloadable.
						if (!mRemotePath.startsWith("http")) { // relative path
							mRemotePath = Const.URL + mRemotePath;
						}
					}
				} else {
					// File found on disk
					bitmap = BitmapFactory.decodeFile(thumbPath);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				if (mRemotePath != null) {
					// The remote id is put in the file name so that the next run can compare it
					// against the server's id.
					final String thumbPath = HotVibes.FILE_STORAGE + "photo_" + mRemoteFileId + ".jpg";
					Log.d("About to download an image.. url[" + mRemotePath + "] localPath[" + thumbPath + "]");
					new VFileUtils.FileDownloadTask(mRemotePath, thumbPath, new VFileUtils.FileDownloadListener() {
						@Override
						public void onDownloadFinished(VFileUtils.FileDownloadListener.DownloadResult result) {
							if (result == VFileUtils.FileDownloadListener.DownloadResult.OK) {
								// Stores the path both on the in-memory user and in preferences,
								// so later tasks find the cached file instead of downloading
								// again.
								mAppContext.getLoggedInUser().setThumbPath(thumbPath);
								mAppContext.savePreference(BuildConst.PREFS_USER_PHOTO, thumbPath);
								onPhotoLoaded(BitmapFactory.decodeFile(thumbPath));
							} else {
								Log.d("Profile image download failed: result[" + result + "] path[" + thumbPath + "] remoteUrl[" + mRemotePath + "]");
							}
						}
					}).execute();
				}
			} else {
				// A non-null result only comes from decoding the cached file, so no download is
				// needed.
				onPhotoLoaded(result);
			}
		}

		public abstract void onPhotoLoaded(Bitmap photo);
	}
}
