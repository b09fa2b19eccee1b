package lt.drabeto.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lt.drabeto.flirtas.LocalSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VFileUtilsTest {

	private final List<Object> mHeard = new ArrayList<>();
	private final File mTarget = new File(Environment.getExternalStorageDirectory(), "file.bin");

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void downloadWritesFileAndReportsProgress() throws Exception {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		LocalSite.answer("/file.bin", 200, data);

		download();

		assertArrayEquals(data, Files.readAllBytes(mTarget.toPath()));
		assertEquals(0, mHeard.get(0));
		assertEquals(100, mHeard.get(mHeard.size() - 2));
		assertEquals(VFileUtils.FileDownloadListener.DownloadResult.OK, mHeard.get(mHeard.size() - 1));
	}

	@Test
	public void unmountedStorageGivesItsError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		download();

		assertEquals(List.of(VFileUtils.FileDownloadListener.DownloadResult.ERROR_DEVICE_EXTERNAL_STORAGE_UNAVAILABLE), mHeard);
	}

	private void download() {
		new VFileUtils.FileDownloadTask("https://www.dating.example/file.bin", mTarget.getPath(),
				new VFileUtils.FileDownloadListener() {
					@Override
					public void onDownloadProgress(int progress) {
						mHeard.add(progress);
					}

					@Override
					public void onDownloadFinished(DownloadResult result) {
						mHeard.add(result);
					}
				}).execute();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
