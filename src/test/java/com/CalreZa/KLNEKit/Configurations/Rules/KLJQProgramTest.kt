package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import net.thisptr.jackson.jq.Output
import org.junit.Assert.assertEquals
import org.junit.Test

/** The jq layer of body rewrite: programs run on the engine's root scope with its definitions. */
class KLJQProgramTest {
    private val mapper = ObjectMapper()

    private fun run(program: String, input: String): List<String> {
        val results = ArrayList<String>()
        KLJQProgram.compile(program, KLJQRuntime.root)
            .run(mapper.readTree(input), Output { value: JsonNode -> results.add(mapper.writeValueAsString(value)) })
        return results
    }

    @Test
    fun rewritesJSONWithBuiltinsAndRegex() {
        assertEquals(listOf("""{"a":[2,3],"b":"x"}"""), run(""".a |= map(. + 1) | del(.c)""", """{"a":[1,2],"b":"x","c":true}"""))
        assertEquals(listOf("\"a-b-c\""), run("""gsub("\\s+"; "-")""", "\"a  b c\""))
        assertEquals(listOf("true"), run("""test("^ab")""", "\"abc\""))
    }

    /** 2015-01-01 is a Thursday, so it lies in ISO week 1 of 2015. */
    @Test
    fun formatsTheISOWeekOfNewYearsDay() {
        assertEquals(listOf("\"2015-01\""), run("""strftime("%G-%V")""", "1420070400"))
    }
}
