/*
 * Stand-in for the ad SDK's VAST video download task (ad services are not rebuilt here): it takes
 * what VastVideoDownloadTaskFactory hands it and downloads nothing.
 */
package com.belvovik.mobileads;

public class VastVideoDownloadTask {

    public interface OnDownloadCompleteListener {
    }

    public VastVideoDownloadTask(OnDownloadCompleteListener onDownloadCompleteListener, DiskLruCache vastVideoCache) {
    }
}
