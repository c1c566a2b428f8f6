/*
 * Escapes text for XML output. The private encode(char) sorts each character into one of four
 * cases: '<' becomes &lt;, '&' becomes &amp;, a character XML disallows is replaced by a fixed
 * substitute, and every other character, including '>' and quotes, is copied unchanged. A single
 * shared instance is returned whatever encoding type is requested.
 */
package com.talsatro.trip.jxp.internal.utils;

/**
 * Class contains methods for simple XML-encoding.
 * 
 *
 */
public class XMLEncoder {
		
	private static XMLEncoder m_enc = new XMLEncoder();

	public static XMLEncoder getEncoder(String encodingType) {
		return m_enc;
	}
	private XMLEncoder() {}
		
	private static final String Ampersand = "&amp;";
	private static final String LessThan = "&lt;";
	private static final char Illegal = (char) 0xae;
	
	public String encode(StringBuffer sb) {
		StringBuffer out = new StringBuffer(sb.length());
		
		int nrchrs = sb.length();
		for (int i=0;i<nrchrs;i++) {
			char ch;
			switch (encode(ch = sb.charAt(i))) {
				case -1: out.append(Illegal); break;
				case 1: out.append(LessThan); break;
				case 2: out.append(Ampersand); break;
				default: out.append(ch); break;	
			}
		}
		return out.toString();
	}

	public String encode(String s) {
			
		StringBuffer out = new StringBuffer(s.length());
		
		int nrchrs = s.length();
		for (int i=0;i<nrchrs;i++) {
			char ch;
			switch (encode(ch = s.charAt(i))) {
				case -1: out.append(Illegal); break;
				case 1: out.append(LessThan); break;
				case 2: out.append(Ampersand); break;
				default: out.append(ch); break;	
			}
		}
		return out.toString();
	}
	
	private int encode(char c) {
		// Control characters below 0x20 other than tab, LF and CR count as illegal, as do 0xfffe
		// and 0xffff; for example, 0x01 is replaced by the substitute.
		if ((c < 0x20 && c != 9 && c != 10 && c != 13) || c > 0xfffd)
			return -1;
		if (c == '<')
			return 1;
		if (c == '&')
			return 2;
		return 0;
	}

}
