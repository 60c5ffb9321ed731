/*
 * initialize makes one Row per page master item, attaches the adapter to the list and posts a pass
 * that starts a background feed load for each RSS row. The adapter builds a row's cell on first
 * display, chooses the cell class by item type and keeps the cell on the row. When a feed
 * finishes, its loading row is replaced on the handler's thread by one row per parsed headline. Ad
 * cells register listeners that the activity drives through onPauseActivity and onResumeActivity.
 * dispose stops later feed results from being applied and drops those listeners.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.parsers.RssChannelParser;
import com.mirabex.tunekast3.utils.AdMarvelFactory;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.RunnableWithParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the main screen's list from the page master. Each item gives one cell; an RSS item shows a
 * loading cell until its feed is read and then one cell per headline (at most rssHeadlines).
 */
public class VerticalUiController {

	/**
	 * Lets an ad cell follow the host activity's pause and resume; only createAdCell adds
	 * instances.
	 */
	public interface ActivityListener {
		void onPause(Activity activity);

		void onResume(Activity activity);
	}

	/** One list row: a page master item and, for RSS items, the headline (null while loading). */
	private static class Row {
		final PageMaster.Item item;
		final RssItem rssItem;
		/**
		 * Built on first display and reused afterwards; when a feed load replaces a row, that
		 * row's cell goes with it.
		 */
		VerticalItemView cell;

		Row(PageMaster.Item item, RssItem rssItem) {
			this.item = item;
			this.rssItem = rssItem;
		}
	}

	@Inject private ImageLoader imageLoader;
	@Inject private AdMarvelFactory adMarvelFactory;

	private Activity activity;
	private HandlerWrapper handler;
	private ChangeMultistationHelper changeMultistationHelper;
	/**
	 * There is no headline limit until setRssHeadlines is called; each feed load reads the value
	 * at the moment it starts.
	 */
	private int rssHeadlines = Integer.MAX_VALUE;
	private final List<Row> rows = new ArrayList<Row>();
	private final List<ActivityListener> activityListeners = new ArrayList<ActivityListener>();
	/**
	 * Written by dispose and read by the feed threads, so volatile makes the write visible to
	 * them.
	 */
	private volatile boolean disposed = false;

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Every row keeps its own cell, so cells are never recycled.
		@Override
		public int getItemViewType(int position) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = rows.get(position);
			// Because cells are built lazily, an ad is requested and images are loaded only when a
			// row is first shown.
			if (row.cell == null) {
				row.cell = createCell(row, parent);
			}
			return row.cell;
		}
	};

	public void initialize(Activity activity, ListView listView, PageMaster pageMaster, HandlerWrapper handler, ChangeMultistationHelper changeMultistationHelper) {
		this.activity = activity;
		this.handler = handler;
		this.changeMultistationHelper = changeMultistationHelper;

		for (PageMaster.Item item : pageMaster.getItems()) {
			rows.add(new Row(item, null));
		}
		// Until their feeds arrive, rss and text_rss items both show the text cell in its loading
		// state.
		listView.setAdapter(adapter);

		// Feeds are loaded once the caller has set rssHeadlines.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Iterates over a snapshot, so only the rows present when this pass runs get a
				// load.
				for (Row row : new ArrayList<Row>(rows)) {
					if (isRss(row.item)) {
						loadFeed(row);
					}
				}
			}
		});
	}

	public void setRssHeadlines(int rssHeadlines) {
		this.rssHeadlines = rssHeadlines;
	}

	public HandlerWrapper getHandler() {
		return handler;
	}

	public ChangeMultistationHelper getChangeMultistationHelper() {
		return changeMultistationHelper;
	}

	public void refreshImageBackground(ImageView imageView) {
		imageView.setImageDrawable(null);
	}

	public void onResumeActivity(Activity activity) {
		for (ActivityListener listener : activityListeners) {
			listener.onResume(activity);
		}
	}

	public void onPauseActivity(Activity activity) {
		for (ActivityListener listener : activityListeners) {
			listener.onPause(activity);
		}
	}

	/**
	 * Results that arrive after this are dropped, but a result already posted to the handler is
	 * still applied.
	 */
	public void dispose() {
		disposed = true;
		activityListeners.clear();
	}

	private static boolean isRss(PageMaster.Item item) {
		return "rss".equals(item.getType()) || "text_rss".equals(item.getType());
	}

	private void loadFeed(final Row loadingRow) {
		final String url = loadingRow.item.getUrl();
		// Captured now, so a later setRssHeadlines does not change a load that is already running.
		final int limit = rssHeadlines;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RssChannel channel = new RssChannel();
				try {
					new RssChannelParser().parseChannel(MirabexHttpUtils.loadText(url), url, channel, limit);
				} catch (Exception e) {
					// Even after a failure, the channel is still applied with whatever items it
					// holds, so a failed feed removes its loading row and may leave no row for
					// that item.
					LogFactory.get().e(VerticalUiController.class, "Fail to load rss " + url, e);
				}
				if (disposed) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Row does not override equals, so indexOf finds this exact object. For
						// example, rows [A, F, B] with three headlines become [A, F1, F2, F3, B],
						// and each new row keeps F's page master item.
						int index = rows.indexOf(loadingRow);
						rows.remove(index);
						for (RssItem rssItem : channel.getItems()) {
							rows.add(index++, new Row(loadingRow.item, rssItem));
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private <T extends VerticalItemView> T inflate(int layoutId, ViewGroup parent) {
		// The cast is unchecked: if the layout's root is not the cell class the call site assigns
		// it to, a ClassCastException is thrown at that assignment.
		T cell = (T) LayoutInflater.from(activity).inflate(layoutId, parent, false);
		// The controller is set before initialize, so a cell's initialize can already use it.
		cell.controller = this;
		cell.initialize();
		return cell;
	}

	private VerticalItemView createCell(Row row, ViewGroup parent) {
		PageMaster.Item item = row.item;
		String type = item.getType();
		if ("playlist".equals(type)) {
			VerticalViewPlaylistCell cell = inflate(R.layout.vertical_view_playlist_cell, parent);
			cell.setTitleText(item.getTitle());
			cell.setViewText(item.getTitle());
			cell.setContentType(item.getContentType());
			// A type 7 item switches to the station with the given id.
			cell.setUrl(item.getContentType() == 7 ? item.getNextStationId() : item.getUrl());
			cell.setDestType(item.getDestType());
			cell.setNextScreenTitle(item.getNextScreenTitle());
			cell.setImgUrl(item.getImgUrl());
			cell.setImgMd5(item.getImgMd5());
			loadImage(cell.getImageView(), item.getImgUrl(), item.getImgMd5());
			return cell;
		} else if ("webview".equals(type)) {
			VerticalViewWebViewCell cell = inflate(R.layout.vertical_view_webview_cell, parent);
			cell.setTitleText(item.getTitle());
			cell.setUrl(item.getUrl());
			cell.setDestType(item.getDestType());
			cell.setLine1(item.getLine1());
			cell.setNextScreenTitle(item.getNextScreenTitle());
			cell.setImgUrl(item.getImgUrl());
			cell.setImgMd5(item.getImgMd5());
			cell.setImgWidth(item.getImgWidth());
			cell.setImgHeight(item.getImgHeight());
			loadImage(cell.getImageView(), item.getImgUrl(), item.getImgMd5());
			return cell;
		} else if ("ad".equals(type)) {
			return createAdCell(item, parent);
		} else if (row.rssItem == null || "text_rss".equals(type)) {
			// The text cell starts in its loading state.
			VerticalViewTextRssCell cell = inflate(R.layout.vertical_view_text_rss_cell, parent);
			if (row.rssItem != null) {
				cell.setUrl(row.rssItem.getLink());
				cell.setSource(row.rssItem.getSource());
				cell.setGuid(row.rssItem.getGuid());
				cell.setNextScreenTitle(item.getNextScreenTitle());
				cell.setTextAlign(item.getTextAlign());
				cell.setContentStyle(item.getContentStyle());
				cell.setContentText(row.rssItem.getTitle());
				cell.setIsLoading(false);
			}
			return cell;
		} else {
			VerticalViewRssCell cell = inflate(R.layout.vertical_view_rss_cell, parent);
			RssItem rssItem = row.rssItem;
			cell.setUrl(rssItem.getLink());
			cell.setSource(rssItem.getSource());
			cell.setGuid(rssItem.getGuid());
			cell.setNextScreenTitle(item.getNextScreenTitle());
			cell.setContentStyle(item.getContentStyle());
			cell.setContentText(rssItem.getTitle());
			// Only the headline's first image is used; without images, nothing is loaded.
			if (!rssItem.getImages().isEmpty()) {
				RssItem.ImageInfo image = rssItem.getImages().get(0);
				cell.setImgUrl(image.url);
				cell.setImgMd5(image.md5);
				loadImage(cell.getImageView(), image.url, image.md5);
			}
			return cell;
		}
	}

	private VerticalItemView createAdCell(PageMaster.Item item, ViewGroup parent) {
		VerticalViewAdCell cell = inflate(R.layout.vertical_view_ad_cell, parent);
		cell.setAdMarvelFactory(adMarvelFactory);
		cell.setAdCellItem(item.getAd());
		// The cell takes the height of the ad it got, or of what it shows without one.
		cell.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {
			@Override
			public void run() {
				VerticalViewAdCell adCell = getParam();
				// The placeholder is hidden before measuring, so the new height covers only what
				// stays visible.
				adCell.getAdLoadingImage().setVisibility(View.GONE);
				adCell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, adCell.getViewHeight()));
			}
		});
		// Each ad cell adds one listener, and cells are never recycled, so the list grows with the
		// number of ad rows shown until dispose.
		activityListeners.add(new VerticalViewAdCell.AdActivityListener(cell.getAdMarvelView()));
		cell.requestAd(activity);
		return cell;
	}

	private void loadImage(final ImageView imageView, final String url, String md5) {
		// An empty URL means the item has no image, and nothing is requested.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		imageLoader.asyncLoadImage(url, "vertical-ui", md5, true, new ImageLoader.LoadedCallback() {
			@Override
			public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
				// Decoding happens inside the loader callback, and only setImageBitmap is posted
				// to the handler. A null result or a failed decode leaves the image as it was.
				final Bitmap bitmap = imageLoaderResult == null ? null : MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
				if (bitmap != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}, null);
	}
}
