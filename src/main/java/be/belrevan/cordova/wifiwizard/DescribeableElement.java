package be.belrevan.cordova.wifiwizard;

import android.content.res.Resources;

/**
 * Implementors build their description from the given resources; how params are used is up to
 * them.
 */
public interface DescribeableElement {

	/**
	 * Returns the description of this DescribeableElement. This description shall be human-readable in the language
	 * defined by the locale.
	 * @param res Resources object
	 * @param params optional parameters
	 * @return the description on the DescribeableElement.
	 */
	public String getDescription(Resources res, Object... params);

}
