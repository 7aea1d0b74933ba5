/*
 * Fetches XML from a URL and keeps each element's trimmed text under the element's name. A
 * repeated name overwrites the earlier value. Only text that directly follows a start tag is kept:
 * in <a><b>x</b>y</a>, b gets "x", but "y" is dropped because the end of b cleared the name.
 */
package com.alterio.sdk.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Reads a flat XML document into Properties: each element's name maps to its text.
 */
public class ParseXML {

    /**
     * Accumulates across parse calls; getProps returns this same object, not a copy.
     */
    private final Properties props = new Properties();

    public void parse(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String name = null;
            // Attributes are never read; only tag names and text events matter.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null && !parser.isWhitespace()) {
                    props.setProperty(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // Clearing the name stops text after a closing tag from being stored under it.
                    name = null;
                }
            }
        } finally {
            // Closed even when parsing throws.
            in.close();
        }
    }

    public Properties getProps() {
        return props;
    }
}
