/*
 * Holds the values read from a userData XML element and parses them with an XmlPullParser.
 * readUserData expects the parser on the userData start tag and walks its direct children one by
 * one. For each child, readText pulls the text; known names are copied into the matching public
 * field of the given Auth, and unknown ones are discarded. Parsing ends with the parser on the
 * userData end tag. result is never set here, so it stays -100 unless other code assigns it.
 */
package com.dravoro.app.dreye.quiz.enterprise.chinatel;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Auth {
    public int result = -100;
    public String nop = null;
    public String subNo = null;
    public String transId = null;
    public String subType = null;
    public String sac = null;
    public String mac = null;


    /**
     * Call with the parser on a start tag. If the next event is text, returns it and moves on to
     * the following tag, which should be the matching end tag. For an empty element the next event
     * is the end tag itself, so "" is returned and the parser stays there. Either way the caller's
     * END_TAG check then sees the closing tag, and a child holding nested elements makes that
     * check throw.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    public static void readUserData(XmlPullParser parser, Auth auth) throws IOException, XmlPullParserException  {
        parser.require(XmlPullParser.START_TAG, null, "userData");
        // Moves to the first child. For an empty userData this lands on its end tag, and the
        // START_TAG check inside the loop then throws.
        parser.nextTag();
        for (; ; ) {
            String name = parser.getName();
            // Each match overwrites its field, so if a name appears twice the later value wins.
            if (name.equals("nop")) {
                parser.require(XmlPullParser.START_TAG, null, name);
                auth.nop = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            } else if (name.equals("subNo")) {
                parser.require(XmlPullParser.START_TAG, null, name);
                auth.subNo = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            } else if (name.equals("subType")) {
                parser.require(XmlPullParser.START_TAG, null, name);
                auth.subType = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            } else if (name.equals("sac")) {
                parser.require(XmlPullParser.START_TAG, null, name);
                auth.sac = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            } else if (name.equals("transId")) {
                parser.require(XmlPullParser.START_TAG, null, name);
                auth.transId = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            } else if (name.equals("mac")) {
                parser.require(XmlPullParser.START_TAG, null, name);
                auth.mac = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            } else {
                parser.require(XmlPullParser.START_TAG, null, name);
                readText(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            }
            // nextTag lands either on the next sibling's start tag or on userData's end tag, which
            // ends the loop. Example: <userData><subNo>123</subNo><x>y</x></userData> sets subNo
            // to 123, reads and drops x, then stops.
            if (parser.nextTag() == XmlPullParser.END_TAG) break;
        }
    }

}
