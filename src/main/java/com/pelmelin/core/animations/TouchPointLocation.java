package com.pelmelin.core.animations;

/**
 * Offset of a touch point relative to its parent object, as percentages.
 */
public interface TouchPointLocation {

    /**
     * Horizontal offset as a percentage of the parent object.
     */
    float getOffsetXPercentage();
    float getOffsetYPercentage();
}
