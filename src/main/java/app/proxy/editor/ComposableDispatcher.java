/*
 * A single two-argument composable callback whose $kind selects one of eleven rule-list screens to
 * render. Every branch casts the first argument to a Composer and the second to an Integer. Each
 * passes the same six captured values: the item list, the add action, and the click, move-up,
 * move-down and toggle callbacks. Each also passes the composer and a flags value built from a
 * constant, not from the incoming integer.
 */
package app.proxy.editor;

import app.ui3.HeaderRulesList;
import app.ui3.HostRulesScreen;
import app.ui3.ItemListSection;
import app.ui3.MockRulesScreens;
import app.ui3.ModuleListScreens;
import app.ui3.PolicyGroupUi;
import app.ui3.PolicyUi;
import app.ui3.RuleListScreen;
import app.ui3.RuleListUtils;
import app.ui3.SsidRuleEditor;
import core.Unit;
import functions.Function0;
import functions.Function1;
import functions.Function2;
import runtime.Composer;
import runtime.ComposerUtils;

import java.util.ArrayList;

/**
 * The six captured values are stored unchanged and shared by every branch, so they must fit the
 * parameter order of whichever screen $kind selects.
 */
public final class ComposableDispatcher implements Function2 {
    public final int $kind;
    public final ArrayList $items;
    public final Function0 $add;
    public final Function1 $onItemClick;
    public final Function1 $onMoveUp;
    public final Function1 $onMoveDown;
    public final Function2 $onToggle;

    /**
     * Only the last int argument is kept, as $kind; the other int parameter is accepted but not
     * stored, so callers must pass the selector last.
     */
    public ComposableDispatcher(ArrayList list, Function0 function0, Function1 function1, Function1 function12, Function1 function13, Function2 function2, int n, int n2) {
        this.$kind = n2;
        this.$items = list;
        this.$add = function0;
        this.$onItemClick = function1;
        this.$onMoveUp = function12;
        this.$onMoveDown = function13;
        this.$onToggle = function2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any value outside 0–9 reaches the default branch and renders RuleListContent. Kind 9
        // leaves the switch and renders the SSID rule editor below.
        switch (this.$kind) {
            default: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                // The incoming Integer is only cast, which throws ClassCastException for a
                // non-Integer. The flags handed on come from changedBits(1), not from that
                // argument.
                int n = ComposerUtils.changedBits((int)1);
                RuleListScreen.RuleListContent(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 0: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                ItemListSection.ItemListSection(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                BodyRewriteScreens.bodyRewriteList(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 2: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                HeaderRulesList.renderHeaderRulesList(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 3: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                HostRulesScreen.HostRulesContent(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 4: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                MockRulesScreens.MockRulesEditor(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 5: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                ModuleListScreens.ModuleListEditor(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 6: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                PolicyGroupUi.PolicyGroupSection(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 7: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n = ComposerUtils.changedBits((int)1);
                PolicyUi.PolicySection(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            case 8: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                // Kind 8 is the only branch that passes 49 to changedBits instead of 1, so
                // ruleListScreen gets different flags from every other screen.
                int n = ComposerUtils.changedBits((int)49);
                RuleListUtils.ruleListScreen(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
                return Unit.INSTANCE;
            }
            // Kind 9 has no body and falls out of the switch.
            case 9: 
        }
        // Reached only for kind 9; every other kind returns inside the switch.
        Composer composer = (Composer)obj;
        ((Integer)obj2).getClass();
        int n = ComposerUtils.changedBits((int)1);
        SsidRuleEditor.ruleEditor(this.$items, this.$add, this.$onItemClick, this.$onMoveUp, this.$onMoveDown, this.$onToggle, composer, n);
        return Unit.INSTANCE;
    }
}
