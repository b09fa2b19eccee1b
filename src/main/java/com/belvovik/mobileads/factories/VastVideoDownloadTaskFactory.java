/*
 * Builds VastVideoDownloadTask objects through a replaceable static instance. create forwards to
 * the current instance's internalCreate, so a subclass installed with setInstance changes what
 * every later create call returns.
 */
package com.belvovik.mobileads.factories;

import com.belvovik.mobileads.DiskLruCache;
import com.belvovik.mobileads.VastVideoDownloadTask;

public class VastVideoDownloadTaskFactory {
    private static VastVideoDownloadTaskFactory instance = new VastVideoDownloadTaskFactory();

    @Deprecated
    public static void setInstance(VastVideoDownloadTaskFactory vastVideoDownloadTaskFactory) {
        instance = vastVideoDownloadTaskFactory;
    }

    public static VastVideoDownloadTask create(VastVideoDownloadTask.OnDownloadCompleteListener onDownloadCompleteListener, DiskLruCache vastVideoCache) {
        return instance.internalCreate(onDownloadCompleteListener, vastVideoCache);
    }

    /**
     * The default behaviour makes a new task for the given listener and cache on each call, with
     * no reuse.
     */
    protected VastVideoDownloadTask internalCreate(VastVideoDownloadTask.OnDownloadCompleteListener onDownloadCompleteListener, DiskLruCache vastVideoCache) {
        return new VastVideoDownloadTask(onDownloadCompleteListener, vastVideoCache);
    }
}
