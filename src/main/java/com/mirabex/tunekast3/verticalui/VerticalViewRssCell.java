/*
 * Shows an RSS item as up to four lines of text beside an image, and broadcasts the item on tap.
 * Setters fill the fields after initialize. onClick then sends either a video episode, when the
 * source is YouTube and a guid is present, or a web page request with the image details.
 * setNextScreenTitle puts a default title in place of an empty one, and clearBlockData empties the
 * fields and hides the text so the cell can be reused.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewRssCell extends VerticalItemView {
    private EllipsizingTextView contentView;
    private ImageView imageView;

    /**
     * The constructors set these to empty strings, so the click handler never puts null extras
     * before the setters run.
     */
    private String url,
                    source,
                    guid,
                    imgUrl,
                    imgMd5,
                    nextScreenTitle;


    public VerticalViewRssCell(Context context) {
        super(context);

        url = "";
        source = "";
        guid = "";
        imgUrl = "";
        imgMd5 = "";
        nextScreenTitle = "";
    }

    public VerticalViewRssCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        url = "";
        source = "";
        guid = "";
        imgUrl = "";
        imgMd5 = "";
        nextScreenTitle = "";
    }

    public VerticalViewRssCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        url = "";
        source = "";
        guid = "";
        imgUrl = "";
        imgMd5 = "";
        nextScreenTitle = "";
    }

    public void initialize() {
        super.initialize();

        imageView = (ImageView) findViewById(R.id.vertical_view_rss_image);
        contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        // Limits the item text to four lines.
        contentView.setMaxLines(4);

        setClickable(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WLSSAM.sliderOrCurrentMasterItemClicked");
                // Matches "youtube" in any case and needs a non-empty guid; for example, source
                // "YouTube" with guid "abc" sends a video episode with url and guid and no image
                // extras, while the same source with an empty guid falls through to web1.
                if (!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid)) {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                } else {
                    // Every other item is sent as a web page request that carries the image url
                    // and checksum.
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("img_url", imgUrl);
                    intent.putExtra("img_md5", imgMd5);
                }
                getContext().sendBroadcast(intent);
            }
        });
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        // Null or empty falls back to the default RSS title resource, so a tap after this setter
        // always carries a non-empty line2.
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setContentText(String text) {
        // Empty text sets the view to GONE, which removes its space from the layout.
        if (TextUtils.isEmpty(text)) {
            contentView.setVisibility(View.GONE);
            contentView.setText("");
        } else {
            contentView.setText(text);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setContentStyle(int style) {
        // Style 1 uses the large size; 2, 3 and any other value use the small size, both read in
        // pixels from dimension resources.
        switch (style) {
            case 1: {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));
                break;
            }
            case 2: {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            }
            case 3: {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            }
            default: {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
            }
        }
    }


    /**
     * Sets nextScreenTitle to "" directly, bypassing the default-title fallback, so line2 stays
     * empty until setNextScreenTitle runs again.
     */
    public void clearBlockData() {
        super.clearBlockData();

        contentView.setText("");
        contentView.setVisibility(View.GONE);
        controller.refreshImageBackground(imageView);

        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }
}
