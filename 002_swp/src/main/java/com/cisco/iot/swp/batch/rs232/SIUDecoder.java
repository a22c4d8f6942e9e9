/*
 * Turns one serial reading into an int: the bytes are read as UTF-8, the text before a final CR LF
 * is taken, and the first integer in it is parsed; input that fits neither pattern gives 0.
 */
package com.cisco.iot.swp.batch.rs232;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SIUDecoder {
	private static Logger LOG = LoggerFactory.getLogger(SIUDecoder.class);
	private static final String prefix = "";
	private static final String suffix = "\r\n";
	/**
	 * Without MULTILINE, ^ is the start of input and the dot stops at line breaks, so a buffer
	 * holding two lines such as "1\r\n2\r\n" does not match and yields 0.
	 */
	private static final String regexMessagePattern = "^(.*)?\r\n$";
	private static final String regexValuePattern = "-?[0-9]\\d*";
	private static final String utf8Encoding = "UTF8";

	public static int getDecodedValue(byte[] data) throws NumberFormatException, UnsupportedEncodingException{
		int result = 0;
		
		String decodedString = new String(data, utf8Encoding);
		
		Pattern msgPattern = Pattern.compile(regexMessagePattern);
		Matcher matcher = msgPattern.matcher(decodedString);
		
		if(matcher.matches()){
			LOG.debug("matches pattern in decoder....");
		}else{
			LOG.debug("does not match pattern in decoder....");
		}
		// matches() moved the matcher's state, so reset() lets find() search from the start again.
		matcher.reset();
		if (matcher.find()) {
			String valueStr = matcher.group(1);
			if(valueStr == null)
				LOG.debug("value is null");
			else
				LOG.debug("value is :"+valueStr+":");
			Pattern valPattern = Pattern.compile(regexValuePattern);
			Matcher valMatcher = valPattern.matcher(valueStr);
			if(valMatcher.matches())
				LOG.debug("val matches....");
			else
				LOG.debug("val do not matches....");
			valMatcher.reset();
			// find() takes the first signed integer, e.g. "T=-7C" gives -7; digits too large for
			// an int make parseInt throw NumberFormatException.
			if(valMatcher.find()){
				String vstr = valMatcher.group();
				result = Integer.parseInt(vstr);
				LOG.debug("result ===>"+result);
				
			}
			
		} 
		return result;
	}

	
}
