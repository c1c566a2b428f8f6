/*
 * Connects to the database kernel through the jxplocal JNI library, which is loaded at most once
 * per JVM. The constructor loads the library under a static lock and then runs native
 * initialisation for the instance. XmlApi turns the command DOM into a string, hands it to the
 * native call, and parses the UTF-8 bytes of the reply back into a Document. close and reconnect
 * do nothing, and isConnected always returns true.
 */
package com.talsatro.trip.jxp.internal.local;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.DOMWriter;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Internal interfacing class. Should not be used directly.
 */

public class TRIPlocal implements TdbHostInterface
{
  /**
   * The lock and the loaded flag are static, so every instance shares one library load.
   */
  private static Object m_initLock = new Object();
  private static boolean m_bLibraryLoaded = false;
  private static void init() throws SecurityException, UnsatisfiedLinkError,
      NullPointerException
  {
    synchronized (m_initLock)
    {
      if (! m_bLibraryLoaded)
      {
        // If loadLibrary throws, the flag stays false and the error reaches the caller of the
        // constructor.
        System.loadLibrary("jxplocal");
      }
      // This runs only after loadLibrary has returned, so a failed load is retried on the next
      // construction.
      m_bLibraryLoaded = true;
    }
  }


  public TRIPlocal() throws TdbException
  {
    init();
    if (! m_bLibraryLoaded)
    {
      throw new TdbException(-1,
          "Failed to load the jxplocal JNI library.");
    }
    // Runs for each new instance, even when the library was already loaded.
    xpiInit();
  }

  //////////////////////////////////////////////////////////////////////
  /** Initialize C-based JXP functionality. Throws a TdbException.
   */
  private native void xpiInit() throws TdbException;

  //////////////////////////////////////////////////////////////////////
  /** The native call to XmlApi. Throws a TdbException.
   */
  private native String xpiCall(String cmdXml) throws TdbException;

  //////////////////////////////////////////////////////////////////////
  /**
   * The native call to kernelVersion(). Throws a TdbException.
   */
  private native String kernelVersion() throws TdbException;

  //////////////////////////////////////////////////////////////////////
  /** Check the license.
   */
  private native int xpiCheckLicense();

  //////////////////////////////////////////////////////////////////////
  /* TdbHostInterface methods */
  //////////////////////////////////////////////////////////////////////

  public TdbInterfaceType getInterfaceType()
  {
    return TdbInterfaceType.LOCAL;
  }

  //////////////////////////////////////////////////////////////////////
  public Document XmlApi(Document command) throws TdbException
  {
    if (! m_bLibraryLoaded)
    {
      throw new TdbException(-1);
    }
    String strCommand = null;
    byte[] bcommand = null;
    {
      String sInput = null;
      try {
        sInput = DOMWriter.nodeToString(command, false);
        // Wraps serialization errors and encoding errors from getBytes in a TdbException with code
        // -1.
        bcommand = xpiCall(sInput).getBytes("UTF-8");
      } catch (IOException exc) {
        throw new TdbException(-1, exc);
      }
    }
    return DOMUtils.parse(bcommand);
  }


  //////////////////////////////////////////////////////////////////////
  public int[] getKernelVersion() throws TdbException
  {
    // Reads "major.minor-patch:build" into four ints, so "7.2-1:15" gives {7,2,1,15]. Parsing
    // stops at any other character, and the slots it did not reach stay 0.
    String sVersion = kernelVersion();
    int [] retVal = new int[4];
    int nKey = 0;
    char[] chars = sVersion.toCharArray();
    for(int i = 0; i < chars.length; ++i)
    {
      if (Character.isDigit(chars[i]))
      {
        retVal [nKey] = (retVal[nKey] * 10) +
            Character.getNumericValue(chars[i]);
      }
      else
      {
        if (nKey >= retVal.length)
          break;

        if ((nKey == 0 && chars[i] == '.') ||
            (nKey == 1 && chars[i] == '-') ||
            (nKey == 2 && chars[i] == ':'))
        {
          ++nKey;
        }
        else
          break;
      }
    }
    return retVal;
  }

  public void close() throws TdbException
  {
    // nothing to do
  }

  public void reconnect() throws TdbException
  {
    // nothing to do
  }

  public boolean isConnected()
  {
    return true;
  }
}
