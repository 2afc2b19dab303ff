package de.qualatra.essenundtrinken.extensions

fun Collection<String>.withoutBlank() : List<String> {
    return this.filter { !it.isBlank() }
}

fun Collection<String>.trimmed() : List<String> {
    return this.map {it.trim()}
}

/**
 * Match is by case-insensitive comparison, so "Salt" is found in ["salt"].
 */
fun Collection<String>.containsIgnoreCase(value: String) : Boolean =
    this.any { value.compareTo(it, true) == 0 }

/**
 * Keeps all of this collection, including its own duplicates, and appends only other's items not
 * matched in it.
 */
fun Collection<String>.unionIgnoreCase(other: Collection<String>) : Collection<String> {
    return this.unionWithCompare(other) { a, b ->
        a.compareTo(b, true) == 0
    }
}

fun Collection<String>.removeIgnoreCase(other: Collection<String>) : List<String> {
    return this.filter { !other.containsIgnoreCase(it) }
}

// Picks up to n distinct elements at random, passing over the collection until enough are chosen
fun <T> Collection<T>.takeRandom(n : Int) : List<T> {
    // n is clamped to the number of distinct elements, so asking for 5 of 3 returns all 3.
    var len = n
    val distinctCount = this.distinct().size
    if (len > distinctCount) {
        len = distinctCount
    }
    val chosen = ArrayList<T>(len)

    var i = 0
    while (i < len) {
        for (e in this) {
            // Each pass gives every unchosen element a one-in-two chance; passes repeat until len
            // are chosen, so order follows the collection.
            if (Math.random() > 0.5 && !chosen.contains(e)) {
                if (i++ == len)
                    return chosen
                chosen.add(e)
            }
        }
    }
    return chosen
}

fun<T> Collection<T>.unionWithCompare(other: Collection<T>, compare: (T, T) -> Boolean) : Collection<T> {
    return this + other.filter { o ->
        !this.asSequence().any { m ->
            compare(m, o)
        }
    }
}
