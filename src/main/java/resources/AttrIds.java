package resources;

/**
 * Holds a resource ID.
 */
public final class AttrIds {

    /**
     * The resource ID.
     */
    public static final int attrId = 2130969476;

}
