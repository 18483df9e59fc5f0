/*
 * Tracks ambient light from the default light sensor, keeping a sensor listener registered only
 * while the monitor is started, visible and resumed and a sensor exists. The three lifecycle
 * setters and reset all go through reconcile, which attaches or detaches the listener and then
 * publishes. Each accepted event updates the count, total, minimum, maximum, an exponentially
 * smoothed display value and a ring buffer of 200 ms bins covering the last minute. Publishing
 * hands the listener an independent Snapshot and, while registered, reschedules itself through the
 * main-looper handler so that smoothing and staleness keep advancing between events.
 */
package cn.obroza.arch.illuminance;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Owns one ambient-light listener for one Activity.  Missing hardware is a normal state;
 * sensor callbacks may arrive after destruction and are therefore ignored.
 */
public final class LightMonitor {
    public static final long HISTORY_MS = 60_000L;

    private static final int PERIOD_US = 200_000;
    private static final long UI_PERIOD_MS = 250L;
    private static final long QUIET_MS = 5_000L;
    private static final long GRAPH_BIN_MS = 200L;
    /**
     * 60000 / 200 + 1 = 301 slots: one per bin across the history window, plus one so that both
     * ends of a full minute fit.
     */
    private static final int CAPACITY = (int) (HISTORY_MS / GRAPH_BIN_MS) + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SensorManager manager;
    private final Sensor sensor;
    private final Listener listener;
    private final float[] luxHistory = new float[CAPACITY];
    private final long[] timeHistory = new long[CAPACITY];
    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever delayed publish is
     * pending.
     */
    private final Runnable tick = this::publish;

    private boolean started;
    private boolean visible;
    private boolean resumed;
    private boolean closed;
    private boolean received;
    private boolean registrationFailed;

    /**
     * Non-null exactly while a listener is registered; callbacks from any earlier Registration
     * fail the identity check in onSensorChanged.
     */
    private Registration registration;
    private long activationMs;
    private long dispatchMs;
    private long count;
    private long lastNanos;
    private long lastWallMs;
    private double total;
    private float latest = Float.NaN;
    private float minimum = Float.NaN;
    private float maximum = Float.NaN;
    private float smoothed = Float.NaN;
    /**
     * Elapsed-realtime milliseconds up to which smoothed has already been decayed.
     */
    private long smoothingMs;

    /**
     * head indexes the oldest sample and size counts the valid samples; slots wrap modulo
     * CAPACITY.
     */
    private int head;
    private int size;

    /** Snapshots are independent so historical drawings may be read safely later. */
    public static final class Snapshot {
        public final boolean available;
        public final boolean started;
        public final boolean active;
        public final boolean hasReading;
        public final boolean stale;
        public final long count;
        public final float latestLux;
        public final float minLux;
        public final float maxLux;
        public final float averageLux;
        public final float displayLux;
        public final long latestElapsedMs;
        public final long latestWallTimeMs;
        public final String sensorName;
        public final String status;
        public final float[] historyLux;
        public final long[] historyElapsedMs;

        private Snapshot(LightMonitor monitor, long now) {
            available = monitor.sensor != null;
            started = monitor.started;
            active = monitor.registration != null;
            hasReading = monitor.count > 0;
            // Event timestamps are elapsed-realtime nanoseconds, so this is comparable with now;
            // the reading counts as stale after 5 s without a new one while registered.
            latestElapsedMs = monitor.lastNanos / 1_000_000L;
            latestWallTimeMs = monitor.lastWallMs;
            stale = active && hasReading && now - latestElapsedMs >= QUIET_MS;
            sensorName = available ? monitor.sensor.getName() : "未检测到光照传感器";
            status = monitor.status(now, stale);
            count = monitor.count;
            latestLux = monitor.latest;
            minLux = monitor.minimum;
            maxLux = monitor.maximum;
            // NaN until the first reading.
            averageLux = hasReading ? (float) (monitor.total / count) : Float.NaN;
            displayLux = monitor.smoothed;
            historyLux = new float[monitor.size];
            historyElapsedMs = new long[monitor.size];
            // Copies the ring oldest first; for example, head 300 with size 3 reads slots 300, 0
            // and 1.
            for (int index = 0; index < monitor.size; index++) {
                int source = (monitor.head + index) % CAPACITY;
                historyLux[index] = monitor.luxHistory[source];
                historyElapsedMs[index] = monitor.timeHistory[source];
            }
        }
    }

    public interface Listener {
        void onChanged(Snapshot snapshot);
    }

    private final class Registration implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Drops late callbacks delivered after detach or after re-registration with a newer
            // Registration.
            if (registration != this || event == null || event.sensor != sensor) return;
            if (event.values == null || event.values.length == 0) return;
            float lux = event.values[0];
            long eventNanos = event.timestamp;
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            if (Float.isNaN(lux) || Float.isInfinite(lux) || lux < 0f) return;
            // Rejects timestamps that are unset, in the future, or older than the last accepted
            // sample.
            if (eventNanos <= 0L || eventNanos > nowNanos || eventNanos < lastNanos) return;

            boolean first = !received;
            received = true;
            // A repeated timestamp adds no sample, but the first event after activation still
            // publishes so the status leaves its waiting text.
            if (eventNanos == lastNanos) {
                if (first) publish();
                return;
            }

            long nowMs = nowNanos / 1_000_000L;
            // Decays toward the previous latest up to now before the new value becomes the target;
            // the first sample after activation or reset sets smoothed directly.
            smooth(nowMs);
            if (first || count == 0L) smoothed = lux;
            smoothingMs = nowMs;
            minimum = count == 0L ? lux : Math.min(minimum, lux);
            maximum = count == 0L ? lux : Math.max(maximum, lux);
            latest = lux;
            count++;
            total += lux;
            lastNanos = eventNanos;
            // Estimates the event's wall-clock time by subtracting its age from the current wall
            // clock.
            lastWallMs = System.currentTimeMillis() - (nowNanos - eventNanos) / 1_000_000L;
            appendHistory(eventNanos / 1_000_000L, lux);
            handler.removeCallbacks(tick);
            // Throttles publishing to one every 250 ms: if the last dispatch was 100 ms ago, the
            // delay is 150 ms and the publish is posted for then, while the first reading
            // publishes at once.
            long delay = UI_PERIOD_MS - (nowMs - dispatchMs);
            if (first || delay <= 0L) publish();
            else handler.postDelayed(tick, delay);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }

    public LightMonitor(Context context, Listener listener) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor found = null;
        if (manager != null) {
            try {
                found = manager.getDefaultSensor(Sensor.TYPE_LIGHT);
            } catch (RuntimeException ignored) {}
        }
        sensor = found;
        this.listener = listener;
    }

    /** Measurement may be paused and resumed while the Activity remains visible and resumed. */
    public void setStarted(boolean next) {
        // Repeated values and calls after close are ignored, so reconcile runs only on a real
        // change.
        if (started == next || closed) return;
        started = next;
        reconcile();
    }

    public void setVisible(boolean next) {
        if (visible == next || closed) return;
        visible = next;
        reconcile();
    }

    public void setResumed(boolean next) {
        if (resumed == next || closed) return;
        resumed = next;
        reconcile();
    }

    /** Clears every sample, while leaving the actual measurement enabled only if allowed. */
    public void reset() {
        if (closed) return;
        detach();
        // Detaching first stops callbacks from adding samples while the state is cleared;
        // reconcile then registers again if every condition still holds.
        lastNanos = count = 0L;
        lastWallMs = 0L;
        head = size = 0;
        total = 0.0;
        latest = minimum = maximum = smoothed = Float.NaN;
        reconcile();
    }

    public void close() {
        // After close, setters and reset return early and publish sends nothing more.
        closed = true;
        started = false;
        detach();
    }

    public Snapshot getSnapshot() {
        long now = SystemClock.elapsedRealtime();
        smooth(now);
        // While inactive, trimming is measured from the last reading instead of now, so a paused
        // graph keeps its final minute instead of emptying.
        trimHistory(registration == null ? lastNanos / 1_000_000L : now);
        return new Snapshot(this, now);
    }

    private String status(long now, boolean stale) {
        if (sensor == null) return "设备未提供光照传感器";
        if (registrationFailed) return "传感器启动失败，可停止后重试";
        if (!started) return count == 0L ? "准备测量" : "测量已暂停";
        if (registration == null) return "测量已暂停";
        // Gives a different hint when no event has arrived within 5 s of registering.
        if (!received) return now - activationMs >= QUIET_MS ? "尚无新读数，可改变光线后再看" : "等待读取光照";
        return stale ? "暂无新读数，显示上次测量" : "正在测量";
    }

    private void reconcile() {
        // A failed registration sets registrationFailed and leaves registration null, so the next
        // reconcile tries again; leaving the active state clears the flag.
        if (started && visible && resumed && sensor != null) {
            if (registration == null) {
                Registration next = new Registration();
                received = false;
                activationMs = SystemClock.elapsedRealtime();
                boolean ok;
                try {
                    ok = manager.registerListener(next, sensor, PERIOD_US, handler);
                } catch (RuntimeException ignored) {
                    ok = false;
                }
                registrationFailed = !ok;
                if (ok) registration = next;
            }
        } else {
            detach();
            registrationFailed = false;
        }
        publish();
    }

    private void detach() {
        handler.removeCallbacks(tick);
        Registration old = registration;
        registration = null;
        if (old != null) {
            try {
                manager.unregisterListener(old);
            } catch (RuntimeException ignored) {}
        }
        // Snaps the display value to the last reading, so a paused view shows it without an
        // unfinished animation.
        smoothed = latest;
    }

    private void smooth(long now) {
        if (registration == null || count == 0L) {
            smoothingMs = now;
            return;
        }
        if (now > smoothingMs) {
            // alpha = exp(-dt / 300): after 300 ms alpha is about 0.37, so smoothed covers about
            // 63% of the gap to latest, and it snaps once within 0.05 lux.
            double alpha = Math.exp(-(now - smoothingMs) / 300.0);
            smoothed = (float) (latest + ((double) smoothed - latest) * alpha);
            if (Math.abs(smoothed - latest) < 0.05f) smoothed = latest;
        }
        smoothingMs = now;
    }

    private void publish() {
        handler.removeCallbacks(tick);
        if (closed) return;
        dispatchMs = SystemClock.elapsedRealtime();
        listener.onChanged(getSnapshot());
        if (registration != null && !closed) {
            // Republishes every 250 ms while smoothed is still converging, otherwise once a second
            // so that stale and status text stay current.
            long delay = smoothed != latest && count > 0L ? UI_PERIOD_MS : 1_000L;
            handler.postDelayed(tick, delay);
        }
    }

    private void trimHistory(long now) {
        // Drops entries older than 60 s before the given time, starting from the oldest.
        while (size > 0 && timeHistory[head] < now - HISTORY_MS) {
            head = (head + 1) % CAPACITY;
            size--;
        }
    }

    private void appendHistory(long elapsedMs, float lux) {
        trimHistory(elapsedMs);
        int index = (head + size) % CAPACITY;
        if (size > 0) {
            int last = (index + CAPACITY - 1) % CAPACITY;
            // A sample in the same 200 ms bin as the last entry replaces it; for example, 1050 ms
            // and 1190 ms both fall in bin 5.
            if (timeHistory[last] / GRAPH_BIN_MS == elapsedMs / GRAPH_BIN_MS) {
                timeHistory[last] = elapsedMs;
                luxHistory[last] = lux;
                return;
            }
        }
        // When the buffer is full, the new entry overwrites the oldest slot and head moves
        // forward.
        if (size == CAPACITY) head = (head + 1) % CAPACITY;
        else size++;
        timeHistory[index] = elapsedMs;
        luxHistory[index] = lux;
    }
}
