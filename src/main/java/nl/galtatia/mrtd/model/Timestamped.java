/*
 * An abstract base for serializable values that carry an optional Long timestamp together with a
 * Class token for the type parameter T. Equality and hashing depend only on the runtime class and
 * the timestamp.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Represents time-stamped information.
 *
 * @param <T> type of {@see nl.galtatia.mrtd.model.Timestamped} object
 */
public abstract class Timestamped<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Timestamp of this information.
   */
  private Long timestamp;

  /**
   * Because this field is transient, serialization skips it and the constructor is not run on
   * deserialization. A deserialized instance therefore returns null from
   * getTypeParameterClassField.
   */
  private final transient Class<? extends T> typeParameterClassField;

  protected Timestamped(Class<? extends T> type) {
    typeParameterClassField = type;
  }

  /**
   * Compares only the runtime class and the timestamp. Subclass fields and the class token are
   * ignored unless a subclass overrides this method.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Timestamped timestamped = Timestamped.class.cast(obj);
    if (timestamp == null) {
      if (timestamped.timestamp != null) {
        return false;
      }
    } else if (!timestamp.equals(timestamped.timestamp)) {
      return false;
    }

    return true;
  }

  /**
   * Timestamp of this information.
   */  
  public Long getTimestamp() {
    return timestamp;
  }

  public Class<? extends T> getTypeParameterClassField() {
    return typeParameterClassField;
  }

  /**
   * With a null timestamp the hash is 31. With timestamp 5L it is 31*1+5 = 36.
   */
  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = prime * result + ((this.timestamp == null) ? 0 : this.timestamp.hashCode());
    return result;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    return "TimeStamped(" + "timestamp=" + getTimestamp() + ", " + "typeParameterClassField=" + getTypeParameterClassField() + ')';
  }
}
