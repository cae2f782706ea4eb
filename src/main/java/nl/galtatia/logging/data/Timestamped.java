/*
 * Abstract serializable base holding a settable timestamp and the class object supplied by each
 * subclass.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public abstract class Timestamped<T> implements Serializable {
    private static final long serialVersionUID = 773049;
    @Setter
    private Long timestamp;
    // The type of the enclosing class, passed in by subclasses
    private final transient Class<? extends T> typeParameterClassField;

    /**
     * Subclasses pass their own class here; the field is transient, so serialization skips it.
     */
    protected Timestamped(Class<? extends T> typeParameterClassField) {
        this.typeParameterClassField = typeParameterClassField;
    }

    /**
     * Null until set through the Lombok setter.
     */
    public Long getTimestamp() {
        return timestamp;
    }
}
