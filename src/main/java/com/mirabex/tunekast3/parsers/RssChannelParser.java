/*
 * Parses an RSS XML string into the given RssChannel, filling its image title and URL, title and
 * link, and appending up to maximumNewsPerFeed RssItem objects to the channel's existing item
 * list. Each item's images come from one of three sources, checked in order: an "image" element,
 * then "media:thumbnail" elements, then the first img tag inside the item's HTML description.
 * Missing text fields become empty strings. Any exception is logged and swallowed, so the channel
 * may be left partly filled, with the items parsed before the failure kept.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.axhive.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RssChannelParser {

	/**
	 * Does nothing when source or url is empty. Items are only ever appended to
	 * rssChannel.getItems(), so calling this twice on the same channel accumulates items.
	 */
	public void parseChannel( String source, String url, RssChannel rssChannel, int maximumNewsPerFeed ) {
		try {
			if ( !TextUtils.isEmpty( source ) && !TextUtils.isEmpty( url ) ) {
				// getBytes() encodes with the platform default charset before the parser reads the
				// bytes back.
				ByteArrayInputStream bais = new ByteArrayInputStream( source.getBytes() );
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// Turns off external general and parameter entities so parsing does not
					// resolve external entity references; a factory that rejects either feature
					// still parses.
					dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				} catch ( ParserConfigurationException ignored ) {
					// Parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse( bais );

				Element root = doc.getDocumentElement();
				// Only the first "channel" element is used; a document without one leaves the
				// channel untouched.
				NodeList channelNodeList = root.getElementsByTagName( "channel" );
				if ( channelNodeList != null && channelNodeList.getLength() > 0 ) {
					Element channelElement = ( Element ) channelNodeList.item( 0 );

					// Establish channel image
					NodeList imageList = channelElement.getElementsByTagName( "image" );
					// Every branch below assigns both image fields, so a feed without an image
					// resets them to empty strings rather than keeping earlier values.
					if ( imageList != null && imageList.getLength() > 0 ) {
						Element imageElement = ( Element ) imageList.item( 0 );

						NodeList imageTitleNodeList = imageElement.getElementsByTagName( "title" );
						if ( imageTitleNodeList != null && imageTitleNodeList.getLength() > 0 ) {
							rssChannel.setImageTitle( imageTitleNodeList.item( 0 ).getTextContent() );
						} else {
							rssChannel.setImageTitle( "" );
						}

						// The same variable is reused to look up the image's "url" child.
						imageTitleNodeList = imageElement.getElementsByTagName( "url" );
						if ( imageTitleNodeList != null && imageTitleNodeList.getLength() > 0 ) {
							rssChannel.setImageUrl( imageTitleNodeList.item( 0 ).getTextContent() );
						} else {
							rssChannel.setImageUrl( "" );
						}
					} else {
						rssChannel.setImageTitle( "" );
						rssChannel.setImageUrl( "" );
					}

					// Establish channel title
					NodeList channelTitleNodeList = channelElement.getElementsByTagName( "title" );
					if ( channelTitleNodeList != null && channelTitleNodeList.getLength() > 0 ) {
						rssChannel.setChannelTitle( channelTitleNodeList.item( 0 ).getTextContent() );
					} else {
						rssChannel.setChannelTitle( "" );
					}

					// Establish channel link
					NodeList channelLinkNodeList = channelElement.getElementsByTagName( "link" );
					if ( channelLinkNodeList != null && channelLinkNodeList.getLength() > 0 ) {
						rssChannel.setChannelLink( channelLinkNodeList.item( 0 ).getTextContent() );
					} else {
						rssChannel.setChannelLink( "" );
					}

					NodeList itemList = channelElement.getElementsByTagName( "item" );
					if ( itemList.getLength() > 0 ) {
						// Caps the loop at the smaller of the limit and the item count: with a
						// limit of 10 and 25 items, only the first 10 are read; a limit of 0 or
						// less reads none.
						for ( int j = 0; j < Math.min( maximumNewsPerFeed, itemList.getLength() ); j++ ) {
							Element itemElement = ( Element ) itemList.item( j );

							// Get all the images for item.
							Element titleElement  = ( Element ) itemElement.getElementsByTagName( "title" ).item( 0 );
							ArrayList<RssItem.ImageInfo> images = new ArrayList<RssItem.ImageInfo>();

							// Figure out image URL from "image"
							NodeList images_media_group = itemElement.getElementsByTagName( "image" );
							// This branch wins whenever the item has any "image" element, even one
							// without a usable url, in which case the item gets no image and
							// neither thumbnails nor the description are checked.
							if(images_media_group != null && images_media_group.getLength() > 0) {
								Element element = ( Element ) images_media_group.item(0);

								NodeList urlNodeList = element.getElementsByTagName( "url" );
								if ( urlNodeList != null && urlNodeList.getLength() > 0 )
								{
									// Read the image link from the first "url" element
									if ( urlNodeList.item( 0 ).getFirstChild() != null )
									{
										// Takes the text of the first "url" child; its md5 field
										// gets the URL-encoded form of that URL.
										String imageUrl = element.getElementsByTagName( "url" ).item( 0 ).getFirstChild().getNodeValue();

										RssItem.ImageInfo imgInfo = new RssItem.ImageInfo();
										imgInfo.url = imageUrl;
										imgInfo.md5 = URLEncoder.encode( imgInfo.url );
										images.add( imgInfo );
									}
								}
							}
							else
							{
								// Figure out image URL from "media:thumbnail"
								NodeList images_media_thumbnail = itemElement.getElementsByTagName( "media:thumbnail" );
								if ( images_media_thumbnail != null && images_media_thumbnail.getLength() > 0 )
								{
									// Pattern for URLs pointing to image files
									Pattern pattern = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");

									boolean mediaKeywordsWithImages = false;
									// Only the first media:keywords element is read, and only a
									// text value equal to "image" (any case) counts.
									NodeList keywords = itemElement.getElementsByTagName( "media:keywords" );
									if ( keywords != null && keywords.getLength() > 0 )
									{
										Element keywordsElement = ( Element ) keywords.item(0);
										if(keywordsElement != null && keywordsElement.getFirstChild() != null) {
											String kw = keywordsElement.getFirstChild().getNodeValue();
											if(!TextUtils.isEmpty(kw)) {
												mediaKeywordsWithImages = kw.equalsIgnoreCase("image");
											}
										}
									}

									for(int k=0; k<images_media_thumbnail.getLength(); k++) {

										Element element = ( Element ) images_media_thumbnail.item(k);

										String elementUrl = element.getAttribute("url");

										// Fetch various media meta data
										String elementWidth = element.getAttribute("width");
										String elementHeight = element.getAttribute("height");
										String elementCreadit = element.getAttribute("credit");

										// Expecting either media:keywords=image or url with an image extension
										boolean successImage = true;
										// When the keywords say "image", every thumbnail is
										// accepted without checking its URL against the pattern.
										if(!mediaKeywordsWithImages) {
											Matcher expmatcher1 = pattern.matcher( elementUrl );
											successImage = expmatcher1.find();
										}

										if (successImage)
										{
											RssItem.ImageInfo imgInfo = new RssItem.ImageInfo();
											imgInfo.url = elementUrl;
											imgInfo.md5 = URLEncoder.encode( imgInfo.url );
											if(!TextUtils.isEmpty(elementWidth)) {
												// A non-numeric width or height throws
												// NumberFormatException, which reaches the outer
												// catch and stops parsing of this and all later
												// items.
												imgInfo.width = Integer.parseInt(elementWidth);
											}
											if(!TextUtils.isEmpty(elementHeight)) {
												imgInfo.height = Integer.parseInt(elementHeight);
											}
											// getAttribute yields an empty string for a missing
											// attribute, so credit is never null here.
											imgInfo.credit = elementCreadit;

											images.add( imgInfo );
										}
									}
								} else {
									// Fallback when the item has neither image nor thumbnails:
									// scan the description's first text node for an HTML img tag.
									NodeList descriptionList = itemElement.getElementsByTagName( "description" );
									Element descriptionElement = ( Element ) descriptionList.item( 0 );
									if ( descriptionElement != null && descriptionElement.getFirstChild() != null ) {
										String description = descriptionElement.getFirstChild().getNodeValue();

										// Finds the first img tag whose src is double-quoted;
										// single-quoted or unquoted src values are not matched.
										Pattern pattern = Pattern.compile( "<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
										Matcher matcher = pattern.matcher( description );
										if ( matcher.find() ) {
											// image tag
											String imageTag = matcher.group();

											// extract src attribute from image tag
											Pattern expPattern1 = Pattern.compile( "src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE );
											Matcher expmatcher1 = expPattern1.matcher( imageTag );

											if ( expmatcher1.find() ) {
												String imageUrl = expmatcher1.group( 1 );

												RssItem.ImageInfo img = new RssItem.ImageInfo();
												img.url = imageUrl;
												img.md5 = URLEncoder.encode( img.url );
												images.add( img );
											}
										}
									}
								}
							}

							// INITIALIZE REMAIN DATA FIELDS OF ITEM
							Element pubDateElement = ( Element ) itemElement.getElementsByTagName( "pubDate" ).item( 0 );
							Element linkElement = ( Element ) itemElement.getElementsByTagName( "link" ).item( 0 );
							Element descriptionElement = ( Element ) itemElement.getElementsByTagName( "description" ).item( 0 );

							// Get guid and source from item, checking that the lists exist
							Element sourceElement  = null;
							NodeList sources = itemElement.getElementsByTagName( "source" );
							if(sources !=null) {
								sourceElement = ( Element ) sources.item(0);
							}
							Element guidElement  = null;
							NodeList guids = itemElement.getElementsByTagName( "guid" );
							if(guids !=null) {
								guidElement = ( Element ) guids.item(0);
							}

							// Every item records the feed URL it came from and its image list,
							// which may be empty.
							RssItem rssItem = new RssItem();
							rssItem.setRssUrl( url );
							rssItem.setImages( images );
							if ( titleElement != null && titleElement.getFirstChild() != null ) {
								rssItem.setTitle( titleElement.getFirstChild().getNodeValue() );
							} else {
								rssItem.setTitle( "" );
							}

							if ( pubDateElement != null && pubDateElement.getFirstChild() != null ) {
								// The text is parsed with the legacy Date string constructor; text
								// it cannot parse throws IllegalArgumentException into the outer
								// catch, while a missing pubDate falls back to the current time.
								rssItem.setPubDate( new Date( pubDateElement.getFirstChild().getNodeValue() ) );
							} else {
								rssItem.setPubDate( new Date() );
							}

							if ( descriptionElement != null && descriptionElement.getFirstChild() != null ) {
								rssItem.setDescription( descriptionElement.getFirstChild().getNodeValue() );
							} else {
								rssItem.setDescription( "" );
							}

							if ( sourceElement != null && sourceElement.getFirstChild() != null ) {
								rssItem.setSource( sourceElement.getFirstChild().getNodeValue() );
							} else {
								rssItem.setSource( "" );
							}

							if ( guidElement != null && guidElement.getFirstChild() != null ) {
								rssItem.setGuid( guidElement.getFirstChild().getNodeValue() );
							} else {
								rssItem.setGuid( "" );
							}

							if ( linkElement != null && linkElement.getFirstChild() != null ) {
								rssItem.setLink( linkElement.getFirstChild().getNodeValue() );
							} else {
								rssItem.setLink( "" );
							}

							// The item is added only after all fields are set, so an exception
							// partway through an item leaves that item out.
							rssChannel.getItems().add( rssItem );
						}
					}
				}
			}
		} catch ( Exception e ) {
			// Logs the failure together with the feed URL (or "<null>") and returns normally;
			// callers get no error signal beyond the partly filled channel.
			LogFactory.get().e( TickerParser.class, "RssChannelParser got error! url = " + ( url != null ? url : "<null>" ), e );
		}
	}

}
