package com.talsatro.trip.jxp;

import java.util.HashMap;
import java.util.Map;

/**
 * This enumeration defines all the products under the TRIP banner.
 */
public enum TdbProduct {
	/** 
	 * The TRIPsystem database software.
	 * 
	 * <br/>Aliases/method subsets: TRIPapi, TRIPclassic, TRIPtoolkit
	 */
	TRIPsystem("TRIPsystem",  new String[] { "TRIPapi", "TRIPclassic", "TRIPtoolkit" }),
	
	/** 
	 * The TRIPruntime database software. 
	 */
	TRIPruntime("TRIPruntime", new String[0]),
	
	/** 
	 * The TRIPhighway middle-ware software. 
	 */
	TRIPhighway("TRIPhighway", new String[0]),
	
	/** 
	 * The TRIP@Client software. 
	 * 
	 * <br/>Aliases/method subsets: TRIP\@client, TRIPnet, TRIPvbx
	 */
	TRIPclient("TRIPclient", new String[] { "TRIP@client", "TRIPnet", "TRIPvbx" }),
	
	/** 
	 * The TRIP\@view reporting software.
	 * 
	 * <br/>Aliases/method subsets: TRIP\@view
	 */
	TRIPview("TRIPview", new String[] { "TRIP@view" }),
	
	/** 
	 * The TRIPxml software. 
	 */
	TRIPxml("TRIPxml", new String[0]),
	
	/** 
	 * The TRIPagent software. 
	 */
	TRIPagent("TRIPagent", new String[0]),
	
	/** 
	 * The TRIPjtk Java toolkit. 
	 */
	TRIPjtk("TRIPjtk", new String[0]),
	
	/** 
	 * The TRIPsql software. 
	 */
	TRIPsql("TRIPsql", new String[0]),
	
	/** 
	 * The TRIPclass classification software. 
	 * 
	 * <br/>Aliases/method subsets: TRIPir
	 */
	TRIPclass("TRIPclass", new String[] { "TRIPir" }),
	
	/** 
	 * The TRIPgrid clustering software. 
	 */
	TRIPgrid("TRIPgrid", new String[0]),
	
	/** 
	 * The TRIPview-C reporting software. 
	 */
	TRIPviewC("TRIPview-C", new String[0]),
	
	/** 
	 * The TRIPnlp natural language processing software. 
	 */
	TRIPnlp("TRIPnlp", new String[0]);
	
	/**
	 * Canonical product name. For TRIPviewC it differs from the constant name, being "TRIPview-C".
	 */
	private String m_name;
	private String [] m_aliases;	
	/**
	 * Names and aliases share one key space. A duplicate key keeps whichever product was put last.
	 */
	private static Map<String, TdbProduct> m_nmap;
	
	
	static {
		m_nmap = new HashMap<String, TdbProduct> ();
		for( TdbProduct prod : TdbProduct.values() ) {
			m_nmap.put(prod.m_name, prod);
			for( String alias : prod.m_aliases ) {
				m_nmap.put(alias, prod);
			}
		}
	}
	
	
	public static boolean isProduct(String name) {
		return m_nmap.containsKey(name);
	}
	
	/**
	 * Case-sensitive lookup by name or alias. For example, "TRIPnet" gives TRIPclient, while
	 * "TRIPviewC" gives null because only "TRIPview-C" is registered.
	 */
	public static TdbProduct getProduct(String name) {
		return m_nmap.get(name);
	}

	private TdbProduct (String name,  String[] aliases) {
		m_name = name;
		m_aliases = aliases;
	}

	public String getProductName() {
		return m_name;
	}
}
