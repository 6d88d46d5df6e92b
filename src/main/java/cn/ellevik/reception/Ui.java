/*
 * Builds every screen's look from static helpers: the palette constants and dp() feed the text,
 * shape and container factories, which in turn make up the tiles, pills, grouped-row cards and the
 * bottom Sheet. The custom views (Halo, Ring, Dots, Bar) draw themselves from a few fields and
 * each drives its own ValueAnimator. SwipeRow and Snack add touch handling and timing on top of
 * the same helpers. The only static mutable state is the cached serif typeface and SwipeRow's weak
 * reference to the row left open. Sheet is built by chained calls, and all content must be added
 * before show(), which appends the button column last.
 */
package cn.ellevik.reception;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The visual language of the app: palette, type, shapes, and the small
 * custom views every screen is built from. Colour is reserved for
 * meaning (score, call outcome); everything else is typography and
 * spacing.
 */
final class Ui {

    /* --- palette ------------------------------------------------------ */
    static final int PAPER = 0xFFF8F5F0;        /* canvas - warm ivory    */
    static final int CARD = 0xFFFFFDFA;         /* raised surface         */
    /**
     * CARD_EDGE and LINE carry a low alpha byte, so they tint whatever lies beneath them;
     * CARD_EDGE is also the ripple colour in pressable and the colour of the unfilled slots in
     * Dots.
     */
    static final int CARD_EDGE = 0x146A543E;    /* whisper of a border    */
    static final int LINE = 0x172B2520;         /* hairlines / dividers   */

    static final int INK = 0xFF2B2520;          /* warm near-black text   */
    static final int MUTED = 0xFF7D7166;        /* warm grey secondary    */
    static final int FAINT = 0xFFB9AEA3;        /* timestamps, hints      */

    /**
     * soft() maps both ACCENT and ACCENT_DEEP to ACCENT_SOFT and pairs each other strong colour
     * with its *_SOFT partner, so a new strong colour needs its own branch there or it gets the
     * neutral fallback tint.
     */
    static final int ACCENT = 0xFF6A543E;
    static final int ACCENT_DEEP = 0xFF4A3A2C;  /* pressed / identity accent */
    static final int ACCENT_SOFT = 0xFFF2ECE4;  /* warm paper tint        */

    static final int GOLD = 0xFFC8A170;
    static final int GOLD_SOFT = 0xFFF7EEE0;

    /**
     * GREEN, AMBER and RED are the only colours that scoreColor, outcomeColor and Dots pick from,
     * so changing them recolours every score and outcome at once.
     */
    static final int GREEN = 0xFF3E7D5A;
    static final int GREEN_SOFT = 0xFFE4F0E7;

    static final int RED = 0xFFB84A33;
    static final int RED_SOFT = 0xFFF8E6E0;
    static final int AMBER = 0xFFB7792B;
    static final int AMBER_SOFT = 0xFFF7EBD9;

    /* The one motion curve: a gentle ease-out, not a springy bounce. */
    static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);
    /**
     * Created once when the class loads and shared by every bold() view.
     */
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /* Serif face loaded lazily from assets; falls back to the system serif. */
    private static Typeface serif;

    /**
     * Never instantiated; every member is static or a nested type.
     */
    private Ui() {
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest pixel. At density 0.75 a 0.6 dp
     * hairline is 0.45 px and rounds to 0, which is why the stroke and hairline callers wrap the
     * result in Math.max(1, ...).
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /* --- canvas ------------------------------------------------------ */

    /** The serif display face - titles and the score ring. */
    static Typeface serif(Context c) {
        // The face is created on the first call and reused by every title and Ring; a failed load
        // stores Typeface.SERIF in the same field, so the asset is attempted only once while the
        // class stays loaded.
        if (serif == null) {
            try {
                // createFromAsset throws a RuntimeException when the asset cannot be read, which
                // the catch below turns into the system serif.
                serif = Typeface.createFromAsset(c.getAssets(), "fonts/journal-serif-medium.otf");
            } catch (RuntimeException e) {
                serif = Typeface.SERIF;
            }
        }
        return serif;
    }

    /** Warm paper with three soft pools of light - still, never busy. */
    static void backdrop(Activity a) {
        Window w = a.getWindow();
        // The window background is the only layer painted behind content, so a screen shows the
        // backdrop only where its own views are transparent.
        w.setBackgroundDrawable(new Backdrop());
        /* A translucent paper-coloured status bar and a transparent
           navigation bar. */
        w.setStatusBarColor(0xF2FBF8F3);
        // The status bar colour has a high but not full alpha byte, so a little of the backdrop
        // still shows through; the navigation bar is fully transparent.
        w.setNavigationBarColor(Color.TRANSPARENT);
    }

    /** Lay the content out edge to edge behind the system bars, with dark
        bar icons. */
    static void immersive(Activity a) {
        // The LAYOUT flags let content draw underneath both system bars, so a screen using this
        // has to pad its own content clear of them; the two LIGHT flags switch the bar icons to
        // dark for the pale background.
        a.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * A full-window drawable: a vertical two-stop gradient, then three radial pools of colour that
     * each fade to transparent at their radius.
     */
    static final class Backdrop extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas c) {
            // A new shader is built on every draw from the current bounds, so the gradient follows
            // window resizes without any cached state.
            float w = getBounds().width(), h = getBounds().height();
            p.setShader(new LinearGradient(0, 0, 0, h,
                    0xFFFBF8F3, 0xFFF1ECE5, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            // Centres and radii are fractions of the bounds; on a 1080x2000 window the first pool
            // is centred at (1026, 40) with a radius of 918 px.
            blob(c, w * .95f, h * .02f, w * .85f, 0x40EBD2AC);  /* top right   */
            blob(c, 0, h * .45f, w * .7f, 0x26E6CFAF);          /* mid left    */
            blob(c, w * .9f, h * .95f, w * .75f, 0x1FD2BFA6);   /* low right   */
        }

        /**
         * rgb & 0x00FFFFFF keeps the colour but clears its alpha byte, so each pool fades from its
         * tint to fully transparent at radius r, and CLAMP keeps everything beyond r transparent.
         */
        private void blob(Canvas c, float cx, float cy, float r, int rgb) {
            p.setShader(new RadialGradient(cx, cy, r,
                    rgb, rgb & 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, p);
        }

        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        /**
         * The alpha and colour filter calls are ignored, and OPAQUE is reported because the base
         * gradient's two stops are fully opaque and fill the bounds.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    /* --- text -------------------------------------------------------- */

    static TextView text(Context c, CharSequence s, float sp, int color) {
        // The base factory that title, bold, label and the Sheet text helpers all start from. The
        // size is in sp, so it follows the user's font scale.
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // title and Sheet.message replace this 1.32 multiplier after calling text(), so they must
        // keep setting theirs after this factory runs.
        t.setLineSpacing(0, 1.32f);
        t.setIncludeFontPadding(true);
        return t;
    }

    static TextView title(Context c, CharSequence s, float sp) {
        /* The serif display face in ink, for screen titles. */
        TextView t = text(c, s, sp, INK);
        // The first call loads the asset font; later titles reuse the cached face.
        t.setTypeface(serif(c));
        t.setLineSpacing(0, 1.15f);
        t.setLetterSpacing(0.01f);
        return t;
    }

    static TextView bold(Context c, CharSequence s, float sp, int color) {
        TextView t = text(c, s, sp, color);
        t.setTypeface(MEDIUM);
        return t;
    }

    /* --- small section label ------------------------------------------ */

    static TextView label(Context c, String s) {
        // Twelve sp medium weight in MUTED, with wide letter spacing; the 6 dp left padding lines
        // the label up with the rounded corner of the card below it.
        TextView t = bold(c, s, 12f, MUTED);
        t.setLetterSpacing(0.06f);
        t.setPadding(dp(c, 6), 0, 0, 0);
        return t;
    }

    /* --- shapes ------------------------------------------------------ */

    static GradientDrawable round(int color, float radiusPx) {
        // The radius is in pixels here, unlike outline and glass, which take dp and convert it
        // themselves.
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    static GradientDrawable outline(Context c, int fill, int edge, float radiusDp) {
        GradientDrawable d = round(fill, dp(c, radiusDp));
        // The stroke is at least 1 px, so the edge never disappears on low-density screens where
        // 0.8 dp would round to 0.
        d.setStroke(Math.max(1, dp(c, 0.8f)), edge);
        return d;
    }

    /** The card surface: warm fill with a faint edge. */
    static GradientDrawable glass(Context c, float radiusDp) {
        return outline(c, CARD, CARD_EDGE, radiusDp);
    }

    /* --- containers -------------------------------------------------- */

    static LinearLayout card(Context c) {
        // A vertical card with a 22 dp radius and 20 dp padding on every side; Group overrides the
        // padding to fit its own rows.
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(glass(c, 22f));
        shadow(l, 2);   /* a single soft shadow */
        int p = dp(c, 20);
        l.setPadding(p, p, p, p);
        return l;
    }

    /** Raised-surface lift - a soft shadow, tinted warm where supported. */
    static void shadow(View v, float dp) {
        // The elevation is given in dp. The warm shadow colours need API 28, and older devices
        // draw the default shadow at the same elevation.
        v.setElevation(dp(v.getContext(), dp));
        if (Build.VERSION.SDK_INT >= 28) {
            v.setOutlineAmbientShadowColor(0x334A3A2C);
            v.setOutlineSpotShadowColor(0x404A3A2C);
        }
    }

    /** Give a surface the same soft press response as a button - a touch
        ripple over its current background. */
    static void pressable(View v, float radiusDp) {
        // The view's current background becomes the ripple's content, so this must run after the
        // surface's own background is set; with no background the ripple has nothing under it. The
        // opaque mask only gives the ripple its rounded clip.
        Drawable content = v.getBackground();
        GradientDrawable mask = round(0xFFFFFFFF, dp(v.getContext(), radiusDp));
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(CARD_EDGE), content, mask));
        v.setClickable(true);
    }

    static LinearLayout.LayoutParams wide(Context c, int topDp) {
        // A full-width child with a top margin given in dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(c, topDp);
        return lp;
    }

    static LinearLayout.LayoutParams wrap(Context c, int topDp) {
        // The same as wide, but it wraps its content on both axes.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = dp(c, topDp);
        return lp;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** A fixed-width blank spacer. */
    static View gap(Context c, int dpWidth) {
        View v = new View(c);
        // The width is fixed and the height is 1 px, so in a horizontal row this adds space
        // without affecting the row's height.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dpWidth), 1));
        return v;
    }

    static View flex(Context c) {
        View v = new View(c);
        // Zero width with weight 1 takes all the leftover width in a horizontal row, pushing every
        // later child to the end edge, as kv does with its value.
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        return v;
    }

    static View divider(Context c) {
        return divider(c, 0);
    }

    /** An inset trailing divider - starts under a row's text, not at its
        icon (grouped-row style). */
    static View divider(Context c, int leftDp) {
        // An inset divider (leftDp > 0) has no vertical margins because the grouped rows carry
        // their own padding. divider(c) gives 14 dp above, 2 dp below and no inset, while
        // divider(c, 46) gives 0, 0 and 46 dp.
        View v = new View(c);
        v.setBackgroundColor(LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                MATCH_PARENT, Math.max(1, dp(c, 0.6f)));
        lp.topMargin = dp(c, leftDp > 0 ? 0 : 14);
        lp.bottomMargin = dp(c, leftDp > 0 ? 0 : 2);
        lp.leftMargin = dp(c, leftDp);
        v.setLayoutParams(lp);
        return v;
    }

    /** A hairline rule for between label and value. */
    static View hairline(Context c) {
        // The same line colour and thickness as divider, with no margins or inset, so it runs the
        // full width between kv rows.
        View v = new View(c);
        v.setBackgroundColor(LINE);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(c, 0.6f))));
        return v;
    }

    /* --- icons & tiles ------------------------------------------------ */

    static ImageView icon(Context c, int res, int color, int sizeDp) {
        // The tint replaces the drawable's own colours, so a single mono glyph resource can be
        // drawn in any palette colour.
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setImageTintList(ColorStateList.valueOf(color));
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** A glyph centered on a soft circle - the everyday "app icon". */
    static FrameLayout badgeIcon(Context c, int res, int color, int soft, int sizeDp) {
        FrameLayout f = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(soft);
        f.setBackground(bg);
        // The glyph takes 48% of the badge, rounded to whole dp: a 32 dp badge holds a 15 dp
        // glyph, 38 holds 18, and 42 holds 20.
        int glyph = Math.round(sizeDp * 0.48f);
        f.addView(icon(c, res, color, glyph),
                new FrameLayout.LayoutParams(dp(c, glyph), dp(c, glyph), Gravity.CENTER));
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return f;
    }

    /** A soft rounded tile holding a mono glyph. */
    static FrameLayout tile(Context c, int res, int color, int bgColor) {
        FrameLayout f = new FrameLayout(c);
        // A fixed 34 dp tile with a 10 dp corner and an 18 dp glyph; Group's divider inset of 46
        // dp equals this 34 plus the 12 dp gap after it.
        f.setBackground(round(bgColor, dp(c, 10)));
        f.addView(icon(c, res, color, 18),
                new FrameLayout.LayoutParams(dp(c, 18), dp(c, 18), Gravity.CENTER));
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 34), dp(c, 34)));
        return f;
    }

    /** A round raised icon button. */
    static FrameLayout iconButton(Context c, int res, View.OnClickListener go) {
        // badgeIcon always sets an oval GradientDrawable as the background, so the cast below
        // holds. The stroke is added before pressable so the ripple wraps the finished stroked
        // circle, and the 21 dp mask radius is half of the 42 dp size, which keeps the ripple
        // circular.
        FrameLayout f = badgeIcon(c, res, ACCENT_DEEP, CARD, 42);
        ((GradientDrawable) f.getBackground()).setStroke(
                Math.max(1, dp(c, 0.8f)), CARD_EDGE);
        shadow(f, 1);
        pressable(f, 21);
        f.setOnClickListener(go);
        return f;
    }

    /* --- buttons & chips --------------------------------------------- */

    static TextView pill(Context c, String s, int fg, int bg) {
        // The 100 dp radius is far more than half the pill's height, so GradientDrawable clamps it
        // and the ends are fully round at any text size.
        TextView t = bold(c, s, 15f, fg);
        t.setGravity(Gravity.CENTER);
        int p = dp(c, 10);
        t.setPadding(dp(c, 20), p, dp(c, 20), p);
        t.setBackground(round(bg, dp(c, 100)));
        pressable(t, 100);
        return t;
    }

    /** A compact pill - in-card actions, toolbar controls. */
    static TextView smallPill(Context c, String s, int fg, int bg) {
        // This reuses pill's background and ripple and only shrinks the text and padding;
        // setTextSize without a unit is taken as sp.
        TextView t = pill(c, s, fg, bg);
        t.setTextSize(13f);
        t.setPadding(dp(c, 14), dp(c, 7), dp(c, 14), dp(c, 7));
        return t;
    }

    static TextView chip(Context c, String s, int fg, int bg) {
        // The same rounded fill as a pill, but with no ripple or click handling, so it is
        // display-only.
        TextView t = bold(c, s, 12f, fg);
        int p = dp(c, 3);
        t.setPadding(dp(c, 10), p, dp(c, 10), p);
        t.setBackground(round(bg, dp(c, 100)));
        return t;
    }

    /** A quiet metadata chip - icon + tabular-figure value, for dense card lines. */
    static LinearLayout iconChip(Context c, int res, String s, int fg, int bg) {
        LinearLayout l = row(c);
        l.setBackground(round(bg, dp(c, 100)));
        l.setPadding(dp(c, 9), dp(c, 5), dp(c, 11), dp(c, 5));
        l.addView(icon(c, res, fg, 14));
        l.addView(gap(c, 5));
        TextView t = bold(c, s, 12f, fg);
        // Tabular figures give every digit the same width, so values in stacked chips or rows line
        // up and don't shift width as they change.
        t.setFontFeatureSettings("tnum");
        l.addView(t);
        return l;
    }

    static LinearLayout heading(Context c, int res, int color,
                                String title, String sub) {
        /* A badge icon beside a serif title and an optional subtitle. */
        LinearLayout head = row(c);
        // soft(color) picks the badge fill. The column gets weight 1 so long titles wrap instead
        // of pushing past the row.
        head.addView(badgeIcon(c, res, color, soft(color), 32));
        head.addView(gap(c, 12));
        LinearLayout heads = column(c);
        heads.addView(title(c, title, 18f));
        // Only null skips the subtitle here, whereas option and Group.row also skip an empty
        // string.
        if (sub != null) heads.addView(text(c, sub, 12f, MUTED));
        head.addView(heads, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        return head;
    }

    static Switch toggle(Context c, boolean on, CompoundButton.OnCheckedChangeListener ch) {
        Switch s = new Switch(c);
        s.setChecked(on);
        // The thumb is white in both states, so only the track shows whether the switch is on:
        // ACCENT when checked and a neutral colour otherwise.
        s.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xFFFFFFFF, 0xFFFFFFFF}));
        s.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{ACCENT, 0xFFD8D0C6}));
        // SRC makes the tint replace the track's own colour rather than blend with it, so the two
        // state colours show exactly.
        s.setTrackTintMode(PorterDuff.Mode.SRC);
        // The listener is attached after setChecked, so setting the initial state does not fire a
        // change callback.
        s.setOnCheckedChangeListener(ch);
        return s;
    }

    /* --- press feedback ---------------------------------------------- */

    static void tappable(View v, Runnable r) {
        // Any existing background is replaced with a transparent 12 dp rounded shape, which gives
        // pressable a content layer to wrap and the ripple a matching corner.
        v.setBackground(round(0x00FFFFFF, dp(v.getContext(), 12)));
        pressable(v, 12);
        v.setOnClickListener(x -> r.run());
    }

    /* --- bottom sheets ------------------------------------------------ */

    /** A bottom sheet dialog: a white card anchored to the bottom over a
        dimmed scrim, with option rows and action buttons. */
    static Sheet sheet(Activity a) {
        return new Sheet(a);
    }

    /** A rounded scroll box whose height is capped at maxHeightDp. */
    static ScrollView scrollBox(Context c, View view, int maxHeightDp) {
        // onMeasure always passes an AT_MOST spec built from maxHeightDp, whatever height the
        // parent offers, so short content shrinks the box and taller content scrolls; with 240 dp
        // at density 3 the box is never taller than 720 px.
        ScrollView box = new ScrollView(c) {
            @Override
            protected void onMeasure(int w, int h) {
                super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(
                        Ui.dp(c, maxHeightDp), View.MeasureSpec.AT_MOST));
            }
        };
        box.setBackground(round(0xFFF6F2EC, dp(c, 16)));
        box.addView(view);
        return box;
    }

    /**
     * Content views go into box in call order beneath the grip, while action buttons collect in
     * btns and are appended only in show(), so buttons always sit below every option and message.
     */
    static final class Sheet {
        private final Activity a;
        private final Dialog d;
        private final LinearLayout box;
        private final LinearLayout btns;
        private Runnable onClose;
        /**
         * Set by the first close and never cleared, so a Sheet closes only once and a new one is
         * needed to show again.
         */
        private boolean closing;

        Sheet(Activity act) {
            a = act;
            d = new Dialog(act);
            // The title feature has to be requested before setContentView, or the Dialog rejects
            // it.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout root = new FrameLayout(act);
            // The root's side and bottom padding lets the rounded card float clear of the screen
            // edges instead of touching them.
            root.setPadding(dp(act, 10), 0, dp(act, 10), dp(act, 12));
            box = column(act);
            box.setBackground(round(0xFFFFFFFF, dp(act, 28)));
            box.setPadding(dp(act, 22), dp(act, 10), dp(act, 22), dp(act, 18));
            shadow(box, 12);
            /* grab handle */
            View grip = new View(act);
            grip.setBackground(round(0x262B2520, dp(act, 3)));
            LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(
                    dp(act, 36), dp(act, 4));
            gl.gravity = Gravity.CENTER_HORIZONTAL;
            gl.bottomMargin = dp(act, 12);
            box.addView(grip, gl);
            btns = column(act);
            // BOTTOM gravity keeps the card at the bottom of the root however tall its content
            // grows.
            root.addView(box,
                    new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            d.setContentView(root);
            Window w = d.getWindow();
            if (w != null) {
                // A transparent window background lets only the rounded card and the dimmed scrim
                // show. The window is full-width and wraps the card's height.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setLayout(MATCH_PARENT, WRAP_CONTENT);
                w.setGravity(Gravity.BOTTOM);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0.32f);
                // Disabling the window animations stops the system motion from playing over the
                // translation that show() and close() run on box.
                w.setWindowAnimations(0);   /* we own the motion */
            }
            // A cancel, such as a Back press, dismisses the dialog without close()'s slide-out,
            // but onClose still runs, so callers see the same follow-up either way.
            d.setOnCancelListener(i -> {
                if (onClose != null) onClose.run();
            });
        }

        Sheet title(String s) {
            // The title is added in call order, so calling it after option() places the title
            // below those rows.
            box.addView(Ui.title(a, s, 21f), Ui.wide(a, 4));
            return this;
        }

        Sheet message(CharSequence s) {
            TextView t = text(a, s, 14f, MUTED);
            t.setLineSpacing(0, 1.45f);
            box.addView(t, Ui.wide(a, 8));
            return this;
        }

        Sheet view(View v, LinearLayout.LayoutParams lp) {
            box.addView(v, lp);
            return this;
        }

        /** An option row - badge icon, title and optional detail. */
        Sheet option(int res, int color, String title, String detail, Runnable go) {
            // Each row closes the sheet before its action runs. A RED badge colour also turns the
            // title red, marking a destructive choice.
            LinearLayout c = row(a);
            c.setPadding(dp(a, 6), dp(a, 12), dp(a, 6), dp(a, 12));
            c.addView(Ui.badgeIcon(a, res, color, soft(color), 38));
            c.addView(gap(a, 14));
            LinearLayout texts = column(a);
            texts.addView(bold(a, title, 16f, color == RED ? RED : INK));
            if (detail != null && !detail.isEmpty())
                texts.addView(text(a, detail, 12.5f, MUTED));
            c.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            Ui.tappable(c, () -> close(go));
            // box already holds the grip as its first child, so only the second and later content
            // items get the 2 dp top margin.
            box.addView(c, Ui.wide(a, box.getChildCount() > 1 ? 2 : 0));
            return this;
        }

        Sheet action(String label, Kind kind, Runnable go) {
            // PRIMARY gives white on ACCENT and DANGER gives RED on RED_SOFT; any other Kind,
            // including null, falls through to INK on ACCENT_SOFT.
            int fg = kind == Kind.PRIMARY ? 0xFFFFFFFF
                    : kind == Kind.DANGER ? RED : INK;
            int bg = kind == Kind.PRIMARY ? ACCENT
                    : kind == Kind.DANGER ? RED_SOFT : ACCENT_SOFT;
            TextView b = bold(a, label, 16f, fg);
            b.setGravity(Gravity.CENTER);
            b.setBackground(round(bg, dp(a, 16)));
            pressable(b, 16);
            // The button's action runs only after the slide-out and dismiss; passing a non-null go
            // means onClose does not run for that tap.
            b.setOnClickListener(x -> close(go));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    MATCH_PARENT, dp(a, 52));
            // The first button sits flush under the 22 dp gap that show() adds, and each later one
            // is 10 dp below the previous.
            lp.topMargin = dp(a, btns.getChildCount() == 0 ? 0 : 10);
            btns.addView(b, lp);
            return this;
        }

        Sheet onClose(Runnable r) {
            onClose = r;
            return this;
        }

        Sheet show() {
            // The buttons are attached here, at the last moment, so they come after everything
            // added by earlier chained calls.
            if (btns.getChildCount() > 0)
                box.addView(btns, Ui.wide(a, 22));
            // A finishing activity can no longer host a dialog window, so the sheet silently stays
            // hidden and the chain still returns this.
            if (a.isFinishing()) return this;
            d.show();
            // The card starts 320 dp lower at 60% opacity and eases up over 320 ms. Setting this
            // right after show() works because the dialog's first frame has not been drawn yet.
            box.setTranslationY(dp(a, 320));
            box.setAlpha(0.6f);
            box.animate().translationY(0).alpha(1f).setDuration(320)
                    .setInterpolator(EASE).start();
            return this;
        }

        /** Animate out, then run the follow-up (choice sheets chain). */
        void close(Runnable next) {
            // Further taps during the 200 ms slide-out are ignored, so an action can't run twice.
            if (closing) return;
            closing = true;
            // The card slides down by its full height plus 24 dp, which is more than the root's 12
            // dp bottom padding, so it leaves the screen completely before the dismiss.
            box.animate().translationY(box.getHeight() + dp(a, 24)).alpha(0.8f)
                    .setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator an) {
                            // A failed dismiss, for example when the window is already gone, is
                            // swallowed so that the follow-up below still runs.
                            try {
                                d.dismiss();
                            } catch (RuntimeException ignored) {
                            }
                            // A follow-up from an option or action takes the place of onClose, and
                            // onClose runs only when the close has no follow-up of its own.
                            if (next != null) {
                                next.run();
                            } else if (onClose != null) {
                                onClose.run();
                            }
                        }
                    }).start();
        }

        /**
         * Closes with no follow-up, so the animated exit ends by running onClose if it is set.
         */
        void dismiss() {
            close(null);
        }
    }

    /**
     * Chooses a Sheet action's colours: PRIMARY is filled accent, DANGER is red, and PLAIN is ink
     * on the soft accent.
     */
    enum Kind {PRIMARY, DANGER, PLAIN}

    /* --- grouped rows -------------------------------------------------
       A card of icon-led rows separated by inset dividers. */
    static final class Group {
        private final Context c;
        /**
         * The card is exposed so the caller can add it to a layout; rows and kv lines are added
         * straight into it.
         */
        final LinearLayout card;

        Group(Context context) {
            c = context;
            card = Ui.card(context);
            // The vertical padding is only 4 dp because every row carries its own 12 to 13 dp
            // padding.
            card.setPadding(dp(context, 16), dp(context, 4),
                    dp(context, 16), dp(context, 4));
        }

        /** A tile-led row; returns the row for trailing content. */
        LinearLayout row(int res, int color, String title, String sub) {
            // A divider goes before every child except the first, inset 46 dp so that it starts
            // under the text rather than the 34 dp tile plus its 12 dp gap. kv lines and hairlines
            // count as children too.
            if (card.getChildCount() > 0) card.addView(Ui.divider(c, 46));
            LinearLayout r = Ui.row(c);
            r.setMinimumHeight(dp(c, 60));
            r.setPadding(0, dp(c, 12), 0, dp(c, 12));
            r.addView(Ui.tile(c, res, color, soft(color)));
            r.addView(Ui.gap(c, 12));
            LinearLayout texts = Ui.column(c);
            texts.addView(Ui.bold(c, title, 15f, INK));
            if (sub != null && !sub.isEmpty())
                texts.addView(Ui.text(c, sub, 12.5f, MUTED),
                        Ui.wide(c, 2));
            // Weight 1 lets the text column take the remaining width and wrap, which leaves room
            // for trailing content.
            r.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            // The trailing 10 dp gap keeps whatever the caller appends to the returned row away
            // from the text.
            r.addView(Ui.gap(c, 10));
            card.addView(r);
            return r;
        }

        /** A tappable row with a trailing chevron. */
        LinearLayout link(int res, int color, String title, String sub,
                          Runnable go) {
            // The chevron is appended after row()'s trailing gap. tappable then replaces the row's
            // background, so the whole row shows the ripple.
            LinearLayout r = row(res, color, title, sub);
            r.addView(Ui.icon(c, R.drawable.ic_chevron, FAINT, 18));
            Ui.tappable(r, go);
            return r;
        }

        /** A key-value row separated by a hairline. */
        void kv(String key, String value) {
            // kv lines are split by full-width hairlines rather than the inset divider, since they
            // have no tile to line up under.
            if (card.getChildCount() > 0) card.addView(Ui.hairline(c));
            LinearLayout r = Ui.row(c);
            r.setPadding(0, dp(c, 13), 0, dp(c, 13));
            r.addView(Ui.text(c, key, 14f, MUTED));
            // The flex spacer pushes the value to the end edge, and END gravity keeps a wrapped
            // value aligned right.
            r.addView(Ui.flex(c));
            TextView v = Ui.text(c, value, 14f, INK);
            v.setFontFeatureSettings("tnum");
            v.setGravity(Gravity.END);
            r.addView(v);
            card.addView(r);
        }
    }

    /* --- soft tints ----------------------------------------------------
       The soft background paired with each strong colour: icon badges,
       tiles, option rows. */
    static int soft(int color) {
        // Matches exact int values, so only these palette constants map to a soft partner; any
        // other colour, including a tinted variant, gets the neutral fallback.
        if (color == GREEN) return GREEN_SOFT;
        if (color == AMBER) return AMBER_SOFT;
        if (color == RED) return RED_SOFT;
        if (color == GOLD) return GOLD_SOFT;
        if (color == ACCENT || color == ACCENT_DEEP) return ACCENT_SOFT;
        return 0xFFF0ECE7;
    }

    /* --- custom views ------------------------------------------------- */

    /** A pulsing halo: a quiet ring at rest, two soft rings blooming
        outward while running. */
    static final class Halo extends View {
        /**
         * a is null while the halo is at rest, and v is the current phase of the repeating 0 to 1
         * cycle.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator a;
        private float v;
        private int color = ACCENT;

        Halo(Context c) {
            super(c);
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Repeated calls are harmless: turning on while running, or off while stopped, only
         * updates the colour, and the invalidate at the end redraws with it.
         */
        void run(boolean on, int accentColor) {
            color = accentColor;
            if (on && a == null) {
                a = ValueAnimator.ofFloat(0f, 1f);
                a.setDuration(2000);
                a.setRepeatCount(ValueAnimator.INFINITE);
                a.addUpdateListener(an -> {
                    v = (float) an.getAnimatedValue();
                    invalidate();
                });
                a.start();
            } else if (!on && a != null) {
                a.cancel();
                a = null;
                v = 0f;
            }
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling on detach stops the update listener from invalidating a view that is off
            // screen; the next run(true) starts it again.
            if (a != null) a.cancel();
            a = null;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // On a 200x200 view, cx and cy are 100 and r is 64, so the blooms travel outward from
            // a radius of 64 to the edge at 100.
            float r = Math.min(cx, cy) * 0.64f;  /* travel between bubble and rim */
            // alpha() replaces the colour's alpha byte. At rest a faint ring 12 dp beyond r is
            // drawn; while running its alpha is 0, so only the blooms show.
            p.setColor(alpha(color, a == null ? 0.07f : 0f));     /* a quiet calm ring */
            c.drawCircle(cx, cy, r + dp(getContext(), 12), p);
            if (a == null) return;
            for (int i = 0; i < 2; i++) {       /* a gentle double bloom */
                // The two rings run half a cycle apart. With v = 0.7 on the 200 px view, one ring
                // is at t = 0.7 (radius 89.2, alpha 0.072) and the other at t = 0.2 (radius 71.2,
                // alpha 0.192), so each fades as it grows.
                float t = (v + i * 0.5f) % 1f;
                p.setColor(alpha(color, (1f - t) * 0.24f));
                c.drawCircle(cx, cy, r + (Math.min(cx, cy) - r) * t, p);
            }
        }
    }

    /** The score ring: a thin drawn arc that fills in as the score
        lands, coloured by the score. */
    static final class Ring extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -1 means no score: the arc is skipped and the label shows a dash in FAINT.
         */
        private int score = -1;
        private float shown;
        /** The running count-up, cancelled when a new score comes. */
        private ValueAnimator an;

        Ring(Context c) {
            this(c, 5f);
        }

        Ring(Context c, float strokeDp) {
            super(c);
            // The track and arc share one stroke width; the arc gets round caps, so its ends are
            // rounded.
            float w = dp(c, strokeDp);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(w);
            track.setColor(0x126A543E);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(w);
            arc.setStrokeCap(Paint.Cap.ROUND);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(serif(c));
            label.setColor(INK);
        }

        /**
         * With animation, shown counts up from 0 to the score over one second and the label
         * follows; a negative score or animated = false sets shown directly with a single redraw.
         */
        void set(int score, boolean animated) {
            this.score = score;
            if (an != null) an.cancel();
            if (animated && score >= 0) {
                an = ValueAnimator.ofFloat(0, score);
                an.setDuration(1000);
                an.setInterpolator(EASE);
                an.addUpdateListener(x -> {
                    shown = (float) x.getAnimatedValue();
                    invalidate();
                });
                an.start();
            } else {
                shown = score;
                invalidate();
            }
        }

        void set(int score) {
            set(score, false);
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // Insetting by half the stroke plus 1 px keeps the stroke's outer half inside the view
            // bounds.
            float inset = track.getStrokeWidth() / 2f + 1f;
            RectF r = new RectF(inset, inset, w - inset, h - inset);
            c.drawArc(r, 0, 360, false, track);
            if (score >= 0) {
                arc.setColor(scoreColor(score));
                // The sweep starts at twelve o'clock (-90 degrees) and covers shown percent of a
                // circle, so a score of 75 sweeps 270 degrees clockwise.
                c.drawArc(r, -90, shown * 360f / 100f, false, arc);
            }
            // The text is 36% of the height. ascent is negative, so subtracting the mean of ascent
            // and descent from h / 2 centres the glyphs vertically.
            label.setTextSize(h * 0.36f);
            label.setColor(score >= 0 ? INK : FAINT);
            Paint.FontMetrics fm = label.getFontMetrics();
            // shown is rounded for display, so the label counts up through whole numbers during
            // the animation.
            c.drawText(score >= 0 ? String.valueOf(Math.round(shown)) : "—",
                    w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, label);
        }
    }

    /** A five-step dot meter; the filled dots take a colour from the
        count - red while low, amber at three, green from four. */
    static final class Dots extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The number of filled slots out of five; values at or below 0 fill none, and values from
         * 5 up fill all.
         */
        private final int rung;

        Dots(Context c, int rung) {
            super(c);
            this.rung = rung;
        }

        @Override
        protected void onMeasure(int w, int h) {
            // The fixed 86 dp width is five 14 dp dots plus four 4 dp gaps, so the last dot ends
            // exactly at the right edge.
            setMeasuredDimension(dp(getContext(), 86), dp(getContext(), 6));
        }

        @Override
        protected void onDraw(Canvas c) {
            float dot = dp(getContext(), 14), gap = dp(getContext(), 4),
                    h = getHeight();
            // Counts of 1 or 2 fill in RED, 3 in AMBER, and 4 or more in GREEN. FAINT is chosen
            // when rung is 0 or less, when no slot is filled anyway.
            int on = rung <= 0 ? FAINT : rung >= 4 ? GREEN
                    : rung == 3 ? AMBER : RED;
            for (int i = 0; i < 5; i++) {
                p.setColor(i < rung ? on : CARD_EDGE);
                float x = i * (dot + gap);
                // A corner radius of half the height gives each slot fully rounded ends.
                c.drawRoundRect(new RectF(x, 0, x + dot, h), h / 2f, h / 2f, p);
            }
        }
    }

    /** A determinate bar; set(-1) runs an indeterminate shimmer - no new
        spinners. Owns its animator and stops it on detach. */
    static final class Bar extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A negative value selects the sliding indeterminate segment, and phase is that segment's
         * position in its 1.4-second cycle.
         */
        private float value;
        private float phase;
        private ValueAnimator spin;

        Bar(Context c) {
            super(c);
        }

        /**
         * The shimmer animator is created only on the switch to a negative value and dropped on
         * the switch back, so repeated progress updates don't restart it.
         */
        void set(float fraction) {
            value = fraction;
            if (fraction < 0 && spin == null) {
                spin = ValueAnimator.ofFloat(0f, 1f);
                spin.setDuration(1400);
                spin.setRepeatCount(ValueAnimator.INFINITE);
                spin.addUpdateListener(an -> {
                    phase = (float) an.getAnimatedValue();
                    invalidate();
                });
                spin.start();
            } else if (fraction >= 0 && spin != null) {
                spin.cancel();
                spin = null;
            }
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (spin != null) spin.cancel();
            spin = null;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onMeasure(int w, int h) {
            // Takes whatever width the parent offers and a fixed 4 dp height.
            setMeasuredDimension(View.MeasureSpec.getSize(w), dp(getContext(), 4));
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            p.setColor(0x126A543E);     /* a faint track */
            c.drawRoundRect(new RectF(0, 0, w, h), h / 2f, h / 2f, p);
            p.setColor(ACCENT);
            if (value >= 0) {
                // Fractions above 1 are clamped, so the bar never draws past its track.
                c.drawRoundRect(new RectF(0, 0, w * Math.min(1f, value), h),
                        h / 2f, h / 2f, p);
            } else {    /* a segment sliding across the track */
                // The 30%-wide segment moves from -0.3w to w over each cycle. On a 1000 px bar
                // with phase 0.5, x is 350 and the segment spans 350 to 650.
                float seg = w * 0.3f, x = w * 1.3f * phase - seg;
                // Clamping to the track trims the segment as it enters and leaves, so it never
                // draws outside the bar.
                RectF r = new RectF(Math.max(0, x), 0, Math.min(w, x + seg), h);
                c.drawRoundRect(r, h / 2f, h / 2f, p);
            }
        }
    }

    /* --- snack - a floating bottom message with an optional action ----- */

    static final class Snack {
        /**
         * done makes sure that exactly one of the action path and the timeout path runs; onTimeout
         * is cleared when the action wins.
         */
        private final ViewGroup host;
        private final View v;
        private Runnable onTimeout;
        private boolean done;
        /* Hides the snack and runs the timeout follow-up when it expires. */
        private final Runnable expire = this::timeout;

        private Snack(Activity a, String message, String action,
                      Runnable onAction, Runnable onTimeout, long millis) {
            // The content root is a FrameLayout, which is why the bar below is given FrameLayout
            // params with BOTTOM gravity.
            host = a.findViewById(android.R.id.content);
            this.onTimeout = onTimeout;

            LinearLayout bar = row(a);
            bar.setBackground(round(0xF22B2520, dp(a, 16)));
            bar.setPadding(dp(a, 18), dp(a, 4),
                    dp(a, action == null ? 18 : 6), dp(a, 4));
            bar.setMinimumHeight(dp(a, 50));
            shadow(bar, 8);

            bar.addView(text(a, message, 14f, 0xFFFFFFFF),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            if (action != null) {
                TextView b = bold(a, action, 14f, GOLD);
                b.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));
                b.setBackground(round(0x00FFFFFF, dp(a, 12)));
                pressable(b, 12);
                // An action tap marks the snack done and drops the timeout follow-up before
                // hiding, so a later expire or flush does nothing.
                b.setOnClickListener(x -> {
                    if (done) return;
                    done = true;
                    this.onTimeout = null;
                    hide();
                    if (onAction != null) onAction.run();
                });
                bar.addView(b);
            }

            v = bar;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                    Gravity.BOTTOM);
            lp.leftMargin = lp.rightMargin = dp(a, 16);
            // The navigation bar height is looked up by resource name and added to the bottom
            // margin, 0 if the resource is absent, so the bar floats 18 dp above it.
            int nav = a.getResources().getIdentifier(
                    "navigation_bar_height", "dimen", "android");
            lp.bottomMargin = (nav > 0 ? a.getResources().getDimensionPixelSize(nav) : 0)
                    + dp(a, 18);
            host.addView(v, lp);
            v.setTranslationY(dp(a, 40));
            v.setAlpha(0f);
            v.animate().translationY(0).alpha(1f).setDuration(260)
                    .setInterpolator(EASE).start();
            // The expiry is posted on the bar itself, so hide() can cancel it through the same
            // view.
            v.postDelayed(expire, millis);
        }

        /**
         * Also reached through flush(); after the action or an earlier timeout, done makes it a
         * no-op.
         */
        private void timeout() {
            if (done) return;
            done = true;
            hide();
            if (onTimeout != null) onTimeout.run();
        }

        /** Run any pending timeout now. */
        void flush() {
            // Cancels the scheduled expiry and runs the timeout path immediately, so onTimeout
            // takes effect now rather than after the delay.
            v.removeCallbacks(expire);
            timeout();
        }

        private void hide() {
            // The removal happens in the end action, so the bar leaves the host only after it has
            // faded out.
            v.removeCallbacks(expire);
            v.animate().translationY(dp(v.getContext(), 30)).alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> host.removeView(v)).start();
        }
    }

    static Snack snack(Activity a, String message, String action,
                       Runnable onAction, Runnable onTimeout) {
        // A snack with an action stays for 4.5 seconds before the timeout path runs.
        return new Snack(a, message, action, onAction, onTimeout, 4500);
    }

    static void toast(Activity a, String message) {
        // A null or finishing activity shows nothing; otherwise a 2.4-second message with no
        // action or follow-up is shown.
        if (a != null && !a.isFinishing())
            new Snack(a, message, null, null, null, 2400);
    }

    /* --- collapse -------------------------------------------------------
       The view's height and top margin shrink to nothing over 220ms while
       it fades; the follow-up runs once the space is gone. */

    static ViewGroup.LayoutParams match() {
        // A MATCH_PARENT layout on both axes.
        return new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }

    static void collapse(View v, Runnable after) {
        // The starting height and top margin are read once, so the view must already be laid out;
        // a height of 0 here means there is nothing to shrink.
        int h = v.getHeight();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int margin = lp instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) lp).topMargin : 0;
        ValueAnimator an = ValueAnimator.ofFloat(1f, 0f);
        an.setDuration(220);
        an.setInterpolator(EASE);
        an.addUpdateListener(x -> {
            float t = (float) x.getAnimatedValue();
            // The layout params are changed in place each frame: with h = 300 and t = 0.5 the
            // height is 150 px. It never goes below 1 px, and the view stays in its parent.
            lp.height = Math.max(1, Math.round(h * t));
            if (lp instanceof ViewGroup.MarginLayoutParams)
                ((ViewGroup.MarginLayoutParams) lp).topMargin = Math.round(margin * t);
            v.setAlpha(t);
            v.setLayoutParams(lp);
        });
        an.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator x) {
                // Runs only after the final frame, when the height has reached its 1 px floor.
                if (after != null) after.run();
            }
        });
        an.start();
    }

    /** Swipe-to-delete: the red well behind the row shows at the end edge
        as the row slides left; a long swipe or the well's button deletes;
        a short swipe springs back. Taps and vertical scrolls pass through. */
    static final class SwipeRow extends FrameLayout {
        /**
         * A weak reference to the row most recently settled open, so a drag on another row can
         * close it without keeping a removed row alive.
         */
        private static WeakReference<SwipeRow> open;
        final View front;
        private final LinearLayout back;
        private final int reveal;
        private final int slop;
        private float downX, downY, startTx;
        private boolean dragging;
        private Runnable onDelete;

        SwipeRow(Context c, View front) {
            super(c);
            this.front = front;
            // The 92 dp well width sets the open position, the rubber-band point and the snap
            // threshold. slop is the system touch slop that a move must exceed before it counts as
            // a swipe.
            reveal = dp(c, 92);
            slop = android.view.ViewConfiguration.get(c).getScaledTouchSlop();
            back = row(c);
            /* end-aligned well - sliding the row left uncovers it */
            back.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            back.setBackground(round(RED_SOFT, dp(c, 22)));
            LinearLayout btn = column(c);
            btn.setGravity(Gravity.CENTER);
            btn.addView(icon(c, R.drawable.ic_trash, RED, 20));
            // The delete well is a trash icon over a red text label; tapping it runs the same
            // remove() as a long swipe.
            btn.addView(bold(c, "删除", 12f, RED), wrap(c, 3));
            back.addView(btn, new LinearLayout.LayoutParams(reveal, MATCH_PARENT));
            btn.setOnClickListener(x -> remove());
            back.setAlpha(0f);
            // back is added first, so front draws over it and covers the well until it slides
            // aside.
            addView(back, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
            addView(front, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        void onDelete(Runnable r) {
            onDelete = r;
        }

        boolean isOpen() {
            // A 1 px tolerance means a row left a fraction of a pixel off zero still counts as
            // closed.
            return front.getTranslationX() < -1;
        }

        void close() {
            settle(0);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false on down lets the child under the finger keep the gesture for taps
            // and long presses. Interception only starts once a move becomes a drag.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    dragging = false;
                    startTx = front.getTranslationX();
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
                    // A drag needs horizontal travel beyond slop and at least 1.4 times the
                    // vertical travel: with slop 20, dx = 30 and dy = 20 starts a drag, but dx =
                    // 30 and dy = 25 does not, because 30 is less than 35.
                    if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                        dragging = true;
                        SwipeRow o = open == null ? null : open.get();
                        if (o != null && o != this) o.close();
                        front.cancelLongPress();   /* drop any pending press on the front */
                        front.setPressed(false);
                        // Stops a scrolling parent from taking the gesture back for the rest of
                        // this swipe.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // The start point is reset to the position where the drag began, so the
                        // row does not jump by the slop distance on the first move.
                        downX = ev.getRawX();
                        startTx = front.getTranslationX();
                        return true;
                    }
                    return false;
                }
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Without an active drag, the touch goes to FrameLayout's default handling.
            if (!dragging) return super.onTouchEvent(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    // Math.min(0, ...) allows only leftward travel. Past the well the motion is
                    // damped: with reveal = 92 px, a raw -132 becomes -92 + (-40 x 0.85) = -126.
                    float dx = Math.min(0, startTx + ev.getRawX() - downX);
                    if (dx < -reveal)   /* rubber band past the well */
                        dx = -reveal + (dx + reveal) * 0.85f;
                    front.setTranslationX(dx);
                    // The well is fully opaque once the row has moved 60% of the reveal width.
                    back.setAlpha(Math.min(1f, -dx / (reveal * 0.6f)));
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    dragging = false;
                    float tx = front.getTranslationX();
                    // On release, moving more than 40% of the width deletes, moving more than half
                    // the reveal snaps open, and anything less springs shut. With width 1000 and
                    // reveal 276, -450 deletes, -200 opens and -100 closes.
                    if (tx < -getWidth() * 0.4f) remove();
                    else settle(tx < -reveal * 0.5f ? -reveal : 0);
                    return true;
                }
                default:
                    return true;
            }
        }

        private void settle(float tx) {
            // Only an open settle records this row; closing leaves the reference in place, and a
            // later close() on it is harmless.
            if (tx < 0) open = new WeakReference<>(this);
            front.animate().translationX(tx).setDuration(240).setInterpolator(EASE).start();
            // The well fades in or out along with the slide, so a closed row shows none of its red
            // background.
            back.animate().alpha(tx < 0 ? 1f : 0f).setDuration(200).start();
        }

        private void remove() {
            // The row slides fully off to the left, then its height collapses, then onDelete runs.
            // Since collapse leaves the row in its parent at 1 px, taking it out of the list is
            // left to onDelete.
            front.animate().translationX(-getWidth()).setDuration(200)
                    .setInterpolator(EASE)
                    .withEndAction(() -> collapse(this,
                            () -> {
                                if (onDelete != null) onDelete.run();
                            }))
                    .start();
        }
    }

    /* --- motion ------------------------------------------------------ */

    /** Fade + rise a view into place, staggered by index - calm, not bouncy. */
    static void enter(View v, int index) {
        // Each view starts 16 dp low and transparent, and each index adds 45 ms of delay, so the
        // fifth item (index 4) starts 180 ms after the first.
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 16));
        v.animate().alpha(1f).translationY(0f)
                .setStartDelay(index * 45L)
                .setDuration(420)
                .setInterpolator(EASE)
                .start();
    }

    /* --- semantics --------------------------------------------------- */

    static int scoreColor(int score) {
        // 80 and above is GREEN, 60 to 79 is AMBER, and everything lower, including -1, is RED.
        return score >= 80 ? GREEN : score >= 60 ? AMBER : RED;
    }

    static int outcomeColor(String outcome) {
        // Exact string matches on the literal, so null or any other text gets MUTED instead of
        // throwing.
        if ("已成交".equals(outcome)) return GREEN;
        if ("待跟进".equals(outcome)) return AMBER;
        if ("未成交".equals(outcome)) return RED;
        return MUTED;
    }

    /** Seconds as mm:ss, or h:mm:ss from an hour up. */
    static String clock(long s) {
        // 3725 seconds gives h = 1, m = 2 and r = 5, which formats as "1:02:05"; 125 seconds has
        // no hour part and formats as "02:05".
        long h = s / 3600, m = (s / 60) % 60, r = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, r)
                : String.format("%02d:%02d", m, r);
    }

    /** An arbitrary-alpha tint of an opaque colour (soft fills, sheens). */
    static int alpha(int color, float fraction) {
        // The fraction is clamped to 0 to 1 and replaces the colour's own alpha byte, so 0.24
        // gives an alpha of 61 whatever the input alpha was.
        return Color.argb(Math.round(Math.max(0, Math.min(1, fraction)) * 255),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The content-change motion: a quick fade back up from 40% opacity. */
    static void fadeSwap(View v) {
        // Animates the alpha property by name from 0.4 to 1 over 220 ms, starting from that value
        // whatever the view's current opacity.
        android.animation.ObjectAnimator
                .ofFloat(v, "alpha", 0.4f, 1f).setDuration(220).start();
    }
}
