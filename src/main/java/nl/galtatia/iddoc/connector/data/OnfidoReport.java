/*
 * Immutable status and result strings, passed with an OnfidoCheck to onVerifyOnfidoResult; they
 * are stored as given.
 */
package nl.galtatia.iddoc.connector.data;

public class OnfidoReport
{
    private final String status;
    private final String result;

    public OnfidoReport(final String status, final String result)
    {
        this.status = status;
        this.result = result;
    }

    public String getStatus()
    {
        return status;
    }

    public String getResult()
    {
        return result;
    }
}
