/*
 * Checks toJsonSchema output by parsing each expected text and comparing JsonElement trees, so key
 * order and whitespace in the expected strings do not matter. The tests cover single kinds,
 * nesting, the wrapper kinds and whole documents. Those documents are built from a SchemaDef
 * holding either JsonSpec entries or a caller's own type mapped by a lambda. A document carries
 * the 2020-12 $schema key, type object, additionalProperties false, a required list naming the
 * entries, and a $defs key only when definitions are passed.
 */
package com.renrodor.skema

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals

class JsonSpecTest {
    /**
     * Actual is typed Any so that the document overload's result can be compared as well as a
     * spec's fragment.
     */
    private fun assertSchema(expected: String, actual: Any) =
        assertEquals(Json.parseToJsonElement(expected), actual)

    private fun assertSchema(expected: String, spec: JsonSpec) = assertSchema(expected, spec.toJsonSchema())

    /**
     * Spliced into expected document texts; the backslash keeps Kotlin from reading $schema as a
     * template.
     */
    private val draft = "\"\$schema\":\"https://json-schema.org/draft/2020-12/schema\""

    @Test
    fun nestedSpecConvertsToWholeFragment() = assertSchema(
        """{"type":"object","properties":{"tags":{"type":"array","items":{"type":"string"}},
            "count":{"type":"integer","minimum":1,"maximum":10}},"required":["tags"]}""",
        JsonSpec.Object(
            mapOf("tags" to JsonSpec.Array(items = JsonSpec.Str()), "count" to JsonSpec.Int(min = 1, max = 10)),
            listOf("tags"),
        ),
    )

    /**
     * Has no link to JsonSpec, so a document of Column entries can only be built through a mapper.
     */
    private data class Column(val sqlType: String)

    @Test
    fun documentFromCallersOwnTypeThroughMapper() = assertSchema(
        """{$draft,"type":"object","properties":{"id":{"type":"integer"},"name":{"type":"string"}},
            "additionalProperties":false,"required":["id","name"],"${'$'}defs":{"flag":{"type":"boolean"}}}""",
        SchemaDef(listOf("id" to Column("BIGINT"), "name" to Column("TEXT")))
            .toJsonSchema(mapOf("flag" to JsonSpec.Bool)) {
                // BIGINT maps to integer and any other type to string, giving id integer and name
                // string.
                buildJsonObject { put("type", if (it.sqlType == "BIGINT") "integer" else "string") }
            },
    )

    /**
     * The Ref pointer is written verbatim as $ref, and the defs map entry city becomes $defs.city.
     */
    @Test
    fun documentFromSpecEntries() = assertSchema(
        """{$draft,"type":"object","properties":{"name":{"type":"string","minLength":1},"home":{"${'$'}ref":
            "#/${'$'}defs/city"}},"additionalProperties":false,"required":["name","home"],"${'$'}defs":{"city":{"type":"string"}}}""",
        SchemaDef(listOf("name" to JsonSpec.Str(minLength = 1), "home" to JsonSpec.Ref("#/\$defs/city")))
            .toJsonSchema(mapOf("city" to JsonSpec.Str())),
    )

    @Test
    fun eachKindWritesItsOwnKeyword() {
        assertSchema("""{"type":"string","pattern":"^a","format":"email"}""", JsonSpec.Str(pattern = "^a", format = "email"))
        // Long writes the same integer type as Int, and exclusiveMax becomes exclusiveMaximum.
        assertSchema("""{"type":"integer","exclusiveMaximum":9,"multipleOf":3}""", JsonSpec.Long(exclusiveMax = 9, multipleOf = 3))
        assertSchema("""{"type":"number","exclusiveMinimum":0.5}""", JsonSpec.Num(exclusiveMin = 0.5))
        assertSchema("""{"type":"null"}""", JsonSpec.Null)
        // Const writes only the const key, with no type beside it.
        assertSchema("""{"const":7}""", JsonSpec.Const(JsonPrimitive(7)))
        assertSchema("""{"oneOf":[{"type":"boolean"},{"type":"null"}]}""", JsonSpec.OneOf(listOf(JsonSpec.Bool, JsonSpec.Null)))
        assertSchema("""{"anyOf":[{"type":"boolean"}]}""", JsonSpec.AnyOf(listOf(JsonSpec.Bool)))
        assertSchema("""{"allOf":[{"type":"null"}]}""", JsonSpec.AllOf(listOf(JsonSpec.Null)))
        assertSchema("""{"not":{"type":"boolean"}}""", JsonSpec.Not(JsonSpec.Bool))
    }

    @Test
    fun objectLeavesOutEmptyListsAndPrefersExtraPropertiesSchema() {
        // An object with every field at its default writes only its type.
        assertSchema("""{"type":"object"}""", JsonSpec.Object())
        assertSchema(
            """{"type":"object","additionalProperties":{"type":"string"},"minProperties":1}""",
            JsonSpec.Object(additionalPropertiesSpec = JsonSpec.Str(), additionalPropertiesAllowed = false, minProperties = 1),
        )
        // With no spec given, the false flag is written directly as additionalProperties.
        assertSchema("""{"type":"object","additionalProperties":false}""", JsonSpec.Object(additionalPropertiesAllowed = false))
    }

    @Test
    fun arrayWritesItemsBesidePrefixItems() = assertSchema(
        """{"type":"array","items":{"type":"string"},"prefixItems":[{"type":"boolean"}],"uniqueItems":true}""",
        JsonSpec.Array(items = JsonSpec.Str(), prefixItems = listOf(JsonSpec.Bool), uniqueItems = true),
    )

    @Test
    fun ifThenElseLeavesMissingBranchOut() = assertSchema(
        """{"if":{"type":"boolean"},"else":{"type":"null"}}""",
        JsonSpec.IfThenElse(JsonSpec.Bool, otherwise = JsonSpec.Null),
    )

    @Test
    fun nullableWrapsEvenARefInAnyOf() = assertSchema(
        """{"anyOf":[{"${'$'}ref":"#/${'$'}defs/a"},{"type":"null"}]}""",
        JsonSpec.Nullable(JsonSpec.Ref("#/\$defs/a")),
    )

    /**
     * The inner title is replaced by the outer one, and annotations left null, such as deprecated,
     * write no key.
     */
    @Test
    fun annotationKeysOverwriteInnerKeys() = assertSchema(
        """{"type":"string","title":"outer","default":"x","examples":["y"],"${'$'}comment":"c"}""",
        JsonSpec.Annotated(
            JsonSpec.Annotated(JsonSpec.Str(), title = "inner"),
            title = "outer", default = JsonPrimitive("x"), examples = listOf(JsonPrimitive("y")), comment = "c",
        ),
    )

    /**
     * Entry a appears twice, so the later Null spec is kept, required names a once, and no $defs
     * key appears because no definitions are passed.
     */
    @Test
    fun documentWithoutDefsKeepsLaterOfTwiceNamedEntry() = assertSchema(
        """{$draft,"type":"object","properties":{"a":{"type":"null"}},"additionalProperties":false,"required":["a"]}""",
        SchemaDef(listOf("a" to JsonSpec.Bool, "a" to JsonSpec.Null)).toJsonSchema(),
    )
}
