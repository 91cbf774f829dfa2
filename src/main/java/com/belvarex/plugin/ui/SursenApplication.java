/*
 * Sets up process-wide services when the app starts: a crash handler, a disk image cache, the
 * JPush client, Universal Image Loader and FYClient. It then stores itself in a static reference
 * that getInstance returns. It also keeps a list of open activities that callers fill through
 * addActivityList and can close, all but one, through finishAllActivity. Both the instance and the
 * list are set only in onCreate, so callers must use getInstance and the activity methods after it
 * has run.
 */
package com.belvarex.plugin.ui;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.beltanex.sdk.FYClient;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.belvarex.plugin.ui.persettings.widgets.ImageCacheManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class SursenApplication extends Application {

	private static final String LOG = SursenApplication.class.getSimpleName();

	/** 这是在当前应用中可能是唯一的代表了 Application instance(本实例) 的变量 */
	private static AtomicReference<SursenApplication> mInstance = new AtomicReference<SursenApplication>();

	/** 全局的 WindowManager.LayoutParams */
	private static WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	/**
	 * 1024*1024*5 is 5,242,880 bytes (5 MiB), which createImageCache passes to ImageCacheManager
	 * as the disk size.
	 */
	private static int DISK_IMAGECACHE_SIZE = 1024*1024*5;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100;  //PNG is lossless so quality is ignored but must be provided
	
	public static WindowManager.LayoutParams getMywmParams() {
        return wmParams;
    }
	
	
	public static SursenApplication getInstance() {
		return mInstance.get();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		/** 设置全局的 android.app.Application 奔溃处理器 */
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(this.getApplicationContext());
		/** 初始化保持 网络图片的 文件夹 */
		initHeadCache();
		/** 初始化 android.app.Activity 实例集合 */
		this.activityList = new ArrayList<Activity>();
		/**
		 * Keep current instance of the application as singleton so that it
		 * can be reached from anywhere via getInstance().
		 */
		 mInstance.set(this);  
		
		 // Push_JPUSH 
		 JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
	     JPushInterface.init(this);     		// 初始化 JPush
	     
	     // Image files land under the app's own cache directory in "imageloader/Cache";
	     // LruDiskCache below is built on this folder.
	     File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "imageloader/Cache");
	     DiskCache diskCache = null;
	     try {
	    	 // The disk cache is capped at 200 * 1024 * 1024 = 209,715,200 bytes and 200 files,
	    	 // with MD5-based file names. If the constructor throws IOException, diskCache stays
	    	 // null and that null is what the builder below receives.
	    	 diskCache = new LruDiskCache(cacheDir, null, new Md5FileNameGenerator(), 200 * 1024 * 1024, 200);
	     } catch (IOException e) {
	    	 e.printStackTrace();
	     }

		// Images load on threads two steps below normal priority, with the newest request first
		// (LIFO). denyCacheImageMultipleSizesInMemory keeps only one decoded size of each image in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCacheExtraOptions(480, 800)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new LRULimitedMemoryCache(40 * 1024 * 1024))
		.memoryCacheSize(50 * 1024 * 1024)

		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(200 * 1024 * 1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.diskCacheFileCount(200)
		.diskCache(diskCache)

		.build();
		// ImageLoader has to be initialised with this configuration before any image is displayed
		// through it.
		ImageLoader.getInstance().init(config);
		String channel = null;
		try {
			// Reads the UMENG_CHANNEL value from the app's manifest meta-data and turns it into a
			// string by concatenation.
			channel = ""+getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.get("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //渠道为空时使用缺省渠道
		if (TextUtils.isEmpty(channel)) {
			// This default is used when the lookup threw NameNotFoundException and left channel
			// null, or when the value is empty.
			channel = "offical";
		}
		// The resolved channel name is passed to FYClient together with the application context.
		FYClient.instance().init(getApplicationContext(), channel, true);

	}

	private void initHeadCache() {
		createImageCache();
	}

	/**
	 * Sets up ImageCacheManager as a disk-only cache of 5 MiB that stores PNG at quality 100, with
	 * getPackageCodePath as the path argument.
	 */
	private void createImageCache() {

		ImageCacheManager.getInstance().init(
				this,
				this.getPackageCodePath(),
				DISK_IMAGECACHE_SIZE,
				DISK_IMAGECACHE_COMPRESS_FORMAT,
				DISK_IMAGECACHE_QUALITY,
				ImageCacheManager.CacheType.DISK);
	}

	private ArrayList<Activity> activityList = null;


	public ArrayList<Activity> getActivityList() {
		return activityList;
	}


	public void addActivityList(Activity activity) {
		this.activityList.add(activity);
	}


	/**
	 * Calls finish on every non-null activity in the list except the one passed in, so the caller
	 * stays open. The finished activities stay in the list.
	 */
	public void finishAllActivity(Activity activity) {
		for (int i = 0; i < this.activityList.size(); i++) {
			if (null != this.activityList.get(i)) {
				if (activity != this.activityList.get(i)) {
					this.activityList.get(i).finish();
				}
			}
		}
	}


	/**
	 * Replaces the whole list with the one given, and later addActivityList calls add to that
	 * list.
	 */
	public void setActivityList(ArrayList<Activity> activityList) {
		this.activityList = activityList;
	}
}
