package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelmelin.core.R;

/**
 * Passport object animation class for {@link InstructionView}
 * It is based on {@link AnimatablePassport}, but adds a data page and an inner back cover to be able to emulate open animation.
 */
@SuppressWarnings("WeakerAccess")
public class AnimatableOpenablePassport extends AnimatablePassport {

    protected ImageView backCoverImage; // image view for the inner side of the back cover
    protected ImageView pageImage;  // image view for the data page

    private int backCoverImageResource;
    private int pageImageResource;

    public AnimatableOpenablePassport(Context context) {
        super(context);
    }

    public AnimatableOpenablePassport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableOpenablePassport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This animation plays {@link #open()} in reverse to emulate close movement
     * @return prepared animation object to close passport
     */
    public AnimatorSet close() {
        // The same set as open() is reused with an interpolator that mirrors progress, so every
        // property runs from its end value back to its start value.
        final AnimatorSet close = open();
        close.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Input 0.25 becomes 0.75, so a quarter into the close the state equals three
                // quarters into the open.
                return 1f - input;
            }
        });
        return close;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Both views come from the parent init; without them the extra images are never created
        // and the later reset returns early.
        if ((contentView != null) && (frontImage != null)) {
            pageImage = new ImageView(context);
            pageImage.setAdjustViewBounds(true);
            pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // Sharing the front image's layout params keeps the page and the inner back cover
            // exactly on top of the front cover.
            pageImage.setLayoutParams(frontImage.getLayoutParams());
            // Views are added after the front image, so drawing order alone would be wrong;
            // reset() sets elevations to fix the stacking.
            contentView.addView(pageImage);

            backCoverImage = new ImageView(context);
            backCoverImage.setAdjustViewBounds(true);
            backCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            backCoverImage.setLayoutParams(frontImage.getLayoutParams());
            contentView.addView(backCoverImage);

            // set initial resources
            setInitialFrontImageResource(R.drawable.readid_svg_passport_front);
            // These setters only store the ids; reset() applies them, so the images stay empty
            // until reset runs.
            setInitialPageImageResource(R.drawable.readid_svg_passport_data_page);
            setInitialBackCoverImageResource(R.drawable.readid_svg_passport_back_inner);
            setInitialBackImageResource(R.drawable.readid_svg_passport_back);
        }
    }

    /**
     * This animation rotates cover, page and touch point to emulate open movement
     * @return prepared animation object to open passport
     */
    public AnimatorSet open() {
        AnimatorSet flip = new AnimatorSet();

        // After opening, the touch point pivot moves from the middle of the main image to its own
        // centre, so later rotations spin it in place.
        flip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (touchPoint != null) {
                    // put pivot in the middle of the touch point
                    touchPoint.setPivotX(touchPointWidth / 2f);
                    touchPoint.setPivotY(touchPointWidth / 2f);
                }
            }
        });

        // The front cover and page go from -0 to -180 degrees around their left border, while the
        // touch point turns from 180 back to 0 and rises from elevation 1 to 3 above the flipped
        // cover.
        flip.playTogether(
                // front cover: rotate and move from top to bottom elevation
                ObjectAnimator.ofFloat(frontImage, RelativeLayout.ROTATION_Y, 0f, -180f),
                ObjectAnimator.ofFloat(frontImage, "elevation", 3f, 1f),
                // data page: rotate, keep elevation
                ObjectAnimator.ofFloat(pageImage, RelativeLayout.ROTATION_Y, 0f, -180f),
                ObjectAnimator.ofFloat(pageImage, "elevation", 2f, 2f),
                // touch point: rotate back and move to top elevation
                ObjectAnimator.ofFloat(touchPoint, RelativeLayout.ROTATION_Y, 180f, 0f),
                ObjectAnimator.ofFloat(touchPoint, "elevation", 1f, 3f)
        );
        return flip;
    }

    /**
     * Same replacement helper as the front and back images, applied to the inner back cover.
     */
    public AnimatorSet replaceBackCoverImageResource(int backCoverImageResource) {
        return replaceImageResource(backCoverImage, backCoverImageResource);
    }

    public AnimatorSet replacePageImageResource(int pageImageResource) {
        return replaceImageResource(pageImage, pageImageResource);
    }

    @Override
    protected void reset() {
        super.reset();

        // Requires all five views; a partly initialised object is left as the parent reset made
        // it.
        if ((frontImage == null) || (backImage == null) || (pageImage == null) || (backCoverImage == null) || (touchPoint == null)) {
            return;
        }

        // reset resources
        pageImage.setImageResource(pageImageResource);
        backCoverImage.setImageResource(backCoverImageResource);

        // z-axis order from front to back
        frontImage.setElevation(3);
        pageImage.setElevation(2);
        touchPoint.setElevation(1);
        backCoverImage.setElevation(0);
        backImage.setElevation(-1);

        // set 3D rendering
        pageImage.setCameraDistance(10000);
        backCoverImage.setCameraDistance(10000);

        // horizontal pivots: pages rotate around their left border,
        // the touch point around the middle of the main image
        frontImage.setPivotX(0);
        pageImage.setPivotX(0);
        // The pivot is relative to the touch point itself, so its translation is subtracted to
        // land on the main image centre; with width 400, touch width 60 and translation 100,
        // pivotX is 30 + 200 - 100 = 130.
        touchPoint.setPivotX(touchPointWidth / 2f + mainImageWidth / 2f - touchPoint.getTranslationX());
        backCoverImage.setPivotX(0);
        backImage.setPivotX(0);

        // vertical pivots: pages at their bottom border,
        // the touch point at the middle of the main image
        frontImage.setPivotY(mainImageHeight);
        pageImage.setPivotY(mainImageHeight);
        touchPoint.setPivotY(touchPointWidth / 2f + mainImageHeight / 2f - touchPoint.getTranslationY());
        backCoverImage.setPivotY(mainImageHeight);
        backImage.setPivotY(mainImageHeight);

        // initial rotation state
        frontImage.setRotationY(0);
        pageImage.setRotationY(0);
        // Starts turned away by 180 degrees so it stays hidden behind the cover until open()
        // rotates it to 0.
        touchPoint.setRotationY(180);

        // Move horizontally
        // picture by the size of the image to the right
        frontImage.setTranslationX(mainImageWidth);
        pageImage.setTranslationX(mainImageWidth);
        backCoverImage.setTranslationX(mainImageWidth);
        backImage.setTranslationX(mainImageWidth);

        // no vertical offset
        frontImage.setTranslationY(0);
        pageImage.setTranslationY(0);
        backCoverImage.setTranslationY(0);
        backImage.setTranslationY(0);
    }

    public void setInitialBackCoverImageResource(int backCoverImageResource) {
        this.backCoverImageResource = backCoverImageResource;
    }

    public void setInitialPageImageResource(int pageImageResource) {
        this.pageImageResource = pageImageResource;
    }
}
