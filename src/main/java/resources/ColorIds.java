package resources;

/**
 * Holds resource IDs.
 */
public final class ColorIds {

    /**
     * The resource IDs.
     */
    public static final int colorId1 = 2131034114;
    /**
     * Kept as a numeric literal and must match the app's generated resource ID.
     */
    public static final int colorId2 = 2131034115;

}
