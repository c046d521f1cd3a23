/*
 * Static holder for two shared f_2 instances, each built once with its own fixed key: a loading
 * one from ComposableBodies and an error one from ComposableBodiesMore.
 */
package app.dashboard;

import app.composition.f_2;

public abstract class DialogLambdas {
    public static final f_2 errorLambda;
    public static final f_2 loadingLambda;

    static {
        ComposableBodies loadingBody = ComposableBodies.loadingBody;
        loadingLambda = new f_2(719317559, loadingBody, false);
        ComposableBodiesMore errorBody = ComposableBodiesMore.errorBody;
        errorLambda = new f_2(992352471, errorBody, false);
    }
}
