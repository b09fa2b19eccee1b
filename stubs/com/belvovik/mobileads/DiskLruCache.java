/*
 * Stand-in for the ad SDK's disk cache of VAST videos (ad services are not rebuilt here): only the
 * type that VastVideoDownloadTaskFactory hands on.
 */
package com.belvovik.mobileads;

public class DiskLruCache {
}
