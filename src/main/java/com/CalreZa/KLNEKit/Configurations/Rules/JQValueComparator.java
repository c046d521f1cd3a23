/*
 * Orders JsonNode values by returning whatever KLJQValue.compareNodes gives for each pair, so it
 * fits any API that takes a Comparator.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.Comparator;

import com.fasterxml.jackson.databind.JsonNode;

public final class JQValueComparator implements Comparator<JsonNode> {
    @Override
    public int compare(JsonNode first, JsonNode second) {
        return KLJQValue.compareNodes(first, second);
    }
}
