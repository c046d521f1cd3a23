/*
 * A stateless AppsResult subtype exposed as one shared INSTANCE.
 */
package app.ui;

public final class NoneItem extends AppsResult {
    public static final NoneItem INSTANCE = new NoneItem();
}
