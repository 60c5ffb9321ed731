/*
 * Shows a playlist entry as a title and an image, and turns a tap into a broadcast or a station
 * change. The list fills the cell through its setters after initialize, and onClick reads those
 * fields to build an intent with the shared click action. Content type 3 repeats the view text on
 * both lines. Type 7 on a multistation setup instead parses the url as a station id and switches
 * station through the controller, sending no broadcast. clearBlockData restores every field to the
 * empty strings the constructors set, so a reused cell does not send the previous entry's data.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

public class VerticalViewPlaylistCell extends VerticalItemView {

    private TextView titleView;
    private ImageView imageView;
    /**
     * The constructors set all of these to empty strings, so until a setter runs the click extras
     * are empty rather than null.
     */
    private String url, destType, viewText, nextScreenTitle, imgUrl, imgMd5;
    /**
     * Chooses the click branch; it is 0 until set, which takes the general path.
     */
    private int contentType;


    public VerticalViewPlaylistCell(Context context) {
        super(context);
        url = "";
        destType = "";
        viewText = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }

    public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        url = "";
        destType = "";
        viewText = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }

    public VerticalViewPlaylistCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        url = "";
        destType = "";
        viewText = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }

    public void initialize() {
        super.initialize();

        titleView = (TextView)findViewById(R.id.vertical_view_playlist_title);
        imageView = (ImageView)findViewById(R.id.vertical_view_playlist_image);

        setClickable(true);

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WLSSAM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", destType);
                intent.putExtra("action_url", url);
                intent.putExtra("img_url", imgUrl);
                intent.putExtra("img_md5", imgMd5);
                // Type 3 sends viewText as both line1 and line2.
                if (contentType == 3) {
                    intent.putExtra("line1", viewText);
                    intent.putExtra("line2", viewText);
                }
                else {
                    if (contentType == 7) {
                        if (controller.getChangeMultistationHelper().isMultistation()) {
                            // Null marks that nothing is to be broadcast at the end of the
                            // handler.
                            intent = null; // do not send any events here.
                            try {
                                // For example, url "12" switches to station 12, while url "abc"
                                // throws, is caught below and logged, and the tap then does
                                // nothing.
                                int next_station_id = Integer.parseInt(url);
                                controller.getChangeMultistationHelper().ChangeStationTo(getContext(), controller.getHandler(), next_station_id);
                            }
                            catch (Exception e) {
                                LogFactory.get().e(VerticalViewPlaylistCell.class, "Fail to parse next station id");
                            }
                        }
                        else {
                            intent.putExtra("line1", viewText);
                            intent.putExtra("line2", nextScreenTitle);
                        }
                    }
                    else {
                        // Every type other than 3, and type 7 without multistation, sends viewText
                        // and nextScreenTitle.
                        intent.putExtra("line1", viewText);
                        intent.putExtra("line2", nextScreenTitle);
                    }
                }
                if (intent != null) {
                    getContext().sendBroadcast(intent);
                }
            }
        });
    }

    public void setTitleText(String text) {
        // Empty or null text hides the view and clears it, so it takes no space.
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(View.GONE);
            titleView.setText("");
        } else {
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public void setViewText(String text) {
        this.viewText = text;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public void setContentType(int type) {
        this.contentType = type;
    }

    public void setImgMd5(String md5) {
        this.imgMd5 = md5;
    }

    public void setImgUrl(String url) {
        this.imgUrl = url;
    }

    /**
     * Call only after initialize, since titleView and imageView are used here.
     */
    public void clearBlockData() {
        super.clearBlockData();

        titleView.setText("");
        controller.refreshImageBackground(imageView);

        url = "";
        destType = "";
        viewText = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }
}
