package resources;

/**
 * Holds a resource ID.
 */
public final class DrawableIds {

    /**
     * The resource ID.
     */
    public static final int drawableId = 2131427334;

}
