/*
 * Wraps a downstream PathOutput with a selector, so one PathOutput class can play four roles. Each
 * emit passes the wrapped output, the emitted value and its path to the helper the selector picks.
 * The fields are final, so an instance keeps one role and one target.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import com.fasterxml.jackson.databind.JsonNode;
import net.thisptr.jackson.jq.PathOutput;
import net.thisptr.jackson.jq.path.Path;

// Selects one of several path output callbacks by index.
public final class PathOutputDispatcher implements PathOutput {
    public final int selector;
    public final PathOutput output;

    public PathOutputDispatcher(PathOutput output, int selector) {
        this.selector = selector;
        this.output = output;
    }

    @Override
    public void emit(JsonNode value, Path path) {
        // Every selector other than 0, 1 or 2 goes to emitChecked.
        switch (selector) {
            case 0:
                KLJQIndex.emitFlooredNumber(output, value, path);
                return;
            case 1:
                KLJQUpdate.emitValue(output, value, path);
                return;
            case 2:
                KLJQWritablePaths.emitPath(output, value, path);
                return;
            case 3:
            default:
                KLJQPathArgument.emitChecked(output, value, path);
        }
    }
}
