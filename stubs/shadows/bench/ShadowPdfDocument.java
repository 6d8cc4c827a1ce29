/*
 * Rasterizes each started page, and writeTo emits a PDF whose pages are Flate-compressed RGB
 * images, unlike Android, which records vector content.
 */
package bench;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * stubs/shadows/bench/ShadowPdfDocument.java — a stand-in for the device's PDF renderer, which Robolectric,
 * the app's host here, does not have: each page is drawn by the host's canvas onto a bitmap (twice the
 * page size), and writeTo() stores the pages as images in a plain PDF file. Registered for the tests
 * and the start in src/test/resources/robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument real;
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();

    /**
     * Starting a page here never throws, while Android throws IllegalStateException when the
     * document is closed or another page is unfinished.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Bitmap b = Bitmap.createBitmap(info.getPageWidth() * 2, info.getPageHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.scale(2, 2);
        Constructor<PdfDocument.Page> k = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        k.setAccessible(true);
        infos.add(info);
        pages.add(b);
        return k.newInstance(c, info);
    }

    /**
     * Empty body, so nothing is checked or recorded, unlike Android's finishPage.
     */
    @Implementation protected void finishPage(PdfDocument.Page page) {}
    /**
     * Returns the mutable internal list of every started page, whereas Android returns an
     * unmodifiable list of finished pages only.
     */
    @Implementation protected List<PdfDocument.PageInfo> getPages() { return infos; }
    @Implementation protected void close() {   // closes the guard that the real constructor opened
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        obj(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            Bitmap b = pages.get(i);
            int w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight(), page = 3 + 3 * i;
            obj(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (page + 1)
                    + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >>");
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            stream(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            byte[] rgb = new byte[b.getWidth() * b.getHeight() * 3];
            int[] px = new int[b.getWidth()];
            for (int y = 0, o = 0; y < b.getHeight(); y++) {
                b.getPixels(px, 0, b.getWidth(), 0, y, b.getWidth(), 1);
                for (int p : px) { rgb[o++] = (byte) (p >> 16); rgb[o++] = (byte) (p >> 8); rgb[o++] = (byte) p; }
            }
            Deflater d = new Deflater();
            d.setInput(rgb);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + b.getWidth() + " /Height " + b.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + z.size() + " >>", z.toByteArray());
        }
        int xref = pdf.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, x.toString());
        pdf.writeTo(out);
    }

    private static void obj(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] data) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dict + "\nstream\n");
        pdf.write(data, 0, data.length);
        write(pdf, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        pdf.write(b, 0, b.length);
    }
}
