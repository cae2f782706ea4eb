/*
 * Runs the chip verification checks of a document on an executor and merges the results into one
 * status. verify first parses the security infos from data group 14 and collects the data group
 * numbers hashed in the SOD. A FeatureDetector then records which features are present. verify
 * starts AA, EACCA, and DS/CS plus HT as FutureTasks, each gated by the config and, for AA and
 * EACCA, by that detection. Each task calls back into this class's verify methods, which hand the
 * work to the delegate. All tasks write into the same VerificationStatusBuilder, so
 * waitForVerificationResult must run before build.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.PACECAMResult;

/**
 * Thin wrapper around {@link MRTDVerifier} that allows running some of the verification in parallel.
 */
public class ConcurrentVerifier implements MRTDVerifier {
	private static final Logger log = Logger.getLogger("nl.galtatia");
	/**
	 * Static cached pool shared by every instance; the public constructor passes a null executor,
	 * so this pool is the one verify uses.
	 */
	private static final Executor defaultExecutor = Executors.newCachedThreadPool();
	/**
	 * A task field is set when its check is started and stays set afterwards;
	 * waitForVerificationResult joins only the fields that are non-null.
	 */
	private FutureTask<Void> dscsTask;
	private FutureTask<Void> htTask;
	private FutureTask<Boolean> aaTask;
	private FutureTask<Boolean> eaccaTask;
	/**
	 * Receives every actual check; this class only schedules the checks and waits for them.
	 */
	private MRTDVerifier delegate;
	private Executor executor;
	private FeatureDetector featureDetector;

	public ConcurrentVerifier(MRTDVerifier delegate) {
		this(delegate, null);
	}

	/**
	 * A null executor falls back to defaultExecutor.
	 */
	private ConcurrentVerifier(MRTDVerifier delegate, Executor executor) {
		this.delegate = delegate;
		if(executor == null) {
			this.executor = defaultExecutor;
		} else {
			this.executor = executor;
		}
		featureDetector = new FeatureDetector();
	}

	@Override
	public VerificationStatus verify(DocumentType documentType, VerifierConfig config,
			Object eacCvcaId, Map<Integer, byte[]> dataGroups, SODFile sod,
			ActiveAuthenticationResult aaResult, CAResult eacCaResult) {
		VerificationStatusBuilder statusBuilder = new VerificationStatusBuilder();
		List<SecurityInfo> securityInfos = new ArrayList<SecurityInfo>();
		// A missing or unparsable DG14 leaves securityInfos empty; a parse error is logged and
		// verification carries on.
		byte[] encodedDG14Bytes = dataGroups.get(14);
		if(encodedDG14Bytes != null) {
			try {
				DG14File dg14 = new DG14File(new ByteArrayInputStream(encodedDG14Bytes));
				securityInfos.addAll(dg14.getSecurityInfos());
			} catch (IOException ioe) {
				log.log(Level.WARNING, "Could not create data group 14", ioe);
			}
		}
		// Without an SOD this map stays empty, so the feature detector and the HT task see no
		// hashed data groups.
		Map<Integer, byte[]> hashes = new TreeMap<>();
		if(sod != null) {
			hashes.putAll(sod.getDataGroupHashes());
		}
		// Records feature presence in statusBuilder; the isAAPresent and isEACCAPresent checks
		// below read those results.
		featureDetector.detectVerificationFeatures(documentType, hashes.keySet(), dataGroups.keySet(), securityInfos, statusBuilder);
		if(config.isAAEnabled() && statusBuilder.isAAPresent()) {
			AAConfig aaConfig = featureDetector.determineAAConfig(documentType, dataGroups, securityInfos);
			// The AA result is rebuilt with the config chosen from document type, data groups and
			// security infos, keeping its challenge and response; a null aaResult is passed on as
			// null.
			asyncVerifyAA(documentType,
					aaResult == null ? null : new ActiveAuthenticationResult(aaConfig, aaResult.getChallenge(), aaResult.getResponse()),
					statusBuilder);
		}
		if(config.isEACCAEnabled() && statusBuilder.isEACCAPresent()) {
			// dataGroups.get(14) is null when DG14 wasn't read.
			asyncVerifyEACCA(documentType, eacCaResult, securityInfos, dataGroups.get(14), statusBuilder);
		}
		if (config.isDSCSVerificationEnabled()) {
			// Starts two tasks: one for DS and CS, one for HT on the data groups that were both
			// read and hashed.
			asyncVerifyHTDSCS(sod, dataGroups, hashes.keySet(), statusBuilder);
		}
		// Blocks until the started tasks finish; their failures are logged, not thrown, so a
		// status is still built when a check fails.
		waitForVerificationResult();
		return statusBuilder.build();
	}

	/**
	 * These overrides forward to the delegate; the task classes call them instead of the delegate
	 * directly.
	 */
	@Override
	public void verifyDS(SODFile sod, VerificationStatusBuilder statusBuilder) {
		delegate.verifyDS(sod, statusBuilder);
	}

	@Override
	public void verifyCS(SODFile sod, VerificationStatusBuilder statusBuilder) {
		delegate.verifyCS(sod, statusBuilder);
	}

	@Override
	public void verifyHT(Map<Integer, byte[]> dataGroups, SODFile sod, VerificationStatusBuilder statusBuilder) {
		delegate.verifyHT(dataGroups, sod, statusBuilder);
	}

	@Override
	public boolean verifyAA(DocumentType documentType, ActiveAuthenticationResult active, VerificationStatusBuilder statusBuilder) {
		return delegate.verifyAA(documentType, active, statusBuilder);
	}

	@Override
	public boolean verifyEACCA(DocumentType documentType, CAResult caResult, byte[] dg14Bytes, VerificationStatusBuilder statusBuilder) {
		return delegate.verifyEACCA(documentType, caResult, dg14Bytes, statusBuilder);
	}

	@Override
	public boolean verifyPACECAM(
			CardSecurityFile cardSecurityFile, PACECAMResult camResult,
			VerificationStatusBuilder statusBuilder) {
		return delegate.verifyPACECAM(cardSecurityFile, camResult, statusBuilder);
	}

	@Override
	public Collection<TrustedCertStore> getTrustedCertStores() {
		return delegate.getTrustedCertStores();
	}

	/**
	 * Returns the FutureTask already submitted; its value is the delegate's verifyAA result.
	 */
	public Future<Boolean> asyncVerifyAA(DocumentType documentType, ActiveAuthenticationResult active, VerificationStatusBuilder statusBuilder) {
		aaTask = new FutureTask<>(new AATask(documentType, active, statusBuilder));
		executor.execute(aaTask);
		return aaTask;
	}

	/**
	 * Verify the EAC-CA result.
	 */
	public Future<Boolean> asyncVerifyEACCA(DocumentType documentType, CAResult caResult, Collection<SecurityInfo> securityInfos, byte[] dg14Bytes, VerificationStatusBuilder statusBuilder) {
		// Schedules verifyEACCA with the DG14 bytes and returns its pending boolean result.
		eaccaTask = new FutureTask<>(new EACCATask(documentType, caResult, securityInfos, dg14Bytes, statusBuilder));
		executor.execute(eaccaTask);
		return eaccaTask;
	}

	public void asyncVerifyHTDSCS(SODFile sod, Map<Integer, byte[]> dataGroups, Collection<Integer> hashesPresent, VerificationStatusBuilder statusBuilder) {
		// DS and CS run in one task, in parallel with the HT task.
		dscsTask = new FutureTask<>(new DSCSTask(sod, statusBuilder));
		executor.execute(dscsTask);
		htTask = new FutureTask<>(new HTTask(sod, dataGroups, hashesPresent, statusBuilder));
		executor.execute(htTask);
	}

	/**
	 * Joins in the fixed order AA, EACCA, DS/CS, HT; each get blocks until that task ends, and any
	 * exception, including a failure inside the check itself, is logged as a warning.
	 */
	public void waitForVerificationResult() {
		if(aaTask != null) {
			try {
				aaTask.get();
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception during AA verification task", e);
			}
		}
		if(eaccaTask != null) {
			try {
				eaccaTask.get();
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception during EACCA verification task", e);
			}
		}
		if(dscsTask != null) {
			try {
				dscsTask.get();
			} catch(Exception e) {
				log.log(Level.WARNING, "Exception during DSCS verification task", e);
			}
		}
		if(htTask != null) {
			try {
				htTask.get();
			} catch(Exception e) {
				log.log(Level.WARNING, "Exception during HT verification task", e);
			}
		}
	}

	/**
	 * Callable adapters: each stores its arguments and, when the executor runs it, calls the
	 * matching verify method of the enclosing instance.
	 */
	private class AATask implements Callable {
		private DocumentType documentType;
		private ActiveAuthenticationResult responseData;
		private VerificationStatusBuilder statusBuilder;

		AATask(DocumentType documentType, ActiveAuthenticationResult responseData, VerificationStatusBuilder statusBuilder) {
			this.documentType = documentType;
			this.responseData = responseData;
			this.statusBuilder = statusBuilder;
		}

		public Boolean runAA() {
			return verifyAA(documentType, responseData, statusBuilder);
		}

		@Override
		public Object call() throws Exception {
			return runAA();
		}
	}

	private class EACCATask implements Callable {
		private DocumentType documentType;
		private CAResult caResult;
		private Collection<SecurityInfo> securityInfos;
		private byte[] dg14Bytes;
		private VerificationStatusBuilder statusBuilder;

		EACCATask(DocumentType documentType, CAResult caResult, Collection<SecurityInfo> securityInfos, byte[] dg14Bytes, VerificationStatusBuilder statusBuilder) {
			this.documentType = documentType;
			this.caResult = caResult;
			this.securityInfos = securityInfos;
			this.dg14Bytes = dg14Bytes;
			this.statusBuilder = statusBuilder;
		}

		public Boolean runEACCA() {
			return verifyEACCA(documentType, caResult, dg14Bytes, statusBuilder);
		}

		@Override
		public Object call() throws Exception {
			return runEACCA();
		}
	}

	private class DSCSTask implements Callable {
		private SODFile sod;
		private VerificationStatusBuilder statusBuilder;

		DSCSTask(SODFile sod, VerificationStatusBuilder statusBuilder) {
			this.sod = sod;
			this.statusBuilder = statusBuilder;
		}

		/**
		 * Within this task DS is checked before CS, on the same thread.
		 */
		public Void runDSCS() {
			verifyDS(sod, statusBuilder);
			verifyCS(sod, statusBuilder);
			return null;
		}

		@Override
		public Object call() throws Exception {
			return runDSCS();
		}
	}

	private class HTTask implements Callable {
		private SODFile sod;
		private Map<Integer, byte[]> dataGroups;
		private Collection<Integer> hashesPresent;
		private VerificationStatusBuilder statusBuilder;

		HTTask(SODFile sod, Map<Integer, byte[]> dataGroups, Collection<Integer> hashesPresent, VerificationStatusBuilder statusBuilder) {
			this.sod = sod;
			this.dataGroups = dataGroups;
			this.hashesPresent = hashesPresent;
			this.statusBuilder = statusBuilder;
		}

		public Void runHT() {
			// Only data groups that were both read and hashed in the SOD reach verifyHT.
			Map<Integer,byte[]> presentGroups = selectDataGroups(dataGroups, hashesPresent);
			verifyHT(presentGroups, sod, statusBuilder);
			return null;
		}

		@Override
		public Object call() throws Exception {
			return runHT();
		}
	}

	/**
	 * Builds a sorted map of the hashed data group numbers that also have read bytes; for example,
	 * hashes for 1, 2 and 14 with only 1 and 14 read gives a map of 1 and 14, and 2 is skipped.
	 */
	private static Map<Integer,byte[]> selectDataGroups(Map<Integer,byte[]> dataGroups, Collection<Integer> hashesPresent) {
		Map<Integer,byte[]> result = new TreeMap<>();
		for(int dgNumber : hashesPresent) {
			byte[] data = dataGroups.get(dgNumber);
			if(data == null) {
				continue; /* Data group wasn't read. */
			}
			result.put(dgNumber, data);
		}
		return result;
	}

}
