// Stand-in for the com.axhive library: a small working replacement of its image loader (downloads and caches bytes).
package com.axhive.cache.atlas;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

	public interface LoadedCallback {
		void loaded(ImageLoaderResult imageLoaderResult);
	}

	public static class ImageLoaderResult {
		private final byte[] rawImage;

		ImageLoaderResult(byte[] rawImage) {
			this.rawImage = rawImage;
		}

		public byte[] getRawImage() {
			return rawImage;
		}
	}

	private final Map<String, byte[]> cache = new HashMap<String, byte[]>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader() {
	}

	/** Calls back on the main looper with the image bytes, or with null when the download fails. */
	public void asyncLoadImage(final String url, String tag, String md5, boolean persistent, final LoadedCallback callback, Object param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data;
				synchronized (cache) {
					data = cache.get(url);
				}
				if (data == null) {
					data = download(url);
					if (data != null) {
						synchronized (cache) {
							cache.put(url, data);
						}
					}
				}
				final ImageLoaderResult result = data == null ? null : new ImageLoaderResult(data);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.loaded(result);
					}
				});
			}
		}, "ImageLoader").start();
	}

	private static byte[] download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("ImageLoader", "Fail to load " + url, e);
			return null;
		}
	}
}
