/*
 * Holds one server fault: the handler sets code, source and context from Fault attributes and the
 * message from its text, and toString joins them into the SQLException text.
 */
package de.jalvilio.trip.jdbc;

/**
 * Represents an error message in the XML respones
 * namely, falure
 */
public class ResultFault extends AbstractResponse
{
	String faultCode;
	String faultSource;
	String faultContext;
	 public ResultFault(String code)
	 {
	 	this.faultCode = code;
	 }

 	public void setSource(String source)
	{
		this.faultSource = source;	
	} 
 	public void setContext(String context)
	{
		this.faultContext = context;	
	}

	/**
	 * Example: code 7, source S, context C, message M gives "TRIPsql engine fault #7 in S(C): M";
	 * any unset field appears as "null".
	 */
	public String toString()
	{
		StringBuffer sbFault = new StringBuffer();
		sbFault.append("TRIPsql engine fault #");
		sbFault.append(this.faultCode);
		sbFault.append(" in ");
		sbFault.append(this.faultSource);
		sbFault.append("(");
		sbFault.append(this.faultContext);
		sbFault.append("): ");
		sbFault.append(this.getMessage());
		return sbFault.toString() ;
	}
}
