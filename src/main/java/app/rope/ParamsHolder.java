/*
 * Holds one shared Wrapper, built with 21 and false and with its value field cleared to null.
 */
package app.rope;

import app.support.Wrapper;

public abstract class ParamsHolder {

    public static final Wrapper defaultParams;

    static {
        Wrapper wrapper = new Wrapper(21, false);
        wrapper.value = null;
        defaultParams = wrapper;
    }

}
