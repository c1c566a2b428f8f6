/*
 * Runs XML API requests in-process through a native library. The constructor loads the "jxplocal"
 * library once per JVM under a shared lock and then runs native initialization. XmlApi turns the
 * DOM request into a string, passes it to the native call, and parses the UTF-8 bytes of the reply
 * back into a DOM.
 */
package com.talsatro.trip.jxp.internal.local;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.DOMWriter;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;

import java.io.IOException;

import org.w3c.dom.Document;

public class TRIPlocal implements TdbHostInterface {
    private static Object m_initLock = new Object();
    private static boolean m_bLibraryLoaded = false;

    private static void init() throws SecurityException, UnsatisfiedLinkError, NullPointerException {
        synchronized( m_initLock ) {
            // If loadLibrary throws, the flag stays false and the error propagates, so a later
            // construction tries the load again.
            if (!m_bLibraryLoaded) {
                System.loadLibrary( "jxplocal" );
            }
            m_bLibraryLoaded = true;
        }
    }

    public TRIPlocal() throws TdbException {
        // Load the library if necessary
        init();

        if (!m_bLibraryLoaded) {
            throw new TdbException(-1, "Failed to load the jxplocal JNI library.");
        }

        // Native initialization runs for each new instance, and only after the library has loaded.
        xpiInit();
    }

    private native void xpiInit() throws TdbException;

    private native String xpiCall(String request) throws TdbException;

    private native int xpiCheckLicense();

    public TdbInterfaceType getInterfaceType() {
        return TdbInterfaceType.LOCAL;
    }

    public Document XmlApi(Document document) throws TdbException {

        if (!m_bLibraryLoaded) {
            throw new TdbException(-1);
        }

        String xmlRequest = null;
        byte[] utf8 = null;
        try {
            xmlRequest = DOMWriter.nodeToString(document, false);
            // Send the XML to the XPiLocal JNI bridge
            String xmlResponse = xpiCall(xmlRequest);
            utf8 = xmlResponse.getBytes("UTF-8");
        } catch (IOException e) {
            // Serialization and encoding IOExceptions are rethrown as a TdbException with code -1.
            throw new TdbException(-1, e);
        }
        return DOMUtils.parse(utf8);
    }

    /**
     * There are no per-instance resources to release here.
     */
    public void close() throws com.talsatro.trip.jxp.TdbException {}

}
