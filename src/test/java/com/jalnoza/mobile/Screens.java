/*
 * Finds views by type through a recursive pre-order walk from a root view or from an activity's
 * content frame. The helpers control() and telemetry() build on that walk to pick single views by
 * their text or by their place next to the ReactorView.
 */
package com.jalnoza.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds the views of the screen that MainActivity shows, as a person would see them. */
final class Screens {
    private Screens() {
    }

    static <T extends View> List<T> all(Activity activity, Class<T> type) {
        // android.R.id.content is the frame that holds the activity's own layout, so views outside
        // that frame are not searched.
        return all(activity.findViewById(android.R.id.content), type);
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // The root itself is counted when it matches, and it is added before its children.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** The control whose text starts with the given word. */
    static TextView control(Activity activity, String word) {
        for (TextView view : all(activity, TextView.class)) {
            // The first match in tree order wins. A word that begins two labels returns the
            // earlier one.
            if (view.getText().toString().startsWith(word)) return view;
        }
        throw new AssertionError("No control " + word);
    }

    /** The telemetry line under the reactor. */
    static TextView telemetry(Activity activity) {
        ReactorView reactor = all(activity, ReactorView.class).get(0);
        // get(0) throws IndexOutOfBoundsException when no ReactorView exists. A non-TextView at
        // index 1 of the ReactorView's parent throws ClassCastException.
        return (TextView) ((ViewGroup) reactor.getParent()).getChildAt(1);
    }
}
