/*
 * Callbacks a host activity gets when a number or multi-number contact is picked.
 */
package contacts;

public interface OnContactSelectedListener {
    public void onContactSelected(String phone, String displayName);
    public void onMultipleNumbersSelected(long contactId);
}
