package com.wellenix.ides.anotation

/**
 * Marks API that is still in beta and may change.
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
 * BINARY retention: kept in compiled class files but not visible through reflection.
 */
annotation class Beta
