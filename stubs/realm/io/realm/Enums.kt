// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// the enums the queries and migrations take.
package io.realm

enum class Sort { ASCENDING, DESCENDING }

enum class Case { SENSITIVE, INSENSITIVE }

enum class FieldAttribute { INDEXED, PRIMARY_KEY, REQUIRED }
