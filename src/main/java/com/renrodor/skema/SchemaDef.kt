package com.renrodor.skema

/**
 * A JSON Schema document's named entries, each constrained by a [C].
 *
 * The entries keep their order; a name may stand twice, and the later entry then wins.
 */
class SchemaDef<out C>(val entries: List<Pair<String, C>>)
