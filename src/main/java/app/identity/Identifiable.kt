/*
 * Gives implementing types an integer id readable through one shared type.
 */
package app.identity

interface Identifiable {
	val id: Int
}
