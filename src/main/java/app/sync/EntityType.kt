/*
 * Numbered kinds of synced entity, each with a fixed integer value.
 */
package app.sync

enum class EntityType(val value: Int) {
	Package(1),
	Area(2),
	Route(3),
	Images(4),
	Comments(5),
	Ticks(6),
	Alert(7),
	TextSections(8),
	User(9),
	Trail(10),
	;
}
