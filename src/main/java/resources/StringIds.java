package resources;

/**
 * Holds resource IDs.
 */
public final class StringIds {

    /**
     * The resource IDs.
     */
    public static final int stringId1 = 2131099705;
    /**
     * These values must stay in step with the generated resource table.
     */
    public static final int stringId2 = 2131099706;
    public static final int stringId3 = 2131099707;

}
