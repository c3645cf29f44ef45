/*
 * Row kinds: section header, invite, suggestion, or search result.
 */
package unnamed;

public enum ListItemType {
	HEADER,
	INVITE,
	SUGGESTION,
	SEARCH_RESULT
}
