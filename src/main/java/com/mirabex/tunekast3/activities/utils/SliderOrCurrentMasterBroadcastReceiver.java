/*
 * Handles a broadcast that describes an action, such as opening a web page, a song screen, audio
 * or video. It reads "action_type" and "action_url" plus optional display extras, then opens the
 * matching screen through the MainActivity it holds. All work runs inside runOnUiThread on that
 * activity, and the same new Intent is filled differently in each branch. Nothing is launched when
 * the type or the URL is empty, or when the type matches none of the branches.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.utils.StringUtils;

public class SliderOrCurrentMasterBroadcastReceiver extends TunekastReceiver {

    /**
     * Serves as the context for every launched intent and as the source of the station profile for
     * audio items, so the receiver can only act while this activity is usable.
     */
    private MainActivity activity;

    public SliderOrCurrentMasterBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, final Intent actionIntent) {
        // Intent parsing and every launch happen inside this Runnable, which is why the incoming
        // intent is captured as a final parameter.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String actnType = actionIntent.getStringExtra("action_type");
                String aUrl = actionIntent.getStringExtra("action_url");
                String podCastLine1 = actionIntent.getStringExtra("line1");
                // Each optional display extra is set to "" when StringUtils reports it empty, so
                // that string is what later reaches the extras, Episode and DownloadItem setters.
                if (StringUtils.isEmpty(podCastLine1))
                    podCastLine1 = "";
                String podCastLine2 = actionIntent.getStringExtra("line2");
                if (StringUtils.isEmpty(podCastLine2))
                    podCastLine2 = "";
                String podCastImgUrl = actionIntent.getStringExtra("img_url");
                if (StringUtils.isEmpty(podCastImgUrl))
                    podCastImgUrl = "";
                String podCastImgMd5 = actionIntent.getStringExtra("img_md5");
                if (StringUtils.isEmpty(podCastImgMd5))
                    podCastImgMd5 = "";
                // Both values are required and there is no else branch, so a broadcast missing
                // either one, or carrying an unmatched type, is silently dropped.
                if (StringUtils.isNotEmpty(actnType) && StringUtils.isNotEmpty(aUrl)) {
                    Intent actionRibbonBtnClkdIntent = new Intent();
                    // Type matches are exact and case-sensitive; "Web" matches no branch and
                    // nothing is launched.
                    if (actnType.equals("web")) {
                        // Default to http when no protocol is given
                        if (!(aUrl.startsWith("http://") || aUrl.startsWith("https://"))) {
                            aUrl = "http://" + aUrl;
                        }
                        actionRibbonBtnClkdIntent.putExtra("content_url", aUrl);
                        actionRibbonBtnClkdIntent.setClass(activity, WebInfoActivity.class);
                        // The intent already names its class, and setPackage also limits it to
                        // this app's own package.
                        actionRibbonBtnClkdIntent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, WebInfoActivity.class, actionRibbonBtnClkdIntent);
                    } else if (actnType.equals("web1") || actnType.equals("webview")) {
                        if (aUrl.startsWith("tel:")) {
                            actionRibbonBtnClkdIntent.setAction(Intent.ACTION_VIEW);
                            actionRibbonBtnClkdIntent.setData(Uri.parse(aUrl));
                            // The three scheme branches call startActivity directly instead of
                            // MirabexAppUtils.openActivity. On Android this throws
                            // ActivityNotFoundException when no installed app handles the URI.
                            activity.startActivity(actionRibbonBtnClkdIntent);
                        } else if (aUrl.startsWith("sms:")) {
                            actionRibbonBtnClkdIntent.setAction(Intent.ACTION_VIEW);
                            actionRibbonBtnClkdIntent.setData(Uri.parse(aUrl));
                            activity.startActivity(actionRibbonBtnClkdIntent);
                        } else if (aUrl.startsWith("mailto:")) {
                            actionRibbonBtnClkdIntent.setAction(Intent.ACTION_VIEW);
                            actionRibbonBtnClkdIntent.setData(Uri.parse(aUrl));
                            activity.startActivity(actionRibbonBtnClkdIntent);
                        } else {
                            // Default to http when no protocol is given
                            if (!(aUrl.startsWith("http://") || aUrl.startsWith("https://"))) {
                                aUrl = "http://" + aUrl;
                            }
                            actionRibbonBtnClkdIntent.putExtra("content_url", aUrl);
                            actionRibbonBtnClkdIntent.setClass(activity, WebControlsActivity.class);
                            actionRibbonBtnClkdIntent.setPackage(activity.getPackageName());
                            MirabexAppUtils.openActivity(activity, WebControlsActivity.class, actionRibbonBtnClkdIntent);
                        }
                    } else if (actnType.equals("web2")) {
                        // Default to http when no protocol is given
                        if (!(aUrl.startsWith("http://") || aUrl.startsWith("https://"))) {
                            aUrl = "http://" + aUrl;
                        }
                        // "web2" also passes line2 as the page title, which is "" when that extra
                        // was empty.
                        actionRibbonBtnClkdIntent.putExtra("content_url", aUrl);
                        actionRibbonBtnClkdIntent.putExtra("content_title", podCastLine2);
                        actionRibbonBtnClkdIntent.setClass(activity, WebContentActivity.class);
                        actionRibbonBtnClkdIntent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, WebContentActivity.class, actionRibbonBtnClkdIntent);
                    } else if (actnType.equals("web3")) {
                        // Default to http when no protocol is given
                        if (!(aUrl.startsWith("http://") || aUrl.startsWith("https://"))) {
                            aUrl = "http://" + aUrl;
                        }
                        // "web3" passes the normalised URL to MirabexAppUtils.openBrowser and
                        // builds no intent of its own.
                        MirabexAppUtils.openBrowser(activity, aUrl);
                    } else if (actnType.equals("normal") || actnType.equals("song_info")) {
                        // The URL is passed unchanged as "nxt_scrn_url". No http prefix is added
                        // for this type.
                        actionRibbonBtnClkdIntent.putExtra("nxt_scrn_url", aUrl);
                        actionRibbonBtnClkdIntent.setClass(activity, SongInfoActivity.class);
                        actionRibbonBtnClkdIntent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, SongInfoActivity.class, actionRibbonBtnClkdIntent);
                    } else if (actnType.equals("external")) {
                        // "external" parses the URL exactly as given, with no default scheme, and
                        // hands it to the system with ACTION_VIEW.
                        actionRibbonBtnClkdIntent.setAction(Intent.ACTION_VIEW);
                        actionRibbonBtnClkdIntent.setData(Uri.parse(aUrl));
                        activity.startActivity(actionRibbonBtnClkdIntent);
                    } else if (actnType.equals("audio") || actnType.equals("play_audio")) {
                        // Fill episode data
                        Episode episode = new Episode();
                        // The Episode gets the lines in swapped order (its line1 is the
                        // broadcast's line2), while the DownloadItem below keeps the original
                        // order.
                        episode.setLine1(podCastLine2);
                        episode.setLine2(podCastLine1);
                        episode.setAudioUrl(aUrl);
                        // The episode id is computed from the audio URL by
                        // DownloadsAudioIdGenerator, not taken from an extra.
                        episode.setId(DownloadsAudioIdGenerator.generateIdFrom(aUrl));

                        actionRibbonBtnClkdIntent.setClass(activity, EpisodeActivity.class);
                        actionRibbonBtnClkdIntent.setPackage(activity.getPackageName());
                        DownloadItem podCastItem = new DownloadItem();
                        podCastItem.setEpisode(episode);
                        podCastItem.setPodcastImgUrl(podCastImgUrl);
                        podCastItem.setPodcastImgMd5(podCastImgMd5);
                        // Image size and track name have no source in the broadcast, so they are
                        // set to empty strings.
                        podCastItem.setPodcastImgHeight("");
                        podCastItem.setPodcastImgWidth("");
                        podCastItem.setPodcastLine1(podCastLine1);
                        podCastItem.setPodcastLine2(podCastLine2);
                        // Station name and sharing URL come from the activity's station profile,
                        // so getStationProfile must return non-null by the time an audio action
                        // arrives.
                        podCastItem.setStationName(activity.getStationProfile().getDisplayStationName());
                        podCastItem.setStationUrl(activity.getStationProfile().getAppSharingUrl());
                        podCastItem.setTrackName("");
                        // The receiving screen gets false for "EXTRA_USE_DOWNLOADS" and the item
                        // as a JSON string.
                        actionRibbonBtnClkdIntent.putExtra("EXTRA_USE_DOWNLOADS", false);
                        String podCastItemString = podCastItem.getJson().toString();
                        // The key is the class's simple name, "DownloadItem", so EpisodeActivity
                        // must read the item under that exact name.
                        actionRibbonBtnClkdIntent.putExtra(DownloadItem.class.getSimpleName(), podCastItemString);
                        MirabexAppUtils.openActivity(activity, EpisodeActivity.class, actionRibbonBtnClkdIntent);
                    } else if (actnType.equals("video")) {
                        actionRibbonBtnClkdIntent.putExtra("uri", aUrl);
                        // The video player is told to finish on completion, which pairs a single
                        // clip with a single screen.
                        actionRibbonBtnClkdIntent.putExtra("finish_on_completion", true);
                        actionRibbonBtnClkdIntent.setClass(activity, VideoActivity.class);
                        actionRibbonBtnClkdIntent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, VideoActivity.class, actionRibbonBtnClkdIntent);
                    } else if (actnType.equals("video_episode")) {
                        // This branch takes its id from "action_guid", not from the URL. A
                        // non-empty "action_url" is still required to reach it, and the id is null
                        // when the guid extra is absent.
                        String guid = actionIntent.getStringExtra("action_guid");
                        actionRibbonBtnClkdIntent.putExtra("EXTRA_VIDEO_ID", guid);
                        actionRibbonBtnClkdIntent.putExtra("EXTRA_NEED_TO_SHOW_AD_VIDEO", true);
                        actionRibbonBtnClkdIntent.setClass(activity, YoutubeEpisodeActivity.class);
                        actionRibbonBtnClkdIntent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, YoutubeEpisodeActivity.class, actionRibbonBtnClkdIntent);
                    }
                }
            }
        });

    }
}
