package accordion;

/**
 * Holds a resource ID used by the accordion.
 */
public final class AccordionLayoutId {

    /**
     * The resource ID.
     */
    public static final int layoutId = 2131558428;

}
