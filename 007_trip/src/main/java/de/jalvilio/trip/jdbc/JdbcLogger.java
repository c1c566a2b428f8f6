/*
 * Builds the driver's TfxLogger. The level is read from the JTK_LOGLEVEL system property and
 * clamped to the range 0 to 5. Level 0 yields a NullLogger that discards everything. The
 * no-argument factory then writes to the file named by JTK_LOGFILE, or to System.out if that
 * property is not set.
 */
package de.jalvilio.trip.jdbc;

import com.talsatro.trip.util.TfxLogger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Factory class to create {@code TfxLogger} objects for the driver.
 */
public class JdbcLogger {

    public static TfxLogger createLogger() {
        TfxLogger logger = createNewLogger();
        String strFile = System.getProperty("JTK_LOGFILE");
        if (strFile != null) {
            File fl = new File(strFile);
            try {
                // Appends to the named file. If an IOException occurs, output falls back to
                // System.out and the error is logged there. At level 0 the NullLogger always
                // throws here, so it takes this path, and its error call discards the message.
                logger.setTarget(fl, true);
            }
            catch(IOException ioexception) {
                logger.setTarget(System.out);
                logger.error("Could not open logfile \"" + strFile + "\" - using System.out instead.");
            }
        }
        else {
            logger.setTarget(System.out);
        }
        return logger;
    }

    public static TfxLogger createLogger(Writer target) {
        TfxLogger logger = createNewLogger();
        logger.setTarget(target);
        return logger;
    }

    private static TfxLogger createNewLogger() {
        TfxLogger  logger = null;
        int        jtkLvl = 0;
        
        // Grab log level from system properties
        try {
            // A missing property defaults to "0", and non-numeric text also gives 0 through the
            // catch. For example, " 7 " trims to 7 and is clamped to 5, and "-2" is clamped to 0.
            String strLogLevel = System.getProperty("JTK_LOGLEVEL", "0" ).trim();
            jtkLvl = Integer.parseInt(strLogLevel);
        }
        catch(NumberFormatException nfe) {
            jtkLvl = 0;
        }
        
        // Check log level limits
        if (jtkLvl < 0) { 
            jtkLvl = 0; 
        }
        else if (jtkLvl > 5) { 
            jtkLvl = 5;
        }
        
        // If logging off, return dummy logger
        if (jtkLvl == 0)
            return createNullLogger();
        
        // Create a logger
        logger = new TfxLogger( "jdbc" );
        logger.setPriority( jtkLvl );
        
        return logger;
    }

    protected static TfxLogger createNullLogger() {
        TfxLogger logger = new NullLogger( "jdbc" );
        logger.setPriority(0);
        return logger;
    }

}
