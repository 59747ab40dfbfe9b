/*
 * Represents a major.minor.patch version whose equality, ordering and hash all come from one
 * packed integer.
 */
package core

internal class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {
    companion object {
        @JvmField
        val CURRENT = Version(1, 3, 72)
    }

    private val code = encode(major, minor, patch)

    // Packs the three components into one comparable number, a byte each
    private fun encode(major: Int, minor: Int, patch: Int): Int {
        // Runs while the object is constructed, so an out-of-range component makes the constructor
        // throw IllegalArgumentException.
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        // For 1.3.72 this gives 65536 + 768 + 72 = 66376; results stay below 2^24, so the
        // subtraction in compareTo cannot overflow.
        return major.shl(16) + minor.shl(8) + patch
    }

    override fun equals(other: Any?): Boolean {
        return (other as? Version)?.code == code
    }

    override operator fun compareTo(other: Version): Int {
        return code - other.code
    }

    override fun hashCode(): Int = code

    override fun toString(): String = "$major.$minor.$patch"
}
