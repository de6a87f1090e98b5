package accordion;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

/**
 * Collection of utilities for dealing with {@link android.view.View}.
 */
public class ViewUtils {

    /**
     * Measures a {@link ViewGroup}'s height taking all children
     * considerations.
     *
     * @param view The {@code ViewGroup} to measure.
     *
     * @return The measured view height.
     */
    public static int measureTotalHeight(ViewGroup view) {

        // Measure the view without any size constraints.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Save the original visibility.
        final int visibility = view.getVisibility();
        // Make the view visible while measuring.
        view.setVisibility(View.VISIBLE);

        // The result sums the children's heights only; the ViewGroup's own padding and the child
        // margins are never added.
        int totalViewHeight = 0;

        for (int i = 0, count = view.getChildCount(); i < count; i++) {
            View child = view.getChildAt(i);

            // A nested ViewGroup is measured recursively, so its children's heights are added up,
            // as in a vertical stack.
            if(child instanceof ViewGroup){
                ViewGroup childViewGroup = (ViewGroup)child;
                int childViewHeight = measureTotalHeight(childViewGroup);
                totalViewHeight += childViewHeight;
            }
            else {
                // view.getWidth() is 0 before the first layout pass, which makes AT_MOST limit
                // children to no width at all.
                child.measure(
                        View.MeasureSpec.makeMeasureSpec(
                                view.getWidth(),
                                // The child may be at most as wide as the view.
                                View.MeasureSpec.AT_MOST
                        ),
                        // The parent size is free: let the child decide by using UNSPECIFIED.
                        View.MeasureSpec.UNSPECIFIED
                );
                totalViewHeight += child.getMeasuredHeight();
            }
        }

        // Restore the original visibility.
        view.setVisibility(visibility);
        // The total measured height.
        return totalViewHeight;
    }

    /**
     * Checks whether the passed {@link Object} is empty or not.
     * The object is considered empty if it is: {@code null},
     * empty-string, and empty-collection.
     *
     * @param object The object to check.
     *
     * @return {@code true} if the object is empty. {@code false} otherwise.
     */
    public static boolean isEmpty(Object object) {
        // The String check comes first, but a null value never passes instanceof, so it still
        // reaches the null branch.
        if(object instanceof String) {
            return isEmptyString((String) object);
        } else if (object == null) {
            return true;
        } else if (object instanceof Collection) {
            return ((Collection) object).isEmpty();
        } else {
            // Not any of the supported types, just return false.
            return false;
        }
    }

    /**
     * Checks whether the passed {@link String} is empty or not.
     * The object is considered empty if it is: {@code null},
     * or empty-string.
     *
     * @param s The string to check.
     *
     * @return {@code true} if the object is empty. {@code false} otherwise.
     */
    public static boolean isEmptyString(String s) {

        if(s == null) {
            return  true;
        }

        // Either check on its own would be enough; a string of only spaces does not count as
        // empty.
        if(s.equals("")) {
            return true;
        }

        return s.length() == 0;
    }

    /**
     * Checks whether the passed {@code int} is zero or not.
     *
     * @param i The integer value.
     *
     * @return {@code true} If the passed integer value is zero.
     * {@code false} otherwise.
     */
    public static boolean isZero(int i) {
        // This is a plain equality check, kept for readability at the call sites.
        return i == 0;
    }



}
