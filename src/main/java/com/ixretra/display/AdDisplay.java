/*
 * Runs a splash-ad flow on static state shared by every call. show records the listener and views,
 * posts a 2500 ms timeout on a main-thread Handler, and in a background task fetches ads, lets the
 * listener pick one, then shows a cached video if present or else a downloaded banner; failure
 * paths call onAdClosed. Images and videos are cached on external storage under names from
 * SignUtil.md5. downloadAds separately fetches queued videos to a .tmp file and renames it to the
 * .ad cache path once its length matches.
 */
package com.ixretra.display;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.ixretra.core.AdManager;
import com.ixretra.core.AdManager.AdInfo;
import com.ixretra.core.AdManager.AdListener;
import com.ixretra.config.AdConfig;
import com.ixretra.core.splash.SplashAdView;
import com.ixretra.core.video.VideoAdView;
import com.dalneno.executor.DeviceInfo;
import com.dalneno.executor.SignUtil;
import com.dalneno.executor.TaskExecutor;
import com.dalneno.e.http.BitmapDownloader;
import com.dalneno.e.http.HttpHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class AdDisplay {

	/** 事件回调 */
	public static AdListener listener;

	/** 广告展示容器 */
	public static ViewGroup container;

	/** 开屏图展示容器 */
	public static View splashView;

	/** 主线程 Handler */
	private static Handler mainHandler;

	/** 广告展示容器 */
	private static SplashAdView adView;

	/** 开屏广告 SD 卡根目录 */
	private static String rootDir = Environment.getExternalStorageDirectory() + "/Example_Ad";

	/** 广告图片存储目录 */
	private static String imageDir = rootDir + "/image/";

	/** 广告视频存储目录 */
	private static String videoDir = rootDir + "/video/";

	/** 标志位 */
	private static boolean adShown = false;     // 是否已经展示广告

	private static boolean imageLoaded = false; // 是否已经加载完静态图广告

	/**
	 * Once set, runnables queued for the UI return without adding a view, so an ad that arrives
	 * after a timeout is never attached.
	 */
	private static boolean timedOut = false;    // 是否超时

    /** 待下载的视频 Map<广告编号, 下载地址> */
    private static HashMap<String, String> pendingDownloads = new HashMap<String, String>();

    /** 同步锁定，一次只允许下载一个文件 */
    public static boolean downloading = false;

	/**
	 * 创建缓存目录
	 */
	public static void createCacheDirs() {
		File file = new File(imageDir);
		if(!file.isDirectory())
			file.mkdirs();

		file = new File(videoDir);
		if(!file.isDirectory())
			file.mkdirs();
	}

	/**
	 * Created lazily with Handler's no-argument constructor, which binds to the Looper of the
	 * calling thread; the first call must therefore come from the main thread for the posted view
	 * work to run there.
	 */
	private static Handler getHandler() {
		if (mainHandler == null) {
			mainHandler = new UiHandler();
		}
		return mainHandler;
	}

	/**
	 * 释放资源
	 */
	public static void reset() {
		listener = null;
		container = null;
		splashView = null;
		adView = null;
		// A null token removes every pending callback and message on this handler, including the
		// timeouts from show and showImageAd.
		getHandler().removeCallbacksAndMessages(null);
	}

	/**
	 * 显示广告界面
	 */
	public static void show(final Context context,
							final ViewGroup container,
							final View splashView,
							final String placeId,
							final AdListener listener) {
		AdDisplay.listener = listener;
		AdDisplay.container = container;
		AdDisplay.splashView = splashView;

		adShown = false;
		imageLoaded = false;
		timedOut = false;

		final Context applicationCtx = context.getApplicationContext();

		// If no ad is chosen within 2500 ms, timedOut blocks any later display and the listener
		// gets onAdClosed with a null ad.
		final Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// 超时后不再显示广告
				if (!adShown) {
					timedOut = true;
					notifyAdClosed(applicationCtx);
				}
			}
		};

		getHandler().postDelayed(timeoutRunnable, 2500);

		TaskExecutor.executeConcurrently(new Runnable() {
			@Override
			public void run() {
				if(!DeviceInfo.isNetworkAvailable(applicationCtx))
					return;

				List<AdInfo> adInfos = AdManager.getAds(applicationCtx, placeId);
				// A list that arrives after the timeout is dropped, since onAdClosed was already
				// sent.
				if(timedOut || adInfos == null || adInfos.size() == 0)
					return;

				AdInfo lastAdInfo = null;

				if (AdDisplay.listener != null) {
					lastAdInfo = AdDisplay.listener.selectAd(applicationCtx, adInfos);
				}
				
				if(lastAdInfo == null)
					return;

				// From here the show timeout is cancelled; showImageAd arms its own 2500 ms
				// timeout for the downloads, and showVideoAd relies on the timedOut check.
				adShown = true;
				getHandler().removeCallbacks(timeoutRunnable);

				final AdInfo adInfo = lastAdInfo;

				if(AdDisplay.splashView != null) {
					AdDisplay.splashView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
				}

				String videoPath = "";
				// videoPath is only assigned when cacheKey is non-empty; showVideoAd recomputes
				// the path rather than receiving it.
				boolean hasVideoCache = !TextUtils.isEmpty(adInfo.cacheKey)
						&& !TextUtils.isEmpty(videoPath=getCachePath("" + adInfo.adId, adInfo.cacheKey))
						&& new File(videoPath).exists();

				if (hasVideoCache) {
					showVideoAd(applicationCtx, adInfo);
				} else {
					if (!TextUtils.isEmpty(adInfo.bannerUrl)) {
						showImageAd(applicationCtx, adInfo);
					} else {
						notifyAdClosed(applicationCtx);
					}
				}
			}
		});
	}

    /**
     * 显示大图广告
     */
	private static void showImageAd(final Context context, final AdInfo adInfo) {
		createCacheDirs();

		final Context applicationCtx = context.getApplicationContext();

		// This window covers the downloads below: if they have not returned within 2500 ms, the
		// flow is marked timed out and closed.
		final Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// 图片加载超时时通知关闭
				if (!imageLoaded) {
					timedOut = true;
					notifyAdClosed(applicationCtx);
				}
			}
		};

		getHandler().postDelayed(timeoutRunnable, 2500);

		// 下载原图到 SD 卡
		String posterUrl = adInfo.bannerUrl;
		// Files are named by SignUtil.md5 of the URL, so a repeated bannerUrl reuses its file and
		// only missing files are downloaded.
		String posterPath = imageDir + SignUtil.md5(posterUrl);

		if (!new File(posterPath).exists()) {
			BitmapDownloader.downloadImage(posterUrl, posterPath);
		}

		// 下载小 logo 到 SD 卡
		String saleUrl = adInfo.shopUrl;
		String salePath = null;
		
		if (!TextUtils.isEmpty(saleUrl)) {
        	salePath = imageDir + SignUtil.md5(saleUrl);
        	
        	if (!new File(salePath).exists()) {
                BitmapDownloader.downloadImage(saleUrl, salePath);
            }
		}

        // Set even if a download failed; a missing or unreadable poster shows up as a null
        // drawable below.
        imageLoaded = true;
        getHandler().removeCallbacks(timeoutRunnable);

        final Drawable posterDrawable = loadDrawable(posterPath);

		if (posterDrawable != null) {
        	Drawable saleDrawable = null;
        	if (!TextUtils.isEmpty(salePath)) {
    			saleDrawable = loadDrawable(salePath);
    		}

    		final Drawable finalSaleDrawable = saleDrawable;
    		
        	// View work goes to the main handler and checks timedOut again there, as the image
        	// timeout may fire while the drawables load.
        	getHandler().post(new Runnable() {
				@Override
				public void run() {
					if(timedOut)
						return;

					if(splashView != null)
						splashView.setVisibility(View.VISIBLE);

					if(container != null) {
						adView = new SplashAdView(applicationCtx);
						adView.setAdvertInfo(adInfo);
						adView.setDrawables(posterDrawable, finalSaleDrawable);
						adView.buildLayout();
						
						container.addView(adView, new LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT));
					}
				}
			});
        } else {
            // Deleting here also covers the OutOfMemoryError case, where loadDrawable leaves the
            // file in place, so the next show downloads it again.
            DeviceInfo.deleteFile(posterPath);
            notifyAdClosed(applicationCtx);
        }
    }

    /**
     * 显示视频广告
     */
	private static void showVideoAd(final Context context, final AdInfo adInfo) {
		if (adInfo == null)
			return;

		final Context applicationCtx = context.getApplicationContext();
		// This separate main-Looper Handler is not the one reset() clears, so the timedOut check
		// is what stops this runnable.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(timedOut)
					return;

				// The path is rebuilt from adId and cacheKey and the file checked again, as it may
				// have gone since show looked.
				String videoPath = getCachePath("" + adInfo.adId, adInfo.cacheKey);
				if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
					notifyAdClosed(applicationCtx);
					return;
				}

				if(container != null) {
					VideoAdView videoAdView = new VideoAdView(applicationCtx);
					videoAdView.setAdvertInfo(adInfo);
					videoAdView.setVideoFilePath(videoPath);
					container.addView(videoAdView, new LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT));
				}
			}
		});
	}

    /**
     * 添加待下载的视频广告
     * @param adId 广告编号
     * @param remark 视频下载地址，也用于生成缓存文件名
     */
    public static void addPendingDownload(String adId, String remark) {
        // Keyed by adId, so adding the same id again replaces its URL instead of queueing it
        // twice.
        pendingDownloads.put(adId, remark);
    }

    /**
     * 开始下载视频广告
     * @param force 下载视频广告前更新广告列表
     */
    public static void downloadAds(final Context context, boolean force) {
        // Nothing runs without network, without a placeId, on mobile data unless the 4G setting is
        // on, or with an empty queue when not forced.
        if (!DeviceInfo.isNetworkAvailable(context)) {
            return;
        }

        if (TextUtils.isEmpty(AdManager.placeId)) {
            return;
        }

        if (!DeviceInfo.isWifi(context)
                && !AdConfig.getInstance(context).isDownloadVideoOn4G()) {
            return;
        }

        if (!force && pendingDownloads.size() == 0) {
            return;
        }

        final boolean refreshList = force;

        TaskExecutor.executeConcurrently(new Runnable() {
            @Override
            public void run() {
                try {
                    if (refreshList) {
                        AdJsonUtil.requestAds(context, AdManager.placeId);
                    }

                    if (pendingDownloads.size() == 0) {
                        return;
                    }

                    // downloading makes a second task return before the loop; finally clears it
                    // even when a download throws.
                    if (downloading) {
                        return;
                    }

                    downloading = true;
                    createCacheDirs();

                    for (String adId : pendingDownloads.keySet()) {
                        String remark = pendingDownloads.get(adId);
                        String cachePath = getCachePath(adId, remark);

                        // A cached entry is skipped, and the pass moves on to the entries after
                        // it.
                        if (new File(cachePath).exists()) {
                            // 已缓存，跳过
                            continue;
                        }

                        // The temp file shares the cache file's hash but ends in .tmp, so a
                        // partial download never counts as cached; a leftover from an earlier run
                        // is deleted and fetched again.
                        String tempPath = getTempPath(adId, remark);
                        if (new File(tempPath).exists()) {
                            new File(tempPath).delete();
                        }

                        if (!new File(tempPath).exists()) {
                            long contentLength = HttpHelper.download(remark, tempPath);
                            File videoFile = new File(tempPath);

                            // Only a complete file is promoted: if HttpHelper reports 2,000,000
                            // bytes but 1,500,000 are on disk, the .tmp stays and is deleted on
                            // the next pass.
                            if (videoFile.exists() && contentLength > 0
                                    && videoFile.length() == contentLength) {
                                videoFile.renameTo(new File(cachePath));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    downloading = false;
                }
            }
        });
    }

    /**
     * 视频缓存临时文件
     */
    public static String getTempPath(String adId, String remark) {
        try {
            String key = adId + ":" + remark;
            return videoDir + SignUtil.md5(key) + ".tmp";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 视频缓存文件路径
     */
    public static String getCachePath(String adId, String remark) {
        // For adId 7 the key is "7:" followed by the remark, hashed and given a .ad suffix; an
        // empty result on exception reads as no cache in show and showVideoAd.
        try {
            String key = adId + ":" + remark;
            return videoDir + SignUtil.md5(key) + ".ad";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

	private static void notifyAdClosed(Context context) {
		if(listener != null) {
			// The ad argument is always null here, as every caller reaches this without having
			// shown an ad.
			listener.onAdClosed(context, null);
		}
	}

    /**
     * 加载本地图片
     */
    public static Drawable loadDrawable(String path) {

        // Returns null for a missing, undecodable or too large file; an undecodable file is
        // deleted, while after OutOfMemoryError the file is kept and a garbage collection
        // requested.
        Drawable drawable = null;
        File file = new File(path);

        if (file.exists()) {
            try {
                drawable = Drawable.createFromPath(path);
                if (drawable == null) {
                    Log.e("getDrawableFromPath", "图片文件被损坏 null");
                    DeviceInfo.deleteFile(path);
                }
            } catch (OutOfMemoryError e) {
                Log.e("getDrawableFromPath", "Out of memory", e);
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return drawable;
    }

	/**
	 * UI 线程 Handler
	 */
	public static class UiHandler extends Handler {

	}
}
