/*
 * Holds one logged exception as four free-text fields (category, level, message and stack trace)
 * on top of its Timestamped superclass. All four fields start as null and have public setters.
 * equals and hashCode combine the superclass result with these four fields, and toString prints
 * all four of them.
 */
package nl.galtatia.mrtd.model;

public class ExceptionLogItem extends Timestamped<ExceptionLogItem> {

    /**
     * For Serialization.
     */
    private static final long serialVersionUID = 1L;
    private String category;
    private String level;

    private String message;
    private String stackTrace;

    /**
     * Passes its own class to Timestamped, which is also parameterised on this class.
     */
    public ExceptionLogItem() {
        super(ExceptionLogItem.class);
    }

    /**
     * Checks the superclass state first, then requires the exact runtime class and null-safe
     * equality of all four strings.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExceptionLogItem other = (ExceptionLogItem) obj;
        if (category == null) {
            if (other.category != null) {
                return false;
            }
        } else if (!category.equals(other.category)) {
            return false;
        }
        if (level == null) {
            if (other.level != null) {
                return false;
            }
        } else if (!level.equals(other.level)) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        if (stackTrace == null) {
            if (other.stackTrace != null) {
                return false;
            }
        } else if (!stackTrace.equals(other.stackTrace)) {
            return false;
        }
        return true;
    }

    public String getCategory() {
        return category;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Starts from the superclass hash and folds in the four fields with multiplier 31, where a
     * null counts as 0. With all four null, the result is super.hashCode() × 31^4 =
     * super.hashCode() × 923521, wrapped on overflow. The fields are mutable, so changing one
     * after storing the item in a hash-based collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((category == null) ? 0 : category.hashCode());
        result = prime * result + ((level == null) ? 0 : level.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result
                + ((stackTrace == null) ? 0 : stackTrace.hashCode());
        return result;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Includes the full stack trace, so the string can be long; a null field appears as the text
     * null.
     */
    @Override
    public String toString() {
        return "ExceptionLogItem [category=" + category + ", level=" + level
                + ", message=" + message + ", stackTrace=" + stackTrace + "]";
    }

}
