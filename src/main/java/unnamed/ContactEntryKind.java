/*
 * Row kinds for the contacts list: header, letter separator, contact.
 */
package unnamed;

public enum ContactEntryKind {
	HEADER, SEPARATOR, CONTACT;
}
