package accordion;

import com.riyagayasen.easyaccordion.AccordionView;

/**
 * Accordion listener to know when an accordion got opened or closed.
 */
public interface AccordionListener {

    /**
     * Invoked when the accordion is opened.
     *
     * @param view The {@link AccordionView} instance.
     */
    void onAccordionOpened(AccordionView view);

    /**
     * Invoked when the accordion is closed.
     *
     * @param view The {@link AccordionView} instance.
     */
    void onAccordionClosed(AccordionView view);

}
