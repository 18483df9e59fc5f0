/*
 * Builds the app's dark-themed views in code from one Context, with dp conversion, text, layout,
 * button, input-field and glyph helpers sharing a fixed colour palette. Most helpers create a view
 * and return it, or attach a child to a LinearLayout with margins given in dp. Buttons get a
 * ripple over a state list whose drawable depends on whether they are primary or selected, and
 * select() swaps that look later. The inner classes need the enclosing instance for its context
 * and helpers: Field pairs a numeric input with a unit and an error line, WidthColumn caps content
 * width, Pair lays two views side by side or stacked, and LampGlyph draws a small lamp icon.
 */
package cn.obroza.arch.illuminance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view factory with the app's colours and widgets. */
final class AppUi {
    static final int BG = 0xFF121619;
    static final int SURFACE = 0xFF1B2023;
    static final int SELECTED = 0xFF2A2821;
    static final int DARK_INPUT = 0xFF151A1D;
    static final int BORDER = 0xFF6B7580;
    static final int LINE = 0xFF323A40;
    static final int TEXT = 0xFFF1F3F4;
    static final int MUTED = 0xFFAAB1B8;
    static final int GOLD = 0xFFFFCC66;
    static final int GOOD = 0xFF59D886;
    static final int WARN = 0xFFFFC078;
    static final int ERROR = 0xFFFF8A83;
    static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Every view made here uses this context, and dp() reads its display density.
     */
    final Context context;

    AppUi(Context context) {
        this.context = context;
    }

    /**
     * Rounds to whole pixels, so at density 2.75 dp(3) gives 8.25, rounded to 8.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The medium flag only swaps the family between sans-serif-medium and sans-serif. Line spacing
     * adds dp(3) pixels on top of the normal line height.
     */
    TextView text(CharSequence value, int sp, int color, boolean medium) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    TextView heading(String value, int sp) {
        TextView view = text(value, sp, TEXT, true);
        // setAccessibilityHeading exists only from API 28, so older devices get a plain
        // medium-weight TextView.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(true);
        }
        return view;
    }

    TextView number(String value, int sp) {
        TextView view = text(value, sp, GOLD, true);
        // The OpenType "tnum" feature gives every digit the same width, so changing values do not
        // make the text jitter sideways.
        view.setFontFeatureSettings("tnum");
        return view;
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout row() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        // With baseline alignment off, children of mixed height are placed by gravity instead of
        // by their first text baseline.
        view.setBaselineAligned(false);
        return view;
    }

    void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * The child gets zero width and weight 1, so sibling children added this way share the row's
     * leftover width equally.
     */
    void weight(LinearLayout parent, View child, int leftDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, WRAP, 1f);
        params.setMarginStart(dp(leftDp));
        parent.addView(child, params);
    }

    void line(LinearLayout parent, int topDp) {
        View view = new View(context);
        view.setBackgroundColor(LINE);
        // This one-dp divider is only decoration, so it is kept out of the accessibility tree.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, dp(1));
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    GradientDrawable shape(int fill, int stroke, int strokeDp, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // A strokeDp of 0 or less draws no border, and the stroke colour is then ignored.
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), stroke);
        }
        return drawable;
    }

    LinearLayout panel() {
        LinearLayout panel = column();
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        panel.setBackground(shape(SURFACE, LINE, 1, 12));
        return panel;
    }

    Button button(String label, boolean primary, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Disabled buttons show MUTED text. Enabled text is BG on the gold primary fill and TEXT
        // otherwise. The empty state set must come last because it matches every state.
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                new int[] {MUTED, primary ? BG : TEXT}));
        button.setGravity(Gravity.CENTER);
        // TextView's setMinHeight and View's setMinimumHeight are separate limits, so both are set
        // to guarantee a 48dp touch target. Setting both widths to 0 clears the style's default
        // minimum width.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Removing the state list animator drops the platform button's press elevation and shadow,
        // so the flat drawable is all that shows.
        button.setStateListAnimator(null);
        button.setBackground(buttonBackground(primary, false));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * The text colour becomes a single colour with no disabled variant, and the background is
     * always rebuilt with primary set to false.
     */
    void select(Button button, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(selected ? GOLD : TEXT);
        button.setBackground(buttonBackground(false, selected));
    }

    private RippleDrawable buttonBackground(boolean primary, boolean selected) {
        // StateListDrawable uses the first entry that matches, so the order is disabled, then
        // focused, then the catch-all empty set. If the catch-all came first, it would hide the
        // other two.
        int fill = primary ? GOLD : selected ? SELECTED : SURFACE;
        StateListDrawable surface = new StateListDrawable();
        surface.addState(new int[] {-android.R.attr.state_enabled}, shape(DARK_INPUT, LINE, 1, 8));
        surface.addState(new int[] {android.R.attr.state_focused}, selectedSurface(fill,
                primary ? BG : selected ? TEXT : GOLD, 2, selected));
        // In the default state, a primary button gets stroke width 0 and so no border. A selected
        // button gets a gold border, and any other button gets BORDER.
        surface.addState(new int[] {}, selectedSurface(fill,
                selected ? GOLD : BORDER, primary ? 0 : 1, selected));
        int ripple = primary ? 0x24121619 : 0x32FFCC66;
        // The white rounded mask only sets the ripple's shape, so the ripple stays inside the 8dp
        // corners.
        return new RippleDrawable(ColorStateList.valueOf(ripple), surface, shape(Color.WHITE, 0, 0, 8));
    }

    private Drawable selectedSurface(int fill, int stroke, int strokeDp, boolean selected) {
        GradientDrawable surface = shape(fill, stroke, strokeDp, 8);
        if (!selected) {
            return surface;
        }
        // A selected surface stacks a gold bar over the fill. The bar is 3dp wide, sits at the
        // start edge inset 5dp, and fills the height minus 11dp at top and bottom. On a 48dp
        // button that leaves a 26dp bar.
        LayerDrawable layers = new LayerDrawable(new Drawable[] {
                surface, shape(GOLD, Color.TRANSPARENT, 0, 1)});
        layers.setPaddingMode(LayerDrawable.PADDING_MODE_STACK);
        layers.setLayerWidth(1, dp(3));
        layers.setLayerGravity(1, Gravity.START | Gravity.FILL_VERTICAL);
        layers.setLayerInset(1, dp(5), dp(11), 0, dp(11));
        return layers;
    }

    Field field(String label, String hint, String unit, boolean integer) {
        return new Field(label, hint, unit, integer);
    }

    FrameLayout centered(WidthColumn content) {
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        container.addView(content, params);
        return container;
    }

    final class Field extends LinearLayout {
        final EditText input;
        final LinearLayout box;
        final TextView error;
        private String unit;

        Field(String label, String hint, String unit, boolean integer) {
            super(context);
            setOrientation(VERTICAL);
            this.unit = unit;

            TextView title = text(label, 15, TEXT, false);
            addView(title, new LayoutParams(MATCH, WRAP));
            box = row();
            box.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams rowParams = new LayoutParams(MATCH, WRAP);
            rowParams.topMargin = dp(7);
            addView(box, rowParams);

            input = new EditText(context);
            // setLabelFor needs a real view id, so one is generated before the title is linked to
            // the input.
            input.setId(View.generateViewId());
            title.setLabelFor(input.getId());
            input.setSingleLine(true);
            input.setTextColor(TEXT);
            input.setHintTextColor(MUTED);
            input.setTextSize(16);
            input.setHint(hint);
            // Integer fields get the plain number keyboard, and other fields also allow a decimal
            // point.
            int numberFlags = integer ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL;
            input.setInputType(InputType.TYPE_CLASS_NUMBER | numberFlags);
            input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // The input has no background of its own. The surrounding box carries the border, so
            // the unit label sits inside the same outline.
            input.setBackground(null);
            input.setPadding(dp(11), dp(10), dp(4), dp(10));
            input.setMinHeight(dp(48));
            input.setSelectAllOnFocus(false);
            box.addView(input, new LinearLayout.LayoutParams(0, WRAP, 1f));

            // The unit must not be null. An empty unit skips the unit label and makes the input's
            // end padding match its start padding of 11dp.
            if (!this.unit.isEmpty()) {
                TextView unitView = text(this.unit, 13, MUTED, false);
                unitView.setPadding(dp(5), 0, dp(11), 0);
                unitView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // The unit view is hidden from accessibility, so the unit is spoken through the
                // title's description instead.
                title.setContentDescription(label + "，单位 " + this.unit);
                box.addView(unitView, new LinearLayout.LayoutParams(WRAP, WRAP));
            } else {
                input.setPadding(dp(11), dp(10), dp(11), dp(10));
            }

            error = text("", 13, ERROR, false);
            error.setVisibility(GONE);
            // A polite live region makes screen readers announce a new error message without
            // interrupting.
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LayoutParams errorParams = new LayoutParams(MATCH, WRAP);
            errorParams.topMargin = dp(5);
            addView(error, errorParams);

            input.setOnFocusChangeListener((view, focused) -> border());
            border();
        }

        /**
         * A null message hides the error line. An empty string still shows the line, blank, with
         * the error border.
         */
        void setError(String message) {
            error.setText(message);
            error.setVisibility(message == null ? GONE : VISIBLE);
            border();
        }

        /**
         * Focus wins over an error: a focused box has a 2dp gold border. An unfocused box has a
         * 1dp border, red if the error line is visible and BORDER otherwise.
         */
        private void border() {
            int stroke = error.getVisibility() == VISIBLE ? ERROR : BORDER;
            if (input.hasFocus()) {
                stroke = GOLD;
            }
            box.setBackground(shape(DARK_INPUT, stroke, input.hasFocus() ? 2 : 1, 8));
        }
    }

    final class WidthColumn extends LinearLayout {
        WidthColumn() {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the width at 1160dp and always measures children with an exact width. The side
            // padding is 24dp once that width reaches 680dp and 16dp below it. For example, at
            // density 2 and 1080px available, the width stays 1080, which is under 1360, so the
            // padding is 32px.
            int maxWidth = dp(1160);
            int available = MeasureSpec.getSize(widthMeasureSpec);
            int width = Math.min(available, maxWidth);
            int horizontal = dp(width >= dp(680) ? 24 : 16);
            // Padding is set only when it differs, so a measure pass does not reset the padding
            // when nothing changed.
            if (getPaddingLeft() != horizontal) {
                setPadding(horizontal, 0, horizontal, 0);
            }
            int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            super.onMeasure(exactWidth, heightMeasureSpec);
        }
    }

    final class LampGlyph extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        LampGlyph() {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setBackground(shape(SELECTED, GOLD, 1, 9));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Drawing uses a 40-unit box centred on the view and scaled by the shorter side. An
            // 80×60 view gives a scale of 1.5, and the 1.45 stroke width scales with it.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            float scale = Math.min(getWidth(), getHeight()) / 40f;
            canvas.scale(scale, scale);
            paint.setColor(GOLD);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.45f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            path.reset();
            // The closed trapezoid is the shade, the line up from its top is the cord, and the
            // three short lines below are rays.
            path.moveTo(-9, 1);
            path.lineTo(-5, -6);
            path.lineTo(5, -6);
            path.lineTo(9, 1);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(0, -6, 0, -11, paint);
            canvas.drawLine(-4, 5, -6, 9, paint);
            canvas.drawLine(0, 5, 0, 10, paint);
            canvas.drawLine(4, 5, 6, 9, paint);
            canvas.restore();
        }
    }

    final class Pair extends LinearLayout {
        private boolean wide;
        private boolean initialized;

        Pair(View left, View right) {
            super(context);
            setBaselineAligned(false);
            setGravity(Gravity.TOP);
            addView(left);
            addView(right);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float fontScale = context.getResources().getConfiguration().fontScale;
            // The wide side-by-side layout needs at least 632dp of width and a font scale below
            // 1.25. Otherwise the two views stack.
            boolean nextWide = MeasureSpec.getSize(widthMeasureSpec) >= dp(632) && fontScale < 1.25f;
            // Layout params are replaced only on the first pass or when the mode flips, because
            // setLayoutParams requests another layout. The constructor adds exactly two children,
            // which getChildAt(0) and getChildAt(1) depend on.
            if (!initialized || wide != nextWide) {
                initialized = true;
                wide = nextWide;
                setOrientation(wide ? HORIZONTAL : VERTICAL);

                // When wide, both views start at zero width and split the space 1.07 to 1. For
                // example, 960px left after the margin gives about 496px to the left view and
                // 464px to the right.
                LayoutParams left = new LayoutParams(wide ? 0 : MATCH,
                        WRAP, wide ? 1.07f : 0f);
                LayoutParams right = new LayoutParams(wide ? 0 : MATCH,
                        WRAP, wide ? 1f : 0f);
                if (wide) {
                    right.setMarginStart(dp(20));
                } else {
                    right.topMargin = dp(18);
                }
                getChildAt(0).setLayoutParams(left);
                getChildAt(1).setLayoutParams(right);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
