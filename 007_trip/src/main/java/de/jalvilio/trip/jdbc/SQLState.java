package de.jalvilio.trip.jdbc;

/**
 * SQLSTATE codes passed to SQLException. The first two characters name the class and the last
 * three the subclass; "000" means no subclass.
 */
class SQLState
{
    // "Dynamic SQL Error" as defined in the SQL99 standard.
    public static final String DYNAMIC_SQL_ERROR            = "07000";

    // "Connection Cannot Be Made".
    public static final String CONNECTION_REJECTED          = "08004";

    // "Connection exception -- connection failure".
    // The communication link between the JDBC driver and the underlying 
    // database has failed before the transaction has been completed. 
    // The driver does not know whether the transaction was committed or not.
    public static final String CONNECTION_FAILURE           = "08006";
    
    // "Data Exception".
    // This class contains the undefined data error SQL states. 
    // This standard assigns no meaning to the subclass; 
    // it is available for use by conforming implementations.
    public static final String INTERNAL_ERROR               = "22000";
    /**
     * This has the same code as INTERNAL_ERROR, so callers cannot tell the two apart by SQLSTATE.
     */
    public static final String GENERAL_DATA_ERROR           = "22000";
                                                            
    /**
     * No further meaning is given here beyond the name.
     */
    public static final String NULL_VALUE                   = "22004";
                                                            
    // A datetime value is invalid.
    public static final String INVALID_DATETIME             = "22007";
                                                            
    // "Data Exception - array element error".
    // The value v of an array being constructed does not have its declared type T.
    public static final String ARRAY_ELEMENT_ERROR          = "2202E";
                                                            
    // "Invalid argument value".
    // An argument to a ANSI defined routine or externally defined excecption 
    // does not conform to the prescribed format expected value range or other requirement.
    public static final String INVALID_PARAMETER             = "22023";
                                                            
    /**
     * executeUpdate uses this when it is handed a SELECT.
     */
    public static final String INVALID_SQL_STATEMENT = "26000";
                                                            
    // "Authorization error".
    // The statement you are trying to execute cannot be authorized 
    // because there is something wrong with the user name and/or the password.
    public static final String AUTHORIZATION_ERROR          = "28000";
                                                            
    // "Invalid column name".
    // There is no column in the type referenced in the statement 
    // that has the same name as the specified column name.
    public static final String INVALID_COLUMN_NAME          = "2H000";
                                                            
    //  "Syntax Error Or Access Rule Violation".
    public static final String SYNTAX_ERROR                 = "42000";
}
