/*
 * Builds a card view from a map of string results for one run. A run counts as a CPU run when the
 * map has a cpu_status key, and as a Vulkan run otherwise. The constructor picks the accent color
 * and the key prefix, then stacks labels for the title, the median score, the pass summary and the
 * mode-specific details. With more than one pass, addPassGraph appends one row per pass, in which
 * a Bar shows that pass's deviation from the median on a shared rounded scale. The numeric keys it
 * parses must be present and valid, or construction throws.
 */
package com.jalnoza.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

final class ScoreCard extends LinearLayout {
    /**
     * Draws a deviation bar from the center line: offset is a fraction of the half width, negative
     * to the left. addPassGraph keeps it within [-1, 1].
     */
    private static final class Bar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float offset; private final int accent;
        Bar(Context c, float offset, int accent) {
            super(c); this.offset = offset; this.accent = accent;
        }
        @Override protected void onDraw(Canvas c) {
            float left = getWidth() / 2f,
                    right = left + offset * (getWidth() / 2f), h = getHeight();
            paint.setColor(0xFF20394C);
            c.drawRoundRect(0, h * .15f, getWidth(), h * .85f, 3f, 3f, paint);
            // Below-median passes use the same warning color as a missed repeatability target.
            paint.setColor(offset < 0f ? 0xFFF4B47A : accent);
            c.drawRect(Math.min(left, right), h * .24f, Math.max(left, right),
                    h * .76f, paint);
            // The center line marks the median.
            paint.setColor(0xFFB0CBD7); c.drawLine(left, 0f, left, h, paint);
        }
    }
    private static final int CPU = 0xFF65E4B8, GPU = 0xFF68DAFE;
    private static final int INK = 0xFFE9F5FA, MUTED = 0xFF9DB9C9;
    // Workload identifiers.
    static final String[] WORKLOADS = {
            "CPU_BREACH_2000_MULTI_FIXED_1_1P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_1_2P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_1_3P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_2_1P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_2_2P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_2_3P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_3P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_PERF_3P_CADENCE2",
            "CPU_BREACH_2000_SINGLE_THREAD_1P_CADENCE2",
            "CPU_BREACH_2000_SINGLE_THREAD_5P_CADENCE2",
            "CPU_BREACH_2000_SINGLE_THREAD_2P_CADENCE2",
            "CPU_BREACH_2000_SINGLE_THREAD_10P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_1P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_5P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_PERF_1P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_PERF_5P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_PERF_2P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_PERF_10P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_2P_CADENCE2",
            "CPU_BREACH_2000_MULTI_FIXED_4_10P_CADENCE2",
            "CPU_BREACH_2000_MULTI_AUTO_1P_CADENCE2",
            "CPU_BREACH_2000_MULTI_AUTO_2P_CADENCE2",
            "CPU_BREACH_2000_MULTI_AUTO_5P_CADENCE2",
            "CPU_BREACH_2000_MULTI_AUTO_10P_CADENCE2",
            "CPU_BREACH_2000_SINGLE_THREAD_1P",
            "CPU_BREACH_2000_SINGLE_THREAD_5P",
            "CPU_BREACH_2000_SINGLE_THREAD_10P",
            "CPU_BREACH_2000_MULTI_AUTO_1P",
            "CPU_BREACH_2000_MULTI_AUTO_5P",
            "CPU_BREACH_2000_MULTI_AUTO_10P",
            "VULKAN_1024_3X10", "VULKAN_4096_3X10", "VULKAN_8192_3X10"};

    ScoreCard(Context context, Map<String, String> values) {
        super(context);
        boolean cpu = values.containsKey("cpu_status");
        int accent = cpu ? CPU : GPU;
        // Both parse calls throw on a missing or malformed value, so completed_passes and
        // mobile_score_points must be present.
        int passes = Integer.parseInt(values.get("completed_passes"));
        // The prefix selects cpu_ or mobile_ keys for the spread value and the per-pass values.
        String prefix = cpu ? "cpu" : "mobile";
        double score = Double.parseDouble(values.get("mobile_score_points"));

        setOrientation(VERTICAL);
        setPadding(dp(16), dp(15), dp(16), dp(15));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF122536, 0xFF0C1825});
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), cpu ? 0xFF38685F : 0xFF365C73);
        setBackground(background);

        addView(label(title(values, cpu), 17, INK, true));
        // Uses the default locale with exactly two decimals, so 1234.5 becomes 1,234.50 in an
        // English locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(2); format.setMaximumFractionDigits(2);
        addView(label(format.format(score) + " pts", 32, accent, true));
        // Example: Median score · 3 passes · 1.8% spread. The spread part is added only when there
        // is more than one pass.
        String summary = "Median score · " + passes + (passes == 1 ? " pass" : " passes");
        if (passes > 1) {
            summary += " · " + values.get(prefix + "_spread_percent") + "% spread";
        }
        addView(label(summary, 13, MUTED, false));
        if (cpu) {
            addView(label("Simulation workers  "
                    + values.get("simulation_worker_count"), 13, MUTED, false));
            String repeatability = values.get("cpu_repeatability_status");
            // A missing repeatability status is shown as the original cadence.
            if (repeatability == null) {
                addView(label("Original cadence · 1 scene per pass",
                        13, MUTED, false));
            } else {
                // Any basis other than SCENE, including none, is labeled Pass.
                String qualified = "SCENE".equals(values
                        .get("cpu_repeatability_basis")) ? "Scene" : "Pass";
                switch (repeatability) {
                    case "MET":
                        addView(label(qualified + " spread within 5%", 13, CPU, true));
                        break;
                    case "ABOVE_TARGET":
                        addView(label(qualified + " spread missed the 5% target",
                                13, 0xFFF4B47A, true));
                        break;
                    // Every other status value is reported as too few passes.
                    default:
                        addView(label("Pass repeatability requires at least 2 passes",
                                13, MUTED, false));
                }
            }
        } else {
            addView(label(values.getOrDefault("gpu", "Vulkan"), 13, MUTED, false));
        }
        if (passes > 1) addPassGraph(values, prefix, passes, score, accent);
    }

    /**
     * An unknown or missing mode falls back to Single thread for CPU runs and to Ultra for Vulkan
     * runs.
     */
    private static String title(Map<String, String> values, boolean cpu) {
        if (cpu) {
            return switch (values.getOrDefault("cpu_mode", "")) {
                case "MULTI_FIXED_1" -> "CPU · Fixed 1 worker";
                case "MULTI_FIXED_2" -> "CPU · Fixed 2 workers";
                case "MULTI_FIXED_4" -> "CPU · Fixed 4 workers";
                case "MULTI_FIXED_4_PERF" -> "CPU · 4 workers on Performance cores";
                case "MULTI_AUTO" -> "CPU · Multi Auto";
                default -> "CPU · Single thread";
            };
        }
        return switch (values.getOrDefault("mobile_test", "")) {
            case "VULKAN_1024_3X10" -> "Vulkan Standard · 1,024 spheres";
            case "VULKAN_4096_3X10" -> "Vulkan Extreme · 4,096 spheres";
            default -> "Vulkan Ultra · 8,192 spheres";
        };
    }

    /**
     * Reads prefix_pass_N_steps_per_second for N from 1 to passes and turns each value into a
     * percent deviation from the median. If the median is zero or negative, every deviation stays
     * 0.
     */
    private void addPassGraph(Map<String, String> values, String prefix,
                              int passes, double median, int accent) {
        String[] steps = new String[passes];
        double[] deltas = new double[passes];
        // The .1% floor keeps the scale above zero, so the bar offset never divides by zero.
        double maxPercent = .1d;
        for (int i = 0; i < passes; i++) {
            steps[i] = values.get(prefix + "_pass_" + (i + 1) + "_steps_per_second");
            if (median > 0d) {
                deltas[i] = (Double.parseDouble(steps[i]) - median) * 100d / median;
            }
            maxPercent = Math.max(maxPercent, Math.abs(deltas[i]));
        }
        // Round the scale up to a tenth of a percent below 1%, to a whole percent above.
        double scale = maxPercent < 1d ? Math.ceil(maxPercent * 10d) / 10d
                : Math.ceil(maxPercent);
        TextView title = label("Passes vs. median · steps/s", 13, INK, true);
        title.setPadding(0, dp(12), 0, dp(4)); addView(title);
        // The value column is as wide as the widest pass value, measured with the title's paint,
        // plus 10 dp to cover the value's 8 dp left padding.
        float maximumValueWidth = 0f;
        Paint metrics = title.getPaint();
        for (String step : steps) maximumValueWidth = Math.max(
                maximumValueWidth, metrics.measureText(step));
        for (int i = 0; i < passes; i++) {
            LinearLayout line = new LinearLayout(getContext());
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(3), 0, dp(3));
            TextView index = label(String.format(Locale.ROOT, "%02d", i + 1), 12, MUTED, false);
            // The offset stays within [-1, 1] because the scale is at least the largest absolute
            // deviation.
            Bar bar = new Bar(getContext(), (float) (deltas[i] / scale), accent);
            TextView value = label(steps[i], 13, INK, false);
            // The value gets a fixed-width column, keeping every bar aligned.
            value.setGravity(Gravity.END);
            value.setPadding(dp(8), 0, 0, 0);
            line.addView(index, new LinearLayout.LayoutParams(dp(30), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero width with weight 1 gives the bar all the space left after the index and value
            // columns.
            line.addView(bar, new LinearLayout.LayoutParams(0, dp(16), 1f));
            line.addView(value, new LinearLayout.LayoutParams((int) Math.ceil(maximumValueWidth) + dp(10),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The row is announced as a single item, with index and value hidden from
            // accessibility, for example: Pass 2, 1520.3 steps per second, +1.25 percent vs.
            // median.
            line.setContentDescription(String.format(Locale.ROOT,
                    "Pass %d, %s steps per second, %+.2f percent vs. median",
                    i + 1, steps[i], deltas[i]));
            line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            index.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(line);
        }
        // The caption's precision follows the scale rounding: one decimal below 1%, none above.
        TextView caption = label(String.format(Locale.ROOT,
                scale < 1d ? "Center = median · Scale ±%.1f%%" : "Center = median · Scale ±%.0f%%", scale),
                12, MUTED, false);
        caption.setPadding(0, dp(4), 0, 0); addView(caption);
    }

    /**
     * setTextSize with a plain number takes scaled pixels, so sizes follow the user's font scale.
     */
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text); view.setTextSize(sp); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    /**
     * Rounds to whole pixels: at density 2.75, dp(15) is 41.25 and becomes 41.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
