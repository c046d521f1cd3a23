package app.proxy.editor;

public final class TextStateHolder {
    /**
     * Each holder gets its own value built from an empty string.
     */
    public final u0.d1_2 textState = u0.b_2.t("");
}
