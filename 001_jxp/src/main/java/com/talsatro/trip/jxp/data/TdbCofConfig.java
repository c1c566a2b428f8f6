package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The TRIPcof configuration of this machine, read by {@link TdbCofLauncher}.
 * <p>The TRIPcof home is named by the system property or environment variable
 * TRIPCOF_HOME, else TRIPVIEW_HOME. The configuration is the file the tools
 * (bin/tvextract, bin/tvconvert) are started with: conf/view.conf under the
 * home for TRIPview-C, else conf/fifi.conf. It is an ini file:
 * <code>[section]</code> lines, <code>key = value</code> lines and comment
 * lines starting with # or ;. Entries before the first section belong to the
 * global section "". Section and key names ignore case. Global keys used:
 * DefaultHtmlAdapter, DefaultTextAdapter, TripCofHomeDir, AseLogDirectory,
 * AseLogLevel, Product (TRIPviewX marks TRIPviewX) and ProtocolVersion (default 1).
 */
class TdbCofConfig
{
	private String m_home;
	private File m_file;
	private long m_modified;
	private Map<String, Map<String, String>> m_sections;

	TdbCofConfig() throws TdbException
	{
		load();
	}

	/**
	 * Read the configuration again if its file has changed.
	 */
	synchronized void reloadModified() throws TdbException
	{
		String home = findHome();
		if (!home.equals(m_home) || !configFile(home).equals(m_file)
			|| m_file.lastModified() != m_modified)
		{
			load();
		}
	}

	/**
	 * Get an entry; null if there is none.
	 *
	 * @param section the section name, "" for the global section.
	 */
	synchronized String getEntry(String section, String key)
	{
		Map<String, String> entries = m_sections.get(section == null ? "" : section);
		return (entries == null ? null : entries.get(key));
	}

	/**
	 * Get an entry; dflt if there is none.
	 */
	String getEntry(String section, String key, String dflt)
	{
		String value = getEntry(section, key);
		return (value == null ? dflt : value);
	}

	/**
	 * Get the TRIPcof home directory the configuration was found in.
	 */
	synchronized String getCofHome()
	{
		return m_home;
	}

	/**
	 * Is this a TRIPview-C installation (configured by conf/view.conf)?
	 */
	synchronized boolean isTripView()
	{
		return m_file.getName().equals("view.conf");
	}

	/**
	 * Does the configuration name TRIPviewX as its product?
	 */
	boolean isTripViewX()
	{
		return !isTripView() && "TRIPviewX".equalsIgnoreCase(getEntry("", "Product", "").trim());
	}

	/**
	 * Get the version of the socket protocol the tools speak (1 if not configured).
	 */
	int getCofProtocolVersion()
	{
		try {
			return Integer.parseInt(getEntry("", "ProtocolVersion", "1").trim());
		}
		catch (NumberFormatException x) {
			return 1;
		}
	}

	private synchronized void load() throws TdbException
	{
		String home = findHome();
		File file = configFile(home);
		if (!file.isFile()) {
			throw new TdbException(-999, "TRIPcof configuration file not found: " + file.getPath());
		}
		long modified = file.lastModified();
		Map<String, Map<String, String>> sections = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
		Map<String, String> entries = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		sections.put("", entries);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim();
					entries = sections.get(name);
					if (entries == null) {
						entries = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
						sections.put(name, entries);
					}
				}
				else {
					int eq = line.indexOf('=');
					if (eq > 0) {
						entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
					}
				}
			}
		}
		catch (IOException x) {
			throw new TdbException(-999, x, "Unable to read TRIPcof configuration file " + file.getPath());
		}
		m_home = home;
		m_file = file;
		m_modified = modified;
		m_sections = sections;
	}

	private static File configFile(String home)
	{
		File view = new File(home, "conf" + File.separator + "view.conf");
		return (view.isFile() ? view : new File(home, "conf" + File.separator + "fifi.conf"));
	}

	private static String findHome() throws TdbException
	{
		for (String name : new String[] { "TRIPCOF_HOME", "TRIPVIEW_HOME" }) {
			String home = System.getProperty(name);
			if (home == null || home.length() == 0) {
				home = System.getenv(name);
			}
			if (home != null && home.length() > 0) {
				return home;
			}
		}
		throw new TdbException(-999, "TRIPcof home not set (system property or environment variable TRIPCOF_HOME).");
	}
}
