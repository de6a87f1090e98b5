package accordion;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Custom Animation to expand or collapse a view's height
 * and vertical margins.
 */
public class ExpandAnimation extends Animation {

    public View view;
    public LinearLayout.LayoutParams layoutParams;
    public int measuredHeight;

    public int savedBottomMargin;
    public int savedTopMargin;
    public int expand;

    /**
     * Expects a view whose parent is a LinearLayout, otherwise the cast below throws; expand 0
     * grows the view and any other value shrinks it.
     */
    public ExpandAnimation(View v, int duration, int expand) {
        // Set the duration of the animation.
        setDuration(duration);
        // Save the view.
        view = v;
        // Save the view's layout params.
        layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
        // Save the  measured height.
        measuredHeight = view.getMeasuredHeight();

        // The margins are saved before the expand branch zeroes them, because every frame scales
        // from these saved values.
        savedBottomMargin = layoutParams.bottomMargin;
        savedTopMargin = layoutParams.topMargin;

        // Save the type of operation.
        this.expand = expand;

        // Set the height and margins to zero on start.
        if(expand == 0) {
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.height = 0;
        }else{

            // A collapse begins the animation with a WRAP_CONTENT height; an expand keeps the zero
            // height set above.
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        // Make sure the view is visible.
        // The view must be visible from the first frame, even for a collapse that ends at GONE.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime < 1.0f) {

            // Scale the height and margins with the animation progress:
            // growing when expanding and shrinking when collapsing.
            if(expand == 0) {
                // With a measured height of 200 at interpolatedTime 0.25, this gives 50; the int
                // cast rounds down.
                layoutParams.height = (int) (measuredHeight * interpolatedTime);
                layoutParams.topMargin = (int) (savedTopMargin * interpolatedTime);
                layoutParams.bottomMargin = (int) (savedBottomMargin * interpolatedTime);
                view.invalidate();
            }else{
                // Collapsing runs the same scaling backwards: a height of 200 at 0.25 gives 150.
                layoutParams.height = (int) (measuredHeight * (1 - interpolatedTime));
                layoutParams.topMargin = (int) (savedTopMargin * (1 - interpolatedTime));
                layoutParams.bottomMargin = (int) (savedBottomMargin * (1 - interpolatedTime));
            }
            view.requestLayout();
        } else {

            // On the last frame an expanded view goes back to WRAP_CONTENT, so later content
            // changes can still resize it.
            if(expand == 0){
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }else {
                 // A collapsed view is hidden instead of being left with zero height, so it takes
                 // up no layout space at all.
                 view.setVisibility(View.GONE);
            }
        }

    }

    /**
     * These setters only have an effect when called before the animation starts.
     */
    public void setSavedBottomMargin(int savedBottomMargin) {
        this.savedBottomMargin = savedBottomMargin;
    }

    public void setSavedTopMargin(int savedTopMargin) {
        this.savedTopMargin = savedTopMargin;
    }

    public void setMeasuredHeight(int measuredHeight) {
        this.measuredHeight = measuredHeight;
    }
}
