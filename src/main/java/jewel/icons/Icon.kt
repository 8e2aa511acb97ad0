/*
 * An empty object that serves only as the receiver for the icon extension properties.
 */
package jewel.icons

object Icon
