/*
 * An immutable pair of status and result strings, delivered with an OnfidoReport to
 * onVerifyOnfidoResult.
 */
package nl.galtatia.iddoc.connector.data;

public class OnfidoCheck
{
    private final String status;
    private final String result;

    public OnfidoCheck(final String status, final String result)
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
