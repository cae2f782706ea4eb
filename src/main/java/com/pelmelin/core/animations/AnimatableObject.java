/*
 * Builds a layered picture inside an "instruction canvas": a centred inner layout holds a front
 * image, a back image and a touch-point marker, and the class returns AnimatorSets that move,
 * rotate, zoom, flip, fade and swap that content. setInstructionCanvasSize sizes the view and
 * derives pixel widths from the stored percentages, then calls reset to place everything.
 * onMeasure derives the image height from the front image's aspect ratio and resets again when
 * that height changes. The animations that move, rotate, zoom, flip or swap read their start
 * values in onAnimationStart, so sets played one after another each begin where the previous one
 * left the content.
 */
package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelmelin.core.R;

public abstract class AnimatableObject extends RelativeLayout {
    /**
     * Applied to all three images so the rotationY flip is seen from far away, which keeps the
     * perspective stretch of the turning image small.
     */
    protected static final float CAMERA_DISTANCE = 10000;

    public enum CanvasAlignment {
        CENTER,
        TOP_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Read only by reset; CENTER has no case in its switch, so it adds no offset beyond the
     * initial translation.
     */
    private CanvasAlignment canvasAlignment = CanvasAlignment.CENTER;

    protected RelativeLayout contentView;
    protected ImageView backImage;
    private int backImageResource;
    protected ImageView frontImage;
    private int frontImageResource;
    /**
     * Fraction of the canvas width that the front image takes; with the default of 0,
     * mainImageWidth stays 0 until this is set before the canvas is sized.
     */
    private float initialImageWidthPercentage;
    /**
     * Derived in onMeasure from mainImageWidth and the front drawable's measured aspect ratio, not
     * set directly.
     */
    protected float mainImageHeight;
    protected float mainImageWidth;
    protected ImageView touchPoint;
    /**
     * Fraction of the canvas width; e.g. 0.175 on a 1000 px canvas with both scale factors at 1
     * gives a 175 px touch point.
     */
    private float initialTouchPointWidthPercentage = 0.175f;
    private int touchPointImageResource;
    /**
     * When null, reset leaves the touch point at the centre of the front image.
     */
    private TouchPointLocation touchPointLocation;
    protected float touchPointWidth;

    /**
     * Fractions of the canvas width and height added to the contentView translation on every
     * reset.
     */
    private float initialTranslationXPercentage = 0;
    private float initialTranslationYPercentage = 0;

    /**
     * Animation canvas settings.
     */
    protected float instructionCanvasWidth;
    /**
     * Both stay 0 until setInstructionCanvasSize runs, so before that the margins, alignment
     * offsets and relative moves all come out as 0.
     */
    protected float instructionCanvasHeight;
    /**
     * Multiplies both the image width and the touch point width, but is read only inside
     * setInstructionCanvasSize, so a new value applies at the next canvas size change.
     */
    private float contentScaleFactor = 1;
    private float touchPointScaleFactor = 1;

    /**
     * All three constructors end in init, so the child views exist whatever path inflates the
     * view.
     */
    public AnimatableObject(Context pContext) {
        super(pContext);
        init(pContext);
    }

    public AnimatableObject(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        init(pContext);
    }

    public AnimatableObject(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        init(pContext);
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
        // Height = width × measuredHeight / measuredWidth; e.g. mainImageWidth 300 and a front
        // image measured at 200×100 give 150.
        if(frontImage != null) {
            float newImageHeight = mainImageWidth * frontImage.getMeasuredHeight()
                                                        / frontImage.getMeasuredWidth();
            // Resetting only on a real change keeps repeated measure passes from snapping running
            // animations back to the start position.
            if (newImageHeight != mainImageHeight) {
                mainImageHeight = newImageHeight;
                reset();
            }
        }
    }

    /**
     * Required margins from the animation canvas.
     */
    private float getRequiredMarginBottom() {
        // The margins are 10% of the canvas width horizontally and 10% of its height vertically;
        // bottom mirrors top and right mirrors left.
        return getRequiredMarginTop();
    }
    private float getRequiredMarginLeft() {
        return instructionCanvasWidth * 0.1f;
    }
    private float getRequiredMarginRight() {
        return getRequiredMarginLeft();
    }
    private float getRequiredMarginTop() {
        return instructionCanvasHeight * 0.1f;
    }

    /**
     * Gives the touch point's centre in this view's parent coordinates by adding this view's x,
     * the contentView x and the touch point x (each including translation) plus half its width.
     */
    protected float getTouchCenterX() {
        if(contentView == null || touchPoint == null) {
            return 0f;
        }

        // With |rotationY| strictly between 90 and 270 the content is seen from behind and
        // mirrored, so x is measured from the right edge: in a 400 px content with the touch point
        // at x 100 and 50 px wide, the centre is 125 normally and 400 − 100 − 25 = 275 when
        // flipped.
        if (Math.abs(contentView.getRotationY()) > 90
                && Math.abs(contentView.getRotationY()) < 270) {
            return getX() + contentView.getX()
                    + (contentView.getMeasuredWidth() - touchPoint.getX())
                    - touchPoint.getMeasuredWidth()  / 2f;
        }
        else {
            return getX() + contentView.getX()
                    + touchPoint.getX() + touchPoint.getMeasuredWidth() / 2f;
        }
    }

    /**
     * Same calculation as getTouchCenterX on the vertical axis, mirrored when |rotationX| lies
     * strictly between 90 and 270.
     */
    protected float getTouchCenterY() {
        if(contentView == null || touchPoint == null) {
            return 0f;
        }

        if (Math.abs(contentView.getRotationX()) > 90
                && Math.abs(contentView.getRotationX()) < 270) {
            return getY() + contentView.getY()
                    + (contentView.getMeasuredHeight() - touchPoint.getY())
                    - touchPoint.getMeasuredHeight()  / 2f;
        }
        else {
            return getY() + contentView.getY()
                    + touchPoint.getY() + touchPoint.getMeasuredHeight() / 2f;
        }
    }

    /**
     * Builds the view tree once; the images and touch point start at width 0 and get real widths
     * only from setInstructionCanvasSize.
     */
    protected void init(Context pContext) {
        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                            LayoutParams.WRAP_CONTENT);
        contentLayoutParams.addRule(CENTER_IN_PARENT);
        contentView = new RelativeLayout(pContext);
        contentView.setLayoutParams(contentLayoutParams);

        // Front and back images share this one LayoutParams object, so setting the front image
        // width in setInstructionCanvasSize sizes the back image too.
        LayoutParams frontLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        frontLayoutParams.addRule(CENTER_IN_PARENT);
        frontImage = new ImageView(pContext);
        frontImage.setAdjustViewBounds(true);
        frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
        frontImage.setLayoutParams(frontLayoutParams);
        frontImage.setCameraDistance(CAMERA_DISTANCE);
        // Children are added front, back, touch point, but reset's elevations decide the stacking
        // that is drawn.
        contentView.addView(frontImage);

        backImage = new ImageView(pContext);
        backImage.setAdjustViewBounds(true);
        backImage.setScaleType(ImageView.ScaleType.FIT_XY);
        backImage.setLayoutParams(frontLayoutParams);
        backImage.setCameraDistance(CAMERA_DISTANCE);
        contentView.addView(backImage);

        LayoutParams touchpointLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        touchpointLayoutParams.addRule(CENTER_IN_PARENT);
        touchPoint = new ImageView(pContext);
        touchPoint.setAdjustViewBounds(true);
        touchPoint.setScaleType(ImageView.ScaleType.FIT_XY);
        touchPoint.setLayoutParams(touchpointLayoutParams);
        touchPoint.setCameraDistance(CAMERA_DISTANCE);
        contentView.addView(touchPoint);
        // Only stores the resource id; the drawable is shown when reset runs.
        setInitialTouchPointImageResource(R.drawable.readid_svg_touchpoint);

        addView(contentView);
    }

    /**
     * Returns the content to its starting state; it runs on each canvas size change and each image
     * height change, so any running transform is overwritten then.
     */
    protected void reset() {
        if(touchPoint != null) {
            touchPoint.setImageResource(touchPointImageResource);
            // Elevations 4, 2 and 0 put the touch point over the front image and the front over
            // the back; flipHorizontal relies on this order when it negates them.
            touchPoint.setElevation(4f);
            // The offset is a fraction of half the image size, so −1..1 spans edge to edge: with a
            // 300 px image and an x offset of 0.5 the touch point sits 75 px right of centre.
            touchPoint.setTranslationX(
                    mainImageWidth / 2f * (touchPointLocation == null ?
                                            0 : touchPointLocation.getOffsetXPercentage()));
            touchPoint.setTranslationY(
                    mainImageHeight / 2f * (touchPointLocation == null ?
                                            0 : touchPointLocation.getOffsetYPercentage()));
            touchPoint.setScaleX(1);
            touchPoint.setScaleY(1);
            touchPoint.setAlpha(1);
        }
        if(frontImage != null) {
            frontImage.setImageResource(frontImageResource);
            frontImage.setElevation(2f);
        }
        if(backImage != null) {
            backImage.setImageResource(backImageResource);
            backImage.setElevation(0f);
        }

        // Translations are measured from the centred position. For TOP_LEFT on a 1000 px canvas
        // with a 300 px image, x = −700/2 + 100 = −250, which puts the image's left edge at 500 −
        // 150 − 250 = 100 px, exactly the margin.
        float contentAlignmentX = 0f;
        float contentAlignmentY = 0f;
        switch (canvasAlignment) {
            case TOP_LEFT:
                contentAlignmentX = - (instructionCanvasWidth - mainImageWidth) / 2
                                    + getRequiredMarginLeft();
                contentAlignmentY = - (instructionCanvasHeight - mainImageHeight) / 2
                                    + getRequiredMarginTop();
                break;

            case BOTTOM_RIGHT:
                contentAlignmentX = (instructionCanvasWidth - mainImageWidth) / 2
                                    - getRequiredMarginRight();
                contentAlignmentY = (instructionCanvasHeight - mainImageHeight) / 2
                                    - getRequiredMarginBottom();
                break;
        }

        if(contentView != null) {
            contentView.setTranslationX(
                    contentAlignmentX + initialTranslationXPercentage * instructionCanvasWidth);
            contentView.setTranslationY(
                    contentAlignmentY + initialTranslationYPercentage * instructionCanvasHeight);
            // Clearing rotation and scale makes later relative animations (rotate, flip) start
            // from the identity again.
            contentView.setRotation(0);
            contentView.setRotationY(0);
            contentView.setScaleX(1);
            contentView.setScaleY(1);
        }

        setVisibility(VISIBLE);
    }

    /**
     * Moves the content so its touch point meets the other object's touch point, or goes halfway
     * there. pOtherObject must be non-null because it is read when the set starts.
     */
    private AnimatorSet moveWithTouchPointTo(AnimatableObject pOtherObject, boolean pHalfWayMove) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(contentView == null)
            return animatorSet;

        // The single value is only a placeholder; the listener replaces it with the real start and
        // end once the set starts.
        final ObjectAnimator xAnimator = ObjectAnimator.ofFloat(contentView,
                                                                TRANSLATION_X,
                                                                contentView.getTranslationX());
        final ObjectAnimator yAnimator = ObjectAnimator.ofFloat(contentView,
                                                                TRANSLATION_Y,
                                                                contentView.getTranslationY());
        animatorSet.playTogether(xAnimator, yAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Positions are read at start time so earlier animations in a sequence are
                // included. The two centres are subtracted directly, so they only share a frame
                // when both views have the same parent.
                float halfWayX = (getTouchCenterX() + pOtherObject.getTouchCenterX()) / 2;
                float halfWayY = (getTouchCenterY() + pOtherObject.getTouchCenterY()) / 2;
                // Example: own centre x 100, other 300 gives halfway 200 and a move of 100 for the
                // halfway case or 200 (× 2) for the full move.
                float xMove = (halfWayX - getTouchCenterX()) * (pHalfWayMove ? 1 : 2);
                float yMove = (halfWayY - getTouchCenterY()) * (pHalfWayMove ? 1 : 2);

                float newXPosition = contentView.getTranslationX() + xMove;
                float newYPosition = contentView.getTranslationY() + yMove;

                xAnimator.setFloatValues(contentView.getTranslationX(), newXPosition);
                yAnimator.setFloatValues(contentView.getTranslationY(), newYPosition);
            }
        });

        return animatorSet;
    }

    /** ---------------------------------------------------------------------------------------
     *  Transformations.
     *  ---------------------------------------------------------------------------------------
     */
    public AnimatorSet fadeInTouchPoint() {
        // Alpha runs 0 → 0.9 → 1 linearly; the set has no duration of its own, so the caller's
        // setting or the platform default applies.
        AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(touchPoint,
                                                                ALPHA,
                                                                0, 0.9f, 1);
        fadeInAnimator.setInterpolator(new LinearInterpolator());
        animatorSet.play(fadeInAnimator);
        return animatorSet;
    }

    public AnimatorSet fadeOutTouchPoint() {
        AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(touchPoint,
                                                                ALPHA,
                                                                1, 0.9f, 0);
        fadeOutAnimator.setInterpolator(new LinearInterpolator());
        animatorSet.play(fadeOutAnimator);
        return animatorSet;
    }

    /**
     * pRatio is a fraction of the canvas width added to the current translation at start; e.g.
     * 0.25 on an 800 px canvas moves 200 px right, and negative values move left.
     */
    public AnimatorSet moveHorizontal(final float pRatio) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(contentView == null)
            return animatorSet;

        final ObjectAnimator moveHorizontalAnimator = ObjectAnimator.ofFloat(contentView,
                TRANSLATION_X,
                contentView.getTranslationX());
        animatorSet.play(moveHorizontalAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                float newXPosition = contentView.getTranslationX()
                        + pRatio * instructionCanvasWidth;
                moveHorizontalAnimator.setFloatValues(contentView.getTranslationX(),
                        newXPosition);
            }
        });
        return animatorSet;
    }

    /**
     * Vertical counterpart of moveHorizontal, scaled by the canvas height.
     */
    public AnimatorSet moveVertical(final float pRatio) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(contentView == null)
            return animatorSet;

        final ObjectAnimator moveVerticalAnimator = ObjectAnimator.ofFloat(contentView,
                TRANSLATION_Y,
                contentView.getTranslationY());
        animatorSet.play(moveVerticalAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                float newYPosition = contentView.getTranslationY()
                                        + pRatio * instructionCanvasHeight;
                moveVerticalAnimator.setFloatValues(contentView.getTranslationY(),
                                                    newYPosition);
            }
        });
        return animatorSet;
    }

    public AnimatorSet moveWithTouchPointHalfwayTo(AnimatableObject pOtherObject) {
        return moveWithTouchPointTo(pOtherObject, true);
    }

    public AnimatorSet moveWithTouchPointTo(AnimatableObject pOtherObject) {
        return moveWithTouchPointTo(pOtherObject, false);
    }

    /**
     * Translates the content so the touch point lands on the canvas centre, which is where the
     * un-translated content centre sits. The touch point's offset from the image centre is first
     * rotated by the given degrees to match a content rotation the caller supplies.
     */
    public AnimatorSet moveWithTouchPointToCanvasCenter(final float pRotationFromCanvasCenter) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(contentView == null || touchPoint == null)
            return animatorSet;

        final ObjectAnimator xAnimator = ObjectAnimator.ofFloat(contentView,
                TRANSLATION_X,
                contentView.getTranslationX());
        final ObjectAnimator yAnimator = ObjectAnimator.ofFloat(contentView,
                TRANSLATION_Y,
                contentView.getTranslationY());
        animatorSet.playTogether(xAnimator, yAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                float newXPosition, newYPosition;
                float[] touchpointOffset = new float[]{touchPoint.getTranslationX(),
                        touchPoint.getTranslationY()};
                // Rotation is about the origin, i.e. the content centre: an offset of (75, 0)
                // rotated by 90 becomes (0, 75). The content is then moved by the negated offset,
                // here to (0, −75).
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.postRotate(pRotationFromCanvasCenter);
                rotationMatrix.mapPoints(touchpointOffset);
                // When the content is flipped about an axis the offset appears mirrored on that
                // axis, so the sign is kept instead of negated.
                if (Math.abs(contentView.getRotationY()) > 90
                        && Math.abs(contentView.getRotationY()) < 270) {
                    newXPosition = touchpointOffset[0];
                } else {
                    newXPosition = -touchpointOffset[0];
                }
                if (Math.abs(contentView.getRotationX()) > 90
                        && Math.abs(contentView.getRotationX()) < 270) {
                    newYPosition = touchpointOffset[1];
                } else {
                    newYPosition = -touchpointOffset[1];
                }

                xAnimator.setFloatValues(contentView.getTranslationX(), newXPosition);
                yAnimator.setFloatValues(contentView.getTranslationY(), newYPosition);
            }
        });
        return animatorSet;
    }

    /**
     * pRotationDelta is added to whatever rotation the content has when the set starts, so two
     * rotate(45) sets played in turn end at 90.
     */
    public AnimatorSet rotate(final float pRotationDelta) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(contentView == null)
            return animatorSet;

        final ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(contentView,
                                                                        ROTATION,
                                                                        contentView.getRotation());
        animatorSet.play(rotationAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                rotationAnimator.setFloatValues(contentView.getRotation(),
                                                contentView.getRotation() + pRotationDelta);
            }
        });
        return animatorSet;
    }

    /**
     * Unlike rotate, pScale is an absolute target: zoom(2) after zoom(2) stays at 2, and zoom(1)
     * undoes any zoom.
     */
    public AnimatorSet zoom(final float pScale) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(contentView == null)
            return animatorSet;

        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(contentView,
                                                                    SCALE_X,
                                                                    contentView.getScaleX());
        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(contentView,
                                                                    SCALE_Y,
                                                                    contentView.getScaleY());
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                scaleXAnimator.setFloatValues(contentView.getScaleX(), pScale);
                scaleYAnimator.setFloatValues(contentView.getScaleY(), pScale);
            }
        });
        return animatorSet;
    }

    /**
     * Turns the content 180 degrees about the vertical axis (+180 when pBackToFront, else −180).
     * Since all three animators play together, the front and touch point elevations reach 0 just
     * as the rotation hits 90 and the image is edge-on.
     */
    public AnimatorSet flipHorizontal(final boolean pBackToFront) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(contentView == null || frontImage == null || touchPoint == null)
            return animatorSet;

        final ObjectAnimator frontAnimator = ObjectAnimator.ofFloat(frontImage,
                                                                    "elevation",
                                                                    frontImage.getElevation());
        final ObjectAnimator touchpointAnimator = ObjectAnimator.ofFloat(touchPoint,
                                                                        "elevation",
                                                                        touchPoint.getElevation());
        final ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(contentView,
                                                                        ROTATION_Y,
                                                                        contentView.getRotationY());
        animatorSet.playTogether(frontAnimator, touchpointAnimator, rotationAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Negating the current elevation takes the front image from 2 to −2 and the touch
                // point from 4 to −4, below the back image's 0, so the back shows after the flip;
                // a second flip restores the signs.
                frontAnimator.setFloatValues(frontImage.getElevation(),
                                            -frontImage.getElevation());
                touchpointAnimator.setFloatValues(touchPoint.getElevation(),
                                                  -touchPoint.getElevation());
                rotationAnimator.setFloatValues(contentView.getRotationY(),
                        contentView.getRotationY() + (pBackToFront ? 180 : -180));
            }
        });
        return animatorSet;
    }

    /**
     * The one-value ValueAnimator gives the set something to play, so the swap happens when this
     * set starts within a sequence rather than when it is built. A null image is skipped.
     */
    protected AnimatorSet replaceImageResource(final ImageView pImage, final int pNewResource) {
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1);
        animatorSet.play(valueAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if(pImage != null) {
                    pImage.setImageResource(pNewResource);
                }
            }
        });
        return animatorSet;
    }

    public AnimatorSet replaceFrontImageResource(int pNewResource) {
        return replaceImageResource(frontImage, pNewResource);
    }

    public AnimatorSet replaceBackImageResource(int pNewResource) {
        return replaceImageResource(backImage, pNewResource);
    }

    /**
     * Scale runs 1 → 0 → 1 and, with one reverse repeat, plays that path twice; since the path is
     * symmetric the touch point shrinks to nothing and returns twice.
     */
    public AnimatorSet blinkTouchPoint() {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(touchPoint,
                                                                SCALE_X,
                                                                1.0f, 0.0f, 1.0f);
        scaleXAnimator.setRepeatCount(1);
        scaleXAnimator.setRepeatMode(ValueAnimator.REVERSE);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(touchPoint,
                                                                SCALE_Y,
                                                                1.0f, 0.0f, 1.0f);
        scaleYAnimator.setRepeatCount(1);
        scaleYAnimator.setRepeatMode(ValueAnimator.REVERSE);

        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        return animatorSet;
    }

    /** ---------------------------------------------------------------------------------------
     *  Configuration setters.
     *  ---------------------------------------------------------------------------------------
     */
    public void setCanvasAlignment(CanvasAlignment pCanvasAlignment) {
        // Read only in reset, so it applies at the next reset, for example the one triggered by
        // setInstructionCanvasSize.
        canvasAlignment = pCanvasAlignment;
    }
    public void setContentScaleFactor(float pScaleFactor) {
        contentScaleFactor = pScaleFactor;
    }
    /**
     * The resource setters only store ids; reset applies them to the images.
     */
    public void setInitialBackImageResource(int pImageResource) {
        backImageResource = pImageResource;
    }
    public void setInitialFrontImageResource(int pImageResource) {
        frontImageResource = pImageResource;
    }
    /**
     * Like the width and scale setters here, it is read only when setInstructionCanvasSize next
     * runs with a different size.
     */
    public void setInitialImageWidthPercentage(float pWidthPercentage) {
        initialImageWidthPercentage = pWidthPercentage;
    }
    public void setInitialTouchPointImageResource(int pImageResource) {
        touchPointImageResource = pImageResource;
    }
    public void setInitialTouchPointWidthPercentage(float pWidthPercentage) {
        initialTouchPointWidthPercentage = pWidthPercentage;
    }
    /**
     * Read on every reset, added to the alignment offset as a fraction of the canvas width.
     */
    public void setInitialTranslationXPercentage(float pTranslationPercentage) {
        initialTranslationXPercentage = pTranslationPercentage;
    }
    public void setInitialTranslationYPercentage(float pTranslationPercentage) {
        initialTranslationYPercentage = pTranslationPercentage;
    }
    /**
     * Exits early when the size is unchanged, so setting the same size twice does not reset.
     * getLayoutParams is dereferenced, so the view must already have layout params, as it does
     * once added to a parent.
     */
    void setInstructionCanvasSize(int pWidth, int pHeight) {
        if(pWidth != instructionCanvasWidth || pHeight != instructionCanvasHeight) {
            instructionCanvasWidth = pWidth;
            instructionCanvasHeight = pHeight;

            getLayoutParams().width = pWidth;
            getLayoutParams().height = pHeight;

            if (contentView != null) {
                contentView.getLayoutParams().width = pWidth;
                contentView.getLayoutParams().height = pHeight;
            }

            // Example: a 1000 px canvas, 0.175 touch width and factors 1 and 1.2 give 210 px;
            // widths are rounded to whole pixels for the layout params.
            touchPointWidth = initialTouchPointWidthPercentage * contentScaleFactor
                    * touchPointScaleFactor * instructionCanvasWidth;
            if (touchPoint != null) {
                touchPoint.getLayoutParams().width = Math.round(touchPointWidth);
            }

            // Only the width is set here; the height follows in onMeasure, which resets again once
            // the new aspect-ratio height is known.
            mainImageWidth = initialImageWidthPercentage * contentScaleFactor
                    * instructionCanvasWidth;
            if (frontImage != null) {
                frontImage.getLayoutParams().width = Math.round(mainImageWidth);
            }

            // Runs with the old mainImageHeight, so the vertical alignment is corrected by the
            // reset that onMeasure triggers.
            reset();
        }
    }
    /**
     * Wraps fixed offsets, fractions of half the image size as reset uses them, in a
     * TouchPointLocation; they apply at the next reset.
     */
    public void setTouchPointLocation(final float offsetXPercentage,
                                      final float offsetYPercentage) {
        touchPointLocation = new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                return offsetXPercentage;
            }
            @Override
            public float getOffsetYPercentage() {
                return offsetYPercentage;
            }
        };
    }
    public void setTouchPointLocation(TouchPointLocation pTouchPointLocation) {
        touchPointLocation = pTouchPointLocation;
    }
    /**
     * Scales only the touch point width, on top of contentScaleFactor, and like it applies at the
     * next canvas size change.
     */
    public void setTouchPointScaleFactor(float pScaleFactor) {
        touchPointScaleFactor = pScaleFactor;
    }
}
