/*
 * Turns a check result into a multi-page PDF. The formatted report cards are joined into one
 * string and laid out once as a right-to-left StaticLayout at body width. That layout is then cut
 * into pages by drawing it through a clip window that is shifted up for each page. Page one leaves
 * room under a header band, and every page gets a numbered footer. The document is written into
 * the cache reports folder and closed in finally, even if writing throws.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;

/**
 * توليد تقرير PDF متعدد الصفحات يحوي كل بطاقات الشاشة. يُبنى نص واحد RTL
 * بـ StaticLayout ويُقسَّم إلى صفحات بالإسقاط (translate)، مع رأسية في الصفحة الأولى وتذييل في كل صفحة.
 */
public class PdfReport {

    /**
     * W and H are the page size in PDF points (1/72 inch), and M is the margin on every side, so
     * the body text width is 595 - 72 = 523.
     */
    private static final int W = 595, H = 842, M = 36;

    /** يكتب ملف PDF في cache/reports ويُرجع الملف. */
    public static File generate(Context ctx, CheckResult r) throws Exception {
        File dir = new File(ctx.getCacheDir(), "reports");
        if (!dir.exists()) dir.mkdirs();
        // The name depends only on refNumber, so generating again for the same result overwrites
        // the earlier file.
        File out = new File(dir, "report_" + r.refNumber + ".pdf");

        String body = ReportFormatter.meta(r) + "\nالتقييم العام: " + ReportFormatter.scoreText(r)
            + "\n\n" + ReportFormatter.verdictsCard(r)
            + "\n\n" + ReportFormatter.adviceCard(r)
            + "\n\n" + ReportFormatter.wifiCard(r)
            + "\n\n" + ReportFormatter.internetCard(r)
            + "\n\n" + ReportFormatter.servicesCard(r)
            + "\n\n" + ReportFormatter.gamesCard(r)
            + "\n\n" + ReportFormatter.lanCard(r)
            + "\n\n" + ReportFormatter.ipCard(r)
            + "\n\n" + ReportFormatter.summaryCard(r);

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.parseColor("#14221C"));
        tp.setTextSize(12f);
        int textW = W - 2 * M;
        // One layout for the whole body means line breaks and line tops are computed once, and
        // pagination below works purely in layout y-coordinates.
        StaticLayout sl = StaticLayout.Builder.obtain(body, 0, body.length(), tp, textW)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setLineSpacing(4f, 1f)
            .setIncludePad(true)
            .build();

        PdfDocument doc = new PdfDocument();
        try {
            int totalLines = sl.getLineCount();
            int lineIdx = 0, pageNo = 0;
            while (lineIdx < totalLines) {
                pageNo++;
                PdfDocument.Page page = doc.startPage(
                    new PdfDocument.PageInfo.Builder(W, H, pageNo).create());
                Canvas c = page.getCanvas();
                c.drawColor(Color.WHITE);

                int bodyTop;
                if (pageNo == 1) bodyTop = drawHeader(c); else bodyTop = M;
                // The bottom margin is kept free for the footer. Page one gives 806 - 110 = 696
                // points of body, and later pages give 806 - 36 = 770.
                int bodyHeight = (H - M) - bodyTop;

                int startY = sl.getLineTop(lineIdx);
                int next = lineIdx;
                while (next < totalLines && sl.getLineTop(next + 1) - startY <= bodyHeight) next++;
                if (next == lineIdx) next++; // سطر أعلى من الصفحة — لا حلقة لا نهائية
                int endY = sl.getLineTop(next);

                int clipH = endY - startY;
                c.save();
                // The clip holds exactly the chosen lines so the next page's lines don't bleed in.
                // The translate lifts line lineIdx to bodyTop and moves it in by the left margin.
                c.clipRect(M, bodyTop, W - M, bodyTop + clipH);
                c.translate(M, bodyTop - startY);
                sl.draw(c);
                c.restore();

                // Drawn after restore, so the footer lies outside the body clip.
                drawFooter(c, pageNo);
                doc.finishPage(page);
                lineIdx = next;
            }
            // Writing starts only once every page is finished.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                doc.writeTo(fos);
            }
        } finally {
            doc.close();
        }
        return out;
    }

    // رأس الصفحة الأولى — يُرجع y بعد الرأس
    private static int drawHeader(Canvas c) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.parseColor("#0B6E4F"));
        // The band is 92 points tall, and the returned 110 starts the body 18 points below it.
        c.drawRect(0, 0, W, 92, p);

        TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        t.setColor(Color.WHITE);
        t.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        t.setTextSize(20f);
        // The y values 38 and 66 are layout tops, not baselines, because drawRtlCentered
        // translates to y and draws the layout from its top.
        drawRtlCentered(c, "مكتب المهندس سامر يوسف", t, 38);

        TextPaint s = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        s.setColor(Color.parseColor("#D6EFE6"));
        s.setTextSize(13f);
        drawRtlCentered(c, "تقرير فحص الإنترنت  —  واتساب: 07000000000", s, 66);
        return 102 + 8; // تحت الشريط
    }

    private static void drawFooter(Canvas c, int pageNo) {
        TextPaint ft = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        ft.setColor(Color.parseColor("#5C6B64"));
        ft.setTextSize(9f);
        String f = "مكتب المهندس سامر يوسف  •  لخدمات الإنترنت  •  تطوير: م. سامر يوسف  •  صفحة " + pageNo;
        // The footer's top sits 20 points above the page edge, inside the 36-point bottom margin
        // that the body leaves empty.
        drawRtlCentered(c, f, ft, H - 20);
    }

    /** يرسم نصاً RTL ممركزاً عبر StaticLayout منفصل. */
    private static void drawRtlCentered(Canvas c, String text, TextPaint tp, int y) {
        // The width matches the body width, so ALIGN_CENTER centres between the margins. Longer
        // text wraps downward from y.
        StaticLayout lay = StaticLayout.Builder.obtain(text, 0, text.length(), tp, W - 2 * M)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setTextDirection(TextDirectionHeuristics.RTL)
            .build();
        c.save();
        c.translate(M, y);
        lay.draw(c);
        c.restore();
    }
}
