/*
 * Runs VFileUtils.FileDownloadTask against the local site and records, in one ordered list, what
 * its listener hears: progress percentages and then the final result. download builds the task,
 * starts it and idles the main looper so that queued callbacks have run before the asserts.
 * mCancel makes the listener cancel the task as soon as it starts.
 */
package lt.drabeto.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lt.drabeto.flirtas.LocalSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VFileUtilsTest {

	/**
	 * The integers are progress percentages, and the last element is the DownloadResult.
	 */
	private final List<Object> mHeard = new ArrayList<>();
	private final File mTarget = new File(Environment.getExternalStorageDirectory(), "file.bin");
	/**
	 * setUp fills this with i truncated to a byte, so a shifted or partial file fails the
	 * comparison.
	 */
	private final byte[] mData = new byte[10000];
	private VFileUtils.FileDownloadTask mTask;
	private boolean mCancel;

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
		for (int i = 0; i < mData.length; i++) mData[i] = (byte) i;
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void downloadWritesFileAndReportsProgress() throws Exception {
		LocalSite.answer("/file.bin", 200, mData);

		download();

		assertArrayEquals(mData, Files.readAllBytes(mTarget.toPath()));
		assertEquals(0, mHeard.get(0));
		// The 100 comes just before the result; the values between 0 and 100 are not fixed here.
		assertEquals(100, mHeard.get(mHeard.size() - 2));
		assertEquals(VFileUtils.FileDownloadListener.DownloadResult.OK, mHeard.get(mHeard.size() - 1));
	}

	@Test
	public void answerOfUnknownLengthIsWrittenWithNoPercentages() throws Exception {
		LocalSite.answer("/file.bin", 200, mData, "Transfer-Encoding", "chunked");

		download();

		assertArrayEquals(mData, Files.readAllBytes(mTarget.toPath()));
		// Without a known length, only the opening 0 and the result are reported.
		assertEquals(List.of(0, VFileUtils.FileDownloadListener.DownloadResult.OK), mHeard);
	}

	@Test
	public void cancelledDownloadLeavesNoFileOpen() throws Exception {
		LocalSite.answer("/file.bin", 200, mData);
		mCancel = true;

		download();

		// toRealPath needs the file to exist, so the cancelled download must still have created
		// it; the check then finds no open descriptor of this process pointing at it.
		Path target = mTarget.toPath().toRealPath();
		// /proc/self/fd lists this process's open descriptors as links, which ties this test to
		// Linux.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(open.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (IOException e) {
					return false;
				}
			}));
		}
	}

	@Test
	public void unmountedStorageGivesItsError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		download();

		// Unavailable storage gives only this result, without even the opening 0.
		assertEquals(List.of(VFileUtils.FileDownloadListener.DownloadResult.ERROR_DEVICE_EXTERNAL_STORAGE_UNAVAILABLE), mHeard);
	}

	private void download() {
		mTask = new VFileUtils.FileDownloadTask("https://www.dating.example/file.bin", mTarget.getPath(),
				new VFileUtils.FileDownloadListener() {
					@Override
					public void onDownloadStarted() {
						// Cancels from the first callback, without interrupting the task.
						if (mCancel) mTask.cancel(false);
					}

					@Override
					public void onDownloadProgress(int progress) {
						mHeard.add(progress);
					}

					@Override
					public void onDownloadFinished(DownloadResult result) {
						mHeard.add(result);
					}
				});
		mTask.execute();
		// Runs what the task queued on the main looper, so its callbacks have landed in mHeard
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
