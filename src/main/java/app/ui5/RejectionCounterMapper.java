/*
 * Builds the visible app list from a search state, a query, a filter mode and a set of selected
 * items. Each invoke makes a fresh instance holding those inputs and runs invokeSuspend at once,
 * which has no suspension point. Only a loaded state yields results: apps matching the trimmed
 * query and the mode are kept, then sorted by three nested SortComparators.
 */
package app.ui5;

import app.diagnostics.AppInfo;
import app.diagnostics.SortComparator;
import app.util2.DraftFormKt;
import collections.CollectionsKt;
import collections.EmptyLists;
import continuation.Continuation;
import errors.NoBranchException;
import functions.Lambda5;
import intrinsics.CoroutineSingletons;
import lang.Unit;
import suspension.SuspendLambda;
import text.Strings;

import java.util.ArrayList;
import java.util.Set;

/** Filters the loaded app list by query and filter mode, then sorts it. */
public final class RejectionCounterMapper extends SuspendLambda implements Lambda5 {
  public SearchState state;
  public String query;
  public SortOrder sortOrder;
  public Set selected;

  public RejectionCounterMapper(int $completion, Continuation $completion2) {
    super($completion, $completion2);
  }

  @Override
  public final Object invoke(Object s, Object q2, Object o, Object ss, Object c) {
    // A fresh instance per call keeps the four input fields from being shared between overlapping
    // calls.
    RejectionCounterMapper rejectionCounterMapper = new RejectionCounterMapper(5, (Continuation)c);
    rejectionCounterMapper.state = (SearchState)s;
    rejectionCounterMapper.query = (String)q2;
    rejectionCounterMapper.sortOrder = (SortOrder)o;
    rejectionCounterMapper.selected = (Set)ss;
    return rejectionCounterMapper.invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
    DraftFormKt.throwIfFailure(obj);
    SearchState searchState = this.state;
    String queryText = this.query;
    SortOrder order = this.sortOrder;
    Set selectedSet = this.selected;
    String trimmed = Strings.trim(queryText).toString();
    if (searchState instanceof AppListLoaded) {
      Iterable apps = ((AppListLoaded)searchState).apps;
      ArrayList result = new ArrayList<>();
      for (Object item : apps) {
        AppInfo appInfo = (AppInfo)item;
        boolean modeMatches = false;
        // An empty query after trimming matches every app; otherwise the trimmed text must occur
        // in the name or the package name.
        boolean textMatches = trimmed.length() == 0 || Strings.contains(appInfo.name, trimmed, true) || Strings.contains(appInfo.packageName, trimmed, true);
        // Mode by ordinal: 0 keeps every app, 1 keeps only unblocked ones, 2 keeps only blocked
        // ones, and any other ordinal throws. Example: ordinal 1 with a blocked app leaves
        // modeMatches false, so the app is dropped.
        int ordinal = order.ordinal();
        if (ordinal != 0) {
          if (ordinal != 1) {
            if (ordinal != 2) {
              throw new NoBranchException(false, 12);
            }
            modeMatches = appInfo.blocked;
          } else if (!appInfo.blocked) {
            modeMatches = true;
          }
        } else {
          modeMatches = true;
        }
        if (textMatches && modeMatches) {
          result.add(item);
        }
      }
      // The comparators nest: tag 9 holds the selected set, 10 wraps it and 11 wraps 10;
      // sortedWith gets the outermost.
      SortComparator selectedFirst = new SortComparator(9, selectedSet);
      SortComparator thenBy = new SortComparator(10, selectedFirst);
      return CollectionsKt.sortedWith(result, new SortComparator(11, thenBy));
    }
    // Any state other than AppListLoaded gives an empty list.
    return EmptyLists.INSTANCE;
  }
}
