/*
 * Models JSON Schema fragments as a tree of immutable kinds. Str, Enum, Int, Long, Num, Bool,
 * Null, Const and Ref are leaves, while Object, Array, OneOf, AnyOf, AllOf, Not, IfThenElse,
 * Nullable and Annotated hold further specs, so a tree nests to any depth. Each keyword field
 * defaults to null or an empty collection, and toJsonSchema walks the tree to build the fragment,
 * leaving unset keywords out.
 */
package com.renrodor.skema

import kotlinx.serialization.json.JsonElement

/**
 * A typed description of one JSON value; [toJsonSchema] turns it into a JSON Schema fragment.
 *
 * The kinds named [Int] and [Long] hide Kotlin's own here, so their members are written
 * `kotlin.Int` and `kotlin.Long`.
 */
sealed interface JsonSpec {
    data class Str(
        val minLength: kotlin.Int? = null,
        val maxLength: kotlin.Int? = null,
        val pattern: String? = null,
        val format: String? = null,
    ) : JsonSpec

    data class Enum(val values: List<String>) : JsonSpec

    /**
     * Int and Long both write type integer and differ only in the width of their bounds. Min and
     * max become minimum and maximum.
     */
    data class Int(
        val min: kotlin.Int? = null,
        val max: kotlin.Int? = null,
        val exclusiveMin: kotlin.Int? = null,
        val exclusiveMax: kotlin.Int? = null,
        val multipleOf: kotlin.Int? = null,
    ) : JsonSpec

    data class Long(
        val min: kotlin.Long? = null,
        val max: kotlin.Long? = null,
        val exclusiveMin: kotlin.Long? = null,
        val exclusiveMax: kotlin.Long? = null,
        val multipleOf: kotlin.Long? = null,
    ) : JsonSpec

    data class Num(
        val min: Double? = null,
        val max: Double? = null,
        val exclusiveMin: Double? = null,
        val exclusiveMax: Double? = null,
        val multipleOf: Double? = null,
    ) : JsonSpec

    data object Bool : JsonSpec
    data object Null : JsonSpec

    /**
     * When additionalPropertiesSpec and additionalPropertiesAllowed are both set, the spec is
     * written and the flag is dropped. An empty properties map or required list writes no key.
     */
    data class Object(
        val properties: Map<String, JsonSpec> = emptyMap(),
        val required: List<String> = emptyList(),
        val additionalPropertiesSpec: JsonSpec? = null,
        val additionalPropertiesAllowed: Boolean? = null,
        val minProperties: kotlin.Int? = null,
        val maxProperties: kotlin.Int? = null,
    ) : JsonSpec

    /**
     * Items and prefixItems are written side by side when both are set; one does not replace the
     * other.
     */
    data class Array(
        val items: JsonSpec? = null,
        val prefixItems: List<JsonSpec>? = null,
        val minItems: kotlin.Int? = null,
        val maxItems: kotlin.Int? = null,
        val uniqueItems: Boolean? = null,
    ) : JsonSpec

    data class Const(val value: JsonElement) : JsonSpec
    data class Ref(val pointer: String) : JsonSpec

    data class OneOf(val branches: List<JsonSpec>) : JsonSpec
    data class AnyOf(val branches: List<JsonSpec>) : JsonSpec
    data class AllOf(val branches: List<JsonSpec>) : JsonSpec
    data class Not(val spec: JsonSpec) : JsonSpec

    /**
     * A null then or otherwise leaves that keyword out, so only the if key is required.
     */
    data class IfThenElse(
        val condition: JsonSpec,
        val then: JsonSpec? = null,
        val otherwise: JsonSpec? = null,
    ) : JsonSpec

    /**
     * Wraps the inner fragment as anyOf of itself and {"type":"null"}, even when the inner spec is
     * a Ref.
     */
    data class Nullable(val inner: JsonSpec) : JsonSpec

    /**
     * The set annotation keys are merged onto the inner fragment and overwrite same-named inner
     * keys, so the outermost title wins when wrappers nest. The comment field is written as
     * $comment.
     */
    data class Annotated(
        val inner: JsonSpec,
        val title: String? = null,
        val description: String? = null,
        val default: JsonElement? = null,
        val examples: List<JsonElement>? = null,
        val deprecated: Boolean? = null,
        val readOnly: Boolean? = null,
        val writeOnly: Boolean? = null,
        val comment: String? = null,
    ) : JsonSpec
}
