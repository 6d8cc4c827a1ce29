/*
 * Draws one schematic picture at a time from a Mock value object, which holds a kind plus the
 * texts, arrays and highlight indexes to show. setMock replaces the whole Mock and asks for both a
 * new layout and a redraw, since the height depends on the kind. onMeasure keeps the offered width
 * and picks a fixed dp height. onDraw paints a rounded background and then hands off to one
 * drawing routine per kind. All routines share two Paint objects, and every helper that switches
 * the shape paint to stroke style sets it back to fill before returning.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Draws rough, schematic mock-ups of a device's UI: a browser window (a page with
 * a side menu and value rows, or a login page), a router box with its power
 * adapter, a phone with a Wi-Fi glyph, and a row of status LEDs. The relevant
 * menu entry, row, button or port is highlighted so a step can point at it.
 */
final class MockUiView extends View {

    /**
     * onDraw draws any kind value not listed here as BROWSER, through the switch default.
     */
    static final int BROWSER = 0;   // URL bar + side menu + value rows + optional button
    static final int LOGIN = 1;     // Simple username/password page
    static final int POWER = 2;     // Router box + power adapter (cable swap / unplug)
    static final int PHONE = 3;     // Phone screen with a Wi-Fi glyph
    static final int LED = 4;       // Row of status lights (LOS vs link-up)

    /** Description of one mock-up -- swap this whole object out for the next step. */
    static final class Mock {
        /**
         * A fresh Mock draws an empty browser window with no menu, rows or button, and the view
         * starts out with one.
         */
        int kind = BROWSER;
        String url = "";                 // shown in the URL bar
        String[] menu = new String[0];   // nav links/tabs (BROWSER)
        /**
         * -1 matches no loop index, so no entry is highlighted; any other index outside the menu
         * also highlights nothing.
         */
        int menuHl = -1;                 // which entry is currently relevant/highlighted
        String title = "";               // page heading
        /**
         * Element 0 of each inner array is always read as the label, while the value at element 1
         * is drawn only when the inner array has one.
         */
        String[][] rows = new String[0][];  // [label, value] pairs
        int rowHl = -1;                  // which row is relevant/highlighted
        /**
         * null hides the button on BROWSER; on LOGIN a null falls back to the text "Log In".
         */
        String button = null;            // action button (bottom-right on BROWSER, below the fields on LOGIN)
        boolean buttonHl = false;
        /**
         * When empty, each schematic draws its own default text instead.
         */
        String caption = "";             // short label shown on POWER/PHONE/LED steps

        /**
         * The arrays are stored by plain assignment, so the Mock shares them with the caller; kind
         * keeps its BROWSER default.
         */
        static Mock browser(String url, String[] menu, int menuHl, String title,
                            String[][] rows, int rowHl, String button, boolean buttonHl) {
            Mock m = new Mock();
            m.url = url; m.menu = menu; m.menuHl = menuHl; m.title = title;
            m.rows = rows; m.rowHl = rowHl; m.button = button; m.buttonHl = buttonHl;
            return m;
        }

        /**
         * Only BROWSER and LOGIN draw the url. A LOGIN built here has an empty title and a null
         * button, so both fall back to "Log In".
         */
        static Mock simple(int kind, String url, String caption) {
            Mock m = new Mock();
            m.kind = kind; m.url = url; m.caption = caption;
            return m;
        }
    }

    // Palette
    private static final int BG = 0xFF0E1626;
    private static final int BAR = 0xFF1B2A45;
    private static final int WIN = 0xFF141F33;
    private static final int TXT = 0xFFC9D6EA;
    private static final int DIM = 0xFF6F84A6;
    private static final int HL = 0xFF00F2FE;
    /**
     * HL with 0x33 alpha, about 20% opacity; it tints the highlighted menu entry or row behind its
     * cyan outline.
     */
    private static final int HLBG = 0x3300F2FE;
    private static final int WARN = 0xFFF59E0B;
    private static final int OK = 0xFF22C55E;
    private static final int SIDE = 0xFF101A2D;

    /**
     * Converts dp to pixels: every size below is a dp figure multiplied by this.
     */
    private final float density;
    /**
     * paint draws all shapes and tp draws only text, so a colour or style change for text never
     * disturbs a shape in progress.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Mock mock = new Mock();

    MockUiView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // text() sets the typeface again on every call, so this is only the starting value.
        tp.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    }

    /**
     * newMock must not be null: onMeasure and onDraw read its fields directly. requestLayout is
     * needed because the height changes with kind.
     */
    void setMock(Mock newMock) {
        mock = newMock;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // For example, at density 2 a BROWSER or LOGIN view is 380 px tall and the other kinds are
        // 320 px.
        float hDp = (mock.kind == LOGIN || mock.kind == BROWSER) ? 190f : 160f;
        setMeasuredDimension(w, (int) (hDp * density));
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BG);
        c.drawRoundRect(new RectF(0, 0, w, h), 14 * density, 14 * density, paint);

        switch (mock.kind) {
            case POWER: drawPower(c, w, h); break;
            case LED:   drawLed(c, w, h); break;
            case PHONE: drawPhone(c, w, h); break;
            case LOGIN: drawBrowser(c, w, h, true); break;
            case BROWSER:
            default:    drawBrowser(c, w, h, false); break;
        }
    }

    private void drawBrowser(Canvas c, float w, float h, boolean loginOnly) {
        float pad = 10 * density, top = 10 * density, bottom = h - 10 * density;
        // Browser chrome
        paint.setColor(WIN);
        c.drawRoundRect(new RectF(pad, top, w - pad, bottom), 10 * density, 10 * density, paint);
        paint.setColor(BAR);
        c.drawRoundRect(new RectF(pad, top, w - pad, top + 26 * density), 10 * density, 10 * density, paint);
        // Repaints the lower 12dp of the bar as a plain rectangle, so only its top corners stay
        // rounded and it meets the window body flush.
        c.drawRect(new RectF(pad, top + 14 * density, w - pad, top + 26 * density), paint); // square off bottom of bar

        // Traffic-light dots
        int[] dots = {0xFFEF4444, 0xFFF59E0B, 0xFF22C55E};
        for (int i = 0; i < 3; i++) {
            paint.setColor(dots[i]);
            // The dots sit at 12, 24 and 36 dp from the window edge, clear of the URL bar that
            // starts at 52 dp.
            c.drawCircle(pad + (12 + i * 12) * density, top + 13 * density, 3.5f * density, paint);
        }
        // URL bar
        paint.setColor(0xFF0B1424);
        RectF url = new RectF(pad + 52 * density, top + 5 * density, w - pad - 10 * density, top + 21 * density);
        c.drawRoundRect(url, 8 * density, 8 * density, paint);
        // y is a text baseline; adding 3.5dp to the box centre roughly centres 10dp text
        // vertically, and the other helpers use the same offset.
        text(c, mock.url, url.left + 8 * density, url.centerY() + 3.5f * density, 10, TXT, true, Paint.Align.LEFT);

        float contentTop = top + 30 * density;
        if (loginOnly) {
            // The card is the inner width less 40dp, capped at 220dp: at density 1 and w 360, 360
            // - 20 - 40 = 300, so it becomes 220.
            float cardW = Math.min(w - pad * 2 - 40 * density, 220 * density);
            float cx = (pad + w - pad) / 2f;
            // Page heading
            text(c, mock.title.isEmpty() ? "Log In" : mock.title, cx, contentTop + 20 * density, 13, TXT, false, Paint.Align.CENTER);
            field(c, cx - cardW / 2, contentTop + 30 * density, cardW, 22 * density, "admin / username", false);
            field(c, cx - cardW / 2, contentTop + 58 * density, cardW, 22 * density, "••••••••  (password)", true);
            button(c, cx - 40 * density, contentTop + 88 * density, 80 * density, 20 * density,
                    mock.button != null ? mock.button : "Log In", mock.buttonHl);
            return;
        }

        // Left nav tree
        float navW = (w - pad * 2) * 0.34f;
        paint.setColor(SIDE);
        c.drawRect(new RectF(pad, contentTop, pad + navW, bottom), paint);
        // Entries are at most 24dp tall but shrink so the whole menu fits. At density 1 and h 190,
        // there are 130 px to share: 4 entries give 32.5, capped to 24, while 8 give 16.25.
        // Math.max avoids dividing by zero when the menu is empty.
        float navY = contentTop + 6 * density, rowH = Math.min(24 * density, (bottom - contentTop - 10 * density) / Math.max(1, mock.menu.length));
        for (int i = 0; i < mock.menu.length; i++) {
            // Each entry box is 3dp shorter than its slot, leaving a gap between highlight boxes.
            RectF nr = new RectF(pad + 6 * density, navY + i * rowH, pad + navW - 6 * density, navY + i * rowH + rowH - 3 * density);
            if (i == mock.menuHl) {
                paint.setColor(HLBG); c.drawRoundRect(nr, 6 * density, 6 * density, paint);
                stroke(c, nr, 6 * density);
            }
            text(c, mock.menu[i], nr.left + 8 * density, nr.centerY() + 3.5f * density, 10,
                    i == mock.menuHl ? HL : TXT, false, Paint.Align.LEFT);
        }

        // Content panel
        float cx0 = pad + navW + 12 * density;
        text(c, mock.title, cx0, contentTop + 18 * density, 12, TXT, false, Paint.Align.LEFT);
        float rowsTop = contentTop + 28 * density;
        // Unlike the menu, rows keep a fixed 26dp pitch. At density 1 and h 190, row i spans
        // 68+26i to 90+26i px.
        float rh = 26 * density;
        for (int i = 0; i < mock.rows.length; i++) {
            RectF rr = new RectF(cx0, rowsTop + i * rh, w - pad - 10 * density, rowsTop + i * rh + rh - 4 * density);
            if (i == mock.rowHl) {
                paint.setColor(HLBG); c.drawRoundRect(rr, 6 * density, 6 * density, paint);
                stroke(c, rr, 6 * density);
            }
            text(c, mock.rows[i][0], rr.left + 8 * density, rr.centerY() + 3.5f * density, 10,
                    i == mock.rowHl ? HL : DIM, false, Paint.Align.LEFT);
            if (mock.rows[i].length > 1) {
                text(c, mock.rows[i][1], rr.right - 8 * density, rr.centerY() + 3.5f * density, 10,
                        TXT, false, Paint.Align.RIGHT);
            }
        }

        if (mock.button != null) {
            // A 76x20dp button, with its right edge 10dp inside the window and its bottom 8dp
            // above the window bottom.
            button(c, w - pad - 86 * density, bottom - 28 * density, 76 * density, 20 * density,
                    mock.button, mock.buttonHl);
        }
    }

    private void field(Canvas c, float x, float y, float w, float h, String label, boolean masked) {
        paint.setColor(0xFF0B1424);
        RectF r = new RectF(x, y, x + w, y + h);
        c.drawRoundRect(r, 6 * density, 6 * density, paint);
        // The field shows only its dim label, as placeholder text inside a dark rounded box.
        text(c, label, r.left + 8 * density, r.centerY() + 3.5f * density, 10, DIM, false, Paint.Align.LEFT);
    }

    private void button(Canvas c, float x, float y, float w, float h, String label, boolean highlighted) {
        RectF r = new RectF(x, y, x + w, y + h);
        // Fill is set here explicitly rather than trusting the style the previous call left
        // behind.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(highlighted ? HL : 0xFF2A3B5E);
        c.drawRoundRect(r, 6 * density, 6 * density, paint);
        text(c, label, r.centerX(), r.centerY() + 3.5f * density, 10, highlighted ? 0xFF05141C : TXT,
                false, Paint.Align.CENTER);
        if (highlighted) {
            RectF ring = new RectF(r);
            // A negative inset grows the rectangle by 3dp on every side, so the 8dp-radius ring
            // surrounds the button instead of covering it.
            ring.inset(-3 * density, -3 * density);
            stroke(c, ring, 8 * density);
        }
    }

    /**
     * Outlines in HL at 1.6dp and then restores fill style, because later shape calls set only a
     * colour and expect a filled shape.
     */
    private void stroke(Canvas c, RectF r, float radius) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * density);
        paint.setColor(HL);
        c.drawRoundRect(r, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // --- schematic illustrations -------------------------------------------------

    private void drawPower(Canvas c, float w, float h) {
        // The body is centred 6dp low to leave room above it for the POWER label and the arrow.
        float cx = w / 2, cy = h / 2 + 6 * density;
        // Router body
        paint.setColor(0xFF22324F);
        c.drawRoundRect(new RectF(cx - 90 * density, cy - 30 * density, cx + 50 * density, cy + 28 * density),
                10 * density, 10 * density, paint);
        // LAN ports
        paint.setColor(0xFF0B1424);
        // Four ports, each 16dp wide on a 22dp pitch from 80dp left of centre, so the last ends at
        // cx+2dp, well clear of the power port at cx+22dp.
        for (int i = 0; i < 4; i++) {
            c.drawRoundRect(new RectF(cx - 80 * density + i * 22 * density, cy - 8 * density,
                    cx - 80 * density + i * 22 * density + 16 * density, cy + 8 * density),
                    3 * density, 3 * density, paint);
        }
        text(c, "LAN / WAN", cx - 80 * density, cy + 22 * density, 8, DIM, false, Paint.Align.LEFT);
        // Power port
        paint.setColor(0xFF0B1424);
        RectF plug = new RectF(cx + 22 * density, cy - 8 * density, cx + 42 * density, cy + 8 * density);
        c.drawRoundRect(plug, 3 * density, 3 * density, paint);
        stroke(c, new RectF(plug.left - 4 * density, plug.top - 4 * density, plug.right + 4 * density,
                plug.bottom + 4 * density), 6 * density);
        text(c, "POWER", plug.centerX(), plug.top - 10 * density, 8, HL, false, Paint.Align.CENTER);

        // Adapter with cable
        paint.setColor(0xFF9CA3AF);
        RectF brick = new RectF(cx + 58 * density, cy - 5 * density, cx + 74 * density, cy + 5 * density);
        c.drawRoundRect(brick, 3 * density, 3 * density, paint);
        // The cable is a stroked line, and fill style is restored right after it for the shapes
        // that follow.
        paint.setStrokeWidth(3 * density); paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF6B7280);
        c.drawLine(cx + 74 * density, cy, cx + 120 * density, cy, paint);
        paint.setStyle(Paint.Style.FILL);
        // Arrow suggesting the swap/unplug action
        arrow(c, cx + 56 * density, cy - 22 * density, cx + 78 * density, cy - 22 * density);

        String note = mock.caption.isEmpty() ? "Unplug 30 s" : mock.caption;
        text(c, note, cx + 30 * density, h - 12 * density, 11, WARN, true, Paint.Align.CENTER);
    }

    private void drawLed(Canvas c, float w, float h) {
        float cx = w / 2, cy = h / 2;
        paint.setColor(0xFF22324F);
        c.drawRoundRect(new RectF(cx - 100 * density, cy - 26 * density, cx + 100 * density, cy + 26 * density),
                10 * density, 10 * density, paint);
        // Five LEDs: POWER, LAN, WIFI, PON/WAN, LOS  (LOS = the one that matters)
        String[] labels = {"POWER", "LAN", "WIFI", "PON/WAN", "LOS"};
        // The colours are fixed, so only the last light is red whatever the Mock holds.
        int[] colors = {OK, OK, OK, OK, 0xFFEF4444};
        for (int i = 0; i < 5; i++) {
            // Lights sit 40dp apart from cx-80 to cx+80. The last one, LOS, lies inside the framed
            // box spanning cx+60 to cx+100.
            float lx = cx - 80 * density + i * 40 * density;
            paint.setColor(colors[i]);
            c.drawCircle(lx, cy - 4 * density, 6 * density, paint);
            text(c, labels[i], lx, cy + 16 * density, 8, DIM, false, Paint.Align.CENTER);
        }
        // Frame LOS
        stroke(c, new RectF(cx + 60 * density, cy - 16 * density, cx + 100 * density, cy + 22 * density),
                6 * density);
        String note = mock.caption.isEmpty() ? "LOS = red" : mock.caption;
        text(c, note, cx, h - 12 * density, 11, WARN, true, Paint.Align.CENTER);
    }

    private void drawPhone(Canvas c, float w, float h) {
        float cx = w / 2, cy = h / 2;
        paint.setColor(0xFF22324F);
        c.drawRoundRect(new RectF(cx - 36 * density, cy - 62 * density, cx + 36 * density, cy + 62 * density),
                12 * density, 12 * density, paint);
        paint.setColor(0xFF0B1424);
        c.drawRoundRect(new RectF(cx - 30 * density, cy - 52 * density, cx + 30 * density, cy + 52 * density),
                8 * density, 8 * density, paint);
        // Little wifi-arc glyph to hint "Wi-Fi status/settings" without fully recreating an icon
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.4f * density); paint.setColor(HL);
        for (int i = 1; i <= 3; i++) {
            // Three arcs with radii of 11, 22 and 33 dp share a centre 6dp above cy. Each sweeps
            // 90° from 225° (clockwise from 3 o'clock), which covers the top quadrant. The outer
            // top at cy-39dp stays inside the screen, which starts at cy-52dp.
            c.drawArc(new RectF(cx - 11 * i * density, cy - 6 * density - 11 * i * density,
                    cx + 11 * i * density, cy - 6 * density + 11 * i * density), 225, 90, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy + 12 * density, 3 * density, paint);
        String note = mock.caption.isEmpty() ? "Wi-Fi" : mock.caption;
        // The caption starts 80dp right of centre, to the right of the phone body, which ends at
        // cx+36dp.
        text(c, note, cx + 80 * density, cy + 4 * density, 12, TXT, true, Paint.Align.LEFT);
    }

    private void arrow(Canvas c, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.2f * density); paint.setColor(WARN);
        c.drawLine(x1, y1, x2, y2, paint);
        // Both head strokes go 6dp back in x from the tip, so the head is drawn correctly only for
        // arrows pointing right.
        c.drawLine(x2, y2, x2 - 6 * density, y2 - 4 * density, paint);
        c.drawLine(x2, y2, x2 - 6 * density, y2 + 4 * density, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * tp is shared, so colour, size, typeface and alignment are all set on every call. y is the
     * baseline, and x is the left, centre or right point, depending on align.
     */
    private void text(Canvas c, String s, float x, float y, float sizeDp, int color, boolean mono, Paint.Align align) {
        tp.setColor(color);
        tp.setTextSize(sizeDp * density);
        tp.setTypeface(mono ? Typeface.MONOSPACE : Typeface.SANS_SERIF);
        tp.setTextAlign(align);
        c.drawText(s, x, y, tp);
    }
}
