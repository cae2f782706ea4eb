package com.wellenix.ides.anotation

/**
 * Marks experimental API that may change or go away.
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
 * BINARY retention: stored in class files, not readable at runtime through reflection.
 */
annotation class Experimental
