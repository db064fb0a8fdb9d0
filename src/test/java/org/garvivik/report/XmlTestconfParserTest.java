/*
 * Parses testconf documents built in memory with the Android pull parser. Size limits written with
 * G, M, k or B suffixes become bytes in powers of 1024, and duration limits in h, m and s become
 * milliseconds. The logcat command comes from the nested logcat tag, and both limits are null when
 * their attribute is absent.
 */
package org.garvivik.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class XmlTestconfParserTest {

	/** A testconf in the form res/xml/testconf.xml has, with the given attributes on its report tag. */
	private static XmlTestconfParser parse(String reportAttrs) throws Exception {
		XmlPullParser xpp = Xml.newPullParser();
		// Only the report tag's attributes change between cases; the logcat command stays the
		// same.
		xpp.setInput(new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<testconf>\n"
				+ "\t<report " + reportAttrs + ">\n\t\t<logcat command=\"logcat -v brief\" />\n\t</report>\n</testconf>\n"));
		return new XmlTestconfParser(xpp);
	}

	private static long size(String value) throws Exception {
		return parse("max_size=\"" + value + "\"").getReportMaxSize();
	}

	private static long duration(String value) throws Exception {
		return parse("max_duration=\"" + value + "\"").getReportMaxDuration();
	}

	@Test
	public void sizesInGigaMegaKiloBytesAndBytes() throws Exception {
		assertEquals(2L * 1024 * 1024 * 1024, size("2G"));
		assertEquals(10L * 1024 * 1024, size("10M"));
		// Unit letters are read without regard to case, a space before the unit is allowed, and a
		// bare number counts as bytes.
		assertEquals(200L * 1024, size("200 k"));
		assertEquals(512L, size("512B"));
		assertEquals(512L, size("512"));
	}

	@Test
	public void durationsInHoursMinutesSeconds() throws Exception {
		// The units add up: 1 h 30 m 10 s is 5410 s, or 5,410,000 ms.
		assertEquals((1 * 3600 + 30 * 60 + 10) * 1000L, duration("1h 30m 10s"));
		assertEquals(2 * 3600 * 1000L, duration("2h"));
		// In a duration, "M" means minutes, not the size unit.
		assertEquals(45 * 60 * 1000L, duration("45 M"));
		assertEquals(90 * 1000L, duration("90s"));
	}

	@Test
	public void commandWithBothLimitsAndNoneSet() throws Exception {
		XmlTestconfParser conf = parse("max_size=\"10M\" max_duration=\"5m\"");
		assertEquals("logcat -v brief", conf.getLogcatCommand());
		assertEquals(Long.valueOf(10L * 1024 * 1024), conf.getReportMaxSize());
		assertEquals(Long.valueOf(5 * 60 * 1000L), conf.getReportMaxDuration());

		conf = parse("");
		assertEquals("logcat -v brief", conf.getLogcatCommand());
		// An absent limit is null, not 0.
		assertNull(conf.getReportMaxSize());
		assertNull(conf.getReportMaxDuration());
	}
}
