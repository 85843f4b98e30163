/*
 * Picks a GPS data source, manages its lifecycle, and turns its output into fix and connection
 * events for a subclass and into sample notifications for a TrackSettings consumer. connect() sets
 * up a serial source, a location-API source and Bluetooth, each loaded by class name. Without any
 * of them it falls back to a CellId-only thread, or uses a test-data thread on the emulator. The
 * Bluetooth path finishes asynchronously in handle(), which starts a BtGpsConnection. Every source
 * reports through onGpsData and onGpsStateChange, which update the shared state and dataState
 * fields through the mark methods, and those call the abstract on* hooks. pause() and stop()
 * release sources; after pause, every mark method except markDisconnected stays silent until
 * connect() clears stopped.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/** Handle connections, inquiry if needed, send data to all interested. */
public abstract class ConnectionOptions
        implements StringListHandler, FixListener, GpsListener, ConnectionListener, Runnable
    {
    /**
     * Holds the runtime values of the keys synced in the constructor; each setter writes to
     * settings and to configStore through putAndSave.
     */
    private Settings settings;
    private ConfigStore configStore;
    private AppUi notifier;
    private Logger logger;

    /**
     * Receives checkSample and publish calls from onGpsData; while null, incoming data still
     * updates the fix state but nothing is published.
     */
    private TrackSettings gpsListener;
    /** Optional, XbLocationManager, class LocationController */
    private Object /* XbLocationManager */ locationProvider;
    /** Optional, class GpsSerial */
    private Object /* GpsSerial */ serialGps;

    /**
     * Set lazily by initBluetoothApi to an instance of BluetoothDeviceSearch loaded by name. It is cleared by stop()
     * and markDisconnected, so the next connect() can search again. While it is non-null and
     * the state is not idle, connect() returns at once.
     */
    private BluetoothSearch btSearch;
    /**
     * Created in handle() for the chosen device; this object is registered as both its listener
     * and its filter.
     */
    private BtGpsConnection gpsReceiver; 

    /**
     * The source passed to the latest onGpsData call; getSourceSentence reads the current sentence
     * from it.
     */
    private GpsListener dataSource;

    /** 0 idle, 1 connected, 2 lost, 3 connecting. */
    private int state = 0;
    /** 4 invalid data, 5 valid data. */
    private int dataState = 4;

    private boolean autoChooseReceiver = true;
    private boolean useBluetoothApi = true;
    private boolean useLocationApi = true;
    private boolean useGpsSerialApi = false;
    /**
     * Counts onGpsData calls so that, with sampling disabled, only every fourth call is processed;
     * -1 makes the next call land on 0, which is processed.
     */
    private int dataCounter = -1;
    /**
     * Cleared after each processed call in onGpsData; setSampleEnabled turns it back on so the
     * next call is processed and may be published.
     */
    private boolean sampleEnabled = true;
    /**
     * True until connect() and again after pause(); while true, markConnected, markLost and the
     * two fix markers do nothing.
     */
    private boolean stopped = true;
    /**
     * Cached by getDateString until replaced through setDateString.
     */
    private  String dateString;
    private boolean appendCellId;

    public ConnectionOptions(ConfigStore configStore, Settings settings, AppUi notifier, Logger logger) {
        this.settings = settings;
        this.configStore = configStore;
        this.notifier = notifier;
        this.logger = logger;

        // getAndSync runs for each key before settings is read, so the getBoolean calls below see
        // the synced values, and the current field values serve only as defaults.
        configStore.getAndSync("autoChooseGpsReceiver", settings);
        configStore.getAndSync("gpsConnectOnStartup", settings);
        configStore.getAndSync("useBluetoothApi", settings);
        configStore.getAndSync("useLocationApi", settings);
        configStore.getAndSync("useGpsSerialApi", settings);
        configStore.getAndSync("appendCellId", settings);
        autoChooseReceiver = settings.getBoolean("autoChooseGpsReceiver", autoChooseReceiver);
        useBluetoothApi = settings.getBoolean("useBluetoothApi", useBluetoothApi);
        useLocationApi = settings.getBoolean("useLocationApi", useLocationApi);
        useGpsSerialApi = settings.getBoolean("useGpsSerialApi", useGpsSerialApi);
        appendCellId = settings.getBoolean("appendCellId", appendCellId);
    }

    /** Connect if it was connected when last closing the application. */
    public final void connectOnStartup() {
        // Defaults to false, so without a stored gpsConnectOnStartup value no connection is
        // started.
        if (settings.getBoolean("gpsConnectOnStartup", false)) {
            connect();
        }
    }

    /** Set the consumer of the GPS data.
     * @param gpsListener */
    final void setGpsListener(TrackSettings gpsListener) {
        this.gpsListener = gpsListener;
    }

    /**
     * @return the useBluetoothApi
     */
    public final boolean isBluetoothEnabled() {
        return useBluetoothApi;
    }

    /**
     * @param useBluetoothApi the useBluetoothApi to set
     */
    public final void setBluetoothEnabled(boolean useBluetoothApi) {
        // Stored as the text "true" or "false", built by string concatenation, in both settings
        // and configStore.
        settings.put("useBluetoothApi", "" + useBluetoothApi);
        configStore.putAndSave("useBluetoothApi", "" + useBluetoothApi);
        this.useBluetoothApi = useBluetoothApi;
    }

    /**
     * @return the appendCellId
     */
    public final boolean isCellIdEnabled() {
        return appendCellId;
    }

    /**
     * @param appendCellId the appendCellId to set
     */
    public final void setCellIdEnabled(boolean appendCellId) {
        settings.put("appendCellId", "" + appendCellId);
        configStore.putAndSave("appendCellId", "" + appendCellId);
        this.appendCellId = appendCellId;
    }

    /**
     * @return the useGpsSerialApi
     */
    public final boolean isCableEnabled() {
        return useGpsSerialApi;
    }

    /**
     * @param useGpsSerialApi the useGpsSerialApi to set
     */
    public final void setCableEnabled(boolean useGpsSerialApi) {
        settings.put("useGpsSerialApi", "" + useGpsSerialApi);
        configStore.putAndSave("useGpsSerialApi", "" + useGpsSerialApi);
        this.useGpsSerialApi = useGpsSerialApi;
    }

    /**
     * @return the useLocationApi
     */
    public final boolean isLocationEnabled() {
        return useLocationApi;
    }

    /**
     * @param useLocationApi the useLocationApi to set
     */
    public final void setLocationEnabled(boolean useLocationApi) {
        settings.put("useLocationApi", "" + useLocationApi);
        configStore.putAndSave("useLocationApi", "" + useLocationApi);

        this.useLocationApi = useLocationApi;
        // Turning the location API off while its provider exists goes through pause(), which stops
        // and drops the provider and marks the connection disconnected if it was not idle.
        if (! this.useLocationApi && locationProvider != null) {
            pause();
        }
    }

    private boolean running;
    private Thread thread;

    /**
     * Replacing thread retires any earlier run() loop, because each loop keeps going only while
     * thread still refers to itself.
     */
    private void startThread(boolean cellMode) {
        this.cellIdMode = cellMode;
        this.thread = new Thread(this);
        this.thread.start();
    }
        

    /** Test data (from emulator) plus cell id data. */
    public void run() {
        this.running = true;
        // The 1.5 second wait gives pause() a chance to act first: if the state went back to idle
        // meanwhile, the thread ends without marking a connection.
        Util.sleep(1500L);
        if (this.state == 0) {
            return;
        }

        markConnected();

        StringBuffer sb = new StringBuffer(256); // RMC

        // Ends when stop() clears running, when startThread has replaced thread, or when the state
        // drops to idle.
        while (running && this.thread == Thread.currentThread() && this.state != 0) {

            // Wraps sentenceIndex back to 0 so the test sentences repeat in a cycle; with three
            // entries the order is 0, 1, 2, 0 and so on.
            if (sentenceIndex >= testSentences.length) {
                // restart test data
                sentenceIndex = 0;
            }
            logger.logWarning(this.cellIdMode ? "Using CellId data" : "TEST DATA ONLY!");
            // Each outer round emits four sentences for the same index, then sleeps before moving
            // on to the next index.
            for (int i = 0; i < 4 && this.running && this.thread == Thread.currentThread(); i++) {
                
                this.currentSentence = new NmeaSentence(testSentences[sentenceIndex]);
                if (cellIdMode) {
                    String cid = Util.getCellId();
                    // empty RMC
                    sb.setLength(0);
                    // Builds an RMC sentence with status V and no position, then appends the cell
                    // values after the asterisk as comma-separated key=value pairs.
                    sb.append("$GPRMC,,V,,,,,,,,,*");
                    sb.append(",").append("cmcc").append("=").append(Util.getMcc());
                    sb.append(",").append("cmnc").append("=").append(Util.getMnc());
                    sb.append(",cellid=").append(cid);
                    sb.append(",lac=").append(Util.getLac());
                    this.currentSentence = new NmeaSentence(sb.toString());
                    this.currentSentence.reset(0, 0, true);

                    // In cell mode a readable cell id counts as a fix. markFixGained is called on
                    // every pass, not only on a change, and a null id calls markFixLost.
                    if (cid != null) {
                        markFixGained();
                    }
                    else {
                        markFixLost();
                    }
                }
                else {
                    // test data
                    this.currentSentence = new NmeaSentence(testSentences[sentenceIndex]);
                    // In test mode only transitions are reported: a fix is gained only from data
                    // state 4 and lost only from data state 5.
                    if (this.currentSentence.hasFix() && this.dataState == 4) {
                        markFixGained();
                    }
                    if (! this.currentSentence.hasFix() && this.dataState == 5) {
                        markFixLost();
                    }
                }

                // Passes this object as the source, so onGpsData reads currentSentence back
                // through getData().
                onGpsData(this);
            }
            
            sentenceIndex++;
            // Sleeps 4000 ms between rounds; an interrupt only prints its trace and the loop
            // continues.
            try { Thread.sleep(4 * 1000); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        logger.logDebug("Ending CellId thread");
    }

    private int sentenceIndex;
    /** Test data */
    private final static String[] testSentences = new String[] {
        "$GPRMC,004717.97,V,,,,,,,301205,,*12",
        "$GPRMC,060301.09,A,4747.798395,N,00901.410079,E,0.1,318.0,080107,,*3B"+",i=TESTDATA ONLY",
        "$GPRMC,004717.97,V,,,,,,,301208,,*12",
    };

    /**
     * Set by startThread. When true, run() sends cell-based sentences instead of the test list,
     * and the device name, address and source type report CellId.
     */
    private boolean cellIdMode;

    /**
     * Written by the run() thread and read through getData(), for example by onGpsData when this
     * object is the source.
     */
    private NmeaSentence currentSentence;

    /** @return the sentence created by the test or cell id thread */
    public final NmeaSentence getData() {
        return currentSentence;
    }

    /** @return true if connection is closed. */
    public final boolean isIdle() {
        if (this.state == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /** Connect if disconnected, disconnect if connected. */
    public final synchronized boolean toggle() {
        // Synchronized, so concurrent calls through toggle run one at a time; connect() and
        // pause() called directly do not take this lock.
        if (isIdle()) {
            connect();
            return true;
        }
        else {
            pause();
            return true;
        }
    }

    /**
     * @return the bluetoothAddress
     */
    public final String getBluetoothAddress() {
        // Loads the Bluetooth API on demand when it is enabled; if it is off or fails to load, an
        // empty string is returned. The BluetoothDeviceSearch implementation returns the local
        // adapter address, or an empty string on error.
        initBluetoothApi();
        return btSearch != null ? this.btSearch.getBluetoothAddress() : "";
    }

    /**
     * @return the bluetoothName
     */
    public final String getBluetoothName() {
        initBluetoothApi();
        return btSearch != null ? this.btSearch.getBluetoothName() : "";
    }

    /** @see #getBluetoothAddress() */
    public final String getDeviceAddress() {
        // Precedence: the emulator test value, then the connected Bluetooth device, then CellId
        // mode, else an empty string.
        if (emulator) {
            return "testBtMac";
        }
        if (this.gpsReceiver != null) {
            BtDevice d = this.gpsReceiver.getBtDevice();
            if (d != null) {
                return d.getAddress();
            }
        }
        if (cellIdMode) {
            return "CellId";
        }
        return "";
    }

    /** @see #getBluetoothName() */
    public final String getDeviceName() {
        if (emulator) {
            return "testGpsReceiver";
        }
        if (this.gpsReceiver != null) {
            BtDevice d = this.gpsReceiver.getBtDevice();
            if (d != null) {
                return d.getName();
            }
        }
        if (cellIdMode) {
            return "CellId";
        }
        return "";
    }

    /** Optional, using JSR179 if available. */
    private boolean initLocationApi() {
        // Returns false when the API is switched off and true when a provider already exists, so
        // repeated connect() calls do not create a second one.
        if (! this.useLocationApi) {
            return false;
        }
        else if (this.locationProvider != null) {
            return true;
        }
        try {
            // Loaded by name, so the rest of the code still runs where the class is absent;
            // Class.forName then throws, and any Throwable ends in the catch below.
            Class cls = Class.forName("unnamed.LocationController");
            if (cls == null) {
                return false;
            }
            this.locationProvider = cls.newInstance();
            LocationController locMgr = (LocationController) this.locationProvider;

            boolean ok = locMgr.init(notifier, this, this);
            // The alert appears only when Bluetooth is switched off as well, since otherwise a
            // Bluetooth search may still supply data.
            if (! ok && ! this.useBluetoothApi) {
                notifier.showAlert("NO LocationProvider", "No support for location API, try Bluetooth lookup",
                    AlertType.ERROR);
            }
            if (! ok) {
                this.locationProvider = null;
            }
            return ok;
        }
        catch (Throwable t) {
            logger.logDebug("XbLocationManager not found, no location API available: " + t.toString());
            t.printStackTrace();
            this.locationProvider = null;
            return false;
        }
    }

    /** Optional, using GpsSerial if available. */
    private boolean initGpsSerialApi() {
        if (! this.useGpsSerialApi) {
            return false;
        }
        else if (this.serialGps != null) {
            return true;
        }
        try {
            Class cls = Class.forName("unnamed.GpsSerial");
            if (cls == null) {
                return false;
            }
            this.serialGps = cls.newInstance();
            GpsSerial serialGps = (GpsSerial) this.serialGps;
            serialGps.setLogger(this.logger);
            serialGps.setListener(this);
            serialGps.addListener(this, 1);
            // The serial URL comes from the gpsSerialUrl setting, with the given default used when
            // the key is absent.
            serialGps.setUrl(settings.getString("gpsSerialUrl", "comm:AT5;baudrate=9600"));
            boolean ok = serialGps.start();
            if (ok) {
                this.logger.logDebug("GpsSerial access initialized");
            }
            else {
                // Clearing the field after a failed start lets the next call try again instead of
                // returning true early.
                this.serialGps = null;
            }
            return ok;
        }
        catch (Throwable t) {
            this.logger.logDebug("GpsSerial data acess failed: " + t.toString());
            t.printStackTrace();
            this.serialGps = null;
            return false;
        }
    }

    /** Init JSR82 if available. */
    private boolean initBluetoothApi() {
        if (! this.useBluetoothApi) {
            return false;
        }
        else if (this.btSearch != null) {
            return true;
        }
        try {
            // Loads BluetoothDeviceSearch by name and casts it to BluetoothSearch; it starts a GIAC
            // inquiry and hands the found devices to handle() through the listener set here.
            Class cls = Class.forName("unnamed.BluetoothDeviceSearch");
            if (cls == null) {
                return false;
            }
            this.btSearch = (BluetoothSearch) cls.newInstance();
            this.btSearch.setSettings(this.settings);
            this.btSearch.setListener(this);
            return true;
        }
        catch (Throwable t) {
            logger.logDebug("XbBT found, no bluetooth API available: " + t.toString());
            t.printStackTrace();
            this.btSearch = null;
            return false;
        }
    }

    /**
     * Evaluated once per instance from the microedition.platform property. When true, test data,
     * fixed cell values and fixed device names replace real sources.
     */
    private boolean emulator = System.getProperty("microedition.platform") != null
            && System.getProperty("microedition.platform").startsWith("MicroEmulator-");
    
    /**
     * Starts the run() thread in cell mode only if a cell id is readable right now; otherwise it
     * returns false so the caller can mark the connection disconnected.
     */
    private boolean fallbackToCellId() {
        // fall back to cellId only
        boolean hasCellId = (Util.getCellId() != null);
        if (hasCellId) {
            this.logger.logDebug("No GPS available, using CellId: useBluetoothApi=" + this.useBluetoothApi
                + " useLocationApi=" + this.useLocationApi
                + " useGpsSerialApi=" + this.useGpsSerialApi);
            startThread(true);
            return true;
        }
        return false;
    }

    /** Connect according to settings, search for devices or directly connect
     * to one device. Will be used during onStartup too except connectOnStartup=false.
     * @see #connectOnStartup() */
    public final void connect() {
        // Clearing stopped first lets the mark methods fire during this connection attempt.
        this.stopped = false;
        // An existing source is reused. A pending Bluetooth search makes this return at once, and
        // an existing location or serial source is restarted without running the setup below.
        if (this.btSearch != null && state != 0) {
            return; 
        }
        if (this.locationProvider != null) {
            LocationController locationProvider = (LocationController) this.locationProvider;
            locationProvider.start();
            return;
        }
        if (this.serialGps != null) {
            GpsSerial serialGps = (GpsSerial) this.serialGps;
            serialGps.start();
            return;
        }
        try {
            if (! this.stopped) {
                // Moves to state 3 (connecting) with invalid data and passes the previous state to
                // onRetry, for example 0 when starting from idle.
                int lastState = state;
                state = 3;
                dataState = 4;
                onRetry(lastState);
            }

            if (emulator) {
                // test or emulator
                startThread(false);
            }
            else {

                // All three APIs are initialized, serial first; each returns false when it is
                // switched off in the settings or unavailable.
                boolean hasGpsApi = initGpsSerialApi();
                boolean hasLocApi = initLocationApi();
                boolean hasBtApi = initBluetoothApi();
                logger.logDebug("Initializing hasBtApi=" + hasBtApi + " hasLocationApi=" + hasLocApi + " ...");
                // With no API at all, CellId is tried. If that fails, the ServiceException goes to
                // the catch below, which tries CellId once more and then marks the connection
                // disconnected.
                if (! hasBtApi && ! hasLocApi && ! hasGpsApi) {
                    if (! fallbackToCellId()) {
                        throw new ServiceException("resource.configuration", 
                            Util.getString("gps.no", "No GPS and no CellId available: useBluetoothApi=${useBluetoothApi} useLocationApi=${useLocationApi} useGpsSerialApi=${useGpsSerialApi}",
                            "useBluetoothApi", String.valueOf(this.useBluetoothApi),
                            "useLocationApi", String.valueOf(this.useLocationApi),
                            "useGpsSerialApi", String.valueOf(this.useGpsSerialApi)));
                    }
                }

                // A Bluetooth search runs only when no location API is present, and its result
                // arrives later in handle(). Otherwise dataCounter is reset so the first sample is
                // processed.
                if (! hasLocApi && hasBtApi) {
                    logger.logDebug("Starting BT search...");
                    // search async and then call onSearchCompleted
                    btSearch.startSearch();
                }
                else {
                    dataCounter = -1;
                }
            }
        }
        catch (ServiceException ex) {
            if (! fallbackToCellId()) {
                markDisconnected();
            }

            // The code "resource.unavailable.bt" is what BluetoothDeviceSearch.startSearch throws
            // when an inquiry cannot start; it gets a localized request to switch Bluetooth on
            // instead of the raw exception text.
            if ("resource.unavailable.bt".equals(ex.getCode())) {
                String msg = Util.getString("bt.unavailable", "Please switch on bluetooth");
                notifier.showAlert("Bluetooth", msg, AlertType.ERROR);
            }
            else {
                notifier.showAlert("Bluetooth", ex.toString(), AlertType.ERROR);
            }
        }
        catch (Throwable t) {
            // Any other failure marks the connection disconnected without trying CellId.
            markDisconnected();
            notifier.showAlert("Bluetooth", t.toString(), AlertType.ERROR);
        }
    }

    /** Close current connection. */
    public final void pause() {
        // Setting stopped before stop() silences the connected, lost and fix hooks for late
        // callbacks, while markDisconnected still reports.
        stopped = true;
        this.stop();
    }

    public final void handle(Vector devices, String msg) {
        // A search that finishes after pause() or stop() has set the state to idle is ignored.
        if (state == 0) {
            return; // already closed, looking for devices takes time on some phones.
        }
        try {
            logger.logDebug("Search completed " + msg);
            // An empty result, like a list with no acceptable device below, warns the user and
            // then falls back to CellId if available, otherwise marks the connection disconnected.
            if (devices.size() == 0) {
                notifier.showAlert("GpsManager-" + msg, Util.getString("gps.nodevice", "Found no GPS device, is your bluetooth receiver switched on?"),
                    AlertType.WARNING);
                if (! fallbackToCellId()) {
                    markDisconnected();
                }
                return;
            }
            else {
                logger.logDebug("Found " + devices.size() + " BT devices: " + joinDeviceNames(devices));
            }

            BtDevice device = chooseDevice(devices);
            if (device == null) {
                notifier.showAlert("GpsManager", Util.getString("gps.nochoose", "Found bluetooth devices '${devices}', but none was choosen.",
                    "devices", joinDeviceNames(devices)), AlertType.WARNING);
                if (! fallbackToCellId()) {
                    markDisconnected();
                }
                return;
            }
            logger.logDebug("GPS Device guess: " + device.getName());

            // The connection gets this object as both its listener and its filter before it
            // starts.
            this.gpsReceiver = new BtGpsConnection(device, settings, logger);
            this.gpsReceiver.setListener(this);
            this.gpsReceiver.attachFilter(this);
            logger.logDebug("Start collecting GPS data, pause=" + this.gpsReceiver.getRetryPauseMs() + " millis");
            this.gpsReceiver.start();
        }
        catch (Throwable t) {
            markDisconnected();
            notifier.showAlert("GpsManager.onSearchCompleted", t.toString(), AlertType.ERROR);
        }
    }

    /** Notify gps consumers.
     * @param sentence may be null
     * @param gpsRequiresLevel level decided by the consumer */
    private void notifyGpsListener(NmeaSentence sentence, int gpsRequiresLevel) {
        if (this.gpsListener != null) {
            // When checkSample rejected the data, a null sentence is passed on together with the
            // level it returned.
            this.gpsListener.publish(sentence, gpsRequiresLevel);
        }
    }

    /**
     * Builds comma-separated device names for logs and alerts; for example, devices named A and B
     * give "A, B".
     */
    private static String joinDeviceNames(Vector devices) {
        StringBuffer buf = new StringBuffer(256);
        for (int i = 0; i < devices.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            BtDevice btDevice = (BtDevice) devices.elementAt(i);
            buf.append(btDevice.getName());
        }
        return buf.toString();
    }

    /**
     * Reports only transitions: a null sentence or one without a fix moves dataState to 4 only if
     * it was not 4 already, and a fix moves it to 5 only if it was not 5 already.
     */
    private void updateDataState(NmeaSentence raw) {
        if (raw == null || ! raw.hasFix()) {
            if (this.dataState != 4) {
                markFixLost();
            }
            if (raw != null) {
                logger.logDebug("Not enough satellites? dataState=" + this.dataState + ": " + raw.getRawSentence());
            }
        }
        else {
            if (this.dataState != 5) {
                markFixGained();
            }
        }
    }

    /** Set internal properties like cell id or use for GpsListener/cellId tracking. */
    private boolean fillCellData(NmeaSentence sentence) {
        // Also if no fix because we have tracks with gsm cell only

        if (emulator) {
            // fixed values for testing
            sentence.putInfo("cellid", "16677");
            sentence.putInfo("lac", "234");
            sentence.putInfo("cmcc", "262");
            sentence.putInfo("cmnc", "03");
            // On the emulator the fixed values are written every time, replacing any present, and
            // the result is true.
            return true;
        }
        else {
            // Outside the emulator, cell data is added only when appendCellId is on and the
            // sentence has no cellid yet, so an existing one is kept. The result is false when
            // nothing is added, including when no cell id is readable.
            if (this.appendCellId && sentence.getInfoTable().get("cellid") == null) {
                String cellId = Util.getCellId();
                if (cellId == null) {
                    return false;
                }
                sentence.putInfo("cellid", cellId);
                // lac, cmcc and cmnc are optional; each is stored only when Util returns a
                // value, and the result stays true once cellid is written.
                String la = Util.getLac();
                if (la != null) {
                    sentence.putInfo("lac", la);
                }
                String mcc = Util.getMcc();
                if (mcc != null) {
                    sentence.putInfo("cmcc", mcc);
                }
                String mnc = Util.getMnc();
                if (mnc != null) {
                    sentence.putInfo("cmnc", mnc);
                }
                return true;
            }
            return false;
        }
    }

    /** Forward data, check validity and update the data state.
     * @param source provider of the current sentence */
    public final void onGpsData(GpsListener source) {
        try {
            this.dataSource = source;

            dataCounter++;

            int diff = 4;
            // Worked example from -1: the first call raises the counter to 0 and is processed.
            // With sampling off, the next three calls raise it to 1, 2 and 3 and return here, and
            // the fourth reaches 4 and is processed.
            boolean dataOnly = (dataCounter % diff) != 0;
            if (! this.sampleEnabled && dataOnly) {
                // neither status change nor starting to record samples
                return;
            }

            NmeaSentence nmea = source.getData();
            // Cell data is added before the fix check, so sentences without a fix can still carry
            // cell information.
            fillCellData(nmea);
            updateDataState(nmea);
            countValid(nmea);
            onSentence(nmea);

            // countValid adds one for an RMC sentence and this decrement cancels it, so RMC
            // samples advance the count normally. For any other sentence the count drops back, so
            // the next call is processed again.
            dataCounter--;

            if (gpsListener != null) {
                // Element 0 equal to 1 marks the sample valid; element 1 is the level handed on to
                // publish.
                int[] decision = gpsListener.checkSample(nmea, this.sampleEnabled);
                boolean isValid = decision[0] == 1;
                int level = decision[1]; // required level

                if (isValid) {
                    notifyGpsListener(nmea, level);

                    // With logger level 1 enabled the whole sentence is logged; otherwise only its
                    // formatted calendar time, or just the prefix when there is none.
                    if (logger.isLevelEnabled(1)) {
                        logger.logInfo("Got valid NMEA: " + nmea.toSentence());
                    }
                    else {
                        Calendar calendar = nmea.getCalendar();
                        logger.logDebug("Valid GPS  " + (calendar != null ? Util.formatCalendar(calendar, false, 0) : ""));
                    }
                }
                else {
                    notifyGpsListener(null, level);
                }
            }

            // Sampling turns off after each processed call, so later calls are processed only on
            // the counter's fourth steps until setSampleEnabled(true).
            sampleEnabled = false;
        }
        catch (Throwable t) {
            // Any failure while processing is treated as a lost connection and shown as a timed
            // warning with 10000 as its duration argument.
            markLost();
            notifier.showAlertTimed("GpsManager.onGPSData", t.toString(), AlertType.WARNING, 10000);
        }
    }

    /** @return current sentence or one without any relevant values, never null 
     * @see #getSourceSentence() */
    public final NmeaSentence getSentence() {
        // Without a reporting source, a new sentence set to now, without a fix and with cell data
        // if available is returned. A source sentence without a fix gets cell data written into
        // it, so the source's own object changes.
        NmeaSentence sentence = getSourceSentence();
        if (sentence == null) {
            sentence = new NmeaSentence();
            sentence.setToNow(true);
            sentence.setFix(false);
            fillCellData(sentence);
        }
        else if (! sentence.hasFix()) {
            fillCellData(sentence); // side effect!
        }
        return sentence;
    }

    /** @return current sentence or null. */
    public final NmeaSentence getSourceSentence() {
        if (this.dataSource != null) {
            return this.dataSource.getData();
        }
        return null;
    }

    /** Forward connection status, track active gps state.
     * @param msg 1 connected, 0 disconnected, 2 retrying */
    public final void onGpsStateChange(int msg) {
        try {
            // gpsConnectionState stores 1 when connected, -1 when disconnected and 0 for any other
            // message, such as 2 for retrying.
            if (msg == 1) {
                this.settings.setInt("gpsConnectionState", 1);
            }
            else if (msg == 0) {
                this.settings.setInt("gpsConnectionState", -1);
            }
            else {
                this.settings.setInt("gpsConnectionState", 0);
            }

            if (msg == 1) {
                markConnected();
                logger.logDebug("GPS connected");
            }
            else if (msg == 0) {
                markDisconnected();
                logger.logDebug("GPS disconnected");
            }
            else if (msg == 2) {
                markLost();
                logger.logDebug("GPS lost, retrying...");
            }
        }
        catch (Throwable em) {
            logger.logError("onGpsStateChange " + msg, em);
        }
    }

    /** @return char as source type, 'x' if none */
    public final char getSourceType() {
        // Precedence: 't' emulator, 'b' Bluetooth connection, 'i' location API, 's' serial, then
        // 'c' CellId.
        if (emulator) {
            return 't';
        }
        if (this.gpsReceiver != null) {
            return 'b';
        }
        else if (this.locationProvider != null){
            return 'i';
        }
        else if (this.serialGps != null){
            return 's';
        }
        else if (this.cellIdMode) {
            return 'c';
        }
        return 'x';
    }

    private void markFixGained() {
        if (stopped) {
            return;
        }
        // Unless stopped, this sets dataState to 5 and calls the hook even when it was 5 already;
        // callers such as updateDataState check for the transition themselves.
        int lastState = dataState;
        dataState = 5;
        onFixGained(lastState);
    }

    private void markFixLost() {
        if (stopped) {
            return;
        }
        int lastState = dataState;
        dataState = 4;
        onFixLost(lastState);
    }

    private void markConnected() {
        if (stopped) {
            return;
        }
        // updateDataState(null) reports a lost fix if the data was valid, so each connection
        // starts from invalid data.
        int lastState = state;
        state = 1;
        updateDataState(null);
        onConnected(lastState);
    }

    private void markLost() {
        if (stopped) {
            return;
        }
        // Repeated loss reports collapse: while already in state 2 nothing is reported again. The
        // data becomes invalid without a call to onFixLost.
        if (state == 2) {
            return;
        }
        int lastState = state;
        state = 2;
        dataState = 4;
        onLost(lastState);
    }

    private void markDisconnected() {
        // Runs even when stopped, so pause() and stop() still report the disconnect. It also drops
        // btSearch so a later connect() starts a new search.
        int lastState = state;
        state = 0;
        dataState = 4;
        btSearch = null;
        onDisconnected(lastState);
    }

    /** Release resources like bluetooth. */
    public final void stop() {
        // Clearing running ends the run() loop at its next check.
        this.running = false;
        if (this.gpsReceiver != null) {
            this.gpsReceiver.stop();
            this.gpsReceiver = null;
        }
        btSearch = null;

        if (this.locationProvider != null) {
            LocationController locProv = (LocationController) this.locationProvider;
            locProv.stop();
            this.locationProvider = null;
        }

        // serialGps stays assigned after stopping, so the next connect() restarts it through its
        // early branch.
        if (this.serialGps != null) {
            try {
                GpsSerial serialGps = (GpsSerial) this.serialGps;
                serialGps.stop();
            }
            catch (Throwable em) {
                this.logger.logError("Gps serial access stop", em);
            }
        }

        // markDisconnected runs only when the state is not idle, so an idle manager does not
        // report onDisconnected again.
        if (state != 0) {
            markDisconnected();
        }
    }

    /** To avoid wrong valid statistics. */
    protected void countValid(NmeaSentence raw) {
        // Only RMC sentences add to the count; onGpsData cancels this with its decrement.
        if (raw.isRmc()) {
            dataCounter++;
        }
    }

    /** @return device to use or null; devices have name and id */
    protected BtDevice chooseDevice(Vector devices) {
        if (devices != null && devices.size() > 0) {
            // With automatic choice off no device is picked, so handle() warns and falls back; a
            // null from BtDevice.choose leads to the same path.
            if (! this.autoChooseReceiver) {
                return null;
            }
            BtDevice btGps = BtDevice.choose(devices, settings);
            if (btGps != null) {
                return btGps;
            }
        }
        return null;
    }

    /**
     * @return current date string like yyyy-MM-dd unless set otherwise
     */
    public final String getDateString() {
        if (this.dateString == null) {
            // Takes the first ten characters of Util.now(), the length of the pattern
            // yyyy-MM-dd, and caches them.
            this.dateString = Util.now().substring(0, "yyyy-MM-dd".length());
        }
        return this.dateString;
    }

    /**
     * @param s date string
     */
    public final void setDateString(String s) {
        // A null value makes the next getDateString call compute the date again.
        this.dateString = s;
    }

    /** Changed from invalid to valid data.
     * @param lastState previous data state */
    protected abstract void onFixGained(int lastState);
    /** Changed from valid to invalid data.
     * @param lastState previous data state */
    protected abstract void onFixLost(int lastState);
    /**
     * Called by markConnected after state is set to 1, with the previous state, including from the
     * run() thread.
     */
    protected abstract void onConnected(int lastState);
    /** Connection lost. */
    protected abstract void onLost(int lastState);
    /**
     * Called by connect() after state is set to 3 and dataState to 4, with the state from before.
     */
    protected abstract void onRetry(int lastState);
    /**
     * Called by markDisconnected after state is set to 0 and btSearch is dropped.
     */
    protected abstract void onDisconnected(int lastState);

    /** Each processed sentence, valid or not.
     * @param sentence the current sentence */
    protected void onSentence(NmeaSentence sentence) {
    }

    /** Reenable sampling for next valid data.
     * @param enabled true for next sample */
    public final void setSampleEnabled(boolean enabled) {
        this.sampleEnabled = enabled;
    }
}
