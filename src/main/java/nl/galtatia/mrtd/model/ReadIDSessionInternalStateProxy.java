/*
 * Provides static access to ReadIDSession's package-private internalState field, so an opaque
 * object can be stored on a session and read back without a public accessor on the session. The
 * class cannot be instantiated.
 */
package nl.galtatia.mrtd.model;

public class ReadIDSessionInternalStateProxy {
  
  private ReadIDSessionInternalStateProxy() {
    //Avoid instantiation
  }
  
  /**
   * There is no null check here: a null session throws NullPointerException, while the setter
   * below silently ignores a null session.
   */
  public static Object getInternalState(ReadIDSession session) {
    return session.internalState;
  }
  
  public static void setInternalState(ReadIDSession session, Object state) {
    if (session == null) {
      return;
    }
    
    session.internalState = state;
  }
}
