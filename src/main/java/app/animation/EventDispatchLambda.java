/*
 * Packs up to four untyped objects and a flag word, then on invoke dispatches them to one of eight
 * targets chosen by branch. The targets are prompt dialogs, config panels, content lambdas, tag
 * chips, an item list and a JavaScript event dispatch. Each constructor decides which field holds
 * which argument, and the matching case reads the fields back in that layout, so a constructor and
 * its case must agree. Branch 5 stands apart: it reads its invoke arguments as a done action and a
 * Map instead of a Composer and an Integer, and it returns whatever the event manager's dispatch
 * returns.
 */
package app.animation;

import android.view.MotionEvent;

import app.util2.ConfUtils;
import app.util2.ConfigPanels;
import app.util2.DashboardUi;
import app.util2.PromptDialogs;
import app.util2.RemoteComposablesKt;

import composable.ContentLambda;

import functions.Function1;
import functions.Thunk;

import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction;
import com.CalreZa.KLNEKit.JavaScript.KLSJSEventManager;

import ui.Modifier2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import core.FunctionRef;
import core.Unit;

import pointer.PointerState;

import runtime.ComposeState;
import runtime.ComposeUtils;
import runtime.Composer;

import functions.Function2;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class EventDispatchLambda implements Function2 {
    public final int branch;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object quaternary;
    public final int bits;

    /**
     * This is the general form used by the content-lambda branches 3 and 4. left becomes primary,
     * and the other objects fill secondary through quaternary in order.
     */
    public EventDispatchLambda(int bits, int branch, ContentLambda left, Object right, Object titled, Object section) {
        this.branch = branch;
        this.primary = left;
        this.secondary = right;
        this.tertiary = titled;
        this.quaternary = section;
        this.bits = bits;
    }

    /**
     * Branch 0 layout: desc goes to tertiary and icon to secondary, which case 0 reads back as a
     * Function1 and a String respectively.
     */
    public EventDispatchLambda(String title, Function1 desc, String icon, Modifier2 mod, int flags) {
        this.branch = 0;
        this.primary = title;
        this.tertiary = desc;
        this.secondary = icon;
        this.quaternary = mod;
        this.bits = flags;
    }

    /**
     * The caller chooses branch, matching case 1 or 2. The modifier sits in quaternary, the two
     * states in primary and secondary, and openPanel in tertiary.
     */
    public EventDispatchLambda(Modifier2 mod2, ComposeState currentTab, ComposeState tabTitle, FunctionRef openPanel, int i, int branch) {
        this.branch = branch;
        this.quaternary = mod2;
        this.primary = currentTab;
        this.secondary = tabTitle;
        this.tertiary = openPanel;
        this.bits = i;
    }

    /**
     * Branch 5 layout: content is primary, manager is secondary, detail1 is tertiary and file is
     * quaternary. i becomes bits and reaches dispatchEvent as a plain int.
     */
    public EventDispatchLambda(KLSJSEventManager manager, List detail1, int i, String content, Long file) {
        this.branch = 5;
        this.secondary = manager;
        this.tertiary = detail1;
        this.bits = i;
        this.primary = content;
        this.quaternary = file;
    }

    /**
     * Branch 6 layout: onBack is stored in quaternary and onRun in tertiary, the reverse of their
     * argument order.
     */
    public EventDispatchLambda(String title, ArrayList content, Thunk onBack, Function1 onRun, int mod) {
        this.branch = 6;
        this.primary = title;
        this.secondary = content;
        this.quaternary = onBack;
        this.tertiary = onRun;
        this.bits = mod;
    }

    /**
     * branch is always 7 here. The last parameter, named branch, is what lands in bits, and i is
     * ignored. invoke reaches this layout through its default case.
     */
    public EventDispatchLambda(List groups, String details, Function1 status, Function1 configLabel, int i, int branch) {
        this.branch = 7;
        this.secondary = groups;
        this.primary = details;
        this.tertiary = status;
        this.quaternary = configLabel;
        this.bits = branch;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        Unit unit = Unit.INSTANCE;
        switch (branch) {
            case 0: {
                String title = (String) primary;
                Function1 icon = (Function1) tertiary;
                String content = (String) secondary;
                Modifier2 mod = (Modifier2) quaternary;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                PromptDialogs.showPrompt(title, icon, content, mod, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return unit;
            }
            case 1: {
                Modifier2 mod = (Modifier2) quaternary;
                ComposeState currentTab = (ComposeState) primary;
                ComposeState tabTitle = (ComposeState) secondary;
                Function1 openPanel = (Function1) tertiary;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                ConfUtils.LoadingListSection(mod, currentTab, tabTitle, openPanel, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return unit;
            }
            case 2: {
                Modifier2 mod = (Modifier2) quaternary;
                ComposeState cfgVals = (ComposeState) primary;
                ComposeState editVal = (ComposeState) secondary;
                Thunk setEditKey = (Thunk) tertiary;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                ConfigPanels.showConfigDetail(mod, cfgVals, editVal, setEditKey, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return unit;
            }
            case 3: {
                ContentLambda left = (ContentLambda) primary;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // The flag word is converted first and then ORed with 1; the other three objects
                // go to renderWith untyped.
                left.renderWith(secondary, tertiary, quaternary, c2, ComposeUtils.updateChangedFlags(bits) | 1);
                return unit;
            }
            case 4: {
                ContentLambda left = (ContentLambda) primary;
                PointerState hasFocus = (PointerState) tertiary;
                MotionEvent screenW = (MotionEvent) quaternary;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // secondary is passed untyped, while tertiary and quaternary must be a
                // PointerState and a MotionEvent.
                left.renderTouch(secondary, hasFocus, screenW, c2, ComposeUtils.updateChangedFlags(bits) | 1);
                return unit;
            }
            case 5: {
                KLSJSEventManager type = (KLSJSEventManager) secondary;
                List source = (List) tertiary;
                String detail = (String) primary;
                Long timestamp = (Long) quaternary;
                // Here c and i are cast to KLSJSDoneAction and Map, so this branch works only
                // where the caller passes those and not a Composer.
                return KLSJSEventManager.dispatchEvent(type, source, bits, detail, timestamp, (KLSJSDoneAction) c, (Map) i);
            }
            case 6: {
                String label = (String) primary;
                ArrayList tags = (ArrayList) secondary;
                Thunk onClick = (Thunk) quaternary;
                Function1 icons = (Function1) tertiary;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // tagChips takes its flags first and the composer last, unlike the other callees.
                RemoteComposablesKt.tagChips(ComposeUtils.updateChangedFlags(bits | 1), onClick, icons, label, tags, c2);
                return unit;
            }
            default: {
                List title = (List) secondary;
                String items = (String) primary;
                Function1 itemFn = (Function1) tertiary;
                Function1 shortFn = (Function1) quaternary;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // Flags come from the constant 385 rather than from bits, and bits is passed as
                // the trailing extra argument. A branch-7 instance built with a last argument of 2
                // therefore passes 2 there.
                DashboardUi.itemList(title, items, itemFn, shortFn, c2, ComposeUtils.updateChangedFlags(385), bits);
                return unit;
            }
        }
    }
}
