package tv.vhx.api.models.collection

enum class ThumbnailType {
    DEFAULT, SQUARE;

    /** Stores a type as a string; an unknown or missing string reads back as DEFAULT. */
    class Converter {
        fun toString(type: ThumbnailType): String = type.name.lowercase()

        /**
         * Matching ignores case, so "Square" and "SQUARE" both read as SQUARE. Null gives DEFAULT.
         */
        fun fromString(value: String?): ThumbnailType =
            values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: DEFAULT
    }
}
