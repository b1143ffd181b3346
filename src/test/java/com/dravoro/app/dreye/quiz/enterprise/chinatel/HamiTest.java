/*
 * Tests of the HamiPass code in this package. They cover Auth.readUserData filling an Auth from a
 * userData element, HamiCount sending an open report and reading back the count kept per SubNo,
 * and ConstValue's startup cache and daily checked state. Each test depends on state carried
 * between calls: the open count rises from 1 to 2 over two reports, cached ids leave one at a
 * time, and the checked flag follows the last result recorded for today.
 */
package com.dravoro.app.dreye.quiz.enterprise.chinatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;
import android.util.Xml;

import com.dravoro.app.dreye.quiz.enterprise.AppTestBase;
import com.dravoro.app.dreye.quiz.enterprise.ConstValue;
import com.dravoro.app.dreye.quiz.enterprise.TestAPP;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** HamiPass open count and its cache. */
public class HamiTest extends AppTestBase {

    private static Auth read(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag moves the parser onto the userData start tag before readUserData is given the
        // parser; readUserData fills the passed Auth in place.
        parser.nextTag();
        Auth auth = new Auth();
        Auth.readUserData(parser, auth);
        return auth;
    }

    @Test
    public void userDataIsReadAndEachOpenIsCounted() throws Exception {
        // The extra tag and the empty tag are unknown, and they must be skipped without disturbing
        // the fields that follow them.
        Auth auth = read("<userData><nop>N1</nop><subNo>0912345678</subNo><extra>ignored</extra><subType>1</subType>"
                + "<sac>S</sac><transId>T9</transId><empty></empty><mac>M</mac></userData>");
        assertEquals("N1", auth.nop);
        assertEquals("0912345678", auth.subNo);
        assertEquals("1", auth.subType);
        assertEquals("S", auth.sac);
        assertEquals("T9", auth.transId);
        assertEquals("M", auth.mac);

        // the report goes over TLS to its own address, which the hosts file maps to the stand-in
        String first = HamiCount.hamipassOpenCount(auth);
        // The whole reply is the assertion message, so a failure shows what the server answered.
        assertTrue(first, first.contains("<Code>0</Code>") && first.contains("<OpenCount>1</OpenCount>"));
        // A second report for the same SubNo must come back as 2, which shows the count is kept
        // across calls.
        assertTrue(HamiCount.hamipassOpenCount(auth).contains("<OpenCount>2</OpenCount>"));
        assertTrue(ConstValue.getPostServiceTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        auth.subNo = "";
        // With an empty SubNo, hamipassOpenCount gives null instead of a reply.
        assertNull(HamiCount.hamipassOpenCount(auth));
    }

    @Test
    public void theStartupCacheKeepsASetOfIdsUntilEachIsRemoved() {
        assertNull(ConstValue.GetHamipassCache());
        ConstValue.SetStartupHamiCache("b-day");
        ConstValue.SetStartupHamiCache("a-day");
        // Adding the same id twice keeps it only once, which is why two removals empty the cache
        // below.
        ConstValue.SetStartupHamiCache("a-day");
        String first = ConstValue.GetHamipassCache();
        // The order in which ids come out is not fixed, so either id is accepted first and the
        // other is worked out from it.
        assertTrue(first.equals("a-day") || first.equals("b-day"));
        // Removing an id that is not cached leaves the cache unchanged.
        ConstValue.RemoveHamipassCache("unknown");
        assertEquals(first, ConstValue.GetHamipassCache());
        ConstValue.RemoveHamipassCache(first);
        assertEquals(first.equals("a-day") ? "b-day" : "a-day", ConstValue.GetHamipassCache());
        ConstValue.RemoveHamipassCache(ConstValue.GetHamipassCache());
        assertNull(ConstValue.GetHamipassCache());
    }

    @Test
    public void theDayCountsAsCheckedOnlyAfterASuccessfulResultToday() {
        // Today's date as text, formatted with these DateUtils flags; the test relies on
        // ConstValue taking this string as the current day.
        String today = DateUtils.formatDateTime(TestAPP.getContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        assertEquals(0, ConstValue.getHamiPassChecked());
        // A non-zero result for today does not count as checked; only a result of 0 does.
        ConstValue.setHamiPassChecked(3, today);
        assertEquals(0, ConstValue.getHamiPassChecked());
        ConstValue.setHamiPassChecked(0, today);
        assertEquals(1, ConstValue.getHamiPassChecked());
        // another day's failure leaves today's check in place
        ConstValue.setHamiPassChecked(5, "Jan 1, 2000");
        assertEquals(1, ConstValue.getHamiPassChecked());

        ConstValue.setHamiPassSubNo("0912345678");
        assertEquals("0912345678", ConstValue.getHamiPassSubNo());
    }
}
