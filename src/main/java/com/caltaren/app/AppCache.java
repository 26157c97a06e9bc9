/*
 * Loads images for ImageViews asynchronously and caches them in memory through soft references and
 * on disk in the app's cache directory. Callers use the static assignAsync overloads, which
 * describe the image as a SizedIconInfo or UrlItemInfo and hand it to assignInternalAsync. On a
 * memory miss the view gets a placeholder, is recorded in mViewRequests, and the request goes to
 * LoaderThread. That thread reads the disk file or downloads it, then decodes it. The result is
 * posted back to a main-thread handler, and deliverBitmap applies it only to a view whose latest
 * request still matches.
 */
package com.caltaren.app;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import okio.BufferedSink;
import okio.Okio;

public class AppCache extends android.app.Application
{
	protected static AppCache sInstance;

	// image types
	public static final int IMAGE_TYPE_VOD = 1;
	public static final int IMAGE_TYPE_CHANNEL = 4;
	public static final int IMAGE_TYPE_VOD_SCREENSHOT = 3;
	public static final int IMAGE_TYPE_ARCPLUS_SCREENSHOT = 16;

	/**
	 * SizedIconInfo sends the three full-screenshot types to their base type with width 0, so they
	 * share the base type's URL scheme but get their own file name.
	 */
	public static final int IMAGE_TYPE_CHANNEL_FOR_PLAYER = 10;
	public static final int IMAGE_TYPE_VOD_FULL_SCREENSHOT = 31;
	public static final int IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT = 32;
	public static final int IMAGE_TYPE_ARCPLUS_TV_ICON = 29;
	public static final int IMAGE_TYPE_GUIDE_FULL_SCREENSHOT = 27;
    public static final int IMAGE_TYPE_GUIDE_COVER = 28;

    public interface ImageInfo {
		String getImageUrl();
		String getFileName();
	}

	// image loaded interface
	public interface ImageLoadedInterface
	{
		void onImageLoaded(Bitmap bmp);
	}

	/**
	 * Builds the cache file name and the image URL from id, type, variant and a width derived from
	 * the type.
	 */
	private static class SizedIconInfo implements ImageInfo {
		protected final String fileName;
		protected int variant;
		protected int id, width;
		protected int type;

		public SizedIconInfo(int id, int type) {
			this(id, type, 0);
		}

		public SizedIconInfo(int id, int type, int variant)
		{
			switch (type) {
				case IMAGE_TYPE_CHANNEL:
					this.width = 90; break;
				case IMAGE_TYPE_ARCPLUS_TV_ICON:
					this.width = 90; break;
                case IMAGE_TYPE_GUIDE_FULL_SCREENSHOT: {
                    this.width = 0;
                    // For example, id 100, type 27 and variant 0 give type 28, width 0 and
                    // "1icon100type28n1w0.png".
                    type = IMAGE_TYPE_GUIDE_COVER; break;
                }
	            case IMAGE_TYPE_VOD_FULL_SCREENSHOT: {
					this.width = 0;
					type = IMAGE_TYPE_VOD_SCREENSHOT; break;
				}
				case IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT: {
					this.width = 0;
					type = IMAGE_TYPE_ARCPLUS_SCREENSHOT; break;
				}
				default:
					// Any other type, such as IMAGE_TYPE_VOD, gets width 200, giving a name ending
					// in "w200.png".
					this.width = 200; break;
			}
			// Variant is 1-based in file names and URLs. For example, id 100, type 4 and variant
			// 0 give "1icon100type4n1w90.png".
			variant++;

			this.id = id;
			this.type = type;
			this.fileName = String.format("1icon%stype%sn%sw%s.png", id, type, variant, width);
			this.variant = variant;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public String getImageUrl() {
			return TVApp.getImageUri(type, id, variant, width);
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == null)
				return false;
			if(!(obj instanceof SizedIconInfo))
				return false;
			SizedIconInfo item = (SizedIconInfo) obj;
			// Width is already part of fileName, so this agrees with hashCode, which uses only
			// fileName.
			return fileName.equals(item.fileName) && width == item.width;
		}

		@Override
		public int hashCode() {
			return fileName.hashCode();
		}
	}

	public static class UrlItemInfo implements ImageInfo {
		protected String mUrl;

		public UrlItemInfo(String url) {
			mUrl = url;
		}

		@Override
		public String getImageUrl() {
			return mUrl;
		}

		@Override
		public String getFileName() {
			// Both file name and equality come from the URL's hashCode, so URLs with equal hash
			// codes share one disk file and one memory cache entry.
			return Integer.toHexString(mUrl.hashCode()) + ".png";
		}

		@Override
		public boolean equals(Object obj) {
			return hashCode() == obj.hashCode();
		}

		@Override
		public int hashCode() {
			return mUrl.hashCode();
		}
	}

	@Override
	public void onCreate() {
		// sInstance is set before anything else, because the static helpers and the loader thread
		// reach the application through it.
		sInstance = this;
		super.onCreate();
		// The loader thread is built here on the main thread, so its mResultHandler field binds to
		// the main looper and results are delivered on the UI thread.
		mLoaderThread = new LoaderThread();
		mLoaderThread.start();

		initSentry("https://<public-key>@sentry.io/<project-id>");
	}

	public static AppCache getInstance()
	{
		return (sInstance);
	}

	// bitmaps cache
	private Map<ImageInfo, SoftReference<Bitmap>> mBitmapCache = Collections.synchronizedMap(new HashMap<ImageInfo, SoftReference<Bitmap>>());
	// loader thread
	private LoaderThread mLoaderThread;
	// requests
	private WeakHashMap<ImageView, ImageInfo> mViewRequests = new WeakHashMap<ImageView, ImageInfo>();

	@SuppressLint("HandlerLeak")
	private class LoaderThread extends Thread
	{
		private Handler mRequestHandler;
		// handler for loaded images
		private Handler mResultHandler = new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
				Pair<Pair<ImageLoadedInterface, ImageInfo>, Bitmap> obj = (Pair<Pair<ImageLoadedInterface, ImageInfo>, Bitmap>) msg.obj;
				deliverBitmap(obj.first.second, obj.second, obj.first.first);
			}
		};

		public void enqueue(ImageInfo item, ImageLoadedInterface listener)
		{
			final Message msg = new Message();
			msg.obj = new Pair<ImageLoadedInterface, ImageInfo>(listener, item);
			// Putting each request at the front of the queue makes the newest request load first,
			// which favours the views the user is looking at now.
			mRequestHandler.sendMessageAtFrontOfQueue(msg);
		}

		// launch this thread
		@Override
		@SuppressLint("HandlerLeak")
		public void run()
		{
			// A looper must be prepared on this thread before mRequestHandler can be created for
			// it, and Looper.loop then blocks while it serves requests.
			Looper.prepare();
			mRequestHandler = new Handler()
			{
				@Override
				public void handleMessage(android.os.Message msg)
				{
					if (msg.obj == null)
						return;
					Pair<ImageLoadedInterface, ImageInfo> msgInfo = (Pair<ImageLoadedInterface, ImageInfo>) msg.obj;
					final ImageInfo item = msgInfo.second;
					final ImageLoadedInterface listener = msgInfo.first;

					// A disk hit skips the network, and after a download the file is read back, so
					// a failed download yields a null bitmap.
					Bitmap bitmap = getFromDiskCache(item);
					if (bitmap == null)
					{
						downloadToDisk(item);
						bitmap = getFromDiskCache(item);
					}
					final Message message = new Message();
					final Pair<ImageLoadedInterface, ImageInfo> rep = new Pair<ImageLoadedInterface, ImageInfo>(listener, item);
					message.obj = new Pair<Pair<ImageLoadedInterface, ImageInfo>, Bitmap>(rep, bitmap);
					mResultHandler.sendMessage(message);
				}
			};
			Looper.loop();
		}

		private void downloadToDisk(ImageInfo item) {
			try {
				final File imageFile = new File(sInstance.getCacheDir(), item.getFileName());
				// Any URL not starting with "http" goes down the application-resource path.
				if (!item.getImageUrl().startsWith("http")){
					// non-http url is "resourceId,packageName" of another application's drawable
					OutputStream fOut = new FileOutputStream(imageFile);
					try {
						String[] appInfoStr = item.getImageUrl().split(",");
						String resIdStr = appInfoStr[0];
						String pkgname = appInfoStr[1];
						int resId = Integer.parseInt(resIdStr);
						Resources res = getPackageManager().getResourcesForApplication(pkgname);
                        // The drawable is read at extra-high density and written as a PNG, where
                        // the quality argument has no effect because PNG is lossless.
                        Bitmap b = ((BitmapDrawable)res.getDrawableForDensity(resId, DisplayMetrics.DENSITY_XHIGH)).getBitmap();
                        b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.close();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} finally {
						fOut.close();
					}
				}
				else {
					final Request icoRequest = new Request.Builder()
							.url(item.getImageUrl())
							.get()
							.build();
					final Response response = TVApp.sImageHttpClient
							.newCall(icoRequest)
							.execute();
					BufferedSink sink = Okio.buffer(Okio.sink(imageFile));
					// The response body is streamed straight into the cache file, and decoding
					// happens later in getFromDiskCache.
					sink.writeAll(response.body().source());
					sink.close();
				}
			}
			catch(Exception e) {
				// Failures are only printed, and the caller sees them as a missing or undecodable
				// file.
				e.printStackTrace();
			}
		}
	}

	// clears memory cache
	public static void clearCache()
	{
		// Only the in-memory soft references are dropped, and files in the cache directory stay to
		// be decoded again on the next request.
		sInstance.mBitmapCache.clear();
	}

	// asynchronous assign of the image
	public static void assignAsync(final ImageView view, final int itemId, final int type)
	{
		final SizedIconInfo item = new SizedIconInfo(itemId, type);
		// With no default icon the view is cleared to a null bitmap while loading, and visibility
		// 0 is View.VISIBLE.
		sInstance.assignInternalAsync(view, item, 0, 0, null);
	}

	public static void assignAsync(final ImageView view, final int itemId, final int type, final int variant)
	{
		final SizedIconInfo item = new SizedIconInfo(itemId, type, variant);
		sInstance.assignInternalAsync(view, item, 0, 0, null);
	}

	public static void assignAsync(final ImageView view, final int itemId, final int type, final int visibility, final int variant, final ImageLoadedInterface listener)
	{
		final SizedIconInfo item = new SizedIconInfo(itemId, type, variant);
		sInstance.assignInternalAsync(view, item, 0, visibility, listener);
	}

	public static void assignAsync(final ImageView view, final int itemId, final int type, final int visibility, final ImageLoadedInterface listener)
	{
		final SizedIconInfo item = new SizedIconInfo(itemId, type);
		sInstance.assignInternalAsync(view, item, 0, visibility, listener);
	}

	public static void assignAsync(final ImageView view, final String url, int defaultIcon, int visibility) {
		final UrlItemInfo item = new UrlItemInfo(url);
		sInstance.assignInternalAsync(view, item, defaultIcon, visibility, null);
	}

	// asynchronous assign internal
	protected void assignInternalAsync(final ImageView view, final ImageInfo item, int defaultIcon, int visibility, final ImageLoadedInterface listener)
	{
		final Bitmap picture = getFromCache(item);
		if (picture != null)
		{
			// On a memory hit the image and listener are handled at once, and removing any pending
			// request stops an older in-flight load from replacing this image later.
			view.setImageBitmap(picture);
			if (listener != null)
				listener.onImageLoaded(picture);
			mViewRequests.remove(view);
		}
		else
		{
			if (defaultIcon > 0)
				view.setImageResource(defaultIcon);
			else
				view.setImageBitmap(null);
			view.setVisibility(visibility);
			// A later request for the same view replaces this entry, so the earlier item's result
			// no longer matches and is skipped by deliverBitmap.
			mViewRequests.put(view, item);
			mLoaderThread.enqueue(item, listener);
		}
	}

	// try to get image from cache
	public Bitmap getFromCache(ImageInfo item)
	{
		Bitmap bitmap = null;
		// The synchronized map is shared with the loader thread, which adds entries in
		// getFromDiskCache.
		if (mBitmapCache.containsKey(item) == true)
		{
			SoftReference<Bitmap> data = mBitmapCache.get(item);
			bitmap = data.get();
			// A cleared soft reference means the bitmap was reclaimed, so the stale entry is
			// removed and the null return makes the caller load it again.
			if (bitmap == null)
				mBitmapCache.remove(item);
		}
		return (bitmap);
	}

	// try to get image from file on disk cache
	protected Bitmap getFromDiskCache(ImageInfo item)
	{
		Bitmap bitmap = null;
		final File imageFile = new File(sInstance.getCacheDir(), item.getFileName());
		if (imageFile.exists())
			bitmap = BitmapFactory.decodeFile(imageFile.toString());
		if (bitmap != null)
			mBitmapCache.put(item, new SoftReference<Bitmap>(bitmap));
		return (bitmap);
	}

	// deliver downloaded bitmap to ui
	private void deliverBitmap(final ImageInfo item, final Bitmap bitmap, final ImageLoadedInterface listener)
	{
		// Bitmaps for items no view is waiting on anymore are dropped here.
		if (mViewRequests.containsValue(item))
		{
			for (Map.Entry<ImageView, ImageInfo> request : mViewRequests.entrySet())
			{
				if (request.getValue().equals(item))
				{
					if (bitmap != null){
						// The image is drawn without density scaling.
						bitmap.setDensity(Bitmap.DENSITY_NONE);
						request.getKey().setImageBitmap(bitmap);
						if (listener != null)
							listener.onImageLoaded(bitmap);
					}
					// Only the first view found waiting for this item is served, and the break is
					// also needed because removing during entrySet iteration would make further
					// iteration fail.
					mViewRequests.remove(request.getKey());
					break;
				}
			}
		}
	}

	// initialize the sentry service
	public void initSentry(String dsn)
	{
		SentryAndroid.init(this, options -> {
			options.setDsn(dsn);
			// Besides errors, Sentry also records app sessions with this option.
			options.setEnableSessionTracking(true);
		});
	}
}
