/*
 * Static helpers: a table of language code and name pairs with lookups by index and by code,
 * removal of leading zeros from a number string, and conversion between a long and 8 bytes.
 */
package com.selvovan.cavsrs;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CvUtils {

	/**
	 * Indices 0 to 31 are accepted; the slots after the listed languages return null.
	 */
	public static final int MAX_LANGUAGE_CODE = 32;
	// Pairs of code and name; padded with nulls to MAX_LANGUAGE_CODE entries
	private static final String lang[] = Arrays.copyOf(new String[]
	{
		"chi", "Chinese",
		"eng", "English",
		"jpn", "Japanese",
		"kor", "Korean",
		"phi", "Philippino",
		"rus", "Russian",
		"spa", "Spanish",
		"tai", "Thais",
		"vie", "Vietnamese",
		"hin", "Hindi",
		"ara", "Arabic",
		"tai", "Tai",
		"khm", "Khmer",
		"ita", "Italian",
		"fre", "French",
		"por", "Portugese",
		"ger", "German",
		null, null
	}, MAX_LANGUAGE_CODE * 2);
	
	/**
	 * Index ix reads slot ix*2+1; for example, getLanguage(1) returns "English".
	 */
	public static String getLanguage(int ix)
	{
		if ( (ix >= 0) && (ix < MAX_LANGUAGE_CODE) )
			return( lang[ix*2 + 1] );
		return(null);
	}
	
	
	public static String getLanguageCode(int ix)
	{
		if ( (ix >= 0) && (ix < MAX_LANGUAGE_CODE) )
			return( lang[ix*2] );
		return(null);
	}
	
	
	public static short getLanguageCodeIndex(String strCode)
	{
		// The scan stops at the first null code. It returns the array position n, which is twice
		// the index used by getLanguage, so "eng" gives 2. Because "tai" appears twice, the first
		// entry wins.
		for (int n = 0; ( (lang[n] != null) && (lang[n].length() > 0) ); n += 2)
		{	
			if (strCode.equals( lang[n]) )
			{
				return(short)(n);
			}
		}
		return( -1 );
	}
	
	public static String validLanguageCode(String strCode)
	{
		for (int n = 0; ( (lang[n] != null) && (lang[n].length() > 0) ); n += 2)
		{	
			if (strCode.equals( lang[n]) )
			{
				return( lang[n + 1] );
			}
		}
		return( null );
	}
	
	
	/**
	 * Text that is all zeros or empty comes back unchanged, so "000" stays "000", while "0042"
	 * becomes "42".
	 */
	public static String deletePrefixZero(String sno)
	{
		int n, len = sno.length();
		for (n = 0; n < len; n++)
		{
			if ( sno.charAt(n) != '0' )		break;
		}
		if (n >= len)	n = 0;
		return ( sno.substring(n) );
	}
	
	
	/**
	 * Reads bfp[0..7] as a big-endian long; & 0xFF keeps each signed byte from setting the high
	 * bits.
	 */
	public static long getLong(byte[] bfp)	
	{
		long	value = 0;
		for (int i = 0; i < 8; i++)  {
			value = (value << 8);
			value |= (bfp[i] & 0xFF);		
		}
		return(value);
	}
	
	
	public static void setLong(byte[] bfp, long value) 	
	{
		for (int i = 7; i >= 0; i--)
		{
			bfp[i] = (byte)value;
			value >>= 8;
		}
	}
	
	
	/**
	 * Puts the bytes from least to most significant, the reverse of setLong's order. A buffer with
	 * fewer than 8 bytes left throws BufferOverflowException.
	 */
	public static void setLongBuf(ByteBuffer buf, long value) 	
	{
		for (int i = 7; i >= 0; i--)
		{
			buf.put( (byte)(value) );
			value >>= 8;
		}
	}

	
}
