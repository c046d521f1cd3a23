/*
 * Click handler that starts a submit run for the proxy fields it captured. It does nothing while
 * loading holds true, so repeated taps during a run start no second task. Otherwise it asks the
 * a_2 held in source for a string, and a null result or one for which m_2.I is true ends the call.
 * A usable string sets loading to true, clears the error state, and launches a SubmitTask in scope
 * with that string, the captured fields and the states.
 */
package app.proxy.editor;

import di.a_2;
import l1.i;
import l1.k_2;
import li.m_2;
import ni.u_2;
import ni.w_2;
import oh.x_2;
import u0.v0_2;

import java.util.List;

public final class SubmitAction implements a_2 {

    public final i listState;
    public final u_2 scope;
    public final v0_2 loading;
    public final v0_2 source;
    public final v0_2 errorState;
    public final String proxyName;
    public final String serverAddress;
    public final String serverPort;
    public final String method;
    public final String password;
    public final List items;
    public final v0_2 result;

    public SubmitAction(i listState, u_2 scope, v0_2 loading, v0_2 source, v0_2 errorState, String proxyName, String serverAddress, String serverPort, String method, String password, List items, v0_2 result) {
        this.listState = listState;
        this.scope = scope;
        this.loading = loading;
        this.source = source;
        this.errorState = errorState;
        this.proxyName = proxyName;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.method = method;
        this.password = password;
        this.items = items;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        v0_2 loadingState = this.loading;
        if (!((Boolean) loadingState.getValue()).booleanValue()) {
            ((k_2) this.listState).b(8, false, true);
            String value = (String) ((a_2) this.source.getValue()).invoke();
            if (value != null) {
                if (m_2.I(value)) {
                    value = null;
                }
                if (value != null) {
                    loadingState.setValue(Boolean.TRUE);
                    v0_2 error = this.errorState;
                    error.setValue(null);
                    String name = this.proxyName;
                    w_2.w(this.scope, null, null, new SubmitTask(name, this.serverAddress, this.serverPort, this.method, this.password, value, this.items, loadingState, this.result, error, null), 3);
                }
            }
        }
        return x_2.a;
    }

}
