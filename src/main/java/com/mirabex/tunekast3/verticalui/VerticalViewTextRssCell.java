/*
 * Shows a text-only RSS item in up to three lines, with a loading image in front until the content
 * is ready, and broadcasts the item on tap. initialize binds the views, aligns the text left and
 * enters the loading state. A caller later fills the fields and calls setIsLoading(false) to swap
 * the loading image for the text. The click handler sends a video episode for a YouTube item with
 * a guid, and a web page request for anything else, using the same broadcast action as the sibling
 * cells. clearBlockData empties the fields and hides the text again while keeping its space.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewTextRssCell extends VerticalItemView {

    private EllipsizingTextView contentView;
    private ImageView loadingImage;
    /**
     * Start as empty strings, so the click extras are never null before the setters run.
     */
    private String url, nextScreenTitle, source, guid;

    public VerticalViewTextRssCell(Context context) {
        super(context);
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
    }

    public void initialize() {
        super.initialize();

        loadingImage = (ImageView)findViewById(R.id.vertical_view_rss_loading);
        contentView = (EllipsizingTextView)findViewById(R.id.vertical_view_rss_content);
        contentView.setMaxLines(3);

        // 0 falls to the default case: left aligned and centred vertically.
        setTextAlign(0);
        // Starts in the loading state, so the text stays invisible until setIsLoading(false), or
        // setContentText with non-empty text, shows it.
        setIsLoading(true);

        setClickable(true);

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WLSSAM.sliderOrCurrentMasterItemClicked");
                // A later putExtra with the same key replaces this value, so the branch below
                // decides the final action_type.
                intent.putExtra("action_type", "web1");
                // True only when the source equals "youtube" ignoring case and the guid is
                // non-empty; for example, source "YOUTUBE" with an empty guid goes to web1.
                if (!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid))
                {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                }
                else {
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2", nextScreenTitle);
                }
                getContext().sendBroadcast(intent);
            }
        });
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setContentText(String text) {
        // Non-empty text makes the view visible even while the loading image is still showing;
        // empty text removes the view from the layout.
        if (TextUtils.isEmpty(text)) {
            contentView.setVisibility(View.GONE);
            contentView.setText("");
        } else {
            contentView.setText(text);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void setIsLoading(boolean isLoading) {
        if (isLoading) {
            loadingImage.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the text's space, so the cell does not change height when loading
            // ends; only the loading image becomes GONE afterwards.
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }
    }

    public TextView getContentView() {
        return contentView;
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

    /**
     * Replaces the text without changing its visibility, unlike setContentText.
     */
    public void setText(String text) {
        contentView.setText(text);
    }

    public ImageView getLoadingImage() {
        return loadingImage;
    }

    public void setTextAlign(int textAlign) {
        // 1 and any unknown value align left, 2 centres both ways, and 3 aligns right; the left
        // and right cases also centre vertically.
        switch (textAlign) {

            case 1: {
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            }

            case 2: {
                contentView.setGravity(Gravity.CENTER);
                break;
            }

            case 3: {
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            }

            default: {
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
        }
    }

    public void setContentStyle(int style) {
        // Only style 1 selects the large size; every other value gives the small size, in pixels.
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
     * Sets nextScreenTitle to "" directly, skipping the default title, and leaves the text
     * INVISIBLE rather than GONE, so the cell keeps its size.
     */
    public void clearBlockData() {
        super.clearBlockData();

        contentView.setText("");
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";

        controller.refreshImageBackground(loadingImage);
        contentView.setVisibility(View.INVISIBLE);
    }
}
