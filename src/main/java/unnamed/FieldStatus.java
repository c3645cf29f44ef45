/*
 * The state a form field's status icon shows: passed, failed, or not yet judged.
 */
package unnamed;

public enum FieldStatus {
	OK, ERROR, UNKNOWN
}
