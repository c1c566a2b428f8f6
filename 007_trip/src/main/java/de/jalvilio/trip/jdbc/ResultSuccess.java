package de.jalvilio.trip.jdbc;

/**
 * Represents a success message in the XML response (a statement without a result set).
 */
public class ResultSuccess extends AbstractResponse
{
    public ResultSuccess(String message)
    {
        setMessage(message);
    }

    public String toString()
    {
        return getMessage();
    }
}
