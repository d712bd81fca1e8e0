package com.mivorio.dev483435.app943993;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the screens under Robolectric: connects the bound AudioService, hands
 * each started intent to AudioService or to a playlist manager, and runs the main looper. Intents for
 * other services are kept in {@link #started} for the caller.
 */
final class ScreenHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final List<Intent> started = new ArrayList<>();
    /**
     * One instance per manager class, created on the first intent and reused, so its state carries
     * over between intents.
     */
    private final Map<String, IntentService> managers = new HashMap<>();

    ScreenHost()
    {
        // Robolectric's MediaPlayer plays nothing: every source is a 3 s track that prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // bindService for AudioService returns this instance's binder. Bound screens and started
        // intents therefore reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and the started services until nothing more is started. */
    void settle()
    {
        // The looper is idled before each intent is taken, so posted work that starts services is
        // seen. Handling an intent may post or start more, so the loop repeats until the queue is
        // empty.
        for (Intent intent; ; )
        {
            shadowOf(Looper.getMainLooper()).idle();

            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;

            String name = intent.getComponent().getClassName();

            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.endsWith("_PlaylistManager"))
                handle(name, intent);
            else
                started.add(intent);
        }
    }

    private void handle(String name, Intent intent)
    {
        try
        {
            IntentService manager = managers.get(name);

            if (manager == null)
                managers.put(name, manager = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get());

            // onHandleIntent is protected in IntentService, so it is reached by reflection. invoke
            // still dispatches to the manager's override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
        }
        catch (ReflectiveOperationException e)
        {
            // Exceptions thrown by the manager arrive wrapped in InvocationTargetException, so
            // they also fail the test here.
            throw new AssertionError(e);
        }
    }

    /** Lets the clock run, as the user waits. */
    void waitFor(long millis)
    {
        // Advances the looper's clock so delayed tasks run, then handles any services they
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Settles until the condition holds, for work on background threads (at most 10 s). */
    void await(BooleanSupplier condition) throws InterruptedException
    {
        // Uses wall-clock time, because the work is on real threads. The 10 ms sleep gives those
        // threads time between checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");

            settle();
        }
    }

    /** The playlist row at the adapter position, laid out on the screen. */
    static View row(Activity screen, int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // throws for off-screen rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What the screen shows: title, rows (">" marks the current one), and the controls. */
    static String describe(Activity screen)
    {
        StringBuilder out = new StringBuilder("Title: " + screen.getTitle() + "\n");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            View row = row(screen, i);
            out.append(row.isActivated() ? " > " : "   ").append(text(row, R.id.row_title)).append('\n');
        }

        View controls = screen.findViewById(R.id.music_controls);
        return out.append("Now playing: ").append(text(controls, R.id.track_title))
                .append("\nTime: ").append(text(controls, R.id.time_current)).append(" / ").append(text(controls, R.id.time_total))
                .append("\nButton shown: ").append(controls.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append('\n').toString();
    }
}
