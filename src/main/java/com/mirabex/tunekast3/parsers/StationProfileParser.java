/*
 * Builds a StationProfile from a JSON string, copying its keys into profile fields with defaults
 * for absent keys and converting a few into flags or numbers. The stream URL is made by overlaying
 * the "stream_params" query pairs on "stream_src_url". The stream URL list then comes either from
 * that prepared URL, downloading and reading it as a .pls playlist when it contains ".pls", or
 * from the JSON "stream_urls" array, chosen by the Boolean parser parameter. A profile is always
 * returned; setLoadComplete(true) is reached only when no JSONException occurs.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationProfileParser implements ParserWithParams<StationProfile> {

	@Override
	public StationProfile parse( String source ) {
		// Plain parsing always allows the stream URL list to be built from the prepared stream
		// URL.
		return parseInternal( source, true );
	}

	@Override
	public StationProfile parseWithParams( String source, Object parserParams ) {
		// A Boolean parameter selects the stream URL source; any other value, or null, behaves
		// like true.
		if ( parserParams != null && parserParams instanceof Boolean ) {
			return parseInternal( source, ( Boolean ) parserParams );
		} else {
			return parseInternal( source, true );
		}
	}

	/**
	 * On empty source or a JSONException the returned profile keeps its defaults plus whatever
	 * fields were set before the failure, and load-complete stays unset.
	 */
	private StationProfile parseInternal( String source, boolean allowLocationsFurtherLoading ) {
		StationProfile stationProfile = new StationProfile();

		if ( !TextUtils.isEmpty( source ) ) {
			try {
				JSONObject jsonObject = new JSONObject( source );

				// Set loaded station profile.
				stationProfile.setJsonData( source );

				// Load parameters.
				stationProfile.setDisplayStationName( jsonObject.optString( "display_station_name", "" ) );
				stationProfile.setWebSiteUrl( jsonObject.optString( "website_url", "" ) );
				stationProfile.setStationType( jsonObject.optString( "station_type", "" ) );

				// Stream URL calculation.
				stationProfile.setStreamType( jsonObject.optString( "stream_type", "" ) );
				stationProfile.setStreamParameters( jsonObject.optString( "stream_params", "" ) );

				stationProfile.setStreamUrlSrc( jsonObject.optString( "stream_src_url", "" ) );
				
				// Relies on both getters having just been set from optString with "" defaults, so
				// parseAndApplyStreamParams never receives null.
				stationProfile.setStreamUrl( parseAndApplyStreamParams( stationProfile.getStreamUrlSrc(), stationProfile.getStreamParameters() ) );

				stationProfile.setRssUrl( jsonObject.optString( "rss_url", "" ) );
				stationProfile.setSplashScreenUlr( jsonObject.optString( "splash_scrn_url", "" ) );
				stationProfile.setSplashScreenMd5( jsonObject.optString( "splash_scrn_md5", "" ) );
				stationProfile.setSplashDuration( jsonObject.optString( "splash_duration", "" ) );
				stationProfile.setLogoUrl( jsonObject.optString( "logo_url", "" ) );
				stationProfile.setLogoMd5( jsonObject.optString( "logo_md5", "" ) );
				stationProfile.setIconUrl( jsonObject.optString( "icon_url", "" ) );
				stationProfile.setIconMd5( jsonObject.optString( "icon_md5", "" ) );
				stationProfile.setNoCoverUrl( jsonObject.optString( "no_cover_url", "" ) );
				stationProfile.setNoCoverMd5( jsonObject.optString( "no_cover_md5", "" ) );
				stationProfile.setListBackgroundUrl( jsonObject.optString( "list_bg_url", "" ) );
				stationProfile.setListBackgroundMd5( jsonObject.optString( "list_bg_md5", "" ) );
				stationProfile.setMainBackgroundUrl( jsonObject.optString( "main_bg_url", "" ) );
				stationProfile.setMainBackgroundMd5( jsonObject.optString( "main_bg_md5", "" ) );
				stationProfile.setAppVersion( jsonObject.optString( "app_ver", "" ) );
				stationProfile.setAppSharingUrl( jsonObject.optString( "app_sharing_url", "" ) );
				stationProfile.setAppVersionUrl( jsonObject.optString( "app_ver_url", "" ) );
				stationProfile.setAppVersionCtrl( jsonObject.optString( "app_ver_ctrl", "0" ) );
				stationProfile.setAppVersionText( jsonObject.optString( "app_ver_text", "" ) );
				stationProfile.setAdPrerollVideoSiteId( jsonObject.optString( "ad_pre_roll_video_site_id", "" ) );
				stationProfile.setAdPrerollVideoPartnerId( jsonObject.optString( "ad_pre_roll_video_partner_id", "" ) );
				stationProfile.setAdPrerollVideoParameters( jsonObject.optString( "ad_pre_roll_video_parameters", "" ) );
				stationProfile.setAdPrerollVideoWidth( jsonObject.optString( "ad_pre_roll_video_width", "" ) );
				stationProfile.setAdPrerollVideoHeight( jsonObject.optString( "ad_pre_roll_video_height", "" ) );
				stationProfile.setAdPrerollVideoRestartInBackground( jsonObject.optLong( "ad_pre_roll_video_restart", 0 ));
				stationProfile.setAdInerstitialDelay( jsonObject.optInt( "ad_interstitial_delay", 0 ) );

				String ad_interstitial_skip = jsonObject.optString( "ad_interstitial_skip", "" );
				// Only "1" or "true" (any case) turn the flag on; "yes" or an absent key leave it
				// off.
				stationProfile.setAdInerstitialSkip( "1".equalsIgnoreCase( ad_interstitial_skip ) || "true".equalsIgnoreCase( ad_interstitial_skip ) );

				String ad_interstitial_bg_skip = jsonObject.optString( "ad_interstitial_bg_skip", "" );
				stationProfile.setAdInerstitialBackgroundSkip( "1".equalsIgnoreCase( ad_interstitial_bg_skip ) || "true".equalsIgnoreCase( ad_interstitial_bg_skip ) );
				stationProfile.setPrerollAudioUrl( jsonObject.optString( "pre_roll_audio_url", "" ) );
				// The flag is on when the value is 0 or absent and off for any other number, for
				// example 1 gives false.
				stationProfile.setPrerollVideoPrerollAudioEnabled( jsonObject.optInt( "pre_roll_video_pre_roll_audio", 0 ) == 0 );
				stationProfile.setNavigationControlUrl( jsonObject.optString( "nav_cntrl_url", "" ) );
				stationProfile.setNavigationControlMd5( jsonObject.optString( "nav_cntrl_md5", "" ) );

				stationProfile.setPromoUrl( jsonObject.optString( "promo_url", "" ) );
				stationProfile.setCurrentUrl( jsonObject.optString( "get_curr_url", "" ) );
				stationProfile.setPageMasterUrl( jsonObject.optString( "page_url", "" ) );
				stationProfile.setHdLineUrl( jsonObject.optString( "hdline_url", "" ) );
				stationProfile.setSliderUrl( jsonObject.optString( "slider_url", "" ) );
				stationProfile.setAlertUrl( jsonObject.optString( "alert_url", "" ) );
				stationProfile.setNextScreenUrl( jsonObject.optString( "nxt_scrn_url", "" ) );
				// Multistream profile support
				stationProfile.setStationListUrl( jsonObject.optString( "station_list_url", "" ) );
				stationProfile.setMenuOpen( jsonObject.optString( "menu_open", "" ) );
				stationProfile.setAdWifiCheck( jsonObject.optString( "ad_wifi_check", "" ) );
				stationProfile.setAnalyticsCode( jsonObject.optString( "analytics_code", "" ) );
				stationProfile.setSampleRate( jsonObject.optInt( "sample_rate", -1 ) );
				stationProfile.setChannelCount( jsonObject.optInt( "channel_count", -1 ) );
				stationProfile.setAlarmUrl( jsonObject.optString( "alarm_url", "" ) );
				stationProfile.setGroupName( jsonObject.optString( "group_name", "" ) );
				// Only exactly 1 enables the full menu; 0, 2 or an absent key give false.
				stationProfile.setFullMultistationMenu( jsonObject.optInt( "ms_full_menu", 0 ) == 1 );
				stationProfile.setCallSign(  jsonObject.optString( "call_sign", "" ) );
				stationProfile.setAdSync( jsonObject.optString( "ad_sync", "0" ) );
				stationProfile.setAdSyncPoll( jsonObject.optLong( "ad_sync_poll", 0 ) );
				stationProfile.setAdSyncUrl( jsonObject.optString( "ad_sync_url", "" ) );
				stationProfile.setBreakingNewsUrl( jsonObject.optString( "breaking_audio_url", "" ) );
				stationProfile.setStreamAlertUrl( jsonObject.optString( "stream_alert_url", "" ) );

				// Get value from JSON.
				int rssHeadLines = jsonObject.optInt( "rss_headlines", 0 );

				// 0 - means no limit.
				if ( rssHeadLines == 0 ) {
					// A value of 0 or a missing key becomes Integer.MAX_VALUE so a later minimum
					// with the item count keeps every item.
					rssHeadLines = Integer.MAX_VALUE;
				}

				stationProfile.setRssHeadlines( rssHeadLines );
				// Audio message duration set.
				long audioMessageDuration = ( long ) ( jsonObject.optInt( "audio_message_duration", 0 ) * 1000 );
				stationProfile.setAudioMessageDuration( audioMessageDuration );
				if ( allowLocationsFurtherLoading ) {
					// Add stream URLs from the prepared stream URL (.pls playlists are loaded).
					String prepearedStreamUrl = stationProfile.getStreamUrl();
					if ( StringUtils.isNotEmpty( prepearedStreamUrl ) ) {
						// Any URL containing ".pls" is downloaded right here, on the calling
						// thread, and each playlist entry is added; otherwise the prepared URL
						// itself is the single stream.
						if ( prepearedStreamUrl.indexOf( ".pls" ) != -1 ) {
							stationProfile.addStreamUrls( parseStreamUrls( prepearedStreamUrl, stationProfile.getStreamParameters() ) );
						} else {
							List<String> urls = new ArrayList<String>();
							urls.add( prepearedStreamUrl );
							stationProfile.addStreamUrls( urls );
						}
					}
				} else {
					// Add links from JSON.
					JSONArray jsonArray = jsonObject.optJSONArray( "stream_urls" );
					if ( jsonArray != null ) {
						List<String> urls = new ArrayList<String>();
						for ( int i = 0; i < jsonArray.length(); i++ ) {
							// getString throws JSONException for a missing index or null entry,
							// which skips setLoadComplete and leaves the collected URLs unadded.
							String url = jsonArray.getString( i );
							urls.add( url );
						}
						stationProfile.addStreamUrls( urls );
					}
				}

				stationProfile.setLoadComplete( true );
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
		}

		// Collect Garbage after profile loading.
		System.gc();

		return stationProfile;
	}

	/**
	 * Applies each "key=value" pair to the URL through MirabexHttpUtils.replaceParameter, in the
	 * order given. For "?a=1&b=2" the leading '?' is dropped and a then b are applied. Pieces that
	 * do not split into exactly two parts are skipped: "c=1=2" gives three parts, and "d=" gives
	 * one because split drops trailing empty strings. An empty parameter string leaves the URL
	 * unchanged.
	 */
	private String parseAndApplyStreamParams( String streamUrl, String streamParams ) {
		String parameterString = streamParams.trim();

		// Strip a leading '?' from the parameter string.
		if ( parameterString.startsWith( "?" ) ) {
			parameterString = parameterString.substring( 1 );
		}

		String parameters[] = parameterString.split( "&" );
		String parameterPairs[];
		for ( String parameter : parameters ) {
			parameterPairs = parameter.split( "=" );
			if ( parameterPairs.length == 2 && ( StringUtils.isNotEmpty( parameterPairs[ 0 ] ) || StringUtils.isNotEmpty( parameterPairs[ 1 ] ) ) ) {
				streamUrl = MirabexHttpUtils.replaceParameter( streamUrl, parameterPairs[ 0 ], parameterPairs[ 1 ] );
			}
		}

		return streamUrl;
	}

	private List<String> parseStreamUrls( String streamUrl, String streamParams ) {
		List<String> urls = new ArrayList<String>();
		String line = "";

		BufferedReader streamReader = null;

		try {
			URL url = new URL( streamUrl );

			 streamReader = new BufferedReader( new InputStreamReader( url.openStream() ) );

			while ( ( line = streamReader.readLine() ) != null ) {
				// Taking at most four characters lets lines shorter than "File" be checked without
				// an index error.
				String first4Char = line.substring( 0, Math.min( 4, line.length() ) );
				if ( "File".equalsIgnoreCase( first4Char ) && line.indexOf( "=" ) > -1 ) {
					String streamURL = line.substring( line.indexOf( '=' ) + 1 ).trim();
					streamURL = parseAndApplyStreamParams( streamURL, streamParams );
					urls.add( streamURL );
				}
			}
		} catch (Exception e) {
			LogFactory.get().e( StationProfileParser.class, "Error in load .pls file", e );
		}

		try {
			// Closing happens outside the read loop's try, so it is attempted even after a read
			// failure, and a failed close is only logged.
			streamReader.close();

		} catch (Exception e) {
			LogFactory.get().e( StationProfileParser.class, "Error in playlist parsing",e );
		}

		return urls;
	}
}
