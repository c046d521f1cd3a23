/*
 * Keeps one shared ContentLambda that wraps the search bar content singleton under a fixed key,
 * with its boolean flag set to false.
 */
package app.animation;

import composable.ContentLambda;

// Раздел: Заранее созданные лямбды композаблов.
public abstract class ComposableHolder {

    public static final ContentLambda SearchBarComposable =
            new ContentLambda(-178217333, SearchBarContent.INSTANCE, false);
}
