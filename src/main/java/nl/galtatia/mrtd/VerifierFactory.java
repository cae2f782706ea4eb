package nl.galtatia.mrtd;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.CSCAMasterList;
import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;

/**
 * Create a MRTDVerifier implementation. If we find a concrete implementation of a MRTDVerifier, then it will use this
 * Verifier.  If none is available it will fall back to the DefaultMRTDVerifier.
 */
public class VerifierFactory {

  /**
   * Operational logger for this library
   */
  private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd");
  /**
   * The concrete implementation of MRTDVerifier, if found on the classpath
   */
  private static Class<? extends MRTDVerifier> verifierClass;
  /**
   * This is the constructor for the MRTDVerifier represented by verifierClass
   */
  private static Constructor<? extends MRTDVerifier> verifierConstructor;
  /**
   * This is the factory method for the MRTDVerifier represented by verifierClass
   */
  private static Method verifierFactoryMethod;

  /**
   * The concrete implementation of ICAOSignalDetector, if found on the classpath. It can be omitted, in which case
   * a no-op signal detector is used.
   **/
  private static Class<? extends ICAOSignalDetector> signalDetectorClass;

  /**
   * The constructor for the ICAOSignalDetector represented by signalDetectorClass, looked up during class
   * initialisation and used by getICAOSignalDetector() to create new instances.
   */
  private static Constructor<? extends ICAOSignalDetector> signalDetectorConstructor;

  /**
   * During the class initialisation, it will attempt to find a concrete class of {@link MRTDVerifier} and then
   * an appropriate constructor and factory method.
   */
  static {
    // The lookup is by name only, so this class compiles and runs without the implementation;
    // absence leaves verifierClass null and every factory method falls back to
    // DefaultMRTDVerifier.
    try {
      verifierClass = Class.forName("nl.galtatia.mrtd.verifier.MRTDVerifierImpl")
                           .asSubclass(MRTDVerifier.class);

    } catch (ClassNotFoundException e) {
      // A missing class is the expected case when the implementation is not shipped, so it is
      // logged at FINE rather than WARNING.
      logger.log(Level.FINE, "Cannot create verifier class", e);

    } catch (Exception e) {
      logger.log(Level.WARNING, "Cannot create verifier class", e);
    }

    // Each lookup sits in its own try so that a missing constructor does not prevent the factory
    // method from being found, and the reverse.
    try {
      if (verifierClass != null) {
        // The implementation must expose a public constructor taking exactly (Collection,
        // ExceptionLogger); getConstructor does not find non-public ones.
        verifierConstructor = verifierClass.getConstructor(Collection.class, ExceptionLogger.class);
      }

    } catch (NoSuchMethodException e) {
      logger.log(Level.WARNING, "Cannot create verifier constructor", e);

    } catch (Exception e) {
      logger.log(Level.WARNING, "Cannot create verifier constructor", e);
    }

    try {
      if (verifierClass != null) {
        // The factory method is invoked later with a null target, so it has to be static as well
        // as public with this exact signature.
        verifierFactoryMethod = verifierClass.getMethod("getVerifierFromTrustedCertStores", Collection.class,
                                                        ExceptionLogger.class);
      }

    } catch (NoSuchMethodException e) {
      logger.log(Level.WARNING, "Cannot create verifier factory method", e);

    } catch (Exception e) {
      logger.log(Level.WARNING, "Cannot create verifier factory method", e);
    }

    try {
      // The signal detector is optional in the same way; without it getICAOSignalDetector hands
      // out a no-op detector.
      signalDetectorClass = Class.forName("nl.galtatia.mrtd.verifier.VerifierICAOSignalDetector")
                                 .asSubclass(ICAOSignalDetector.class);

    } catch (ClassNotFoundException e) {
      logger.log(Level.FINE, "Cannot create signal-detector class", e);

    } catch (Exception e) {
      logger.log(Level.WARNING, "Cannot create signal-detector class", e);
    }

    try {
      if (signalDetectorClass != null) {
        // Only a public no-argument constructor is accepted here.
        signalDetectorConstructor = signalDetectorClass.getConstructor();
      }

    } catch (NoSuchMethodException e) {
      logger.log(Level.WARNING, "Cannot create signal-detector constructor", e);

    } catch (Exception e) {
      logger.log(Level.WARNING, "Cannot create signal-detector constructor", e);
    }
  }

  /**
   * provides a MRTDVerifier using the provided CertStore.  If verifierClass was successfully created during
   * class initialisation, then the verifierConstructor will be used. If successful, this will be provided.
   *
   * Else, a DefaultMRTDVerifier is returned.
   *
   * @param trustedCertStores The collection of {@link CertStore} that this verifier trusts.
   * @return A verifier that will verify the incoming data to some extent.
   */
  public MRTDVerifier getVerifier(Collection<CertStore> trustedCertStores, ExceptionLogger exceptionLogger) {
    // Both null checks return the fallback without throwing, so callers always get a usable
    // verifier.
    if (verifierClass == null) {
      logger.log(Level.FINE, "Could not find concrete verifier class. Falling back to default verifier");
      return new DefaultMRTDVerifier();
    }

    if (verifierConstructor == null) {
      logger.log(Level.FINE, "Could not find concrete verifier class. Falling back to default verifier");
      return new DefaultMRTDVerifier();
    }

    try {
      // Any failure inside the implementation's constructor arrives wrapped in an
      // InvocationTargetException and is caught below, again yielding the default verifier.
      return verifierConstructor.newInstance(trustedCertStores, exceptionLogger);

    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception constructing verifier", e);
      return new DefaultMRTDVerifier();
    }
  }

  /**
   * provides a MRTDVerifier trusting the given CSCA keystore, using getVerifierFromTrustedCertStores.
   *
   * If the keystore cannot be converted, a DefaultMRTDVerifier is returned.
   *
   * @param keyStore The csca keystore that this verifier trusts
   * @return A verifier that will verify the incoming data to some extent.
   */
  public MRTDVerifier getVerifierFromKeyStore(KeyStore keyStore, ExceptionLogger exceptions) {
    try {
      if (keyStore == null) {
        // A null keystore is not an error; the factory method is still asked for a verifier, with
        // an empty collection of trusted stores.
        return getVerifierFromTrustedCertStores(Collections.<TrustedCertStore>emptyList(), exceptions);
      } else {
        // The whole keystore becomes a single trusted store under the name "csca".
        return getVerifierFromTrustedCertStores(
            Collections.singletonList(CertUtil.getAsTrustedCertStore("csca", keyStore)), exceptions);
      }

    } catch (GeneralSecurityException e) {
      // This path is reached when the keystore cannot be converted, although the message speaks of
      // a missing class.
      logger.log(Level.WARNING, "Could not find concrete verifier class. Falling back to default verifier", e);
      return new DefaultMRTDVerifier();
    }
  }

  /**
   * provides a MRTDVerifier trusting the given CSCA master lists, using getVerifierFromTrustedCertStores.
   *
   * If a master list cannot be converted, a DefaultMRTDVerifier is returned.
   *
   * @param masterLists The master list to check the certificates against
   * @return A verifier that will verify the incoming data to some extent.
   */
  public MRTDVerifier getVerifierFromCSCAMasterLists(Collection<CSCAMasterList> masterLists, ExceptionLogger
      exceptions) {
    try {
      // A null collection is treated like an empty one.
      if (masterLists == null) {
        return getVerifierFromTrustedCertStores(Collections.<TrustedCertStore>emptyList(), exceptions);
      } else {
        // Conversion stops at the first master list that fails, and the whole call then falls back
        // to the default verifier rather than using the lists converted so far.
        Collection<TrustedCertStore> certStores = new ArrayList<TrustedCertStore>(masterLists.size());
        for(CSCAMasterList masterList: masterLists) {
          certStores.add(CertUtil.getAsTrustedCertStore("csca", masterList));
        }

        return getVerifierFromTrustedCertStores(certStores, exceptions);
      }

    } catch (GeneralSecurityException e) {
      logger.log(Level.WARNING, "Could not find concrete verifier class. Falling back to default verifier", e);
      return new DefaultMRTDVerifier();
    }
  }

  /**
   * provides a MRTDVerifier using the provided trusted stores.  If the factory method of verifierClass was found
   * during class initialisation, then it will be invoked. If successful, its result will be provided.
   *
   * Else, a DefaultMRTDVerifier is returned.
   *
   * @param trustedCertStores The trusted stores for the CSCA and/or CSCA Master list
   * @return A verifier that will verify the incoming data to some extent.
   */
  public MRTDVerifier getVerifierFromTrustedCertStores(Collection<TrustedCertStore> trustedCertStores,
                                                       ExceptionLogger exceptionLogger) {
    // Unlike getVerifier, this path only needs the static factory method; whether the constructor
    // was found does not matter here.
    try {
      if (verifierFactoryMethod == null) {
        logger.log(Level.FINE, "Could not find concrete verifier class. Falling back to default verifier");
        return new DefaultMRTDVerifier();

      } else {
        return (MRTDVerifier) verifierFactoryMethod.invoke(null, trustedCertStores, exceptionLogger);
      }

    } catch (ClassCastException e) {
      logger.log(Level.WARNING, "Constructed verifier not of expected type, falling back to default verifier",
                          e);
      return new DefaultMRTDVerifier();

    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception constructing verifier", e);
      return new DefaultMRTDVerifier();
    }
  }

  /**
   * Provides an ICAOSignalDetector using logic prep'ed during the static initialisation of the VerifierFactory.
   * If not available, it will return a NoOpSignalDetector which ignores all input and reports no signals.
   *
   * @return the ICAOSignalDetector
   */
  public ICAOSignalDetector getICAOSignalDetector() {
    try {
      // Every call creates a fresh detector, so signals collected by one reader session are never
      // shared with another.
      return signalDetectorConstructor == null ? new NoOpSignalDetector() : signalDetectorConstructor.newInstance();

    } catch (Exception e) {
      // Construction failures are swallowed without logging and degrade to the no-op detector.
      return new NoOpSignalDetector();
    }
  }

  /**
   * This ensures that verifiers are thread safe. Typically, this takes a verifier  and
   * wraps it in a ConcurrentVerifier. It will only be wrapped if it is not already an instance of it.
   *
   * @param verifier The verifier. Can be null, then the DefaultMRTDVerifier is used.
   * @return The verifier  If the supplied verifier is in fact a ConcurrentVerifier, then it itself is
   * returned. If it is another type of verifier, then it is wrapped and returned. If the provided verifier was null
   * then a ConcurrentVerifier wrapping a default verifier is provided.
   */
  public static MRTDVerifier getVerifier(MRTDVerifier verifier) {
    if (verifier == null) {
      return new ConcurrentVerifier(new DefaultMRTDVerifier());
    }
    // Checking for an existing wrapper keeps a verifier from being wrapped twice.
    if (verifier instanceof ConcurrentVerifier) {
      return (ConcurrentVerifier) verifier;
    }
    return new ConcurrentVerifier(verifier);
  }

  //**************************
  //*** Helper inner class ***
  //**************************

  /**
   * This is used if no concrete implementation of an ICAOSignalDetector is available.
   */
  private class NoOpSignalDetector implements ICAOSignalDetector {

    /**
     * Nothing ever adds to this list, so getSignals always returns an empty list, and that list is
     * the same mutable instance on every call.
     */
    private List<Signal> signals = new ArrayList<Signal>();

    @Override
    public void clear() {
      signals.clear();
    }

    @Override
    public List<Signal> getSignals() {
      return signals;
    }

    @Override
    public ICAOSignalDetector withCOMFile(COMFile comFile) {
      return this;
    }

    @Override
    public ICAOSignalDetector withDataGroup(int i, DataGroup dataGroup) {
      return this;
    }

    @Override
    public ICAOSignalDetector withMRZLines(String[] mrzLines) {
      return this;
    }

    @Override
    public ICAOSignalDetector withReaderConfig(ReaderConfig readerConfig) {
      return this;
    }

    @Override
    public ICAOSignalDetector withSODFile(SODFile sodFile) {
      return this;
    }

    @Override
    public ICAOSignalDetector withVerificationStatus(VerificationStatus verificationStatus) {
      return this;
    }
  }

}
