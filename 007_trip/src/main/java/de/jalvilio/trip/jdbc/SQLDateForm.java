package de.jalvilio.trip.jdbc;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One TRIP date form (TRIP id 1..17) and the Java pattern that reads and writes it.
 */
public class SQLDateForm
{
    final int tripId;
    String format;              // Java pattern; the delimiters may be changed by SQLDateFormInfo
    private DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.ENGLISH);

    SQLDateForm(int tripId, String javaPattern)
    {
        this.tripId = tripId;
        this.format = javaPattern;
    }

    int getTripId()
    {
        return tripId;
    }

    /** Use the given (TRIP locale) month names. */
    void applySymbols(DateFormatSymbols dfs)
    {
        symbols = dfs;
    }

    private SimpleDateFormat dateFormat(String pattern)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, symbols);
        sdf.setLenient(false);
        return sdf;
    }

    /** Parses a TRIP date in this form. */
    java.sql.Date formatDate(String value) throws ParseException
    {
        return new java.sql.Date(dateFormat(format).parse(value.trim()).getTime());
    }

    /** Parses a TRIP time (HH:mm:ss, or HH:mm). */
    java.sql.Time formatTime(String value) throws ParseException
    {
        String v = value.trim();
        return new java.sql.Time(dateFormat(v.length() > 5 ? "HH:mm:ss" : "HH:mm").parse(v).getTime());
    }

    /** Writes a date in this form. */
    String format(java.util.Date date)
    {
        return dateFormat(format).format(date);
    }
}
