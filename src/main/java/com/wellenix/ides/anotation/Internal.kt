package com.wellenix.ides.anotation

/**
 * Marks API that is internal to the library and may change without notice.
 */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.FIELD
)
/**
 * BINARY retention: kept in compiled classes, but not visible at runtime through reflection.
 */
annotation class Internal
