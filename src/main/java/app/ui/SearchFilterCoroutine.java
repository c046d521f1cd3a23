/*
 * Filters a loaded list of apps by search text and a system-app choice, then passes the survivors
 * to ph.m_2.g0 with the selected set. e() creates a new instance for each call, stores the four
 * inputs on it, and runs invokeSuspend right away with Unit. A page that is not Loaded yields
 * ph.v_2.a instead of a filtered list.
 */
package app.ui;

import app.diagnostics.AppInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SearchFilterCoroutine extends SuspendLambda implements di.h_2 {
    public Page page;
    public String query;
    public ChoiceOption filter;
    public Set selected;

    @Override
    public final Object e(Object pageValue, Object queryValue, Object filterValue, Object selectedValue, Object continuation) {
        // The 5 given to the superclass matches the four inputs plus the continuation.
        SearchFilterCoroutine searchFilterCoroutine = new SearchFilterCoroutine(5, (Continuation) continuation);
        searchFilterCoroutine.page = (Page) pageValue;
        searchFilterCoroutine.query = (String) queryValue;
        searchFilterCoroutine.filter = (ChoiceOption) filterValue;
        searchFilterCoroutine.selected = (Set) selectedValue;
        return searchFilterCoroutine.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        e9.c9_2.e(result);
        Page page = this.page;
        String queryText = this.query;
        ChoiceOption choiceOption = this.filter;
        Set set = this.selected;
        // Matching uses the text returned by li.m_2.l0, not the raw query field.
        String trimmed = li.m_2.l0(queryText).toString();
        // Any page type other than Loaded skips filtering entirely.
        if (!(page instanceof Loaded)) {
            return ph.v_2.a;
        }
        Iterator it = ((Loaded) page).apps.iterator();
        ArrayList arrayList = new ArrayList();
        while (it.hasNext()) {
            Object next = it.next();
            AppInfo appInfo = (AppInfo) next;
            boolean matchesFilter = true;
            // An empty text matches every app. Otherwise the app name is tried first, then the
            // package name, each through li.m_2.u with true as its last argument.
            boolean matchesQuery = trimmed.length() == 0 || li.m_2.u(appInfo.appName, trimmed, true) || li.m_2.u(appInfo.packageName, trimmed, true);
            // Ordinal 0 keeps every app, 1 keeps non-system apps, 2 keeps system apps.
            switch (choiceOption.ordinal()) {
                case 0:
                    break;
                case 1:
                    if (appInfo.isSystemApp) {
                        matchesFilter = false;
                        break;
                    }
                    break;
                case 2:
                    matchesFilter = appInfo.isSystemApp;
                    break;
                default:
                    // Any ordinal beyond 2 throws rather than keeping or dropping the app.
                    throw new b7.f0_2(false, 10);
            }
            // Both tests must pass. For example, with ordinal 1 and empty text, a non-system app
            // is kept and a system app is dropped.
            if (matchesQuery && matchesFilter) {
                arrayList.add(next);
            }
        }
        // The selected set sits innermost in a chain of three FilterStep objects, with ids 0, 1
        // and 2 from the inside out, and that chain is passed with the kept apps.
        return ph.m_2.g0(arrayList, new FilterStep(2, new FilterStep(1, new FilterStep(0, set))));
    }

    public SearchFilterCoroutine(int i, Continuation continuation) {
        super(i, continuation);
    }
}
