/*
 * Singleton composable callback that draws the main search field using the search icon, the
 * localized search string and the surface colour read from the current colour scheme.
 */
package app.animation;

import app.util2.MockDataDialogs;
import app.util2.StringResources;

import functions.Function2;

import com.calreza.chute.R;

import core.Unit;

import material.AppColors;
import material.LocalColors;
import material.SearchFieldKt;

import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
public final class SearchBarContent implements Function2 {
    public static final SearchBarContent INSTANCE = new SearchBarContent();

    @Override
    public final Object invoke(Object c, Object i) {
        Composer composer = (Composer) c;

        // Рекомпозиция пропускается, если входные данные не менялись.
        if ((((Number) i).intValue() & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }

        // The third argument is null, and the trailing 0 and 4 are passed as constants.
        SearchFieldKt.SearchField(
                MockDataDialogs.getSearchIcon(),
                StringResources.stringResource(R.string.main_search, composer),
                null,
                ((AppColors) composer.consume(LocalColors.current)).surface,
                composer,
                0,
                4
        );
        return Unit.INSTANCE;
    }
}
