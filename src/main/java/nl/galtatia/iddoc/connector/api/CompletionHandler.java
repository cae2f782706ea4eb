/*
 * A callback that receives the ReadIDSession when a request succeeds.
 */
package nl.galtatia.iddoc.connector.api;

import nl.galtatia.mrtd.model.ReadIDSession;

public interface CompletionHandler
{
    public void requestSucceeded(ReadIDSession session);
}
