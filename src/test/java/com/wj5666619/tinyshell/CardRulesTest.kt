/*
 * The rules under the card jobs: Tool.fromJson's cleaning and the unknown keys kept through
 * toJson, and ToolRepository's tombstone expiry and handling of a corrupt file.
 */
package com.wj5666619.tinyshell

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardRulesTest {
    @Test
    fun fromJsonCleansItsInput_andKeepsUnknownKeysThroughToJson() {
        val tool = Tool.fromJson(JSONObject()
            .put("name", "  " + "n".repeat(45) + " ").put("description", "d".repeat(170))
            .put("url", " https://x.example ").put("color", "#abcdef").put("pinned", true).put("icon", "")
            .put("meta", JSONObject().put("k", 1)))
        assertEquals(40, tool.name.length)
        assertEquals(160, tool.description.length)
        assertEquals("https://x.example", tool.url)
        assertEquals("#ABCDEF", tool.color)
        assertEquals("未命名工具", Tool.fromJson(JSONObject().put("name", "  ")).name)
        assertEquals("#4F9BFF", Tool.fromJson(JSONObject().put("color", "#FFF")).color)

        val json = tool.toJson()
        assertEquals(true, json.getBoolean("pinned"))
        assertEquals(1, json.getJSONObject("meta").getInt("k"))
        assertEquals(tool.id, json.getString("partition"))
        assertFalse(json.has("icon"))
        assertFalse(json.has("path"))
    }

    @Test
    fun loadDropsTombstonesOlderThan30Days_andKeepsACorruptFileAside() {
        fun tombstone(id: String, days: Long) =
            """{"id":"$id","name":"$id","path":"tools/$id.html","deleted":true,"updatedAt":"${Instant.now().minus(days, ChronoUnit.DAYS)}"}"""
        toolsFile().writeText("""{"tools":[${tombstone("old", 31)},${tombstone("recent", 29)},{"id":"live","name":"Live","path":"tools/l.html"}]}""")
        val repo = ToolRepository(app())
        assertEquals(listOf("recent", "live"), repo.load().map { it.id })
        assertEquals(listOf("recent", "live"), savedTools().map { it.getString("id") })

        toolsFile().writeText("{not json")
        assertEquals(listOf("notes"), repo.load().map { it.id })
        assertEquals("{not json", File(app().filesDir, "tools.json.corrupt").readText())
        assertEquals("{not json", toolsFile().readText())
    }
}
