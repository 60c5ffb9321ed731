// Stand-in for the com.axhive library: its image decoder, of which the app uses no member.
package com.axhive.cache.atlas;

public class ImageDecoder {
}
