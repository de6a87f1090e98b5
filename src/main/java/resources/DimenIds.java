package resources;

/**
 * Holds resource IDs.
 */
public final class DimenIds {

    /**
     * The resource IDs.
     */
    public static final int dimenId1 = 2131165280;
    /**
     * Kept as a numeric literal and must match the app's generated resource ID.
     */
    public static final int dimenId2 = 2131165281;

}
