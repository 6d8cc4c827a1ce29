/*
 * Builds an in-code right-to-left card with a question field, a status line, a send button and an
 * answer text, and posts the user's question together with a text snapshot of the screen's results
 * to the proxy at URL. Sending passes through onSend's checks in order (busy, empty question,
 * empty URL, daily quota, one-time consent) and then doSend. doSend reads and trims the context on
 * the calling thread and does the HTTP work on a background thread. Results come back to the main
 * thread through the ui Handler, which shows the text, clears busy, re-enables the button and
 * refreshes the remaining count. Quota and consent are kept in a private SharedPreferences file
 * that every panel instance shares.
 */
package com.dravolix.netcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * لوحة سؤال الذكاء الاصطناعي لشاشة معيّنة: تُرسل نتائج الشاشة كسياق مع سؤال
 * المستخدم إلى خادم وسيط وتعرض الجواب.
 *
 * ضوابط وشفافية:
 *  • لا مفتاح API داخل التطبيق — كل شيء يمر عبر الخادم الوسيط (URL).
 *  • موافقة صريحة لأول إرسال (يُصرَّح للمستخدم بما سيُرسل).
 *  • رسائل "غير مفعّل بعد" إن لم يُضبط عنوان الخادم — لا consent عندها.
 *  • حدّ يومي محلّي (40 سؤالاً).
 */
final class AiPanel {

  // الخادم الوسيط (Cloudflare Worker). سياق الشاشة لا يصل للنموذج إلا من هنا.
  static final String URL = "https://ai-proxy.example";
  /**
   * Local per-day cap on successful answers; onSend checks it before sending and refreshStatus
   * subtracts usage from it.
   */
  private static final int DAILY_LIMIT = 40;
  /**
   * Context longer than this many characters is cut and marked; for example, 12000 characters
   * become the first 9000 plus the truncation note.
   */
  private static final int MAX_CONTEXT = 9000;

  private final Activity act;
  /**
   * Handler on the main looper; the worker thread posts every view change and the quota bump
   * through it, because views may only be touched on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final String screen;
  /**
   * Called at send time rather than at construction, so the newest results are the ones sent.
   */
  private final Supplier<String> context;

  private final View root;
  private final EditText input;
  private final TextView status, answer;
  private final Button send;
  /**
   * Set and cleared only on the UI thread; while it is true, onSend ignores taps, so requests
   * never overlap.
   */
  private boolean busy = false;

  private AiPanel(Activity act, String screen, Supplier<String> context) {
    this.act = act; this.screen = screen; this.context = context;
    LinearLayout box = new LinearLayout(act);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(16), dp(16), dp(16), dp(16));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.parseColor("#111A2B")); bg.setCornerRadius(dp(18));
    bg.setStroke(dp(1), Color.parseColor("#1C2740"));
    box.setBackground(bg);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(12);
    box.setLayoutParams(lp);
    // Right-to-left so the header, hint and the status/button row read in the right order.
    box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    TextView head = new TextView(act);
    head.setText("اسأل الذكاء الاصطناعي عن هذه النتائج");
    head.setTextColor(Color.parseColor("#19D3B0"));
    head.setTextSize(15); head.setTypeface(null, Typeface.BOLD);
    box.addView(head);

    TextView hint = new TextView(act);
    hint.setText("مثل: «لخّص لي ما وجدتَه» · «ماذا يعني هذا؟» · «قارن بالشبكة السابقة» · «اكتب فقرة للدكتور». يرى النتائج فقط، ولا يقيس \u0634\u064a\u0626\u064b\u0627 بنفسه.");
    hint.setTextColor(Color.parseColor("#8A9BB4")); hint.setTextSize(11);
    hint.setLineSpacing(dp(3), 1f);
    hint.setPadding(0, dp(4), 0, dp(8));
    box.addView(hint);

    input = new EditText(act);
    input.setHint("اكتب سؤالك هنا…");
    input.setHintTextColor(Color.parseColor("#5E6F8A"));
    input.setTextColor(Color.WHITE); input.setTextSize(14);
    input.setMinLines(2); input.setGravity(Gravity.TOP | Gravity.START);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    GradientDrawable ib = new GradientDrawable();
    ib.setColor(Color.parseColor("#0B1220")); ib.setCornerRadius(dp(12));
    ib.setStroke(dp(1), Color.parseColor("#26344F"));
    input.setBackground(ib); input.setPadding(dp(12), dp(10), dp(12), dp(10));
    box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rp.topMargin = dp(8);
    box.addView(row, rp);

    status = new TextView(act);
    status.setTextColor(Color.parseColor("#5E6F8A")); status.setTextSize(11);
    // Zero width with weight 1 lets status take all space the fixed 110dp button leaves.
    row.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    send = new Button(act);
    send.setText("إرسال");
    send.setTextColor(Color.parseColor("#05141C"));
    send.setTypeface(null, Typeface.BOLD);
    GradientDrawable sb = new GradientDrawable();
    sb.setColor(Color.parseColor("#00F2FE")); sb.setCornerRadius(dp(20));
    send.setBackground(sb);
    send.setOnClickListener(v -> onSend());
    row.addView(send, new LinearLayout.LayoutParams(dp(110), dp(42)));

    answer = new TextView(act);
    answer.setTextColor(Color.parseColor("#E8EDF5")); answer.setTextSize(13);
    answer.setLineSpacing(dp(4), 1f);
    answer.setTextIsSelectable(true);
    // Stays hidden until show() first sets text, so no empty gap sits under the row.
    answer.setVisibility(View.GONE);
    answer.setPadding(0, dp(12), 0, 0);
    box.addView(answer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    this.root = box;
    refreshStatus();
  }

  /** يُزيل أي لوحة سابقة من الحاوية ثم يُضيف لوحة جديدة في آخرها. */
  static AiPanel attach(Activity act, ViewGroup parent, String screen, Supplier<String> context) {
    // Scans children for the "aiPanel" tag set below and removes matching views by index.
    for (int i = 0; i < parent.getChildCount(); i++) {
      Object t = parent.getChildAt(i).getTag();
      if ("aiPanel".equals(t)) parent.removeViewAt(i);
    }
    AiPanel p = new AiPanel(act, screen, context);
    // This tag is how a later attach call on the same parent recognises the panel.
    p.root.setTag("aiPanel");
    parent.addView(p.root);
    return p;
  }

  /**
   * Scales dp by screen density and truncates; at density 2.75, dp(16) gives 44 pixels.
   */
  private int dp(int d) { return (int) (d * act.getResources().getDisplayMetrics().density); }

  private SharedPreferences prefs() { return act.getSharedPreferences("netcheck_ai", Context.MODE_PRIVATE); }

  private int usedToday() {
    // Today's key as yyyyMMdd in the default time zone with US digits, so stored and current keys
    // compare as plain strings.
    String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    SharedPreferences sp = prefs();
    // A stored day other than today means the count is stale, so usage reads as 0; nothing is
    // written here.
    if (!day.equals(sp.getString("day", ""))) return 0;
    return sp.getInt("n", 0);
  }
  private void bump() {
    String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    SharedPreferences sp = prefs();
    // Restarts from 0 on a new day, then stores the day and n+1 in one apply; a stored yesterday
    // with n=40 becomes today with n=1.
    int n = day.equals(sp.getString("day", "")) ? sp.getInt("n", 0) : 0;
    sp.edit().putString("day", day).putInt("n", n + 1).apply();
  }
  private void refreshStatus() {
    if (URL.isEmpty()) { status.setText("غير مفعّل بعد"); return; }
    // Clamped at zero so the status never shows a negative number.
    int left = Math.max(0, DAILY_LIMIT - usedToday());
    status.setText("\u0645\u062a\u0628\u0642\u064d اليوم: " + left + " سؤال");
  }

  private void onSend() {
    if (busy) return;
    String q = input.getText().toString().trim();
    if (q.isEmpty()) return;
    // Checked before quota and consent so no consent dialog appears while no server is set.
    if (URL.isEmpty()) {
      show("الدردشة بالذكاء الاصطناعي لم تُفعَّل بعد: لم يُربط الخادم الوسيط (Cloudflare Worker). عند ربطه تعمل هنا مباشرة.");
      return;
    }
    if (usedToday() >= DAILY_LIMIT) {
      show("انتهى حدّك اليومي (" + DAILY_LIMIT + " سؤالًا). يتجدد غدًا.");
      return;
    }
    // Asked once: accepting stores the flag and sends the pending question; cancelling stores
    // nothing, so the dialog returns on the next send.
    if (!prefs().getBoolean("consent", false)) {
      new AlertDialog.Builder(act)
          .setTitle("إرسال النتائج للذكاء الاصطناعي")
          .setMessage("سيُرسل نص نتائج هذه الشاشة (عنوان IP العام وأسماء الشبكات والأرقام) مع سؤالك إلى خادم المكتب ثم إلى نموذج ذكاء اصطناعي ليجيبك. لا كلمات مرور ولا موقع GPS. موافق؟")
          .setPositiveButton("موافق", (d, w) -> { prefs().edit().putBoolean("consent", true).apply(); doSend(q); })
          .setNegativeButton("إلغاء", null)
          .show();
      // doSend must wait for the dialog's positive button.
      return;
    }
    doSend(q);
  }

  private void doSend(final String question) {
    // Both are restored only in the runnable posted at the end of the worker thread.
    busy = true; send.setEnabled(false);
    show("… يفكّر");
    String c = context.get();                       // يُستدعى على خيط الواجهة
    if (c == null) c = "";
    if (c.length() > MAX_CONTEXT) c = c.substring(0, MAX_CONTEXT) + "\n…(مقتطع)";
    final String ctx = c;
    // out is assigned on every branch and in the catch, so the final post always has a message.
    new Thread(() -> {
      String out;
      try {
        JSONObject req = new JSONObject();
        req.put("question", question); req.put("context", ctx); req.put("screen", screen);
        HttpURLConnection c2 = (HttpURLConnection) new URL(URL).openConnection();
        // Connecting gives up after 8 s, while reading may wait up to 60 s for the model's reply.
        c2.setConnectTimeout(8000); c2.setReadTimeout(60000);
        c2.setRequestMethod("POST"); c2.setDoOutput(true);
        c2.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] body = req.toString().getBytes("UTF-8");
        try (OutputStream os = c2.getOutputStream()) { os.write(body); }
        int code = c2.getResponseCode();
        // Non-2xx bodies come from the error stream, which may be null; the loop's null check then
        // leaves the body empty.
        InputStream is = code / 100 == 2 ? c2.getInputStream() : c2.getErrorStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while (is != null && (n = is.read(b)) != -1) bo.write(b, 0, n);
        String resp = bo.toString("UTF-8");
        // Only a 2xx body is parsed as JSON; a malformed body throws and falls to the catch
        // message.
        if (code / 100 == 2) {
          JSONObject j = new JSONObject(resp);
          out = j.optString("answer", "");
          if (out.isEmpty()) out = "لم يصل جواب مفهوم.";
          // Quota counts only on success; the handler runs posts in order, so bump runs before the
          // final post and refreshStatus sees the new count.
          ui.post(this::bump);                      // يُحتسب عند نجاح استدعاء النموذج
        } else if (code == 429) {
          out = "الخادم يرفض الآن (حدّ الاستعمال). جرّب لاحقًا.";
        } else {
          out = "تعذّر الجواب (رمز " + code + ").";
        }
      } catch (Exception e) {
        out = "تعذّر الاتصال بالخادم. تحقّق من الإنترنت.";
      }
      final String fin = out;
      ui.post(() -> { show(fin); busy = false; send.setEnabled(true); refreshStatus(); });
    }, "ai-send").start();
  }

  /**
   * Used for the thinking note, the gate messages and the final reply alike.
   */
  private void show(String s) { answer.setText(s); answer.setVisibility(View.VISIBLE); }
}
