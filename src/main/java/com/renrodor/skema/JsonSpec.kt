/*
 * Translates a JsonSpec tree into JSON Schema objects using the kotlinx.serialization JSON
 * builders. The JsonSpec extension walks the tree recursively: most variants write a fixed type
 * keyword and then copy each non-null constraint under its schema keyword, while composite
 * variants call the same function on their children. The SchemaDef extensions wrap named entries
 * into a top-level draft 2020-12 object schema. Entry schemas come from a caller-supplied mapping,
 * or from the recursive converter in the JsonSpec overload, and an optional $defs block is
 * converted the same way.
 */
package com.renrodor.skema

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Converts a [JsonSpec] into the matching JSON Schema fragment.
 */
fun JsonSpec.toJsonSchema(): JsonObject {
    val spec = this
    return when (spec) {
        is JsonSpec.Str -> buildJsonObject {
            put("type", "string")
            // Null constraints are skipped, not written as JSON null, so only set keywords appear;
            // minLength 3 with everything else null yields {"type":"string","minLength":3}.
            spec.minLength?.let { put("minLength", it) }
            spec.maxLength?.let { put("maxLength", it) }
            spec.pattern?.let { put("pattern", it) }
            spec.format?.let { put("format", it) }
        }

        is JsonSpec.Enum -> buildJsonObject {
            put("type", "string")
            // Values keep their collection order, and the type keyword is fixed to string whatever
            // the values are.
            put("enum", buildJsonArray { spec.values.forEach { add(it) } })
        }

        is JsonSpec.Int -> buildJsonObject {
            put("type", "integer")
            spec.min?.let { put("minimum", it) }
            spec.max?.let { put("maximum", it) }
            // Inclusive and exclusive bounds are written independently, so both appear when both
            // are set.
            spec.exclusiveMin?.let { put("exclusiveMinimum", it) }
            spec.exclusiveMax?.let { put("exclusiveMaximum", it) }
            spec.multipleOf?.let { put("multipleOf", it) }
        }

        is JsonSpec.Long -> buildJsonObject {
            // Long emits the same keywords as Int because JSON Schema has a single integer type.
            put("type", "integer")
            spec.min?.let { put("minimum", it) }
            spec.max?.let { put("maximum", it) }
            spec.exclusiveMin?.let { put("exclusiveMinimum", it) }
            spec.exclusiveMax?.let { put("exclusiveMaximum", it) }
            spec.multipleOf?.let { put("multipleOf", it) }
        }

        is JsonSpec.Num -> buildJsonObject {
            put("type", "number")
            spec.min?.let { put("minimum", it) }
            spec.max?.let { put("maximum", it) }
            spec.exclusiveMin?.let { put("exclusiveMinimum", it) }
            spec.exclusiveMax?.let { put("exclusiveMaximum", it) }
            spec.multipleOf?.let { put("multipleOf", it) }
        }

        JsonSpec.Bool -> buildJsonObject { put("type", "boolean") }
        JsonSpec.Null -> buildJsonObject { put("type", "null") }

        is JsonSpec.Object -> buildJsonObject {
            put("type", "object")
            // An empty property map is left out entirely instead of being written as an empty
            // object.
            if (spec.properties.isNotEmpty()) {
                putJsonObject("properties") {
                    // Each property schema is produced by recursing into this same converter.
                    spec.properties.forEach { (name, s) -> put(name, s.toJsonSchema()) }
                }
            }
            if (spec.required.isNotEmpty()) {
                put("required", buildJsonArray { spec.required.forEach { add(it) } })
            }
            // A schema for extra properties takes precedence over the plain allowed flag
            val additionalSpec = spec.additionalPropertiesSpec
            if (additionalSpec != null) {
                put("additionalProperties", additionalSpec.toJsonSchema())
            } else {
                // With neither a spec nor a flag, the keyword is omitted, which JSON Schema treats
                // as allowing extra properties.
                spec.additionalPropertiesAllowed?.let { put("additionalProperties", it) }
            }
            spec.minProperties?.let { put("minProperties", it) }
            spec.maxProperties?.let { put("maxProperties", it) }
        }

        is JsonSpec.Array -> buildJsonObject {
            put("type", "array")
            // Items and prefixItems can both be emitted; under draft 2020-12, items then
            // constrains only the elements after the prefix.
            spec.items?.let { put("items", it.toJsonSchema()) }
            spec.prefixItems?.let { tuple ->
                put("prefixItems", buildJsonArray { tuple.forEach { add(it.toJsonSchema()) } })
            }
            spec.minItems?.let { put("minItems", it) }
            spec.maxItems?.let { put("maxItems", it) }
            spec.uniqueItems?.let { put("uniqueItems", it) }
        }

        is JsonSpec.Const -> buildJsonObject { put("const", spec.value) }
        is JsonSpec.Ref -> buildJsonObject { put("\$ref", spec.pointer) }

        is JsonSpec.OneOf -> buildJsonObject {
            put("oneOf", buildJsonArray { spec.branches.forEach { add(it.toJsonSchema()) } })
        }

        is JsonSpec.AnyOf -> buildJsonObject {
            put("anyOf", buildJsonArray { spec.branches.forEach { add(it.toJsonSchema()) } })
        }

        is JsonSpec.AllOf -> buildJsonObject {
            put("allOf", buildJsonArray { spec.branches.forEach { add(it.toJsonSchema()) } })
        }

        is JsonSpec.Not -> buildJsonObject {
            put("not", spec.spec.toJsonSchema())
        }

        is JsonSpec.IfThenElse -> buildJsonObject {
            put("if", spec.condition.toJsonSchema())
            spec.then?.let { put("then", it.toJsonSchema()) }
            spec.otherwise?.let { put("else", it.toJsonSchema()) }
        }

        is JsonSpec.Nullable -> buildJsonObject {
            // Nullability is expressed as anyOf instead of by extending the type keyword, so it
            // also works when the inner schema has no type, as with a Ref or OneOf.
            put("anyOf", buildJsonArray {
                add(spec.inner.toJsonSchema())
                add(buildJsonObject { put("type", "null") })
            })
        }

        is JsonSpec.Annotated -> buildJsonObject {
            // Inner keywords are copied first. Because builder put replaces an existing key, a set
            // annotation overrides a same-named key from the inner schema, such as a nested title.
            spec.inner.toJsonSchema().forEach { (k, v) -> put(k, v) }
            spec.title?.let { put("title", it) }
            spec.description?.let { put("description", it) }
            spec.default?.let { put("default", it) }
            spec.examples?.let { e -> put("examples", buildJsonArray { e.forEach { add(it) } }) }
            spec.deprecated?.let { put("deprecated", it) }
            spec.readOnly?.let { put("readOnly", it) }
            spec.writeOnly?.let { put("writeOnly", it) }
            spec.comment?.let { put("\$comment", it) }
        }
    }
}

/**
 * Converts a [SchemaDef] into a JSON Schema document, using [map] to derive
 * the schema of each entry.
 *
 * Every entry is listed as required and `additionalProperties` is set to
 * `false`.
 *
 * @param defs Optional `$defs` block: name → schema.
 */
fun <C> SchemaDef<C>.toJsonSchema(
    defs: Map<String, JsonSpec> = emptyMap(),
    map: (C) -> JsonObject
): JsonObject = buildJsonObject {
    // The dialect and the closed-object rule are fixed for every generated document.
    put("\$schema", "https://json-schema.org/draft/2020-12/schema")
    put("type", "object")
    putJsonObject("properties") {
        // Put replaces an existing key, so for a repeated name the last entry wins; entries
        // ("a",x) then ("a",y) give properties a = map(y).
        entries.forEach { (name, c) -> put(name, map(c)) }
    }
    put("additionalProperties", false)
    put("required", buildJsonArray {
        // Without distinct, the repeated name above would appear twice in required; with it,
        // required is ["a"].
        entries.map { (name, _) -> name }.distinct().forEach { add(it) }
    })
    if (defs.isNotEmpty()) {
        putJsonObject("\$defs") {
            // Definitions always go through the JsonSpec converter, whatever C is; a Ref targets
            // one with the pointer #/$defs/name.
            defs.forEach { (name, s) -> put(name, s.toJsonSchema()) }
        }
    }
}

/**
 * Convenience overload for [JsonSpec]-constrained schemas.
 */
fun SchemaDef<JsonSpec>.toJsonSchema(
    defs: Map<String, JsonSpec> = emptyMap(),
): JsonObject = toJsonSchema<JsonSpec>(defs) { it.toJsonSchema() }
