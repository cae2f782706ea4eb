/*
 * Wraps an optional primitive long with a present flag plus the value. It uses one shared empty
 * instance and builds a fresh instance on each of call. When absent, toString prints empty
 * brackets and toLong returns null.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class OptionalLong
{

private static final OptionalLong emptyInstance = new OptionalLong();
private final long                value;
private final boolean             present;

public static OptionalLong empty()
{
    return emptyInstance;
}

public static OptionalLong of(long value)
{
    Objects.requireNonNull(value);
    return new OptionalLong(value);
}

private OptionalLong()
{
    // Ignored while present is false, because equals and hashCode check the flag first.
    this.value = 0;
    this.present = false;
}

private OptionalLong(long value)
{
    this.value = value;
    this.present = true;
}

public long getasLong()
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

    // Long.hashCode XORs the high and low 32-bit halves. For example, of(-1L) gives 0xFFFFFFFF ^
    // 0xFFFFFFFF = 0, the same as empty, and equals still separates them.
    return Long.hashCode(value);
}

public boolean isPresent()
{
    return present;
}

public long orElse(long other)
{
    return isPresent() ? value : other;
}

@Override
public String toString()
{
    return String
            .format("OptionalLong[%s]", present ? Long.valueOf(value) : "");
}

@Override
public boolean equals(Object o)
{
    if (this == o)
        return true;

    if (!(o instanceof OptionalLong))
        return false;

    OptionalLong other = (OptionalLong)o;
    if (!isPresent())
        return !other.isPresent();

    return !other.isPresent() ? false : value == other.value;
}

public Long toLong()
{
    return isPresent() ? Long.valueOf(value) : null;
}

}
