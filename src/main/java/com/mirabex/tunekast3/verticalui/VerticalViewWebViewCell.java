/*
 * Shows a link with an optional title and a resizable image, and broadcasts the link on tap. After
 * initialize binds the views, the list sets the destination type, url, lines and image details.
 * onClick sends all of them unchanged with the shared click action. setNextScreenTitle puts the
 * web view default in place of an empty title, and clearBlockData resets every field to the
 * constructors' empty strings.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

public class VerticalViewWebViewCell extends VerticalItemView {

    private TextView titleView = null;
    private ImageView imageView = null;
    /**
     * Start as empty strings, so the click extras are never null before the setters run.
     */
    private String url, destType, nextScreenTitle, line1;
    private String imgUrl, imgWidth, imgHeight, imgMd5;

    public VerticalViewWebViewCell(Context context) {
        super(context);
        url = "";
        destType = "";
        nextScreenTitle = "";
        line1 = "";
        imgUrl = "";
        imgWidth = "";
        imgHeight = "";
        imgMd5 = "";
    }

    public VerticalViewWebViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        url = "";
        destType = "";
        nextScreenTitle = "";
        line1 = "";
        imgUrl = "";
        imgWidth = "";
        imgHeight = "";
        imgMd5 = "";
    }

    public VerticalViewWebViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        url = "";
        destType = "";
        nextScreenTitle = "";
        line1 = "";
        imgUrl = "";
        imgWidth = "";
        imgHeight = "";
        imgMd5 = "";
    }

    public void initialize() {
        super.initialize();

        titleView = (TextView)findViewById(R.id.vertical_view_webview_title);
        imageView = (ImageView)findViewById(R.id.vertical_view_webview_image);

        setClickable(true);

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // No branch depends on the content: every tap sends the destination type, url,
                // both lines, image url and checksum exactly as last set.
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WLSSAM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", destType);
                intent.putExtra("action_url", url);
                intent.putExtra("line1", line1);
                intent.putExtra("line2", nextScreenTitle);
                intent.putExtra("img_url", imgUrl);
                intent.putExtra("img_md5", imgMd5);
                getContext().sendBroadcast(intent);
            }
        });
    }

    public void setTitleText(String text) {
        // Empty or null text hides the title and clears it, so it takes no space.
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

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        // Null or empty falls back to the web view default title resource, so a tap after this
        // call carries a non-empty line2.
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setImgWidth(String width) {
        this.imgWidth = width;
    }

    public void setImgHeight(String height) {
        this.imgHeight = height;
    }

    public void setImgMd5(String md5) {
        this.imgMd5 = md5;
    }

    public void setImgUrl(String url) {
        this.imgUrl = url;
    }

    /**
     * Sizes are in pixels, as layout params expect, and the cast requires the image's parent to be
     * a RelativeLayout; before initialize imageView is null and the call does nothing.
     */
    public void setImageSize(int width, int height) {
        if(imageView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
        }
    }

    /**
     * nextScreenTitle becomes "" here without the default fallback, and the title stays hidden
     * until setTitleText gets non-empty text.
     */
    public void clearBlockData() {
        super.clearBlockData();

        titleView.setText("");
        titleView.setVisibility(View.GONE);
        controller.refreshImageBackground(imageView);

        url = "";
        destType = "";
        line1 = "";
        imgUrl = "";
        imgWidth = "";
        imgHeight = "";
        nextScreenTitle = "";
        imgMd5 = "";
    }
}
