/*
 * Tests RssChannelParser.parseChannel on hand-built RSS strings and check what lands in an
 * RssChannel: each item's images, source, guid and link, the channel's title, link and image, and
 * how a bad pubDate and the item limit shorten the item list. parse and item wrap item markup in a
 * channel that declares the media namespace and give every item the same valid pubDate, so only
 * the third test's broken date can cut the feed short.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RssChannelParserTest {

	/**
	 * Declares the media namespace on the root so the media:keywords and media:thumbnail elements
	 * used by the image test parse. parseChannel fills the channel it is handed, and this returns
	 * that channel's item list.
	 */
	private static List<RssItem> parse(String items, int limit) {
		RssChannel channel = new RssChannel();
		String feed = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>T</title>" + items + "</channel></rss>";
		new RssChannelParser().parseChannel(feed, "http://feed/rss.xml", channel, limit);
		return channel.getItems();
	}

	private static String item(String title, String inner) {
		// The fixed, valid pubDate matters: badPubDateEndsTheFeedAndLimitApplies shows that an
		// unparseable date stops the parse.
		return "<item><title>" + title + "</title><pubDate>Mon, 15 Dec 2025 10:00:00 GMT</pubDate>" + inner + "</item>";
	}

	@Test
	public void imagesComeFromImageThumbnailsOrDescription() {
		List<RssItem> items = parse(
				item("image", "<image><url>http://i/a.png</url></image><description><![CDATA[<img src=\"http://i/skip.png\">]]></description>")
				+ item("keywords", "<media:keywords>Image</media:keywords><media:thumbnail url=\"http://i/pic?id=1\" width=\"40\" height=\"30\" credit=\"C\"/>")
				+ item("extension", "<media:thumbnail url=\"http://i/b.jpg\"/><media:thumbnail url=\"http://i/page.html\"/>")
				+ item("description", "<description><![CDATA[<p><img alt=\"x\" src=\"http://i/c.gif\"/> text</p>]]></description>")
				+ item("none", "<source>youtube</source><guid>g1</guid><link>http://l</link>"), 10);

		// The limit of 10 is above the five items given, so none are cut.
		assertEquals(5, items.size());
		assertEquals("http://i/a.png", items.get(0).getImages().get(0).url);
		// The first item has both an image element and an img in its description, and only the
		// image element's url is kept.
		assertEquals(1, items.get(0).getImages().size());
		// The md5 field is expected to hold the url percent-encoded (':' as %3A, '/' as %2F), not
		// a digest.
		assertEquals("http%3A%2F%2Fi%2Fa.png", items.get(0).getImages().get(0).md5);

		// The "keywords" item's thumbnail url has no image extension but is still kept, and its
		// width, height and credit come from the thumbnail's attributes.
		RssItem.ImageInfo keyword = items.get(1).getImages().get(0);
		assertEquals("http://i/pic?id=1", keyword.url);
		assertEquals(40, keyword.width);
		assertEquals(30, keyword.height);
		assertEquals("C", keyword.credit);

		// Without the Image keyword, the thumbnail ending in .html is dropped and only the .jpg
		// one stays.
		assertEquals(1, items.get(2).getImages().size());
		assertEquals("http://i/b.jpg", items.get(2).getImages().get(0).url);
		// The src is found inside the CDATA HTML even though an alt attribute comes before it in
		// the img tag.
		assertEquals("http://i/c.gif", items.get(3).getImages().get(0).url);

		RssItem plain = items.get(4);
		// An item with no image source gives an empty list, not null.
		assertTrue(plain.getImages().isEmpty());
		assertEquals("youtube", plain.getSource());
		assertEquals("g1", plain.getGuid());
		assertEquals("http://l", plain.getLink());
	}

	@Test
	public void channelTitleLinkAndImageAreTheirElementsText() {
		RssChannel channel = new RssChannel();
		new RssChannelParser().parseChannel("<rss><channel><title>News</title><link>http://site</link><image><title>Logo</title>"
				+ "<url>http://i/logo.png</url></image></channel></rss>", "http://feed/rss.xml", channel, 10);
		// Reads RssChannel's private fields by name, so renaming any of these four fields breaks
		// this test.
		assertEquals("News", ReflectionHelpers.getField(channel, "channelTitle"));
		assertEquals("http://site", ReflectionHelpers.getField(channel, "channelLink"));
		// The title nested in image goes to imageTitle and leaves channelTitle as "News".
		assertEquals("Logo", ReflectionHelpers.getField(channel, "imageTitle"));
		assertEquals("http://i/logo.png", ReflectionHelpers.getField(channel, "imageUrl"));
	}

	@Test
	public void badPubDateEndsTheFeedAndLimitApplies() {
		String bad = "<item><title>bad</title><pubDate>not a date</pubDate></item>";
		List<RssItem> items = parse(item("one", "") + bad + item("three", ""), 10);
		// Only "one" survives: parsing stops at the bad date, so the valid item "three" after it
		// is lost too.
		assertEquals(1, items.size());
		assertEquals("one", items.get(0).getTitle());

		// A limit of 2 over three items keeps two, and a limit of 0 keeps none.
		assertEquals(2, parse(item("a", "") + item("b", "") + item("c", ""), 2).size());
		assertTrue(parse(item("a", ""), 0).isEmpty());
	}
}
