package de.jalvilio.trip.jdbc;

/**
 * This class represents a response from a CusC function call through
 * a jdbc stored procedure.
 */
public abstract class AbstractResponse {
   /**
    * Package-private, so classes in this package can read or set it directly without the
    * accessors.
    */
   String Message;

   /**
    * The message from the custom function
    * @param msg Message
    */
   public void setMessage(String msg) {
      this.Message = msg;
   }

   /**
    * Message
    * @return the message
    */
   public String getMessage() {
      return this.Message;
   }
}
