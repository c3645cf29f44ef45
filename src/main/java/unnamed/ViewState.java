/*
 * States of an ad view: loading, default, expanded and hidden.
 */
package unnamed;

public enum ViewState
{
	LOADING,
	DEFAULT,
	EXPANDED,
	HIDDEN
}
