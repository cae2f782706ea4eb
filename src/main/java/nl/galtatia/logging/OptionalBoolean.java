/*
 * Wraps an optional primitive boolean using a separate present flag, since a primitive boolean has
 * no null. Only three instances ever exist, because the constructors are private: of returns one
 * of two shared present instances, and empty returns the shared absent one. As a result, equal
 * values are always the same instance, while equals still compares the flag and the value.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class OptionalBoolean
{

private static final OptionalBoolean trueInstance  = new OptionalBoolean(true);
private static final OptionalBoolean falseInstance = new OptionalBoolean(false);
private static final OptionalBoolean emptyInstance = new OptionalBoolean();
private final boolean                present;
private final boolean                value;

public static OptionalBoolean empty()
{
    return emptyInstance;
}

public static OptionalBoolean of(boolean value)
{
    Objects.requireNonNull(value);
    return value ? trueInstance : falseInstance;
}

private OptionalBoolean()
{
    this.present = false;
    // The value is meaningless while present is false. getAsBoolean throws instead of returning
    // it.
    this.value = false;
}

private OptionalBoolean(boolean value)
{
    this.present = true;
    this.value = value;
}

public boolean getAsBoolean()
{
    if (present)
        return value;

    throw new NoSuchElementException("Optional is empty");
}

public boolean isPresent()
{
    return present;
}

public boolean orElse(boolean other)
{
    return isPresent() ? value : other;
}

@Override
public String toString()
{
    return String.format("OptionalBoolean[%s]", present
            ? Boolean.toString(value)
            : "");
}

@Override
public int hashCode()
{
    if (!present)
        return 0;

    // Gives three distinct codes: 0 for empty, 1 for true and -1 for false.
    return value ? 1 : -1;
}

@Override
public boolean equals(Object o)
{
    if (this == o)
        return true;

    if (!(o instanceof OptionalBoolean))
        return false;

    OptionalBoolean other = (OptionalBoolean)o;
    if (!isPresent())
        return !other.isPresent();

    return !other.isPresent() ? false : value == other.value;
}

public Boolean toBoolean()
{
    // Maps the three states to null, Boolean.TRUE or Boolean.FALSE.
    return present ? Boolean.valueOf(value) : null;
}

}
