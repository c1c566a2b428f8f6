<?xml version="1.0" encoding="UTF-8"?>
<!-- Transform example: the records of a FETCH_RES document as plain text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="//RECORD">
      <xsl:text>Record </xsl:text><xsl:value-of select="@NAME"/>
      <xsl:if test="not(string(@NAME))"><xsl:value-of select="@ID"/></xsl:if>
      <xsl:text> (</xsl:text><xsl:value-of select="@BASE"/><xsl:text>)&#10;</xsl:text>
      <xsl:for-each select=".//FIELD">
        <xsl:text>  </xsl:text><xsl:value-of select="@NAME"/><xsl:text>:&#10;</xsl:text>
        <xsl:for-each select="P|SUB">
          <xsl:text>    </xsl:text><xsl:value-of select="."/><xsl:text>&#10;</xsl:text>
        </xsl:for-each>
      </xsl:for-each>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
