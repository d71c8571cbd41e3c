package com.telberio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against a test server on 127.0.0.1:8765 that answers from
 * stubs/server/, as stubs/serve does, unless a test sets another answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /** Paths the server was asked for. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Answers in place of stubs/server/'s files; a null answer is a 404. */
    final Map<String, byte[]> answers = Collections.synchronizedMap(new HashMap<>());
    HttpServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Path file = Paths.get("stubs/server", path);
            byte[] body = answers.containsKey(path) ? answers.get(path) : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopAll() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
    }

    static byte[] stubChannels(String from, String to) throws IOException {
        return Files.readString(Paths.get("stubs/server/channels.json")).replace(from, to).getBytes(StandardCharsets.UTF_8);
    }

    /** Starts MainActivity and waits for its channel cards. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> !cards(activity).isEmpty());
        return activity;
    }

    /** Runs the main looper, moving its clock 50 ms a step, until done, for 20 s of that clock at most. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static GridLayout grid(Activity activity) {
        return find(activity.getWindow().getDecorView(), GridLayout.class).get(0);
    }

    /** The text of each card in the grid; the status message is no card. */
    static List<String> cards(Activity activity) {
        List<String> texts = new ArrayList<>();
        GridLayout grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ViewGroup) texts.add(find(grid.getChildAt(i), TextView.class).get(0).getText().toString());
        }
        return texts;
    }

    /** The view under root whose text or content description is the label. */
    static View control(View root, String label) {
        for (View view : find(root, View.class)) {
            if (label.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        }
        throw new AssertionError("no " + label);
    }

    static PlayerView playerView(Activity activity) {
        return find(activity.getWindow().getDecorView(), PlayerView.class).get(0);
    }

    static ExoPlayer player(Activity activity) {
        return (ExoPlayer) playerView(activity).getPlayer();
    }

    /** The inline player's own controls, not those inside its PlayerView. */
    static ViewGroup inlineControls(Activity activity) {
        return (ViewGroup) ((ViewGroup) playerView(activity).getParent()).getChildAt(2);
    }

    /** The title over the inline player. */
    static String inlineTitle(Activity activity) {
        return ((TextView) ((ViewGroup) playerView(activity).getParent()).getChildAt(1)).getText().toString();
    }
}
