// Stand-in for the Piano Analytics Android SDK's event model.
package io.piano.android.analytics.model

class PropertyName(val key: String)

class Property(val name: PropertyName, val value: String)

class Event private constructor(val name: String, val properties: List<Property>) {
    class Builder(private val name: String) {
        private val properties = mutableListOf<Property>()

        fun properties(vararg properties: Property) = apply { this.properties += properties }
        fun build() = Event(name, properties.toList())
    }
}
