package de.jalvilio.trip.jdbc;

/**
 * Represents a property (name and value) in the XML response
 */
public class ResultProperty extends AbstractResponse
{
	/*
	 * see ResponseParser, "property" tag will wrap the propname and value
	 */
	String propName;
	String propValue;
	
	public ResultProperty(String name, String value)
	 {
	 	propName=name;
	 	propValue = value;		
	 }

	 public void setName(String name)
	 {
	 	propName=name;
	 }
	 public void setValue(String value)
	 {
	 	propValue = value;
	 }
	 
	 public String getName()
	 {
		return propName;
	 }
	 public String getValue()
	 {
		return propValue;
	 }
	 /**
	  * Produces "name=value". The value stays null until the closing property element sets it.
	  */
	 public String toString()
	 {
		return propName + "=" + propValue;
	 }	 

}
