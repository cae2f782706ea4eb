package nl.galtatia.mrtd;

/**
 * Base type for detected signals. The type is fixed when the signal is created.
 */
public abstract class Signal {
    private SignalType type;

    public Signal(SignalType type) {
        this.type = type;
    }
    
    public SignalType getSignalType() {
        return type;
    }
}
