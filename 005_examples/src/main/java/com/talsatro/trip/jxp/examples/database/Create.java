/*
 * Reads a database name and a logical file location, stores a database design with its three files
 * placed at that location, then lets the user add fields by name and type, and stores the design
 * again if any were added. A blank name or location ends the program before anything is stored.
 */
package com.talsatro.trip.jxp.examples.database;

import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.List;

/**
 * Create a database design.
 *
 */
public class Create
{
	/**
	 * Prints every pending message of the provider and then clears them, so the second call shows
	 * only messages from the second put.
	 */
	private static void showMessages(
		TdbMessageProvider mp
		)
	{
		// Print error messages and clear
		for (String message : (List<String>) mp.messageList())
			System.out.println(message);

		mp.resetMessages();
	}

	public static void main(String[] args)
	{
		try
		{
			TdbSession session = 
				SessionFactory.newInstance("**** Create Database ****", false);
			
			TdbDatabaseDesign db = new TdbDatabaseDesign(session);

			Console console = new Console();
			String databaseName;
			String location;
			boolean fieldAdded = false;

			// Read database name and physical location - blank to exit

			databaseName = console.readln("Database Name", "");
			if (databaseName.length() == 0)
				return;

			location = console.readln("File location (logical name)", "");
			if (location.length() == 0)
				return;

			// For example, location DATA and name BOOKS give DATA:BOOKS.BAF, DATA:BOOKS.BIF and
			// DATA:BOOKS.VIF.
			db.putBafFile(location + ":" + databaseName + ".BAF");
			db.putBifFile(location + ":" + databaseName + ".BIF");
			db.putVifFile(location + ":" + databaseName + ".VIF");

			db.put(databaseName);
			showMessages(db);

			for (;;)
			{
				String fieldName = console.readln("Field name (blank to finish)", "");
				if (fieldName.length() == 0)
					break;

				String fieldType = console.readln("Field type", "");
				// A blank type also ends input, and the field name just entered is dropped.
				if (fieldType.length() == 0)
					break;

				TdbFieldDesign field = new TdbFieldDesign();
				field.putName(fieldName);
				field.putType(fieldType);
				db.addField(field);
				fieldAdded = true;
			}

			if (fieldAdded)
			{
				// Store the design again with the added fields
				db.put(databaseName);
				showMessages(db);
			}

			session.logout();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
