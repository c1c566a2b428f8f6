<?xml version="1.0" encoding="UTF-8"?>
<!-- Transform example: the records of a FETCH_RES document as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><body>
      <xsl:for-each select="//RECORD">
        <h2><xsl:value-of select="@NAME"/><xsl:if test="not(string(@NAME))"><xsl:value-of select="@ID"/></xsl:if> (<xsl:value-of select="@BASE"/>)</h2>
        <dl>
          <xsl:for-each select=".//FIELD">
            <dt><xsl:value-of select="@NAME"/></dt>
            <xsl:for-each select="P|SUB"><dd><xsl:apply-templates/></dd></xsl:for-each>
          </xsl:for-each>
        </dl>
      </xsl:for-each>
    </body></html>
  </xsl:template>
  <xsl:template match="HIT"><b><xsl:apply-templates/></b></xsl:template>
</xsl:stylesheet>
