/*
 * Describes one connection property for the driver, extending DriverPropertyInfo with shorter
 * constructors, a copy from another property, and conversion of the name and value into a JNDI
 * string address.
 */
package de.jalvilio.trip.jdbc;

import java.io.Serializable;
import java.sql.DriverPropertyInfo;

import javax.naming.StringRefAddr;

class TripSqlProperty extends DriverPropertyInfo implements Serializable
{
    private static final long serialVersionUID = 2796889436401700201L;

    public TripSqlProperty( String _name
                              , String _description
                              , boolean _required
                              , String[] _choices
                              , String _defaultValue ) 
    {
      // Only this constructor sets a default value; a null choices array leaves the inherited
      // choices field as it was.
      super( _name, _defaultValue );
      description = _description;
      required    = _required;
      if( _choices != null )
        choices = _choices;
    }
    
    public TripSqlProperty( String _name
                                     , String _description
                                     , boolean _required ) 
    {
      super( _name, null );
      description = _description;
      required = _required;
    }

    public TripSqlProperty( String _name
                                     , String _description ) 
    {
      super( _name, null );
      description = _description;
      required = false;
    }
    
    /**
     * Copies every public field; choices goes into a new array, so later edits to the source array
     * do not show here, and a null source array leaves this object's own choices unchanged.
     */
    public void copyFrom( DriverPropertyInfo _dpi ) 
    {
      name        = _dpi.name;
      value       = _dpi.value;
      required    = _dpi.required;
      description = _dpi.description;
      if( _dpi.choices != null ) 
      {
        int i = 0;
        choices = new String[ _dpi.choices.length ];
        for( String choice : _dpi.choices ) 
        {
          choices[i++] = choice;
        }
      }
    }

    public StringRefAddr getRef() 
    {
      // The property name becomes the address type and the current value its content, which is
      // null if no value was set.
      return new StringRefAddr( name, value );
    }
}
