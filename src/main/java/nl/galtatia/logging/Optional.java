/*
 * Holds at most one non-null value, with a null field standing for absence. Every empty result
 * shares one instance. The of factory rejects null, while ofNullable maps null to that empty
 * instance, so a present Optional never wraps null.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class Optional<T>
{

/**
 * Returned by every empty() call. The unchecked cast there cannot fail at use, because this
 * instance never holds a value of any type.
 */
private static final Optional<?> emptyInstance = new Optional<>();
private final T                  value;

public static <T> Optional<T> empty()
{
    @SuppressWarnings("unchecked")
    Optional<T> result = (Optional<T>)emptyInstance;
    return result;
}

public static <T> Optional<T> of(T value)
{
    Objects.requireNonNull(value);
    return new Optional<>(value);
}

public static <T> Optional<T> ofNullable(T value)
{
    return value == null ? Optional.empty() : Optional.of(value);
}

private Optional()
{
    this(null);
}

private Optional(T value)
{
    this.value = value;
}

@Override
public boolean equals(Object o)
{
    if (this == o)
        return true;

    if (o == null)
        return false;

    if (getClass() != o.getClass())
        return false;

    Optional<?> other = (Optional<?>)o;
    // Two empties are equal to each other. An empty and a present one never are.
    if (!isPresent())
        return !other.isPresent();

    if (!other.isPresent())
        return false;

    return get().equals(other.get());
}

public T get()
{
    if (isPresent())
        return value;

    throw new NoSuchElementException("Optional is empty");
}

@Override
public int hashCode()
{
    if (!isPresent())
        return 0;

    return get().hashCode();
}

public boolean isPresent()
{
    return value != null;
}

public T orElse(T other)
{
    return isPresent() ? value : other;
}

@Override
public String toString()
{
    return String.format("Optional[%s]", Objects.toString(value));
}

/**
 * Unlike get, this yields null instead of throwing when the Optional is empty.
 */
public T unwrap()
{
    return isPresent() ? value : null;
}

}
