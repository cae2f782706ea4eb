/*
 * Reports for a session id either the posted DocumentContent or a failure status code and message.
 */
package nl.galtatia.iddoc.connector.api;

import nl.galtatia.iddoc.connector.data.DocumentContent;

public interface SessionCallback
{
	void onDocumentPosted(String sessionId, DocumentContent documentContent);
	void onDocumentPostFailed(String sessionId, int statusCode, String message);
}
