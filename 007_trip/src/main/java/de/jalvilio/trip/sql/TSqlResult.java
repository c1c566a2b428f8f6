/*
 * Holds the outcome of one TdbExport call and is built only through createInstance. Bit value 1 of
 * the return code means success and bit value 2 means more data. The reply bytes come back either
 * as XML or as a data object, depending on the flag set at creation. toString decodes them with
 * the encoding taken from a TEXT reply, or with the platform default charset.
 */
package de.jalvilio.trip.sql;

import com.talsatro.trip.jtk.CallResult;
import com.talsatro.trip.jtk.FilterData;

public class TSqlResult
{
  private int m_nReturnCode = 0;
  private String m_strReturnMsg = "Unused TSqlResult object";
  private byte[] m_xmlData = null;

  private boolean m_bIsDataObject = false;
  private String m_strEnc = "";
  private String m_strType = "";
  
  private TSqlResult()
  {

  }

  public boolean isSuccess()
  {
    return ((m_nReturnCode & 1) != 0);
  }

  protected static TSqlResult createInstance(CallResult cr, FilterData fd)
  {
    return createInstance(cr, fd, false);
  }

  protected static TSqlResult createInstance(CallResult cr, FilterData fd, boolean bIsDataObject)
  {
    TSqlResult obj = new TSqlResult();

    // On failure the buffer is kept and the data-object flag stays false. The message is chosen in
    // order from errortext, then the CallResult message, then the code itself; code 4 with no text
    // gives "Error #4".
    if ((cr.getReturnCode() & 1) != 1)
    {   
      // error from CLI
      obj.m_xmlData = fd.buffer;
      obj.m_nReturnCode = cr.getReturnCode();

      if (fd.errortext.length() > 0)
        obj.m_strReturnMsg = fd.errortext;
      else if (cr.getMessage().length() > 0)
        obj.m_strReturnMsg = cr.getMessage();
      else
        obj.m_strReturnMsg = "Error #" + cr.getReturnCode();
    }
    else
    {
      obj.m_xmlData = fd.buffer;
      // The buffer is moved into the result, and clearing it here leaves the FilterData without a
      // reference to it.
      fd.buffer = null;

      // On success, isSuccess and moreData read the FilterData error code, not the CallResult
      // code.
      obj.m_nReturnCode = fd.errorcode;
      obj.m_strReturnMsg = fd.errortext;

      // The reply type is read from filter_arguments after the call. For example, "TEXT\nUTF-8"
      // sets the encoding to "UTF-8". If no newline follows "TEXT", the encoding stays empty.
      if (fd.filter_arguments.startsWith("TEXT"))
      {
          int idx = fd.filter_arguments.indexOf('\n');
          if (idx > 0)
              obj.m_strEnc = fd.filter_arguments.substring(idx+1);
              
          obj.m_strType = "LONG VARCHAR";
      }
      else if (fd.filter_arguments.startsWith("STRING"))
      {
          obj.m_strType = "LONG VARBINARY";
      }

      obj.m_bIsDataObject = bIsDataObject;
    }

    return obj;
  }

  public int getReturnCode()
  {
    return m_nReturnCode;
  }

  public boolean isDataObject()
  {
    return m_bIsDataObject;
  }

  public String getEncoding()
  {
    return m_strEnc;
  }
  
  public String getReturnMsg()
  {
    return m_strReturnMsg;
  }

  public boolean moreData()
  {
    return ((m_nReturnCode & 2) != 0);
  }

  public byte[] getXML()
  {
    // getXML and getDataObject are exclusive, so exactly one of them returns the buffer.
    return (m_bIsDataObject ? null : m_xmlData);
  }

  public byte[] getDataObject()
  {
    return (m_bIsDataObject ? m_xmlData : null);
  }
  
  public int getSize()
  {
    if (m_xmlData == null)
      return 0;

    return m_xmlData.length;
  }

  public String getObjectType()
  {
      return m_strType;
  }
  
  @Override
  public String toString()
  {
    if (m_xmlData == null)
      return "";
    // An unknown encoding name yields "" instead of an exception.
    if (m_strEnc.length() > 0)
    {
      try
      {
        return new String(m_xmlData, m_strEnc);
      }
      catch (java.io.UnsupportedEncodingException uex)
      {
      }
      return "";
    }
    else
      return new String(m_xmlData);
  }

}
