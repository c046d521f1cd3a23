/*
 * Holds two groups of code. renderFrame and renderGroup run inside a Composer restart group,
 * encode which arguments changed or were defaulted as 3-bit slots in int flag words, fill in
 * defaults, forward everything to FocusRenderer.render with the slot bits shifted, and leave a
 * block on the returned scope. The Rect helpers score directional focus moves with the direction
 * codes listed on the class, checking beam overlap, edge gaps, center alignment and which of two
 * candidates wins. binomialCoefficient backs countBoundedCombinations, which counts integer
 * splits.
 */
package app.ui3;

import android.graphics.Rect;
import arrangement.Alignment;
import arrangement.AlignmentSpec;
import arrangement.ArrangementSpec;
import arrangement.InsetsPadding;
import arrangement.PaddingValues;
import focus.FocusDefaults;
import focus.FocusRequesterState;
import functions.Function1;
import gestures.ScrollAdapter;
import gestures.ScrollDefaults;
import layout.AlignmentConstants;
import layout.Layout;
import layout.Modifier;
import layout.ModifierCompanion;
import layout.Orientation;
import lists.ContentDefaults;
import lists.ContentSlot;
import lists.RenderFrameBlock;
import lists.RenderGroupBlock;
import runtime.Composer;
import runtime.ScopeUpdateRecord;

// Directions: 17 left, 33 up, 66 right, 130 down.
public abstract class FocusNavigation {

    /**
     * Slot values used below: 4 when composer.changed reports a new value, 2 when it does not, and
     * both bits when the argument is defaulted; slots the caller already filled in changedFlags
     * are kept as given.
     */
    public static final void renderFrame(Modifier modifier, ContentSlot contentSlot, PaddingValues paddingValues,
            AlignmentSpec alignmentSpec, Orientation orientation, ScrollAdapter scrollAdapter, boolean scrollEnabled,
            FocusRequesterState focusRequesterState, Function1 itemContent, Composer composer, int changedFlags,
            int defaultFlags) {
        composer.startRestartGroup(53695811);
        // Bit flags record which arguments changed and which use their defaults.
        int modifierDefaulted = defaultFlags & 1;
        int dirty;
        Modifier currentModifier;
        if (modifierDefaulted != 0) {
            dirty = changedFlags | 6;
            currentModifier = modifier;
        } else if ((changedFlags & 6) == 0) {
            currentModifier = modifier;
            dirty = (composer.changed(modifier) ? 4 : 2) | changedFlags;
        } else {
            currentModifier = modifier;
            dirty = changedFlags;
        }
        ContentSlot content;
        if ((changedFlags & 0x30) == 0) {
            int contentBits;
            if ((defaultFlags & 2) == 0) {
                content = contentSlot;
                if (composer.changed(contentSlot)) {
                    contentBits = 32;
                } else {
                    contentBits = 16;
                }
            } else {
                content = contentSlot;
                contentBits = 16;
            }
            dirty |= contentBits;
        } else {
            content = contentSlot;
        }
        int paddingDefaulted = defaultFlags & 4;
        PaddingValues padding;
        if (paddingDefaulted != 0) {
            dirty |= 0x180;
            padding = paddingValues;
        } else if ((changedFlags & 0x180) == 0) {
            padding = paddingValues;
            dirty |= composer.changed(paddingValues) ? 256 : 128;
        } else {
            padding = paddingValues;
        }
        int withAlignment = dirty | 0xc00;
        AlignmentSpec alignment;
        if ((changedFlags & 0x6000) == 0) {
            int alignmentBits;
            if ((defaultFlags & 0x10) == 0) {
                alignment = alignmentSpec;
                if (composer.changed(alignmentSpec)) {
                    alignmentBits = 16384;
                } else {
                    alignmentBits = 8192;
                }
            } else {
                alignment = alignmentSpec;
                alignmentBits = 8192;
            }
            withAlignment |= alignmentBits;
        } else {
            alignment = alignmentSpec;
        }
        // From here on, most slots come from constants (0xc00, 0x30000, 0x80000, 0xc00000,
        // 0x2000000) rather than composer.changed, so those arguments register as changed only if
        // changedFlags already says so.
        int withDefaults = 0x30000 | withAlignment;
        if ((0x180000 & changedFlags) == 0) {
            withDefaults = 0xb0000 | withAlignment;
        }
        int flags = 0xc00000 | withDefaults;
        if ((0x6000000 & changedFlags) == 0) {
            flags = 0x2c00000 | withDefaults;
        }
        if ((0x30000000 & changedFlags) == 0) {
            // itemContent is compared by instance: 0x20000000 marks a new function object,
            // 0x10000000 the same one.
            flags |= composer.changedInstance(itemContent) ? 536870912 : 268435456;
        }
        ScrollAdapter adapter;
        FocusRequesterState focusRequester;
        Orientation currentOrientation;
        // The mask keeps bit 0 and the unchanged bit of each of ten slots; the second argument is
        // false only when bit 0 is clear and every slot reads unchanged, that is, when the masked
        // value equals 0x12492492.
        if (composer.shouldExecute(flags & 1, (0x12492493 & flags) != 306783378)) {
            composer.startDefaultsGroup();
            int forwardedFlags;
            // With bit 0 set and the stored defaults still valid, the defaults group is skipped
            // and the passed values are reused; the slots of defaulted content and alignment are
            // cleared so they are not forwarded as settled.
            if ((changedFlags & 1) != 0 && !composer.defaultsInvalid()) {
                composer.skipToGroupEnd();
                if ((defaultFlags & 2) != 0) {
                    flags &= ~0x70;
                }
                focusRequester = focusRequesterState;
                forwardedFlags = ((defaultFlags & 0x10) != 0 ? flags & ~0xe000 : flags) & 0xf1c7ffff;
                currentOrientation = orientation;
                adapter = scrollAdapter;
            } else {
                // Defaulted modifier, content, padding and alignment get their fallbacks here,
                // while orientation, scroll adapter, focus requester and scrollEnabled are
                // replaced in this branch whatever the caller passed.
                currentModifier = modifierDefaulted != 0 ? ModifierCompanion.INSTANCE : currentModifier;
                if ((defaultFlags & 2) != 0) {
                    content = ContentDefaults.defaults(composer);
                    flags &= ~0x70;
                }
                if (paddingDefaulted != 0) {
                    float zero = 0;
                    padding = new InsetsPadding(zero, zero, zero, zero);
                }
                if ((defaultFlags & 0x10) != 0) {
                    alignment = Alignment.CENTER;
                    flags &= ~0xe000;
                }
                currentOrientation = AlignmentConstants.DEFAULT_ORIENTATION;
                adapter = ScrollDefaults.rememberScrollAdapter(composer);
                focusRequester = FocusDefaults.rememberFocusRequester(composer);
                // 0xf1c7ffff clears bits 19–21 and 25–27 before forwarding.
                forwardedFlags = flags & 0xf1c7ffff;
                scrollEnabled = true;
            }
            composer.endDefaults();
            // The shifts relocate slots for render's flag words: bits 16–18 go to 28–30 and 22–24
            // to 19–21, and in the second word 13–15 go to 1–3 and 28–30 to 10–12.
            FocusRenderer.render(currentModifier, content, padding, true, adapter, scrollEnabled, focusRequester,
                    currentOrientation, alignment, null, null, itemContent, composer,
                    forwardedFlags << 12 & 0x70000000
                    | (forwardedFlags & 0xe | 0x6000 | forwardedFlags & 0x70 | forwardedFlags & 0x380
                    | forwardedFlags & 0x1c00 | forwardedFlags >> 3 & 0x380000),
                    forwardedFlags >> 12 & 0xe | forwardedFlags >> 18 & 0x1c00, 6400);
        } else {
            composer.skipToGroupEnd();
            currentOrientation = orientation;
            focusRequester = focusRequesterState;
            adapter = scrollAdapter;
        }
        ScopeUpdateRecord scope = composer.endRestartGroup();
        // When endRestartGroup returns a scope, the resolved arguments and the caller's original
        // flag words are stored as its updateBlock.
        if (scope != null) {
            scope.updateBlock = new RenderFrameBlock(currentModifier, content, padding, alignment, currentOrientation,
                    adapter, scrollEnabled, focusRequester, itemContent, changedFlags, defaultFlags);
        }
    }

    public static final void renderGroup(Modifier modifier, ContentSlot contentSlot, PaddingValues paddingValues,
            ArrangementSpec arrangementSpec, Layout alignmentLayout, ScrollAdapter scrollAdapter, boolean scrollEnabled,
            FocusRequesterState focusRequesterState, Function1 itemContent, Composer composer, int changedFlags) {
        composer.startRestartGroup(-1884325601);
        // Flags are a constant ORed with changedFlags plus the identity check on itemContent; no
        // composer.changed call is made for the other arguments.
        int flags = changedFlags | 0x2cb0d96 | (composer.changedInstance(itemContent) ? 536870912 : 268435456);
        FocusRequesterState focusRequester;
        Layout currentLayout;
        ContentSlot content;
        ScrollAdapter adapter;
        PaddingValues padding;
        Modifier currentModifier;
        if (composer.shouldExecute(flags & 1, (0x12492493 & flags) != 306783378)) {
            composer.startDefaultsGroup();
            int forwardedFlags;
            // Same defaults-skip rule as renderFrame; on the other path, every argument except
            // arrangementSpec and itemContent is replaced by its default.
            if ((changedFlags & 1) != 0 && !composer.defaultsInvalid()) {
                composer.skipToGroupEnd();
                content = contentSlot;
                padding = paddingValues;
                currentLayout = alignmentLayout;
                adapter = scrollAdapter;
                focusRequester = focusRequesterState;
                // 0xf1c7ff8f clears bits 4–6, 19–21 and 25–27.
                forwardedFlags = flags & 0xf1c7ff8f;
                currentModifier = modifier;
            } else {
                content = ContentDefaults.defaults(composer);
                float zero = 0;
                padding = new InsetsPadding(zero, zero, zero, zero);
                currentLayout = AlignmentConstants.DEFAULT_LAYOUT;
                adapter = ScrollDefaults.rememberScrollAdapter(composer);
                focusRequester = FocusDefaults.rememberFocusRequester(composer);
                currentModifier = ModifierCompanion.INSTANCE;
                forwardedFlags = flags & 0xf1c7ff8f;
                scrollEnabled = true;
            }
            composer.endDefaults();
            // Unlike renderFrame, this passes false and null orientation and alignment and
            // supplies the layout and arrangement instead; most flag bits are constants.
            FocusRenderer.render(currentModifier, content, padding, false, adapter, scrollEnabled, focusRequester,
                    null, null, currentLayout, arrangementSpec, itemContent, composer, 1600902,
                    0x1b0 | forwardedFlags >> 18 & 0x1c00, 1792);
        } else {
            composer.skipToGroupEnd();
            currentModifier = modifier;
            content = contentSlot;
            padding = paddingValues;
            currentLayout = alignmentLayout;
            adapter = scrollAdapter;
            focusRequester = focusRequesterState;
        }
        ScopeUpdateRecord scope = composer.endRestartGroup();
        if (scope != null) {
            scope.updateBlock = new RenderGroupBlock(currentModifier, content, padding, arrangementSpec, currentLayout,
                    adapter, scrollEnabled, focusRequester, itemContent, changedFlags);
        }
    }

    /**
     * Decides whether candidate beats other for a move from source: candidate must be in source's
     * beam and other outside it, and candidate then wins at once if other is not wholly past
     * source's leading edge (moving left, source.left < other.right) or the move is horizontal.
     * For up and down, it still loses when its edge gap is at least max(1, distance to other's far
     * edge): moving down from bottom 100, a candidate with top 120 (gap 20) beats an other
     * spanning 110–150 (distance 50), but one with top 160 (gap 60) does not.
     */
    public static boolean isBetterCandidate(int direction, Rect source, Rect candidate, Rect other) {
        boolean candidateOverlaps = overlapsInDirection(direction, source, candidate);
        if (!overlapsInDirection(direction, source, other) && candidateOverlaps) {
            if (direction != 17) {
                if (direction != 33) {
                    if (direction != 66) {
                        if (direction != 130) {
                            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                        }
                        if (source.bottom > other.top) {
                            return true;
                        }
                    } else if (source.right > other.left) {
                        return true;
                    }
                } else if (source.top < other.bottom) {
                    return true;
                }
            } else if (source.left < other.right) {
                return true;
            }
            if (direction != 17 && direction != 66) {
                int gap = edgeGapInDirection(direction, source, candidate);
                int minuend;
                int subtrahend;
                if (direction != 17) {
                    if (direction != 33) {
                        if (direction != 66) {
                            if (direction != 130) {
                                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                            }
                            minuend = other.bottom;
                            subtrahend = source.bottom;
                        } else {
                            minuend = other.right;
                            subtrahend = source.right;
                        }
                    } else {
                        minuend = source.top;
                        subtrahend = other.top;
                    }
                } else {
                    minuend = source.left;
                    subtrahend = other.left;
                }
                if (gap >= Math.max(1, minuend - subtrahend)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Beam test: for left and right the vertical spans of source and r must overlap, and for up
     * and down the horizontal spans; edges are inclusive, so rectangles that only touch count.
     */
    public static boolean overlapsInDirection(int direction, Rect source, Rect r) {
        switch (direction) {
            case 17:
            case 66:
                return r.bottom >= source.top && r.top <= source.bottom;
            case 33:
            case 130:
                return r.right >= source.left && r.left <= source.right;
            default:
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
    }

    /**
     * Computes C(n, m) by multiplying from n down past the larger of m and n - m while dividing by
     * 1, 2, ... up to the smaller one, which keeps every step exact and the product small; n 5, m
     * 2 gives 5/1 = 5, then 20/2 = 10.
     */
    public static int binomialCoefficient(int n, int m) {
        int other = n - m;
        if (other > m) {
            int swap = other;
            other = m;
            m = swap;
        }
        int result = 1;
        int divisor = 1;
        for (; n > m; n--) {
            result *= n;
            if (divisor <= other) {
                result /= divisor;
                divisor++;
            }
        }
        for (; divisor <= other; divisor++) {
            result /= divisor;
        }
        return result;
    }

    /**
     * For each position but the last, adds the number of ways to split what remains into positive
     * parts after placing each smaller value 1 .. upperBounds[index]-1 there, via C(spread - 1,
     * remaining - 2). From that, splits with a part above totalSum are removed, and with
     * isMiddleLast, splits with no 1. For example, {2, 1} with totalSum 8 and false: width 1
     * leaves 2 for one part, C(1, 0) = 1, so 1 is returned.
     */
    public static int countBoundedCombinations(int[] upperBounds, int totalSum, boolean isMiddleLast) {
        int amountLeft = 0;
        for (int bound : upperBounds) {
            amountLeft += bound;
        }
        int length = upperBounds.length;
        int index = 0;
        int count = 0;
        int mask = 0;
        while (true) {
            int last = length - 1;
            if (index >= last) {
                return count;
            }
            int bit = 1 << index;
            mask |= bit;
            int width = 1;
            while (width < upperBounds[index]) {
                int spread = amountLeft - width;
                int remaining = length - index;
                int slots = remaining - 2;
                int combinations = binomialCoefficient(spread - 1, slots);
                // mask keeps a bit for each earlier position whose value was 1 or less, plus the
                // current bit while width is 1, so this correction runs only when no such 1 is
                // present.
                if (isMiddleLast && mask == 0) {
                    int others = remaining - 1;
                    if (spread - others >= others) {
                        combinations -= binomialCoefficient(spread - remaining, slots);
                    }
                }
                if (remaining - 1 > 1) {
                    int excess = 0;
                    for (int largest = spread - slots; largest > totalSum; largest--) {
                        excess += binomialCoefficient(spread - largest - 1, remaining - 3);
                    }
                    combinations -= (last - index) * excess;
                } else if (spread > totalSum) {
                    combinations--;
                }
                count += combinations;
                width++;
                mask &= ~bit;
            }
            // The loop leaves width equal to upperBounds[index], or 1 when that is 1 or less, so
            // amountLeft drops by the value actually placed.
            amountLeft -= width;
            index++;
        }
    }

    /**
     * True when r reaches further than source in the direction and its other edge stays short of
     * source's far edge or lies wholly beyond; moving left from 100–200, r 50–150 passes and r
     * 50–250 fails.
     */
    public static boolean isOutsideInDirection(int direction, Rect source, Rect r) {
        switch (direction) {
            case 17:
                return (source.right > r.right || source.left >= r.right) && source.left > r.left;
            case 33:
                return (source.bottom > r.bottom || source.top >= r.bottom) && source.top > r.top;
            case 66:
                return (source.left < r.left || source.right <= r.left) && source.right < r.right;
            case 130:
                return (source.top < r.top || source.bottom <= r.top) && source.bottom < r.bottom;
            default:
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
    }

    /**
     * Gap from source's leading edge to r's nearest edge, clamped to 0 on overlap; moving left
     * from left 100, r.right 80 gives 20 and r.right 120 gives 0.
     */
    public static int edgeGapInDirection(int direction, Rect source, Rect r) {
        int leftOffset;
        switch (direction) {
            case 17:
                leftOffset = source.left - r.right;
                break;
            case 33:
                leftOffset = source.top - r.bottom;
                break;
            case 66:
                leftOffset = r.left - source.right;
                break;
            case 130:
                leftOffset = r.top - source.bottom;
                break;
            default:
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
        return Math.max(0, leftOffset);
    }

    /**
     * Distance between centers on the axis across the move, with centers found by integer halving;
     * moving left, a source at top 0 height 100 (center 50) and r at top 30 height 41 (center 30 +
     * 20 = 50) give 0.
     */
    public static int alignmentDistance(int direction, Rect source, Rect r) {
        int leftOffset;
        int leftOffset1;
        switch (direction) {
            case 17:
                leftOffset1 = source.top + (source.height() / 2);
                leftOffset = r.top + (r.height() / 2);
                break;
            case 33:
                leftOffset1 = source.left + (source.width() / 2);
                leftOffset = r.left + (r.width() / 2);
                break;
            case 66:
                leftOffset1 = source.top + (source.height() / 2);
                leftOffset = r.top + (r.height() / 2);
                break;
            case 130:
                leftOffset1 = source.left + (source.width() / 2);
                leftOffset = r.left + (r.width() / 2);
                break;
            default:
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
        return Math.abs(leftOffset1 - leftOffset);
    }
}
