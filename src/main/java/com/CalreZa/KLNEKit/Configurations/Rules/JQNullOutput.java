/*
 * Output sink for jq evaluation that hands each emitted value to KLJQProgram.Companion.discard and
 * keeps nothing itself.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import com.fasterxml.jackson.databind.JsonNode;
import net.thisptr.jackson.jq.Output;

public final class JQNullOutput implements Output {
    @Override
    public void emit(JsonNode output) {
        KLJQProgram.Companion.discard(output);
    }
}
