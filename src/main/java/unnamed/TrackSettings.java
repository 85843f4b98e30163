package unnamed;

/**
 * Live tracking: the consumer of the GPS data. While tracking is on, it asks the GPS for a sample
 * at the GPS interval and publishes each valid fix as the NMEA text with the track id (t=...) to
 * device.(login).nmea at the NMEA priority, through the server connection (its client queue keeps
 * the points while offline). The interval is seconds, or a schedule: the seconds between the
 * points as a comma list, the last repeating ("10,30,60"). Subclasses show the state.
 */
public abstract class TrackSettings implements Runnable {
    private static final String INTERVAL_KEY = "trackInterval";
    private static final String NAME_KEY = "trackName";

    protected ConnectionOptions gps;
    private ConfigData messenger;
    private ConfigStore model;
    private Settings settings;
    private Logger log;

    /** 0 off, 2 waiting for a fix or a send, 1 active (points published). */
    private int state;
    private String intervalText;
    /** The seconds between points; more than one value is a schedule. */
    private int[] intervals;
    private int count;
    private long lastPublished;
    /** Whether the last sample checked had a fix. */
    private boolean fixValid;
    private Thread thread;

    public TrackSettings(ConfigData messenger, ConnectionOptions gps, ConfigStore model, Settings settings, Logger log) {
        this.messenger = messenger;
        this.gps = gps;
        this.model = model;
        this.settings = settings;
        this.log = log;
        model.getAndSync(INTERVAL_KEY, settings);
        model.getAndSync(NAME_KEY, settings);
        intervalText = settings.getString(INTERVAL_KEY, "60");
        try {
            applyInterval(intervalText);
        } catch (IllegalArgumentException e) {
            log.logWarning(e.getMessage());
            intervalText = "60";
            intervals = new int[] { 60 };
        }
        gps.setGpsListener(this);
    }

    /** Tracking on if off, off if on. */
    public final void toggleTracking() {
        if (state == 0) {
            start();
        }
        else {
            stop();
        }
    }

    /** Turns tracking on, and the GPS if it is off. */
    private synchronized void start() {
        if (gps.isIdle()) {
            gps.connect();
        }
        count = 0;
        lastPublished = 0;
        setState(2);
        thread = new Thread(this);
        thread.start();
        gps.setSampleEnabled(true);
    }

    public final synchronized void stop() {
        thread = null;
        notifyAll();
        setState(0);
    }

    /**
     * Requests a sample from the GPS when the current interval has passed since the last point or
     * the last request.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        long requested = System.currentTimeMillis();
        synchronized (this) {
            while (thread == me) {
                long now = System.currentTimeMillis();
                long wait = Math.max(lastPublished, requested) + getIntervalSeconds() * 1000L - now;
                if (wait <= 0) {
                    gps.setSampleEnabled(true);
                    requested = now;
                    continue;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** @return the interval as entered: seconds or a schedule */
    public final String getInterval() {
        return intervalText;
    }

    /**
     * Parses and applies the interval.
     * @param text seconds (at least 1), or the seconds between the points as a comma list
     * @throws IllegalArgumentException when the text is no such value
     */
    public final synchronized void applyInterval(String text) {
        String[] parts = Util.split(text == null ? "" : text.trim(), ',');
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Util.parseInt(parts[i].trim(), 0);
            if (values[i] < 1) {
                throw new IllegalArgumentException("Invalid GPS interval '" + text + "': seconds or a comma list of seconds");
            }
        }
        intervals = values;
        notifyAll(); // the sampling thread waits the new interval
    }

    /** Stores the interval text, and persists it when save is true. */
    public final void setInterval(String text, boolean save) {
        intervalText = text;
        settings.put(INTERVAL_KEY, text);
        if (save) {
            model.putAndSave(INTERVAL_KEY, text);
        }
    }

    /** @return true when the interval is a schedule */
    public final boolean isScheduled() {
        return intervals.length > 1;
    }

    /** @return the seconds to wait for the next point: the schedule entry for the points so far */
    private int getIntervalSeconds() {
        int[] values = intervals;
        return values[Math.min(Math.max(count - 1, 0), values.length - 1)];
    }

    /** @return the track name, by default the date */
    public final String getTrackName() {
        String name = settings.getString(NAME_KEY, "");
        return name.length() > 0 ? name : gps.getDateString();
    }

    public final void setTrackName(String name) {
        settings.put(NAME_KEY, name);
        model.putAndSave(NAME_KEY, name);
    }

    /**
     * @param requested true when the sample was requested at the interval
     * @return {1 if the sentence is to be published else 0, the NMEA priority}
     */
    final int[] checkSample(NmeaSentence nmea, boolean requested) {
        fixValid = nmea != null && nmea.hasFix();
        boolean due = requested || System.currentTimeMillis() - lastPublished >= getIntervalSeconds() * 1000L;
        return new int[] { state != 0 && fixValid && due ? 1 : 0, messenger.getNmeaPrio() };
    }

    /**
     * Publishes the fix as a point of the track.
     * @param nmea the fix, or null when the sample was not taken; without a fix tracking waits
     * @param level the NMEA priority
     */
    final void publish(NmeaSentence nmea, int level) {
        if (state == 0) {
            return;
        }
        if (nmea == null) {
            if (! fixValid) {
                setState(2);
            }
            return;
        }
        NmeaSentence point = new NmeaSentence(nmea.toSentence());
        point.putInfo("t", getTrackName());
        try {
            String key = "<key oid='device." + messenger.getConnection().getLoginName() + ".nmea'/>";
            Screen msg = new Screen(key, point.toSentence(), ""); // the QoS is built with the priority
            msg.setPriority(level);
            messenger.getConnection().publish(msg);
        } catch (ServiceException e) {
            log.logWarning("Publishing the position failed: " + e.toString());
            setState(2);
            return;
        }
        synchronized (this) {
            count++;
            lastPublished = System.currentTimeMillis();
            notifyAll(); // the next request waits the interval from this point
        }
        onTrackRate(count, getIntervalSeconds());
        setState(1);
    }

    /** Fires the hook of the new state when it changes. */
    private void setState(int newState) {
        int last = state;
        if (last == newState) {
            return;
        }
        state = newState;
        if (newState == 0) {
            onDeactivated(last);
        }
        else if (newState == 1) {
            onActivated(last);
        }
        else {
            onPolling(last);
        }
    }

    /** @return the server connection the points go through */
    public final ConfigData getServiceClient() {
        return messenger;
    }

    /** Points are being published. */
    protected abstract void onActivated(int lastState);

    /** Tracking is on, waiting for a fix or the server. */
    protected abstract void onPolling(int lastState);

    protected abstract void onDeactivated(int lastState);

    /**
     * @param count the points published since tracking started
     * @param seconds the current interval
     */
    protected abstract void onTrackRate(int count, int seconds);
}
