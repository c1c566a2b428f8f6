// Stand-in for com.talsatro.trip.jtk.FilterData of the TRIP Java toolkit (TRIPjtk): the in/out block of a
// TdbExport call through a named server-side filter, with the public fields the JDBC driver (007_trip) uses.
package com.talsatro.trip.jtk;

public class FilterData
{
    public String filter_name;
    public String filter_arguments;
    public int arg_length;
    public int filter_options;
    public int blockno;
    public int tdb_options;
    public byte[] buffer;
    public int buffer_length;
    public int errorcode;
    public String errortext = "";
}
