/*
 * Holds one shared content lambda around OkButtonContent.INSTANCE, created once at class load.
 */
package app.binding;

import composition.ContentLambda;

public abstract class LambdaConstants {
    public static final ContentLambda cachedLambda = new ContentLambda(670228623, OkButtonContent.INSTANCE, false);
}
