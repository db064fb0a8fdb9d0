/*
 * Reads a testconf XML document once, at construction, and exposes three settings: a logcat
 * command, a report size limit in bytes and a duration limit in milliseconds. Parsing moves down
 * through nested processors. The top level skips to <testconf>, and each <report> inside it reads
 * max_size and max_duration. Nested <logcat> elements go to a processor that reads command. The
 * processors are inner classes that write straight into the outer fields, so a later <report> or
 * <logcat> overwrites earlier values, and any setting not found stays null.
 */
package org.garvivik.report;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTestconfParser {

	private static final String REPORT_TAG = "report";
	private static final String MAX_SIZE_ATTR = "max_size";
	private static final String MAX_DURATION_ATTR = "max_duration";
	private static final String LOGCAT_TAG = "logcat";
	private static final String COMMAND_ATTR = "command";
	private static final String TESTCONF_TAG = "testconf";
	private XmlPullParser xpp;
	private String logcat_command;
	private Long report_max_size;
	private Long report_max_duration;
	
	/**
	 * Parses right away; the parser is consumed, and its exceptions propagate to the caller.
	 */
	public XmlTestconfParser(XmlPullParser xpp) throws IOException, XmlPullParserException{
		this.xpp = xpp;
		parce();
	}
	
	public String getLogcatCommand(){
		return logcat_command;
	}
	
	public Long getReportMaxSize(){
		return report_max_size;
	}
	
	public Long getReportMaxDuration(){
		return report_max_duration;
	}
	
	private void parce() throws IOException, XmlPullParserException{
		// Skips events until the <testconf> start tag; without one, the document ends and every
		// setting stays null.
		int type = xpp.next();
		while ((type != XmlPullParser.START_TAG) || (!xpp.getName().equals(TESTCONF_TAG))) {
			if(type == XmlPullParser.END_DOCUMENT) return;
			type = xpp.next();			
		}
		new TESTCONF_TAG_processor().processTag(xpp);
	}
	
	interface TagProcessor{
		public void processTag(XmlPullParser xpp) throws IOException, XmlPullParserException;
	}
	
	class TESTCONF_TAG_processor implements TagProcessor{
		@Override
		public void processTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
			System.out.println("TESTCONF_TAG_processor");
			int type = xpp.next();
			// Walks to the matching </testconf>, handling only <report> children and passing over
			// other elements.
			while ((type != XmlPullParser.END_TAG) || (!xpp.getName().equals(TESTCONF_TAG))) {
				if((type == XmlPullParser.START_TAG) && (xpp.getName().equals(REPORT_TAG))){
					new REPORT_TAG_processor().processTag(xpp);
				}
				type = xpp.next();			
			}			
		}
	}
	
	class LOGCAT_TAG_processor implements TagProcessor{
		@Override
		public void processTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
			//process xml command attribute
			for(int j=0; j<xpp.getAttributeCount(); j++){
				if(xpp.getAttributeName(j).equals(COMMAND_ATTR)){
					// With several command attributes, the last one wins.
					logcat_command = xpp.getAttributeValue(j);
				}
			}
			// Consumes everything up to </logcat> so the caller resumes after this element.
			int type = xpp.next();
			while ((type != XmlPullParser.END_TAG) || (!xpp.getName().equals(LOGCAT_TAG))) {
				type = xpp.next();			
			}
		}		
	}
	
	class REPORT_TAG_processor implements TagProcessor{
		private static final String REGEXP_S = "\\d+ *[Ss]";
		private static final String REGEXP_M = "\\d+ *[Mm]";
		private static final String REGEXP_H = "\\d+ *[Hh]";
		private static final String REGEXP_DIGIT = "\\d+";
		private static final String REGEXP_Gb = "\\d+ *[Gg]";
		private static final String REGEXP_Mb = "\\d+ *[Mm]";
		private static final String REGEXP_Kb = "\\d+ *[Kk]";
		private static final String REGEXP_B = "\\d+ *[Bb]?";
		
		@Override
		public void processTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
			// Resets both limits, so a <report> lacking an attribute clears a value set by an
			// earlier <report>.
			report_max_size = null;
			report_max_duration = null;
			//process xml attributes
			for(int j=0; j<xpp.getAttributeCount(); j++){
				// Suffixes are tried from the largest unit down, and the first pattern found
				// anywhere in the value wins: "10M" gives 10 × 1024 × 1024 = 10485760, and a bare
				// "512" gives 512 bytes. A value with no digits leaves the size null.
				if(xpp.getAttributeName(j).equals(MAX_SIZE_ATTR)){
					String max_size = xpp.getAttributeValue(j);					
					Long val;
					val = getDigitValue(max_size, REGEXP_Gb);
					if(val != null){
						report_max_size = val * 1024 * 1024 * 1024;
						continue;
					}
					val = getDigitValue(max_size, REGEXP_Mb);
					if(val != null){
						report_max_size = val * 1024 * 1024;
						continue;
					}
					val = getDigitValue(max_size, REGEXP_Kb);
					if(val != null){
						report_max_size = val * 1024;
						continue;
					}
					val = getDigitValue(max_size, REGEXP_B);
					if(val != null){
						report_max_size = val;
						continue;
					}
				}
				
				// Hour, minute and second parts are each searched for separately and then summed:
				// "1h 30m" gives 3600000 + 1800000 = 5400000 ms. Digits with no unit give no
				// duration.
				if(xpp.getAttributeName(j).equals(MAX_DURATION_ATTR)){
					String max_duration = xpp.getAttributeValue(j);
					Long val;
					//hours
					val = getDigitValue(max_duration, REGEXP_H);
					if(val != null){
						report_max_duration = val * 60 * 60 * 1000;
					}
					//minuts
					val = getDigitValue(max_duration, REGEXP_M);
					if(val != null){
						if(report_max_duration != null){
							report_max_duration += val * 60 * 1000;
						}
						else{
							report_max_duration = val * 60 * 1000;
						}
					}			
					//seconds
					val = getDigitValue(max_duration, REGEXP_S);
					if(val != null){
						if(report_max_duration != null){
							report_max_duration += val * 1000;
						}
						else{
							report_max_duration = val * 1000;
						}
					}						
				}
			}
			int type = xpp.next();
			while ((type != XmlPullParser.END_TAG) || (!xpp.getName().equals(REPORT_TAG))) {
				// Nested <logcat> elements are read here, and the loop ends at </report>.
				if((type == XmlPullParser.START_TAG) && (xpp.getName().equals(LOGCAT_TAG))){
					new LOGCAT_TAG_processor().processTag(xpp);
				}
				
				type = xpp.next();			
			}
			
		}
		
		/**
		 * Finds the unit pattern, then the digits inside that match: "10 M" with REGEXP_Mb gives
		 * "10 M", then 10. Returns null when the pattern is absent.
		 */
		private Long getDigitValue(String str, String regexp){
			String prepared = checkRegexp(str, regexp);
			if(prepared != null){
				String prepared2 = checkRegexp(prepared, REGEXP_DIGIT);
				if(prepared2 != null){
					return Long.parseLong(prepared2);
				}
			}
			return null;
		}
		
		/**
		 * Returns the first substring anywhere in str that matches regexp, or null.
		 */
		private String checkRegexp(String str, String regexp){
			Pattern pattern=Pattern.compile(regexp);
			Matcher matcher=pattern.matcher(str);
			if(matcher.find()){
				return matcher.group();
			}
			return null;
		}
	}
}
