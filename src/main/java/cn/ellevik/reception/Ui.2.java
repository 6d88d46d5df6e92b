/*
 * Builds the app's whole look in code: colour constants, dp conversion, text and surface
 * factories, layout params, and four custom views (Dots, Ring, Halo, Bar). The factories build on
 * each other: text feeds title and bold, which feed pill and chip; round feeds glass, which feeds
 * card; badgeIcon feeds iconButton and heading. pressable wraps whatever background a view already
 * has, so it must run after that background is set. The only shared mutable state is the cached
 * serif Typeface. The animated views own their ValueAnimators and cancel them when detached from
 * the window.
 */
package cn.ellevik.reception;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's visual language: colour, surface, spacing, type and
 * micro-motion, all built in plain code rather than inflated layouts.
 */
final class Ui {

    static final int INK = 0xFF16262A; // titles, primary text
    static final int MUTED = 0xFF66767A; // supporting text
    /**
     * Used by Dots as its tone when the value is zero or below.
     */
    static final int FAINT = 0xFFA7B2B4;
    static final int LINE = 0x1A16262A; // dividers, hairlines
    static final int GLASS = 0xD9FFFFFF; // surfaces over the backdrop
    static final int GLASS_EDGE = 0xB3FFFFFF; // the glass's defined edge

    static final int ACCENT = 0xFF1B6169; // progress and activity
    static final int ACCENT_DEEP = 0xFF0F4248; // icon glyphs
    static final int ACCENT_SOFT = 0xFFDCECEB; // soft tint of the accents

    static final int GOLD = 0xFFE3B56A;

    // Semantic tiers and their soft tints.
    static final int GREEN = 0xFF2F8059; // high scores, 已成交
    /**
     * soft() returns each tint only for an exact int match with its semantic colour.
     */
    static final int GREEN_SOFT = 0xFFDDEFE4;
    static final int AMBER = 0xFFB97F25; // mid scores, 待跟进
    static final int AMBER_SOFT = 0xFFF6EBD5;
    static final int RED = 0xFFC9533D; // low scores, 未成交
    static final int RED_SOFT = 0xFFF8E3DD;

    /**
     * Filled on the first serif(Context) call and then shared by every later caller, including
     * every Ring label.
     */
    private static Typeface serif;

    /**
     * No instances; every member is static.
     */
    private Ui() {
    }

    /**
     * Converts dp to pixels and rounds to the nearest int, e.g. 20 dp at density 2.75 gives 55 px.
     * Small inputs can round to 0 on low densities, which is why hairline callers wrap it in
     * Math.max(1, ...).
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, c.getResources().getDisplayMetrics()));
    }

    /**
     * The bundled serif, with the system serif as the
     * unloadable-asset fallback.
     */
    static Typeface serif(Context c) {
        // The asset is loaded through the first caller's Context and cached, so later contexts
        // reuse that Typeface.
        if (serif == null) {
            try {
                serif = Typeface.createFromAsset(c.getAssets(),
                        "fonts/journal-serif-medium.otf");
            } catch (RuntimeException e) {
                // createFromAsset throws a RuntimeException when the font can't be built; the
                // fallback is cached too, so the load is not tried again.
                serif = Typeface.SERIF;
            }
        }
        return serif;
    }

    /** The whole app stands over one backdrop: a soft vertical gradient
     *  with a few large radial colour blobs under the glass surfaces. */
    static void backdrop(Activity a) {
        // Replaces the window background with the drawn Backdrop, so content views with no
        // background show it directly.
        Window w = a.getWindow();
        w.setBackgroundDrawable(new Backdrop());
        w.setStatusBarColor(0xEBF7F3EC); // the backdrop's top tone, slightly translucent
        // Fully transparent navigation bar so the backdrop runs to the bottom edge.
        w.setNavigationBarColor(0x00000000);
    }

    /**
     * Draws the backdrop from the current bounds on each call, so it rescales with the window. One
     * Paint is reused and its shader is swapped for each shape.
     */
    static final class Backdrop extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height();
            p.setShader(new LinearGradient(0, 0, 0, h, 0xFFF7F3EC, 0xFFE6F0EE,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, p);
            // Blob centres and radii are fractions of the bounds, e.g. in a 1080×2400 window the
            // first blob is centred at (993.6, 192) with radius 810.
            blob(canvas, w * 0.92f, h * 0.08f, w * 0.75f, 0x55A9D3CF);
            blob(canvas, w * 0.05f, h * 0.42f, w * 0.65f, 0x40F2D7A8);
            blob(canvas, w * 0.85f, h * 0.88f, w * 0.70f, 0x3396C7C3);
        }

        private void blob(Canvas canvas, float cx, float cy, float r, int color) {
            // The gradient fades to the same RGB with the alpha byte cleared, e.g. 0x55A9D3CF
            // fades to 0x00A9D3CF, so each blob dissolves into the base gradient without a hard
            // edge.
            p.setShader(new RadialGradient(cx, cy, r, color, color & 0x00FFFFFF,
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, p);
        }

        /**
         * Alpha and colour filters are ignored; OPAQUE holds because the opaque linear gradient
         * covers the whole bounds before the blobs are drawn.
         */
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Base text factory that the other text helpers start from; a line-spacing multiplier of 1.3
     * with no extra pixels.
     */
    static TextView text(Context c, CharSequence s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setLineSpacing(0f, 1.3f);
        return t;
    }

    /**
     * Always INK and serif, with tighter line spacing than the base text.
     */
    static TextView title(Context c, CharSequence s, float sp) {
        TextView t = text(c, s, sp, INK);
        t.setTypeface(serif(c));
        t.setLineSpacing(0f, 1.15f);
        return t;
    }

    static TextView bold(Context c, CharSequence s, float sp, int color) {
        TextView t = text(c, s, sp, color);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /**
     * The radius is in pixels; callers convert from dp first.
     */
    static GradientDrawable round(int color, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(r);
        return d;
    }

    /** A glass pane: translucent surface with a defined edge. */
    static GradientDrawable glass(Context c, float r) {
        // Unlike round, r is in dp here. The edge stroke is at least 1 px even when 1 dp rounds
        // lower.
        GradientDrawable d = round(GLASS, dp(c, r));
        d.setStroke(Math.max(1, dp(c, 1f)), GLASS_EDGE);
        return d;
    }

    /** A padded vertical glass card with a slight elevation. */
    static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(glass(c, 24));
        l.setElevation(dp(c, 2f));
        // The outline shadow colour setters exist only from API 28; older devices keep the default
        // shadow colour.
        if (Build.VERSION.SDK_INT >= 28) {
            l.setOutlineAmbientShadowColor(0x33125055);
            l.setOutlineSpotShadowColor(0x33125055);
        }
        int p = dp(c, 20);
        l.setPadding(p, p, p, p);
        return l;
    }

    /** Stateful press for any surface carrier: a soft ripple. */
    static void pressable(View v, float r) {
        // The current background becomes the ripple's content, so call this only after the
        // background is set. The white mask only bounds the ripple to a rounded rect of radius r
        // dp; its colour is not drawn.
        Drawable content = v.getBackground();
        GradientDrawable mask = round(0xFFFFFFFF, dp(v.getContext(), r));
        v.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x1A0F4248), content, mask));
        // Clickable, so the ripple reacts to presses even before a listener is attached.
        v.setClickable(true);
    }

    /**
     * Full-width child with a top margin given in dp.
     */
    static LinearLayout.LayoutParams wide(Context c, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, top);
        return lp;
    }

    /** Wrap-width child with a top gap — for side-by-side rows. */
    static LinearLayout.LayoutParams wrap(Context c, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, top);
        return lp;
    }

    /**
     * Horizontal row whose children are centred vertically.
     */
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

    /**
     * Fixed-width spacer, w dp wide and 1 px tall, for horizontal rows.
     */
    static View gap(Context c, int w) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), 1));
        return v;
    }

    /**
     * Zero width with weight 1 takes all leftover space in a row, pushing later children to the
     * far end.
     */
    static View flex(Context c) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        return v;
    }

    /** A full-width hairline. */
    static View divider(Context c) {
        // The hairline is at least 1 px tall, with 14 dp above and 2 dp below.
        View v = new View(c);
        v.setBackgroundColor(LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(c, 0.7f)));
        lp.topMargin = dp(c, 14);
        lp.bottomMargin = dp(c, 2);
        v.setLayoutParams(lp);
        return v;
    }

    /** A tinted drawable at a square dp size. */
    static ImageView icon(Context c, int drawableRes, int color, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawableRes);
        v.setImageTintList(ColorStateList.valueOf(color));
        // These LinearLayout params suit a LinearLayout parent; badgeIcon replaces them with
        // FrameLayout params when it adds the icon.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    /** An icon centred in a filled circle. */
    static FrameLayout badgeIcon(Context c, int drawableRes, int glyph, int circle, int sizeDp) {
        // The glyph is half the circle's size, e.g. sizeDp 42 gives a 21 dp glyph and 30 gives 15
        // dp. The rounded size passed to icon() is overridden by the addView params, which keep
        // any fraction (25 gives 12.5 dp).
        FrameLayout w = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(circle);
        w.setBackground(bg);
        float icon = sizeDp * 0.5f;
        w.addView(icon(c, drawableRes, glyph, Math.round(icon)),
                new FrameLayout.LayoutParams(dp(c, icon), dp(c, icon), Gravity.CENTER));
        w.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return w;
    }

    /** A round glass icon button — the press ripples over the glass. */
    static FrameLayout iconButton(Context c, int drawableRes,
            View.OnClickListener onClick) {
        // The cast below holds because badgeIcon always sets a GradientDrawable background. The
        // stroke is added before pressable so the ripple's content includes the edge. The mask
        // radius 21 is half of 42, so the ripple stays circular.
        FrameLayout w = badgeIcon(c, drawableRes, ACCENT_DEEP, GLASS, 42);
        ((GradientDrawable) w.getBackground()).setStroke(
                Math.max(1, dp(c, 1f)), GLASS_EDGE);
        w.setElevation(dp(c, 1.5f));
        pressable(w, 21);
        w.setOnClickListener(onClick);
        return w;
    }

    /** A rounded pill button with a ripple. */
    static TextView pill(Context c, String label, int ink, int tone) {
        // A 100 dp corner radius is more than half the pill's height, so both ends are fully
        // round.
        TextView t = bold(c, label, 15, ink);
        t.setGravity(Gravity.CENTER);
        int vp = dp(c, 11), hp = dp(c, 20);
        t.setPadding(hp, vp, hp, vp);
        t.setBackground(round(tone, dp(c, 100)));
        pressable(t, 100);
        return t;
    }

    /** A small static chip. */
    static TextView chip(Context c, String label, int ink, int tone) {
        // Static label: no ripple, no click handling and no centring gravity.
        TextView t = bold(c, label, 12, ink);
        int vp = dp(c, 3), hp = dp(c, 10);
        t.setPadding(hp, vp, hp, vp);
        t.setBackground(round(tone, dp(c, 100)));
        return t;
    }

    /** A chip with an icon in front of its label. */
    static LinearLayout iconChip(Context c, int drawableRes, String label,
            int ink, int tone) {
        // Padding is wider on the right (11 dp) than on the left (9 dp), where the icon sits.
        LinearLayout r = row(c);
        r.setBackground(round(tone, dp(c, 100)));
        r.setPadding(dp(c, 9), dp(c, 5), dp(c, 11), dp(c, 5));
        r.addView(icon(c, drawableRes, ink, 14));
        r.addView(gap(c, 5));
        r.addView(bold(c, label, 12, ink));
        return r;
    }

    /** Section heading: a tinted glyph disc + serif title + optional subtitle. */
    static LinearLayout heading(Context c, int drawableRes, int ink, String title, String subtitle) {
        LinearLayout r = row(c);
        // The disc uses soft(ink); an ink outside the semantic set gets the neutral grey tint.
        r.addView(badgeIcon(c, drawableRes, ink, soft(ink), 30));
        r.addView(gap(c, 10));
        LinearLayout col = column(c);
        col.addView(title(c, title, 18));
        // A null subtitle is left out, so the title column holds one line.
        if (subtitle != null) col.addView(text(c, subtitle, 12, MUTED));
        // The text column takes weight 1, so a long title wraps inside the row instead of pushing
        // past it.
        r.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return r;
    }

    static int scoreColor(int score) {
        // 80 and up is GREEN, 60 to 79 AMBER, anything lower RED, e.g. 79 gives AMBER and -1 gives
        // RED.
        return score >= 80 ? GREEN : score >= 60 ? AMBER : RED;
    }

    /** Five bars filled up to the value, tinted by tier. */
    static final class Dots extends View {
        /**
         * Number of filled bars; it is not clamped, so values above 5 fill all five.
         */
        private final int value;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Dots(Context c, int v) {
            super(c);
            value = v;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Fixed size, ignoring the specs: 86 dp is five 14 dp bars plus four 4 dp gaps.
            setMeasuredDimension(dp(getContext(), 86), dp(getContext(), 7));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float bw = dp(getContext(), 14), gap = dp(getContext(), 4);
            float h = getHeight();
            // 4 and up is GREEN, 3 AMBER, 1 and 2 RED; at 0 or below no bar is filled anyway.
            int tone = value <= 0 ? FAINT : value >= 4 ? GREEN
                    : value == 3 ? AMBER : RED;
            for (int i = 0; i < 5; i++) {
                // Bars past the value get a faint black track colour.
                p.setColor(i < value ? tone : 0x14000000);
                float x = i * (bw + gap);
                // A corner radius of half the height gives each bar round ends.
                canvas.drawRoundRect(new RectF(x, 0, x + bw, h), h / 2, h / 2, p);
            }
        }
    }

    static int outcomeColor(String outcome) {
        // Exact string matches on the three outcome labels; calling equals on the literal makes a
        // null outcome fall through to MUTED.
        return "已成交".equals(outcome) ? GREEN
                : "待跟进".equals(outcome) ? AMBER
                : "未成交".equals(outcome) ? RED : MUTED;
    }

    /** Soft tint of a semantic colour for chip/icon backgrounds. */
    static int soft(int semantic) {
        // Compares exact colour ints, so any colour outside the listed ones, such as INK, gets the
        // neutral tint.
        if (semantic == GREEN) return GREEN_SOFT;
        if (semantic == AMBER) return AMBER_SOFT;
        if (semantic == RED) return RED_SOFT;
        if (semantic == ACCENT || semantic == ACCENT_DEEP) return ACCENT_SOFT;
        return 0xFFEAEDEC;
    }

    static String clock(long seconds) {
        // Hours appear only when nonzero, e.g. 3725 gives "1:02:05" and 125 gives "02:05".
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s)
                : String.format("%02d:%02d", m, s);
    }

    /** Staggered rise-in; stagger == item index within a view. */
    static void enter(View v, int stagger) {
        // The start state is set at once, so the view stays hidden until its delay ends; each
        // index adds 40 ms, e.g. index 5 starts after 200 ms.
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 14));
        v.animate().alpha(1f).translationY(0f)
                .setStartDelay(stagger * 40L)
                .setDuration(380)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();
    }

    /** A score ring: track, arc, big figure. */
    static final class Ring extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -1 means no score: only the track and a dash are drawn.
         */
        private int score = -1;
        /**
         * The value currently drawn; it moves toward score during a reveal.
         */
        private float shown;
        /** The running reveal, cancelled when a new score comes. */
        private ValueAnimator anim;

        Ring(Context c) {
            this(c, 5);
        }

        Ring(Context c, float stroke) {
            super(c);
            // One stroke width, given in dp, is shared by the track and the arc.
            float sw = Ui.dp(c, stroke);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(sw);
            track.setColor(0x14000000);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(sw);
            arc.setStrokeCap(Paint.Cap.ROUND);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(serif(c));
            label.setColor(INK);
        }

        void set(int score, boolean reveal) {
            this.score = score;
            if (anim != null) anim.cancel();
            // With reveal, shown runs from 0 to score over 900 ms and redraws each frame;
            // otherwise, or for a negative score, it jumps straight there.
            if (reveal && score >= 0) {
                anim = ValueAnimator.ofFloat(0, score);
                anim.setDuration(900);
                anim.setInterpolator(new DecelerateInterpolator(2f));
                anim.addUpdateListener(a -> {
                    shown = (float) a.getAnimatedValue();
                    invalidate();
                });
                anim.start();
            } else {
                shown = score;
                invalidate();
            }
        }

        /**
         * Sets the score with no animation.
         */
        void set(int score) {
            set(score, false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Half the stroke plus 1 px keeps the stroke inside the view bounds.
            float inset = track.getStrokeWidth() / 2 + 1;
            RectF oval = new RectF(inset, inset, w - inset, h - inset);
            canvas.drawArc(oval, 0, 360, false, track);
            if (score >= 0) {
                arc.setColor(scoreColor(score));
                // The arc starts at the top (-90°) and sweeps clockwise in proportion to shown,
                // e.g. 75 sweeps 270°.
                canvas.drawArc(oval, -90, 360f * shown / 100f, false, arc);
            }
            // The figure's size follows the view height, at 36% of it.
            label.setTextSize(h * 0.36f);
            Paint.FontMetrics fm = label.getFontMetrics();
            canvas.drawText(score >= 0 ? String.valueOf(Math.round(shown)) : "—",
                    w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, label);
        }
    }

    /** A breathing halo: repeating rings in a tint while running. */
    static final class Halo extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Non-null while the halo is running; run() uses it to tell the states apart.
         */
        private ValueAnimator anim;
        private int color = ACCENT;
        private float t;

        Halo(Context c) {
            super(c);
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * The tint is always updated; turning on a running halo or off a stopped one only
         * repaints.
         */
        void run(boolean on, int tint) {
            color = tint;
            if (on && anim == null) {
                anim = ValueAnimator.ofFloat(0f, 1f);
                anim.setDuration(1800);
                anim.setRepeatCount(ValueAnimator.INFINITE);
                anim.addUpdateListener(a -> {
                    t = (float) a.getAnimatedValue();
                    invalidate();
                });
                anim.start();
            } else if (!on && anim != null) {
                anim.cancel();
                anim = null;
                // The phase is reset so a later start begins from the inner radius.
                t = 0f;
            }
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops frame updates once the view leaves the window; the next run(true) starts again.
            if (anim != null) anim.cancel();
            anim = null;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // Rings grow from 72% of the half-size out to the edge, e.g. in a 200 px square from
            // 72 px to 100 px.
            float maxR = Math.min(cx, cy) * 0.72f;
            // A stopped halo draws nothing.
            if (anim == null) return;
            // Two staggered rings ride out from the centre, fading as
            // they reach the rim.
            for (int i = 0; i < 2; i++) {
                // The second ring is half a cycle behind the first; its alpha falls from 0.28 to 0
                // as u goes from 0 to 1.
                float u = (t + 0.5f * i) % 1f;
                float r = maxR + (Math.min(cx, cy) - maxR) * u;
                p.setColor(Ui.alpha(color, 0.28f * (1f - u)));
                canvas.drawCircle(cx, cy, r, p);
            }
        }
    }

    /** A thin progress line; a negative value runs an indeterminate
     *  shuttle until a real fraction arrives. */
    static final class Bar extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Non-null only while the bar is in indeterminate mode.
         */
        private ValueAnimator spin;
        private float value;
        private float phase;

        Bar(Context c) {
            super(c);
        }

        void set(float v) {
            value = v;
            // A negative value starts the shuttle once; a non-negative value stops it and shows
            // the fraction.
            if (v < 0 && spin == null) {
                spin = ValueAnimator.ofFloat(0f, 1f);
                spin.setDuration(1400);
                spin.setRepeatCount(ValueAnimator.INFINITE);
                spin.addUpdateListener(a -> {
                    phase = (float) a.getAnimatedValue();
                    invalidate();
                });
                spin.start();
            } else if (v >= 0 && spin != null) {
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
        protected void onMeasure(int wSpec, int hSpec) {
            // Takes the full width from the spec and a fixed 4 dp height.
            setMeasuredDimension(MeasureSpec.getSize(wSpec),
                    Ui.dp(getContext(), 4));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            p.setColor(0x14000000);
            canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, p);
            p.setColor(ACCENT);
            if (value >= 0) {
                // Fractions above 1 are clamped, e.g. 0.4 on a 500 px bar fills 200 px.
                float fill = w * Math.min(1f, value);
                canvas.drawRoundRect(new RectF(0, 0, fill, h), h / 2, h / 2, p);
            } else {
                float w0 = w * 0.30f;
                // The 30% shuttle moves from -0.3w to +w as phase goes 0 to 1, so it enters off
                // the left edge and leaves at the right. For example, w = 1000 gives x from -300
                // to 1000, clipped to [0, w].
                float x = 1.3f * w * phase - w0;
                canvas.drawRoundRect(new RectF(Math.max(0, x),
                        0, Math.min(w, x + w0), h), h / 2, h / 2, p);
            }
        }
    }

    /** Alpha scaling of an opaque colour, clamped to [0,1]. */
    static int alpha(int argb, float a) {
        // Replaces the alpha byte (clamped to [0,1] and scaled to 0–255) and keeps the RGB, e.g.
        // 0.28 gives 71.
        int ai = Math.round(Math.max(0f, Math.min(1f, a)) * 255);
        return Color.argb(ai, Color.red(argb), Color.green(argb),
                Color.blue(argb));
    }

    /** Eases a view back in from partial alpha after its content changes. */
    static void fadeSwap(View v) {
        // Always starts from 0.4 whatever the current alpha, then returns to full opacity over 220
        // ms.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, "alpha", 0.4f, 1f).setDuration(220);
        a.start();
    }

    static ViewGroup.LayoutParams match() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
