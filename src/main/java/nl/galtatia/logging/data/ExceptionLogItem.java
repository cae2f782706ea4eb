/*
 * Records one logged exception as its category, java.util.logging level, message and stack trace
 * text, built on Timestamped; equals and hashCode also take in the superclass state.
 */
package nl.galtatia.logging.data;

import java.util.logging.Level;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Data structure to store exceptions.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ExceptionLogItem extends Timestamped<ExceptionLogItem> {

    private static final long serialVersionUID = 509500L;

    private String category;
    private Level level;
    private String message;
    private String stackTrace;

    public ExceptionLogItem() {
        super(ExceptionLogItem.class);
    }
}
