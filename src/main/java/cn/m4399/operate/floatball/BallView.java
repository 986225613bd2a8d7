/*
 * Draws a popup bubble and handles taps on it. The bubble is a white rounded box with an arrow on
 * one edge, an optional title, wrapped body text with an optional inline look link, a close icon,
 * and a hint counting the items that wait. layoutLines and layoutHint wrap the text and store
 * heights on the model ahead of drawing; measureHeight and onMeasure turn those heights into a
 * view size. onDraw moves one vertical cursor through the title, body, icon and hint, and records
 * the hit rectangles that onTouchEvent tests, so taps only register after a draw.
 */
package cn.m4399.operate.floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StrUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
class BallView extends View {
    /**
     * Content on display; while it is null, drawing, measuring and touch handling all return
     * early, and the measured size is 0.
     */
    BallPopup.BallContent model;

    // Draw cursor
    private int cursorY;

    private BallPopup.BallListener actionListener;

    /**
     * Reused rectangle for the box, recomputed on each draw from the view size minus the docking
     * insets.
     */
    private final RectF bounds = new RectF();
    /**
     * Holds the arrow's edge, the ratios that place the arrow tip, and the insets that keep the
     * box clear of the arrow.
     */
    final Docking layout;
    /**
     * One paint is shared by every draw step and by text measurement; each step sets its own size,
     * color and alpha before use.
     */
    final Paint paint;
    private final Path arrowPath = new Path();
    final ThemeStyle style;
    /**
     * Hit rectangles for the close icon, the look text and the next hint; they are filled during
     * onDraw and grown by the shadow margin.
     */
    private final Rect iconArea = new Rect();
    private final Rect lookArea = new Rect();
    private final Rect nextArea = new Rect();

    private static String lookText;
    private static String countFormat;

    BallView(Context context, ThemeStyle style) {
        super(context);

        this.style = style;
        layout = new Docking();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        countFormat = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_next"));
        lookText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_click_look"));
    }

    // Implemented by subclasses.
    int getCount() {
        throw null;
    }

    void setActionListener(BallPopup.BallListener listener) {
        actionListener = listener;
    }

    /**
     * Accent color at body text size, used for the look text so it lines up with the body line it
     * ends.
     */
    private void resetPaint() {
        paint.setTextSize(style.dimens.textSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    void applyTitlePaint() {
        paint.setTextSize(style.dimens.titleSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    /**
     * Body text at half opacity (alpha 128 of 255); layoutLines measures with this text size.
     */
    void applyBodyPaint() {
        paint.setColor(style.colors.bodyColor);
        paint.setAlpha(128);
        paint.setTextSize(style.dimens.textSize);
    }

    private void resetPaintWhite() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }

    void applyHintPaint() {
        paint.setColor(style.colors.hintColor);
        paint.setAlpha(66);
        paint.setTextSize(style.dimens.textSize);
    }

    static ThemeBuilder builderFor(Context context) {
        return new ThemeBuilder(context);
    }

    static final int EDGE_L2R = 1;
    static final int EDGE_R2L = 2;
    static final int EDGE_T2B = 3;
    static final int EDGE_B2T = 4;

    /**
     * ratioX and ratioY place the arrow tip as fractions of the view width and height; the insets
     * reserve room for the arrow on its edge.
     */
    static class Docking {
        float ratioX;
        float ratioY;
        int top;
        int left;
        int bottom;
        int right;
        // Edge holding the arrow: EDGE_L2R left, EDGE_R2L right, EDGE_T2B top, EDGE_B2T bottom
        int gravity;

        void setRatio(float x, float y) {
            ratioX = x;
            ratioY = y;
        }

        /**
         * Clears all four insets and reserves arrowSize on the arrow's edge only. Any gravity
         * other than EDGE_L2R, EDGE_T2B or EDGE_B2T is treated as right.
         */
        void setGravity(int gravity, int arrowSize) {
            this.gravity = gravity;
            bottom = 0;
            top = 0;
            right = 0;
            left = 0;
            if (gravity == EDGE_L2R) {
                left = arrowSize;
            } else if (gravity == EDGE_T2B) {
                top = arrowSize;
            } else if (gravity == EDGE_B2T) {
                bottom = arrowSize;
            } else {
                right = arrowSize;
            }
        }
    }

    /**
     * Fills the inset box with corner radius arrowSize, then a triangle whose tip touches the
     * gravity edge, whose base lies arrowSize inward, and whose base is arrowWidth wide. For
     * example, EDGE_T2B on a 600 px view with ratioX 0.25 and arrowWidth 33 puts the tip at (150,
     * 0) and the base from x 134 to 166. Any gravity other than the first three draws at the
     * bottom.
     */
    private void drawArrow(Canvas canvas) {
        resetPaintWhite();
        // Create an arrow according to the docking location.
        float tipX;
        float tipY;
        float baseX1;
        float baseY1;
        float baseX2;
        float baseY2;

        bounds.set(layout.left, layout.top, getWidth() - layout.right, getHeight() - layout.bottom);
        canvas.drawRoundRect(bounds, style.dimens.arrowSize, style.dimens.arrowSize, paint);

        tipX = layout.ratioX * getWidth();
        tipY = layout.ratioY * getHeight();
        if (layout.gravity == EDGE_R2L) {
            tipX = getWidth();
            baseX1 = getWidth() - style.dimens.arrowSize;
            baseY1 = tipY - (style.dimens.arrowWidth >> 1);
            baseX2 = baseX1;
            baseY2 = tipY + (style.dimens.arrowWidth >> 1);
        } else if (layout.gravity == EDGE_L2R) {
            tipX = 0;
            baseX1 = style.dimens.arrowSize;
            baseY1 = tipY - (style.dimens.arrowWidth >> 1);
            baseX2 = baseX1;
            baseY2 = tipY + (style.dimens.arrowWidth >> 1);
        } else if (layout.gravity == EDGE_T2B) {
            tipY = 0;
            baseY1 = style.dimens.arrowSize;
            baseX1 = tipX - (style.dimens.arrowWidth >> 1);
            baseX2 = tipX + (style.dimens.arrowWidth >> 1);
            baseY2 = baseY1;
        } else {
            tipY = getHeight();
            baseY1 = getHeight() - style.dimens.arrowSize;
            baseX1 = tipX - (style.dimens.arrowWidth >> 1);
            baseX2 = tipX + (style.dimens.arrowWidth >> 1);
            baseY2 = baseY1;
        }

        arrowPath.reset();
        arrowPath.moveTo(tipX, tipY);
        arrowPath.lineTo(baseX1, baseY1);
        arrowPath.lineTo(baseX2, baseY2);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }

    /**
     * The paint must already carry the body text size, because wrapping measures with it. Lines
     * sit textSize apart, with blockGap between them: three lines at textSize 36 and blockGap 24
     * give 36*3 + 24*2 = 156. nextHeight reserves one more row for the count hint.
     */
    static void layoutLines(BallPopup.BallContent model, Paint paint, DimenStyle dimens) {
        // New text
        model.lines =
                model.hasLook ? appendLookText(model, paint, dimens.textWidth) : wrapText(model,
                        paint, dimens.textWidth);

        // Calculate heights
        int size = model.lines.length;
        model.nextHeight = dimens.textSize + dimens.blockGap;
        model.linesHeight = dimens.textSize * size + dimens.blockGap * (size - 1);
    }

    /**
     * hintOffset is the space the title takes, titleSize plus lineGap, or 0 when there is no
     * title; contentHeight adds it to the body height.
     */
    static void layoutHint(BallPopup.BallContent model, DimenStyle dimens) {
        model.hintOffset = StrUtils.isNotEmpty(model.title) ? dimens.titleSize + dimens.lineGap : 0;
    }

    private boolean contains(Rect inArea, float x, float y) {
        return x > inArea.left && x < inArea.right && y > inArea.top && y < inArea.bottom;
    }

    /**
     * Appends the look text to the last line when the joined text measures under width; otherwise
     * it goes on a line of its own. Empty text yields no lines and therefore no look text.
     */
    private static String[] appendLookText(BallPopup.BallContent model, Paint paint, int width) {
        String[] lines = wrapText(model, paint, width);

        if (lines.length == 0) {
            return lines;
        }

        if (paint.measureText(lines[lines.length - 1] + lookText) < width) {
            lines[lines.length - 1] = lines[lines.length - 1] + lookText;
        } else {
            String[] newLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            newLines[lines.length] = lookText;
            lines = newLines;
        }
        return lines;
    }

    // Implemented by subclasses.
    boolean isDone() {
        throw null;
    }

    private float contentHeight() {
        float content;
        if (isDone()) {
            content = model.linesHeight + model.hintOffset;
        } else {
            content = model.linesHeight + model.hintOffset + model.nextHeight;
        }
        return content;
    }

    /**
     * @return The compact height of the content, or {@code 0} if the model is not prepared.
     */
    int measureHeight() {
        if (model == null) {
            return 0;
        }

        int height = (int) (contentHeight() + style.dimens.padding * 2);
        if (height < style.dimens.minHeight) {
            if (StrUtils.isNotEmpty(model.title)) {
                height = style.dimens.minHeight;
            } else {
                height += style.dimens.padding;
            }
        }

        // A top or bottom arrow sits outside the box vertically, so its depth is added to the
        // height; a side arrow takes room from the fixed width instead.
        height = (layout.gravity == EDGE_T2B || layout.gravity == EDGE_B2T) ?
                height + style.dimens.arrowSize : height;
        return height;
    }

    void onClose(boolean click) {
    }

    void onNext(boolean click) {
    }

    // Implemented by subclasses.
    boolean hasNext() {
        throw null;
    }

    /**
     * Places a square of side innerPadding, inset innerPadding from the top-right corner of the
     * box. Its hit area grows by shadow on every side, so an icon of 24 with shadow 30 gets an 84
     * px target.
     */
    private void drawIcon(Canvas canvas) {
        int iconLeft, iconTop, iconRight, iconBottom;
        // Closing icon
        iconLeft = getWidth() - (style.dimens.innerPadding << 1) - layout.right;
        iconTop = style.dimens.innerPadding + layout.top;
        iconRight = getWidth() - style.dimens.innerPadding - layout.right;
        iconBottom = (style.dimens.innerPadding << 1) + layout.top;
        style.icon.drawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        iconArea.set(iconLeft - style.dimens.shadow, iconTop - style.dimens.shadow,
                iconRight + style.dimens.shadow, iconBottom + style.dimens.shadow);
        style.icon.drawable.draw(canvas);
    }

    /**
     * Greedy wrap. For each start, end shrinks one character at a time until the span fits width;
     * the span is emitted, and end restarts at length + 1 because it is decremented right after.
     * Breaks can fall between any two characters. If not even one character fits, end reaches
     * start and the rest is left out.
     */
    private static String[] wrapText(BallPopup.BallContent model, Paint paint, int width) {
        String text = model.text;
        List<String> lines = new ArrayList<String>();
        for (int end = text.length(), start = 0; start < end; ) {
            if (paint.measureText(text, start, end) <= width) {
                lines.add(text.substring(start, end));
                // Reset end and start
                start = end;
                end = text.length() + 1;
            }
            end--;
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = lines.get(i);
        }
        lines.clear();
        return result;
    }

    /**
     * Every line but the last is drawn in body style, adding textSize before each baseline and
     * blockGap after it. The tail line is drawn apart: with hasLook, its last four characters are
     * dropped and lookText is drawn in accent color right after the shortened text.
     */
    private void drawBody(Canvas canvas) {
        // Without a title, the body starts lower.
        cursorY = StrUtils.isNotEmpty(model.title) ? cursorY : (int) (cursorY * 1.5);

        // Content lines
        applyBodyPaint();
        for (int i = 0, lineCount = model.lines.length - 1; i < lineCount; i++) {
            cursorY += style.dimens.textSize;
            canvas.drawText(model.lines[i], style.dimens.padding + layout.left, cursorY, paint);
            cursorY += style.dimens.blockGap;
        }

        if (model.lines.length == 0) {
            return;
        }
        // tail line
        String tailLine = model.lines[model.lines.length - 1];
        cursorY += style.dimens.textSize;
        if (model.hasLook) {
            tailLine = tailLine.substring(0, tailLine.length() - 4);
            float xOffset = paint.measureText(tailLine);

            // lookText
            resetPaint();
            canvas.drawText(lookText, style.dimens.padding + xOffset + layout.left, cursorY, paint);
            int lx1 = (int) (style.dimens.padding + xOffset + layout.left);
            int lx2 = (int) (lx1 + paint.measureText(lookText));
            lookArea.set(lx1 - style.dimens.shadow, cursorY - style.dimens.textSize,
                    lx2 + style.dimens.shadow, cursorY + style.dimens.shadow);
        }

        applyBodyPaint();
        canvas.drawText(tailLine, style.dimens.padding + layout.left, cursorY, paint);
        cursorY += style.dimens.blockGap;
    }

    private void onLookClick() {
        if (actionListener != null) {
            actionListener.onLookClick();
        }
    }

    /**
     * Right-aligns the count text hintMargin in from the box edge, one row below the body. At
     * exactly minHeight it is pinned padding above the bottom instead. Its tap area runs from the
     * end of the body down past the baseline.
     */
    private void drawNextHint(Canvas canvas) {
        if (isDone()) {
            return;
        }

        String countText = String.format(countFormat, getCount());
        applyHintPaint();
        int cx1 = (int) (getWidth() - layout.right - style.dimens.hintMargin -
                paint.measureText(countText));
        int cy1 = cursorY + style.dimens.textSize;
        cy1 = (getHeight() == style.dimens.minHeight ? getHeight() - style.dimens.padding : cy1);
        canvas.drawText(countText, cx1, cy1, paint);
        int cx2 = (int) (cx1 + paint.measureText(countText));
        nextArea.set(cx1 - style.dimens.shadow, cursorY, cx2 + style.dimens.shadow,
                cy1 + style.dimens.shadow);
    }

    /**
     * Adds titleSize to reach the baseline, then lineGap, matching the hintOffset that layoutHint
     * reserved.
     */
    private void drawTitle(Canvas canvas) {
        if (!StrUtils.isNotEmpty(model.title)) {
            return;
        }

        applyTitlePaint();
        cursorY += style.dimens.titleSize;
        canvas.drawText(model.title, style.dimens.padding + layout.left, cursorY, paint);
        cursorY += style.dimens.lineGap;
    }

    /**
     * The box goes first so the text lands on top. cursorY restarts at the padded top inset on
     * every draw, and drawNextHint relies on where drawBody left it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null) {
            return;
        }

        drawArrow(canvas);

        cursorY = style.dimens.padding + layout.top;
        drawTitle(canvas);
        drawBody(canvas);
        drawIcon(canvas);
        drawNextHint(canvas);
    }

    /**
     * Requests the fixed style width and the measured height, passing the parent's width mode for
     * both specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Do init with empty size
        if (model == null) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, widthMode),
                    MeasureSpec.makeMeasureSpec(0, widthMode));
            return;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(style.dimens.width, widthMode),
                MeasureSpec.makeMeasureSpec(measureHeight(), widthMode));
    }

    /**
     * Only ACTION_DOWN is tested, against the rectangles from the last onDraw, in the order close,
     * look, next. The event is consumed whenever a model is present, whatever it hit.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (model == null) {
            return false;
        }

        // Respond to events only when the action down occurs.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX(), y = event.getY();
            if (contains(iconArea, x, y)) {
                onClose(true);
            } else if (model.hasLook && contains(lookArea, x, y)) {
                onLookClick();
            } else if (hasNext() && contains(nextArea, x, y)) {
                onNext(true);
            }
        }

        return true;
    }

    static class DimenStyle {
        int width;
        int minHeight;
        int padding;
        int innerPadding;
        int shadow;
        int lineGap;
        int blockGap;
        int titleSize;
        // Size for body text
        int textSize;
        int hintMargin;
        int textWidth;
        int arrowSize;
        int arrowWidth;
    }

    static class ColorStyle {
        int accentColor;
        int bodyColor;
        int hintColor;
    }

    static class IconStyle {
        Drawable drawable;
    }

    static class ThemeStyle {
        final ColorStyle colors = new ColorStyle();
        final DimenStyle dimens = new DimenStyle();
        final IconStyle icon = new IconStyle();
    }

    static class ThemeBuilder {
        private final ThemeStyle style;
        private final Context context;

        private ThemeBuilder(Context context) {
            this.context = context;
            this.style = new ThemeStyle();
            buildStyle();
        }

        /**
         * Sizes are dp or sp converted to whole pixels. At a density of 3, width is 600, padding
         * 48 and blockGap 24, so textWidth = 600 - 96 - 24 = 480. arrowSize 24 gives arrowWidth
         * (int)(24 * 1.4142135) = 33.
         */
        private void buildStyle() {
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

            style.dimens.padding = (int) (dp * 16);
            style.dimens.lineGap = (int) (sp * 10);
            style.dimens.blockGap = (int) (dp * 8);
            style.dimens.innerPadding = (int) (dp * 8);
            style.dimens.hintMargin = (int) (dp * 22);
            style.dimens.titleSize = (int) (sp * 14);
            style.dimens.textSize = (int) (sp * 12);
            style.dimens.arrowSize = (int) (dp * 8);
            style.dimens.arrowWidth = (int) (style.dimens.arrowSize * 1.4142135f);
            style.dimens.minHeight = (int) (dp * 85);
            style.dimens.width = (int) (dp * 200);
            style.dimens.textWidth = style.dimens.width - style.dimens.padding * 2 - style.dimens.blockGap;
            style.dimens.shadow = (int) (dp * 10);

            style.colors.accentColor = Color.parseColor("#ff9515");
            style.colors.bodyColor = Color.BLACK;
            style.colors.hintColor = Color.BLACK;

            style.icon.drawable = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_pop_delete"));
        }

        ThemeStyle getStyle() {
            return style;
        }
    }
}
