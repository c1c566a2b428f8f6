/*
 * Prints a version banner from this package's manifest data (specification title, implementation
 * version and vendor), passing each value through removeQuotes so that missing or quoted entries
 * still print.
 */
package com.talsatro.trip.jxp;

/**
* Standalone utility class to display the version of the
* TRIPjxp API
* 
*/

public class ShowVersion
{
	/**
	 * Trims, then strips one leading and one trailing double quote, so a value of  "2.1"  gives
	 * 2.1; null gives the text (null).
	 */
	private static String removeQuotes( String str )
	{
		String strOut;
		if( str == null )
		{
			return "(null)";
		}
		strOut = str.trim();
		if( strOut.startsWith("\"") )
		{
			strOut = strOut.substring( 1 );
		}
		if( strOut.endsWith("\"") )
		{
			strOut = strOut.substring( 0, strOut.length() - 1 );
		}
		return strOut;
	}


	public static void main(String[] args)
	{
		Package jtk;
		jtk = Package.getPackage( "com.talsatro.trip.jxp" );
		System.out.println( removeQuotes(jtk.getSpecificationTitle())
			+ " v" + removeQuotes(jtk.getImplementationVersion()) );
		System.out.println( "Copyright (c) 2024 "
			+ removeQuotes(jtk.getImplementationVendor()) );
		System.out.println( "" );
		System.out.println( "Refer to online documentation for usage information." );
		System.out.println( "" );
	}
}
