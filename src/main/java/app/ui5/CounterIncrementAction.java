/*
 * Adds one to a shared integer state when invoked and returns Unit. Every kind does the same
 * read-and-add. Kind 3 writes the new value straight into the state, while all other kinds hand it
 * to ComposeContentLambda.setCounter together with the state.
 */
package app.ui5;

import app.binding.ComposeContentLambda;
import functions.Thunk;
import lang.Unit;
import runtime.MutableIntState;

/** Increments the counter state. */
public final class CounterIncrementAction implements Thunk {
  /**
   * Decides only how the new value is written; the value written is always the current value plus
   * one.
   */
  public final int kind;
  public final MutableIntState counter;

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0: {
        MutableIntState mutableIntState = this.counter;
        // Example: a counter at 4 becomes 5; at Integer.MAX_VALUE the int addition wraps to
        // Integer.MIN_VALUE.
        ComposeContentLambda.setCounter(mutableIntState.getIntValue() + 1, mutableIntState);
        break;
      }
      case 1: {
        MutableIntState mutableIntState = this.counter;
        ComposeContentLambda.setCounter(mutableIntState.getIntValue() + 1, mutableIntState);
        break;
      }
      case 2: {
        MutableIntState mutableIntState = this.counter;
        ComposeContentLambda.setCounter(mutableIntState.getIntValue() + 1, mutableIntState);
        break;
      }
      case 3: {
        MutableIntState mutableIntState = this.counter;
        mutableIntState.setIntValue(mutableIntState.getIntValue() + 1);
        break;
      }
      case 4: {
        MutableIntState mutableIntState = this.counter;
        ComposeContentLambda.setCounter(mutableIntState.getIntValue() + 1, mutableIntState);
        break;
      }
      default: {
        MutableIntState mutableIntState = this.counter;
        ComposeContentLambda.setCounter(mutableIntState.getIntValue() + 1, mutableIntState);
      }
    }
    return Unit.INSTANCE;
  }

  public CounterIncrementAction(int n, MutableIntState $counter) {
    this.kind = n;
    this.counter = $counter;
  }
}
