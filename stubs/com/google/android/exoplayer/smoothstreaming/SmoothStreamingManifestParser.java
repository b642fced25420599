/*
 * Reads a manifest only as far as its first ProtectionHeader and returns that header's system id
 * and decoded data. Unlike ExoPlayer's parser, it builds no stream indexes, tracks or durations.
 */
package com.google.android.exoplayer.smoothstreaming;

import android.util.Base64;
import android.util.Xml;

import com.google.android.exoplayer.upstream.UriLoadable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer r1's SmoothStreamingManifestParser
 * (com.google.android.exoplayer.smoothstreaming, not served by any registry): reads only the
 * protection header of a SmoothStreaming manifest.
 */
public class SmoothStreamingManifestParser implements UriLoadable.Parser<SmoothStreamingManifest> {

    @Override
    public SmoothStreamingManifest parse(InputStream inputStream) throws IOException {
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(inputStream, null);
            if (xml.nextTag() != XmlPullParser.START_TAG || !"SmoothStreamingMedia".equals(xml.getName())) {
                throw new IOException("Not a SmoothStreaming manifest: " + xml.getName());
            }
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "ProtectionHeader".equals(xml.getName())) {
                    String systemId = xml.getAttributeValue(null, "SystemID").replace("{", "").replace("}", "");
                    byte[] data = Base64.decode(xml.nextText(), Base64.DEFAULT);
                    return new SmoothStreamingManifest(
                        new SmoothStreamingManifest.ProtectionElement(UUID.fromString(systemId), data));
                }
            }
            return new SmoothStreamingManifest(null);
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }
}
