/*
 * Wraps an optional primitive int with a separate present flag, so zero remains a real value.
 * empty returns one shared instance, while of builds a new one per call, so equality must go
 * through equals rather than identity.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class OptionalInt
{

private static final OptionalInt emptyInstance = new OptionalInt();
private final int                value;
private final boolean            present;

public static OptionalInt empty()
{
    return emptyInstance;
}

public static OptionalInt of(int value)
{
    Objects.requireNonNull(value);
    return new OptionalInt(value);
}

private OptionalInt()
{
    // A placeholder only. Because present is false, equals and hashCode never read it.
    this.value = 0;
    this.present = false;
}

private OptionalInt(int value)
{
    this.value = value;
    this.present = true;
}

public int getasInt()
{
    if (present)
        return value;

    throw new NoSuchElementException("Optional is empty");
}

@Override
public int hashCode()
{
    if (!isPresent())
        return 0;

    // Integer.hashCode returns the int itself, so of(0) hashes to 0, the same as empty. equals
    // still tells them apart through the present flag.
    return Integer.hashCode(value);
}

public boolean isPresent()
{
    return present;
}

public int orElse(int other)
{
    return isPresent() ? value : other;
}

@Override
public String toString()
{
    return String
            .format("OptionalInt[%s]", present ? Integer.valueOf(value) : "");
}

@Override
public boolean equals(Object o)
{
    if (this == o)
        return true;

    if (!(o instanceof OptionalInt))
        return false;

    OptionalInt other = (OptionalInt)o;
    if (!isPresent())
        return !other.isPresent();

    return !other.isPresent() ? false : value == other.value;
}

public Integer toInteger()
{
    return isPresent() ? Integer.valueOf(value) : null;
}

}
