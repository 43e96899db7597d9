/*
 * Hosts three screens built in code and swaps them through the options menu, whose item ids are
 * the indices of SCREENS. show always calls leave first, so the reactor's simulation thread and
 * the replay's redraws end before the new views exist. onStop does the same, and onStart rebuilds
 * whichever screen was showing. The reactor screen wires its controls to a ReactorView, the replay
 * screen swaps BreachReplay views into a stage, and the benchmark screen runs Benchmark on a
 * worker thread and shows its lines as a ScoreCard.
 */
package com.jalnoza.mobile;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * The app's start: the reactor screen, and through the action bar's menu the breach replays and
 * the benchmark. Views are built in code.
 */
public final class MainActivity extends Activity {
    private static final String[] SCREENS = {"Reactor", "Breach replays", "Benchmark"};
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Index into SCREENS of the screen shown, starting at 0, the reactor. It survives onStop, so
     * onStart returns to the same screen.
     */
    private int screen;
    /**
     * The chosen palette index, kept so that a rebuilt reactor screen starts in the same palette.
     */
    private int palette;
    /**
     * These are the views that leave must stop; each is null when its screen isn't showing.
     */
    private ReactorView reactor;
    private BreachReplay replay;

    @Override
    protected void onStart() {
        super.onStart();
        show(screen);
    }

    @Override
    protected void onStop() {
        leave();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < SCREENS.length; i++) menu.add(Menu.NONE, i, i, SCREENS[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        show(item.getItemId());
        return true;
    }

    private void show(int next) {
        leave();
        screen = next;
        setTitle(SCREENS[next]);
        setContentView(next == 0 ? reactorScreen() : next == 1 ? replayScreen() : benchmarkScreen());
    }

    /** Ends the reactor's simulation loop and the replay's redraws of the screen being left. */
    private void leave() {
        if (reactor != null) reactor.stop();
        if (replay != null) replay.stop();
        // Clearing the fields keeps the leave that opens show after onStart from stopping views
        // already stopped in onStop.
        reactor = null;
        replay = null;
    }

    private View reactorScreen() {
        ReactorView view = new ReactorView(this);
        reactor = view;
        view.setPalette(palette);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(view, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        TextView telemetry = new TextView(this);
        column.addView(telemetry);
        Button surge = button("Surge", view::powerSurge);
        view.setTelemetry(telemetry, surge);

        ToggleButton alert = toggle("Yellow Alert", view.isYellowAlert(), view::toggleYellowAlert);
        // Yellow Alert keeps the amber accent whatever the palette, because it is left out of the
        // accented list below.
        alert.setTextColor(ReactorView.paletteAccent(ReactorView.AMBER_PALETTE));
        ToggleButton sound = toggle("Sound", view.isSoundOn(), view::toggleSound);
        ToggleButton repair = toggle("Repair", false, view::toggleRepair);
        Button reset = button("Reset", view::reset);
        Button fit = button("Fit", view::fitCamera);
        ToggleButton orbit = toggle("Orbit", true, view::toggleAutoOrbit);
        TextView glow = new TextView(this);
        // Controls that take the palette's accent and are recoloured on every palette choice; glow
        // is the Core glow label.
        List<TextView> accented = List.of(surge, sound, repair, reset, fit, orbit, glow);
        Spinner palettes = spinner(ReactorView.PALETTE_NAMES, palette, index -> {
            palette = index;
            view.setPalette(index);
            for (TextView control : accented) control.setTextColor(ReactorView.paletteAccent(index));
        });
        column.addView(row(surge, alert, sound, repair));
        column.addView(row(reset, fit, orbit, palettes));

        SeekBar glowBar = new SeekBar(this);
        // A range of 0 to 105 lets the glow go a little past 100%.
        glowBar.setMax(105);
        glowBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int percent, boolean fromUser) {
                view.setCoreGlow(percent);
                glow.setText("Core glow " + percent + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Set after the listener is attached, so the change from 0 to 100 fires it and puts the
        // view's glow and the label in step from the start.
        glowBar.setProgress(100);
        column.addView(row(glow, glowBar));
        // Colours the controls for the remembered palette at build time, without waiting for a
        // palette choice.
        for (TextView control : accented) control.setTextColor(ReactorView.paletteAccent(palette));
        // The simulation runs on its own thread from here until leave calls reactor.stop.
        new Thread(view::simulate, "reactor-simulation").start();
        return column;
    }

    private View replayScreen() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        BreachScene[] scenes = BreachScene.values();
        String[] titles = new String[scenes.length];
        for (int i = 0; i < scenes.length; i++) titles[i] = scenes[i].title;
        FrameLayout stage = new FrameLayout(this);
        Spinner choice = spinner(titles, 0, index -> {
            // Stops the previous scene's replay before the new one replaces it in the stage, so
            // only one replay redraws at a time.
            if (replay != null) replay.stop();
            // Every choice builds a fresh replay from frames, so the scene's capture runs again on
            // each selection.
            replay = new BreachReplay(this, scenes[index], frames(scenes[index]));
            stage.removeAllViews();
            stage.addView(replay);
        });
        column.addView(row(choice, button("Replay", () -> {
            // No replay exists until a scene has been chosen, hence the null check.
            if (replay != null) replay.replay();
        })));
        column.addView(stage, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        return column;
    }

    /** Bulkhead Impact's frames come from the PhysX capture, the other scenes' from their own. */
    static float[] frames(BreachScene scene) {
        // BULKHEAD's own capture throws IllegalStateException, so it must go through
        // PhysxBulkhead.capture. The method is package-visible, and BreachReplayScreenTest calls
        // it directly.
        return scene == BreachScene.BULKHEAD ? PhysxBulkhead.capture() : scene.capture();
    }

    private View benchmarkScreen() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The listener does nothing; Run reads the spinner's position when it is clicked.
        Spinner workloads = spinner(ScoreCard.WORKLOADS, 0, index -> { });
        TextView status = new TextView(this);
        ScrollView result = new ScrollView(this);
        Button run = new Button(this);
        run.setText("Run");
        run.setOnClickListener(v -> {
            String workload = ScoreCard.WORKLOADS[workloads.getSelectedItemPosition()];
            // Run stays disabled until the result is posted back, so this button can't start a
            // second benchmark while one runs.
            run.setEnabled(false);
            status.setText("Running " + workload + "…");
            // A ScrollView takes only one child, so the old card is removed before the new one is
            // added.
            result.removeAllViews();
            new Thread(() -> {
                String lines = null;
                String error = null;
                try {
                    lines = Benchmark.run(workload);
                } catch (RuntimeException e) {
                    error = e.getMessage();
                }
                // Copies the results into effectively final locals, because lines and error are
                // assigned twice and the lambda cannot capture them.
                String text = lines;
                String message = error;
                runOnUiThread(() -> {
                    run.setEnabled(true);
                    // A success clears the status line; a failure leaves the message and adds no
                    // card.
                    status.setText(message == null ? "" : message);
                    if (text != null) result.addView(new ScoreCard(this, values(text)));
                });
            }, "benchmark").start();
        });
        column.addView(workloads);
        column.addView(run);
        column.addView(status);
        column.addView(result, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        return column;
    }

    /**
     * Splits each line at its first '=' into key and value, kept in order of first appearance. A
     * line with no '=' or an empty key is skipped, and a repeated key keeps its first position but
     * takes its last value. For example, cpu_mode=MULTI_AUTO gives key cpu_mode and value
     * MULTI_AUTO.
     */
    private static Map<String, String> values(String lines) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : lines.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) values.put(line.substring(0, equals), line.substring(equals + 1));
        }
        return values;
    }

    private Button button(String word, Runnable action) {
        Button button = new Button(this);
        button.setText(word);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** A control whose checked state and text show what its call returned. */
    private ToggleButton toggle(String word, boolean on, BooleanSupplier action) {
        ToggleButton button = new ToggleButton(this);
        button.setTextOn(word + " on");
        button.setTextOff(word + " off");
        button.setChecked(on);
        // The checked state is set from the action's return after the button's own click toggle,
        // so it shows the view's real state rather than a flip.
        button.setOnClickListener(v -> button.setChecked(action.getAsBoolean()));
        return button;
    }

    private Spinner spinner(String[] items, int selected, IntConsumer chosen) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                chosen.accept(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private LinearLayout row(View... views) {
        LinearLayout row = new LinearLayout(this);
        // Width 0 with weight 1 gives every view in the row an equal share of the width.
        for (View view : views) row.addView(view, new LinearLayout.LayoutParams(0, WRAP, 1f));
        return row;
    }
}
