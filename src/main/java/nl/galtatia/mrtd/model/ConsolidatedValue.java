package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Represents a value being consolidated from multiple sources.
 */
public class ConsolidatedValue<T extends Serializable> implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Starts at 0, and consolidate only accepts strictly higher confidence, so a first contribution
   * with confidence 0 or below is never taken.
   */
  float confidence = 0.0f;
  T value = null;
  Source source = null;

  public ConsolidatedValue() {
  }

  /**
   * Constructs a new {@link ConsolidatedValue}.
   * 
   * @param value
   *          The initial value.
   * @param confidence
   *          The confidence of the {@code value}.
   * @param source
   *          The source of the value.
   */
  public ConsolidatedValue(T value, float confidence, Source source) {
    this.value = value;
    this.confidence = confidence;
    this.source = source;
  }

  /**
   * Consolidates the input {@code value} with the current consolidated value if it has higher confidence than what is
   * already known.
   * 
   * @param value
   *          The input value.
   * @param confidence
   *          The input confidence.
   * @param source
   *          The source of the input value.
   * @return True if the {@code value} was consolidated into or replaced what was known, otherwise false.
   */
  public final boolean consolidate(T value, float confidence, Source source) {
    if (confidence > this.confidence) {
      this.value = value;
      this.source = source;
      this.confidence = confidence;
      
      return true;
    }
    
    return false;
  }

  /**
   * Consolidates the input {@code uncertainValue} with the current consolidated value if it has higher confidence than
   * what is already known.
   * 
   * @param uncertainValue
   *          The {@link ConsolidatedValue} that holds the value to consolidate.
   * @return True if the value of the {@code uncertainValue} was consolidated into or replaced what was known, otherwise
   *         false.
   */
  public final boolean consolidate(ConsolidatedValue<T> uncertainValue) {
    // A null candidate leaves the current state unchanged and returns false.
    if (uncertainValue != null) {
      return consolidate(uncertainValue.getValue(), uncertainValue.getConfidence(), uncertainValue.getSource());
    }
    return false;
  }

  /**
   * Gets the consolidated value.
   * 
   * @return The consolidated value.
   */
  public final T getValue() {
    return value;
  }

  /**
   * Gets the confidence of the consolidated value.
   * 
   * @return The confidence of the consolidated value.
   */
  public final float getConfidence() {
    return confidence;
  }

  public final Source getSource() {
    return source;
  }

  /**
   * A shallow copy: the value and source objects are shared between both instances.
   */
  ConsolidatedValue<T> copy() {
    return new ConsolidatedValue<T>(this.value, this.confidence, this.source);
  }

  public static enum SourceType {
    VISUAL_AUTOMATIC, VISUAL_MANUAL, CHIP
  }

  public static class Source implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final SourceType type;
    protected final String name;

    public Source(SourceType type, String name) {
      this.type = type;
      this.name = name;
    }

    /**
     * @return the type
     */
    public SourceType getType() {
      return type;
    }

    /**
     * @return the name
     */
    public String getName() {
      return name;
    }

  }
}
