/*
 * Signal detector whose fluent with methods accept every input but ignore it; its own code never
 * adds to the signal list.
 */
package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.List;

import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;

public class DefaultICAOSignalDetector implements ICAOSignalDetector {
	/**
	 * getSignals returns this list itself, so callers see and can change it; clear empties it.
	 */
	private List<Signal> signals;

	public DefaultICAOSignalDetector() {
		this.signals = new ArrayList<>();
	}

	@Override
	public void clear() {
		signals.clear();
	}

	@Override
	public ICAOSignalDetector withCOMFile(COMFile comFile) {
		return this;
	}

	@Override
	public ICAOSignalDetector withDataGroup(int dgNumber, DataGroup dg) {
		return this;
	}

	@Override
	public ICAOSignalDetector withMRZLines(String[] mrzLines) {
		return this;
	}

	@Override
	public ICAOSignalDetector withReaderConfig(ReaderConfig config) {
		return this;
	}

	@Override
	public ICAOSignalDetector withSODFile(SODFile sodFile) {
		return this;
	}

	@Override
	public ICAOSignalDetector withVerificationStatus(VerificationStatus status) {
		return this;
	}

	@Override
	public List<Signal> getSignals() {
		return signals;
	}
}
