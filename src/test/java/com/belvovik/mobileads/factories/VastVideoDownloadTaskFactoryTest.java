/*
 * Checks that VastVideoDownloadTaskFactory.create hands off to whichever factory instance is
 * installed: the default one returns a task, and a swapped-in subclass returns its own object.
 */
package com.belvovik.mobileads.factories;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.belvovik.mobileads.DiskLruCache;
import com.belvovik.mobileads.VastVideoDownloadTask;

import org.junit.Test;

public class VastVideoDownloadTaskFactoryTest {

	@Test
	@SuppressWarnings("deprecation")
	public void createGoesThroughTheInstalledFactory() {
		assertNotNull(VastVideoDownloadTaskFactory.create(null, null));

		final VastVideoDownloadTask made = new VastVideoDownloadTask(null, null);
		VastVideoDownloadTaskFactory.setInstance(new VastVideoDownloadTaskFactory() {
			@Override
			protected VastVideoDownloadTask internalCreate(VastVideoDownloadTask.OnDownloadCompleteListener listener, DiskLruCache cache) {
				return made;
			}
		});
		try {
			assertSame(made, VastVideoDownloadTaskFactory.create(null, null));
		} finally {
			// The installed factory is static, so a fresh default goes back in finally, even when
			// the assertion fails, to keep the subclass out of later tests.
			VastVideoDownloadTaskFactory.setInstance(new VastVideoDownloadTaskFactory());
		}
	}
}
