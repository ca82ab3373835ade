// Stand-in for Answers' com.crashlytics.android.answers.Answers. There is no analytics service: it
// only records the events it is given.
package com.crashlytics.android.answers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {

    private static final Answers instance = new Answers();

    public static final List<CustomEvent> events = new CopyOnWriteArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
    }
}
