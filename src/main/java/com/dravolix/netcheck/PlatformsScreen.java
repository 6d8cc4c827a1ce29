/*
 * Drives a screen that checks whether platforms can be reached. It loads a PlatformCatalog and
 * runs a PlatformCheck over it, then shows the results in one ListView whose header holds
 * counters, progress, a start button and a share button. The list can show categories, one
 * category's items, or the items with a chosen status. Engine callbacks post to the main-thread
 * handler, and queueRefresh batches them so rebuild and updateHeader run at most once per 300 ms.
 * rebuild turns the navigation state (openCat, filter, onlyProblems) into the mixed rows list,
 * which Adapter draws through catRow, barRow or itemRow. The AI panel and the WhatsApp share both
 * use reportText, and only once a scan has finished.
 */
package com.dravolix.netcheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class PlatformsScreen {

    /**
     * Placed as the wa.me path segment when whatsapp() builds the share link.
     */
    private static final String WHATSAPP_INTL = "9647000000001";

    private static final Pattern LATIN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9 .,/&_()=%~@+*#!-]*[A-Za-z0-9%!+]|[A-Za-z0-9]");

    private final Activity act;
    /**
     * Listener callbacks post their UI work through this main-looper handler, so views are only
     * touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private PlatformCatalog catalog;
    private PlatformCheck engine;
    /**
     * running is true from start() until stop(), cancel() or the engine's onDone; finished is set
     * only by onDone and cleared by the next start().
     */
    private boolean running = false;
    private boolean finished = false;
    /**
     * Guards queueRefresh so at most one delayed refresh is pending at a time.
     */
    private boolean refreshQueued = false;
    private int openCat = -1;      // -1 = list of categories, -2 = filtered view
    private int filter = 0;        // 0 = none, 1 works, 2 slow, 3 not working, other = unchecked
    private boolean onlyProblems = false;
    /**
     * done and total are overwritten from each onItems callback and feed the progress bar and
     * status text.
     */
    private int done;
    private int total;

    private final ListView list;
    private final TextView cntOk, cntSlow, cntBad, status;
    private final ProgressBar bar;
    private final Button btnStart, btnWa;
    /**
     * Holds a mix of PlatformCatalog.Cat, Bar and PlatformCatalog.Item objects; Adapter picks the
     * row type by class.
     */
    private final List<Object> rows = new ArrayList<Object>();
    private final Adapter adapter = new Adapter();

    PlatformsScreen(final Activity activity, View root, final Runnable onBack) {
        this.act = activity;
        list = root.findViewById(R.id.platList);

        // Inflated against the list without attaching, then added as a non-selectable header, so
        // every adapter position is offset by the header count.
        View header = LayoutInflater.from(activity).inflate(R.layout.plat_header, list, false);
        list.addHeaderView(header, null, false);
        cntOk = header.findViewById(R.id.platCntOk);
        cntSlow = header.findViewById(R.id.platCntSlow);
        cntBad = header.findViewById(R.id.platCntBad);
        status = header.findViewById(R.id.platStatus);
        bar = header.findViewById(R.id.platProgress);
        btnStart = header.findViewById(R.id.btnPlatStart);
        btnWa = header.findViewById(R.id.btnPlatWhatsapp);

        root.findViewById(R.id.btnPlatBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onBack.run(); } });
        UiKit.pressable(root.findViewById(R.id.btnPlatBack));
        UiKit.pressable(btnStart, false);
        UiKit.pressable(btnWa);
        // One button both starts and stops, switching on the running flag.
        btnStart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (running) stop(); else start(); } });
        btnWa.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { whatsapp(); } });

        // The AI panel gets the platform report as its context.
        AiPanel.attach(act, (ViewGroup) header.findViewById(R.id.platAiHost),
            "فحص المنصات", () -> {
                // Gives the AI panel a placeholder message until onDone has set finished, so it
                // never sees a partial report.
                if (catalog == null || !finished) return "لم يُجرَ فحص المنصات بعد.";
                return reportText();
            });

        int[] boxes = {R.id.platBoxOk, R.id.platBoxSlow, R.id.platBoxBad};
        for (int i = 0; i < 3; i++) {
            // Boxes map to filter codes 1, 2 and 3 (works, slow, not working); the unchecked code
            // is never set from here.
            final int key = i + 1;
            View box = header.findViewById(boxes[i]);
            UiKit.pressable(box);
            box.setOnClickListener(new View.OnClickListener() {
                // Position 0 is the header, so selecting 1 scrolls to the first row, the title
                // Bar.
                public void onClick(View v) { filter = key; openCat = -2; onlyProblems = false; rebuild(); list.setSelection(1); }
            });
        }

        // If loading fails, catalog stays null and start is disabled; the methods that read
        // catalog check for null, so the screen shows an empty list.
        try { catalog = PlatformCatalog.load(activity); }
        catch (Exception e) {
            Toast.makeText(activity, "تعذّر تحميل فهرس المنصات.", Toast.LENGTH_LONG).show();
            btnStart.setEnabled(false);
            catalog = null;
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Subtracts the header offset; only category rows react, and taps on Bar or Item
                // rows are ignored.
                int idx = pos - list.getHeaderViewsCount();
                if (idx < 0 || idx >= rows.size()) return;
                Object o = rows.get(idx);
                if (o instanceof PlatformCatalog.Cat) {
                    openCat = ((PlatformCatalog.Cat) o).id; filter = 0; onlyProblems = false; rebuild(); list.setSelection(1);
                }
            }
        });
        rebuild();
        updateHeader();
    }

    boolean isRunning() { return running; }

    /**
     * Returns true after moving from a category or filtered view back to the category list, or
     * false when already there, so the caller can handle back itself.
     */
    boolean handleBack() {
        if (openCat != -1) { openCat = -1; filter = 0; rebuild(); list.setSelection(0); return true; }
        return false;
    }

    /**
     * Does the same as stop() but leaves the status text as it is.
     */
    void cancel() {
        if (engine != null) engine.cancel();
        running = false;
        btnStart.setText(finished ? "إعادة الفحص" : "ابدأ فحص المنصات");
    }

    void startScan() { if (!running) start(); }

    private void start() {
        if (catalog == null) return;
        // catalog.reset is called before the count and before the new engine is created.
        catalog.reset();
        running = true; finished = false; done = 0; total = 0;
        // Starting estimate counting only items with a host; the first onItems replaces it with
        // the engine's own total.
        for (PlatformCatalog.Item it : catalog.items) if (!it.host.isEmpty()) total++;
        btnWa.setVisibility(View.GONE);
        btnStart.setText("إيقاف الفحص");
        status.setText("جارٍ الفحص…");
        bar.setProgress(0);
        engine = new PlatformCheck(catalog, new PlatformCheck.Listener() {
            // Counters are stored at once, but the list and header refresh only through the posted
            // queueRefresh.
            public void onItems(List<PlatformCatalog.Item> changed, int d, int t) {
                done = d; total = t;
                ui.post(new Runnable() { public void run() { queueRefresh(); } });
            }
            public void onDone() {
                ui.post(new Runnable() { public void run() {
                    // Flags are set on the main thread before the final refresh, so updateHeader
                    // sees finished and shows the summary and share button.
                    running = false; finished = true; btnStart.setText("إعادة الفحص"); queueRefresh(); } });
            }
        });
        engine.start();
        rebuild();
        updateHeader();
    }

    private void stop() {
        if (engine != null) engine.cancel();
        running = false;
        btnStart.setText(finished ? "إعادة الفحص" : "ابدأ فحص المنصات");
        status.setText("أُوقف الفحص عند " + done + " من " + total);
    }

    /**
     * For example, twenty callbacks arriving within 300 ms produce a single rebuild and header
     * update.
     */
    private void queueRefresh() {
        if (refreshQueued) return;
        refreshQueued = true;
        ui.postDelayed(new Runnable() { public void run() { refreshQueued = false; rebuild(); updateHeader(); } }, 300);
    }

    /**
     * Counts are taken over all items; pending or unchecked items fall into none of the three
     * counters.
     */
    private void updateHeader() {
        if (catalog == null) return;
        int ok = 0, slow = 0, bad = 0;
        for (PlatformCatalog.Item it : catalog.items) {
            int s = it.status;
            if (PlatformCatalog.works(s)) ok++;
            else if (s == PlatformCatalog.SLOW) slow++;
            else if (PlatformCatalog.fails(s)) bad++;
        }
        cntOk.setText(String.valueOf(ok));
        cntSlow.setText(String.valueOf(slow));
        cntBad.setText(String.valueOf(bad));
        if (running || finished) {
            // Integer percentage, for example done 37 of total 120 gives 3700/120 = 30; a zero
            // total gives 0 instead of dividing by zero.
            int pct = total == 0 ? 0 : done * 100 / total;
            // A stopped or finished scan draws a full bar, and the percentage is used only while
            // running.
            bar.setProgress(running ? pct : 100);
            if (running) {
                status.setText(String.format(Locale.US, "جارٍ الفحص… %d من %d (%d%%)",
                    done, total, pct));
            } else if (finished) {
                status.setText("اكتمل الفحص: " + ok + " تعمل، " + slow + " بطيئة، " + bad + " لا تعمل.");
                // The share button appears only when the scan is finished and not running; start()
                // hides it again.
                btnWa.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * openCat -1 lists categories; any other openCat with a nonzero filter builds a filtered list
     * across all items; otherwise openCat is looked up as a category id.
     */
    private void rebuild() {
        rows.clear();
        if (catalog == null) { adapter.notifyDataSetChanged(); return; }
        if (openCat == -1) {
            rows.addAll(catalog.cats);
        } else if (filter != 0) {
            final String[] titles = {"", "المنصات التي تعمل", "المنصات البطيئة", "المنصات التي لا تعمل", "المنصات بلا فحص (السبب والعنوان)"};
            List<PlatformCatalog.Item> matches = new ArrayList<PlatformCatalog.Item>();
            for (PlatformCatalog.Item it : catalog.items) {
                int s = it.status;
                // Any filter outside 1 to 3 falls through to the unchecked test.
                boolean keep = filter == 1 ? PlatformCatalog.works(s)
                    : filter == 2 ? s == PlatformCatalog.SLOW
                    : filter == 3 ? PlatformCatalog.fails(s)
                    : PlatformCatalog.unchecked(s);
                if (keep) matches.add(it);
            }
            final boolean byPing = filter == 1 || filter == 2;
            final boolean slowFirst = filter == 2;
            final List<PlatformCatalog.Item> order = catalog.items;
            Collections.sort(matches, new Comparator<PlatformCatalog.Item>() {
                public int compare(PlatformCatalog.Item a, PlatformCatalog.Item b) {
                    if (byPing) {
                        // A missing ping (negative) counts as 99999, so for pings 40, 120 and none
                        // the fastest-first order is 40, 120, none, and the slow-first order is
                        // none, 120, 40.
                        int pa = a.ping >= 0 ? a.ping : 99999, pb = b.ping >= 0 ? b.ping : 99999;
                        if (pa != pb) return slowFirst ? pb - pa : pa - pb;
                    }
                    // Ties fall back to each item's position in the full catalog list, so equal
                    // pings keep catalog order.
                    return order.indexOf(a) - order.indexOf(b);
                }
            });
            // Filtered title with the match count, plus an empty-state note when nothing matches;
            // chip is false, so the problems-only toggle is hidden here.
            rows.add(new Bar(titles[filter] + "  ·  " + matches.size() + (matches.isEmpty() ? "  —  لا شيء هنا" : ""), false));
            rows.addAll(matches);
        } else {
            PlatformCatalog.Cat cat = null;
            for (PlatformCatalog.Cat c : catalog.cats) if (c.id == openCat) cat = c;
            if (cat != null) {
                // The category title Bar has chip true, so the problems-only toggle appears only
                // in a single category view.
                rows.add(new Bar(cat.ar, true));
                List<PlatformCatalog.Item> items = new ArrayList<PlatformCatalog.Item>(cat.items);
                final List<PlatformCatalog.Item> order = cat.items;
                // Sort by rank, then fastest ping, then catalog order.
                Collections.sort(items, new Comparator<PlatformCatalog.Item>() {
                    public int compare(PlatformCatalog.Item a, PlatformCatalog.Item b) {
                        // Orders by PlatformCatalog.rank first, then by ping as in the filtered
                        // view, then by the category's own item order.
                        int ra = PlatformCatalog.rank(a), rb = PlatformCatalog.rank(b);
                        if (ra != rb) return ra - rb;
                        int pa = a.ping >= 0 ? a.ping : 99999, pb = b.ping >= 0 ? b.ping : 99999;
                        if (pa != pb) return pa - pb;
                        return order.indexOf(a) - order.indexOf(b);
                    }
                });
                for (PlatformCatalog.Item it : items) {
                    // With onlyProblems set, only failing or slow items are kept; the sort has
                    // already run, so the order stays the same.
                    if (onlyProblems && !PlatformCatalog.fails(it.status) && it.status != PlatformCatalog.SLOW) continue;
                    rows.add(it);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Title row for a category or filtered view; chip decides whether the problems-only toggle is
     * shown.
     */
    private static final class Bar { final String title; final boolean chip; Bar(String t, boolean c) { title = t; chip = c; } }

    private final class Adapter extends BaseAdapter {
        public int getCount() { return rows.size(); }
        public Object getItem(int i) { return rows.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * Three view types: 0 for categories, 1 for items, 2 for Bar, so the ListView recycles
         * rows only within a type.
         */
        public int getViewTypeCount() { return 3; }
        public int getItemViewType(int i) {
            Object o = rows.get(i);
            return o instanceof PlatformCatalog.Cat ? 0 : o instanceof Bar ? 2 : 1;
        }
        /**
         * Each row builder also checks the tag of the recycled view and builds a new row when it
         * does not match.
         */
        public View getView(int pos, View convert, ViewGroup parent) {
            Object o = rows.get(pos);
            if (o instanceof PlatformCatalog.Cat) return catRow((PlatformCatalog.Cat) o, convert);
            if (o instanceof Bar) return barRow((Bar) o, convert);
            return itemRow((PlatformCatalog.Item) o, convert);
        }
    }

    /**
     * Converts dp to pixels, for example dp(14) on a density-2.0 screen gives 28.
     */
    private float dp(int v) { return v * act.getResources().getDisplayMetrics().density; }
    private int col(int id) { return act.getResources().getColor(id); }

    private LinearLayout shell(boolean card) {
        LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.HORIZONTAL); ll.setGravity(Gravity.CENTER_VERTICAL);
        // Arabic-first row: icon/bars on the right, chevron on the left.
        ll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Card rows get 14 dp padding and the tile background; Bar rows get 10 dp and no
        // background.
        int p = (int) dp(card ? 14 : 10); ll.setPadding(p, p, p, p);
        if (card) ll.setBackgroundResource(R.drawable.bg_tile);
        return ll;
    }

    private LinearLayout wrap(View inner) {
        LinearLayout w = new LinearLayout(act);
        // Uses AbsListView.LayoutParams because this wrapper is the view handed straight to the
        // ListView; the 4 dp top and bottom padding spaces rows apart.
        w.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        w.setPadding(0, (int) dp(4), 0, (int) dp(4));
        w.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return w;
    }

    private View catRow(PlatformCatalog.Cat c, View convert) {
        LinearLayout row;
        // The small ids 1 to 4 set below only need to be unique within the row, and findViewById
        // uses them to rebind a recycled row.
        if (convert instanceof LinearLayout && convert.getTag() == "cat") row = (LinearLayout) convert;
        else {
            row = wrap(shell(true)); row.setTag("cat");
            LinearLayout inner = (LinearLayout) row.getChildAt(0);
            ImageView iv = new ImageView(act); iv.setId(1);
            inner.addView(iv, new LinearLayout.LayoutParams((int) dp(44), (int) dp(44)));
            LinearLayout txt = new LinearLayout(act); txt.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMarginStart((int) dp(12)); inner.addView(txt, tlp);
            TextView t = new TextView(act); t.setId(2); t.setTextColor(col(R.color.text)); t.setTextSize(15);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
            TextView s = new TextView(act); s.setId(3); s.setTextColor(col(R.color.text_muted)); s.setTextSize(11);
            s.setPadding(0, (int) dp(3), 0, 0);
            txt.addView(t); txt.addView(s);
            SignalBarsView sb = new SignalBarsView(act); sb.setId(4);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams((int) dp(22), (int) dp(18)); slp.setMarginEnd((int) dp(8));
            inner.addView(sb, slp);
            GlyphView ch = new GlyphView(act); ch.setGlyph(GlyphView.G.CHEVRON, col(R.color.text_dim));
            inner.addView(ch, new LinearLayout.LayoutParams((int) dp(18), (int) dp(18)));
        }
        // working counts items that work or are slow and have a measured ping; only those go into
        // pingSum and the average.
        int works = 0, working = 0, slow = 0, bad = 0, pending = 0;
        long pingSum = 0;
        for (PlatformCatalog.Item it : c.items) {
            int ss = it.status;
            if (PlatformCatalog.works(ss)) { works++; if (it.ping >= 0) { working++; pingSum += it.ping; } }
            else if (ss == PlatformCatalog.SLOW) { slow++; if (it.ping >= 0) { working++; pingSum += it.ping; } }
            else if (PlatformCatalog.fails(ss)) bad++;
            else if (ss == PlatformCatalog.PENDING) pending++;
        }
        ((ImageView) row.findViewById(1)).setImageBitmap(c.items.isEmpty() ? null : PlatformCatalog.icon(act, c.items.get(0).icon));
        ((TextView) row.findViewById(2)).setText(c.ar + "  ·  " + c.items.size());
        String sub;
        // Before any scan has started, the subtitle shows the category's English name instead of
        // counts.
        if (!running && !finished) sub = c.en;
        else {
            sub = works + " تعمل" + (slow > 0 ? " · " + slow + " بطيئة" : "") + (bad > 0 ? " · " + bad + " لا تعمل" : "")
                + (working > 0 ? "  ·  متوسط البنك " + String.format(Locale.US, "%d ms", pingSum / working) : "")
                + (pending > 0 ? "  ·  … " + pending : "");
        }
        ((TextView) row.findViewById(3)).setText(isolateLatin(sub));
        // Category bar level from the average ping.
        int level = 0;
        if (working != 0) {
            long avg = pingSum / working;
            // Average ping to bar level, for example pings 50 and 150 average 100, which gives
            // level 3; 320 ms or more gives 1, and no measured ping leaves 0.
            level = avg < 80 ? 4 : avg < 160 ? 3 : avg < 320 ? 2 : 1;
        }
        ((SignalBarsView) row.findViewById(4)).set(level, SignalBarsView.colorFor(level));
        return row;
    }

    private View barRow(Bar b, View convert) {
        LinearLayout row;
        // Reuses a recycled Bar row only when its tag matches; otherwise builds the back link,
        // title and toggle.
        if (convert instanceof LinearLayout && convert.getTag() == "bar") row = (LinearLayout) convert;
        else {
            row = wrap(shell(false)); row.setTag("bar");
            LinearLayout inner = (LinearLayout) row.getChildAt(0);
            inner.setPadding(0, 0, 0, 0);
            TextView back = new TextView(act); back.setId(1); back.setText("‹ الفئات"); back.setTextColor(col(R.color.brand));
            back.setTextSize(14); back.setTypeface(null, android.graphics.Typeface.BOLD);
            back.setPadding((int) dp(10), (int) dp(8), (int) dp(10), (int) dp(8));
            inner.addView(back);
            TextView t = new TextView(act); t.setId(2); t.setTextColor(col(R.color.text)); t.setTextSize(16);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMarginStart((int) dp(10)); inner.addView(t, tlp);
            TextView only = new TextView(act); only.setId(3); only.setTextSize(12);
            only.setPadding((int) dp(12), (int) dp(7), (int) dp(12), (int) dp(7));
            inner.addView(only);
        }
        ((TextView) row.findViewById(2)).setText(b.title);
        // Listeners are set again on every bind because a recycled row may have been bound to
        // another Bar.
        row.findViewById(1).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { handleBack(); } });
        TextView only = (TextView) row.findViewById(3);
        only.setText(onlyProblems ? "المشاكل فقط ✓" : "المشاكل فقط");
        only.setTextColor(col(onlyProblems ? R.color.on_neon : R.color.text_muted));
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(dp(14)); pill.setColor(col(onlyProblems ? R.color.brand : R.color.card_hi));
        only.setBackground(pill);
        only.setVisibility(b.chip ? View.VISIBLE : View.GONE);
        // Flipping the toggle rebuilds the rows, which also redraws this Bar with the new pill
        // color and label.
        only.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onlyProblems = !onlyProblems; rebuild(); } });
        return row;
    }

    private View itemRow(PlatformCatalog.Item it, View convert) {
        LinearLayout row;
        // Item rows add an address line (id 6) and a ping label (id 5) beside the bars, so they
        // use their own tag.
        if (convert instanceof LinearLayout && convert.getTag() == "item") row = (LinearLayout) convert;
        else {
            row = wrap(shell(true)); row.setTag("item");
            LinearLayout inner = (LinearLayout) row.getChildAt(0);
            ImageView iv = new ImageView(act); iv.setId(1);
            inner.addView(iv, new LinearLayout.LayoutParams((int) dp(40), (int) dp(40)));
            LinearLayout txt = new LinearLayout(act); txt.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMarginStart((int) dp(12)); inner.addView(txt, tlp);
            TextView name = new TextView(act); name.setId(2); name.setTextColor(col(R.color.text)); name.setTextSize(14);
            name.setTypeface(null, android.graphics.Typeface.BOLD);
            TextView sub = new TextView(act); sub.setId(3); sub.setTextSize(11); sub.setPadding(0, (int) dp(2), 0, 0);
            // Address line: LTR so hosts don't scramble in Arabic text.
            TextView addr = new TextView(act); addr.setId(6); addr.setTextSize(11);
            addr.setTextColor(col(R.color.text_dim)); addr.setPadding(0, (int) dp(2), 0, 0);
            addr.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            addr.setGravity(Gravity.END);
            txt.addView(name); txt.addView(sub); txt.addView(addr);
            LinearLayout right = new LinearLayout(act); right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.CENTER_HORIZONTAL);
            SignalBarsView sb = new SignalBarsView(act); sb.setId(4);
            right.addView(sb, new LinearLayout.LayoutParams((int) dp(24), (int) dp(18)));
            TextView ping = new TextView(act); ping.setId(5); ping.setTextSize(11); ping.setTextColor(col(R.color.text_muted));
            ping.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); right.addView(ping);
            inner.addView(right);
        }
        ((ImageView) row.findViewById(1)).setImageBitmap(PlatformCatalog.icon(act, it.icon));
        ((TextView) row.findViewById(2)).setText(isolateLatin(it.name));
        TextView sub = (TextView) row.findViewById(3);
        int s = it.status;
        sub.setTextColor(PlatformCatalog.works(s) ? col(R.color.good) : s == PlatformCatalog.SLOW ? col(R.color.warn)
            : PlatformCatalog.fails(s) ? col(R.color.bad) : col(R.color.text_dim));
        String cat = "";
        // The category name is looked up only in filtered views, where items from several
        // categories appear together.
        if (filter != 0) for (PlatformCatalog.Cat c : catalog.cats) if (c.id == it.cat) cat = c.ar;
        // Pending items show a neutral progress mark instead of a state label.
        String st = s == PlatformCatalog.PENDING ? "…" : PlatformCatalog.label(s);
        TextView addr = (TextView) row.findViewById(6);
        // An unchecked item always says why and shows its host.
        if (PlatformCatalog.unchecked(s)) {
            // With no host, the reason is shown, or a fallback when the reason is empty; with a
            // host, a not-found prefix comes before the status label.
            String why = it.host.isEmpty()
                ? (it.reason.isEmpty() ? "بلا فحص" : it.reason)
                : ("الاسم غير موجود: " + PlatformCatalog.label(s));
            st = why;
            addr.setText(it.host.isEmpty() ? "العنوان: لا يوجد" : ("العنوان: " + it.host));
            addr.setVisibility(View.VISIBLE);
        } else if (filter != 0) {
            addr.setText(it.host);
            addr.setVisibility(View.VISIBLE);
        } else {
            addr.setVisibility(View.GONE);
        }
        // Checked items get their category after the status, and unchecked items get it before the
        // reason.
        if (filter != 0 && !PlatformCatalog.unchecked(s)) st += "  ·  " + cat;
        else if (filter != 0) st = cat + "  ·  " + st;
        sub.setText(isolateLatin(st));
        int bars = PlatformCatalog.bars(it);
        ((SignalBarsView) row.findViewById(4)).set(bars, SignalBarsView.colorFor(bars));
        TextView ping = (TextView) row.findViewById(5);
        // Shows ping, or ms when ping is missing, and only for working or slow items; for example
        // ping -1 with ms 230 on a working item shows "230 ms", and anything else shows a dash.
        ping.setText((it.ping >= 0 ? it.ping : it.ms) >= 0 && (PlatformCatalog.works(s) || s == PlatformCatalog.SLOW)
            ? (it.ping >= 0 ? it.ping : it.ms) + " ms" : "—");
        return row;
    }

    private static String isolateLatin(String ar) { return IntelScreen.isolate(ar); }

    private String reportText() {
        // The title line comes first, then a totals line, then one line for each category that has
        // problems.
        StringBuilder sb = new StringBuilder("تقرير فحص المنصات — مكتب المهندس سامر خليل\n");
        int ok = 0, slow = 0, bad = 0, pending = 0;
        for (PlatformCatalog.Item it : catalog.items) {
            // Unlike updateHeader, every item that is not working, slow or failing is counted here
            // as unchecked.
            if (PlatformCatalog.works(it.status)) ok++;
            else if (it.status == PlatformCatalog.SLOW) slow++;
            else if (PlatformCatalog.fails(it.status)) bad++;
            else pending++;
        }
        sb.append(ok).append(" تعمل · ").append(slow).append(" بطيئة · ").append(bad).append(" لا تعمل · ").append(pending).append(" بلا فحص\n");
        for (PlatformCatalog.Cat c : catalog.cats) {
            List<String> down = new ArrayList<String>();
            for (PlatformCatalog.Item it : c.items)
                if (PlatformCatalog.fails(it.status) || it.status == PlatformCatalog.SLOW) down.add(it.name + " (" + PlatformCatalog.label(it.status) + ")");
            // Categories with no failing or slow items are left out of the report.
            if (down.isEmpty()) continue;
            sb.append("\n■ ").append(c.ar).append(": ");
            for (int i = 0; i < down.size(); i++) { if (i > 0) sb.append("، "); sb.append(down.get(i)); }
        }
        return sb.toString();
    }

    private void whatsapp() {
        if (catalog == null || !finished) return;
        String body = reportText();
        // Long reports are cut to 3000 characters, with a shortened marker added, before
        // URL-encoding.
        if (body.length() > 3000) body = body.substring(0, 3000) + "\n…(مختصر)";
        try {
            // Opens the wa.me link with ACTION_VIEW; if nothing can handle it, a short toast is
            // shown instead.
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/" + WHATSAPP_INTL + "?text=" + Uri.encode(body))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "تعذّر فتح واتساب.", Toast.LENGTH_SHORT).show();
        }
    }
}
