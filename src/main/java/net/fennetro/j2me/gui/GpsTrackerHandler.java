/*
 * Forwards the GPS connection lifecycle to the controller: each state callback calls a matching
 * controller method with its lastState or source type. RMC sentences are also passed on as
 * positions after the inherited sentence handling.
 */
package net.fennetro.j2me.gui;

import java.util.Vector;

import unnamed.BtDevice;
import unnamed.ConnectionOptions;
import unnamed.NmeaSentence;
import unnamed.Util;

public final class GpsTrackerHandler extends ConnectionOptions {
    private GuiController controller;

    public GpsTrackerHandler(FennetroJ2meGui w) {
        super(w.getModel(), w.getSettings(), w.getService(), w.getConsole());
        controller = w.getService();
    }

    
    protected final void onSentence(NmeaSentence s) {
        super.onSentence(s);
        // Only RMC sentences are reported as positions.
        if (s.isRmc()) {
            controller.onGpsPosition(s);
        }
    }


    protected final BtDevice chooseDevice(Vector devices) {
        BtDevice d = super.chooseDevice(devices);
        // The inherited choice wins; only when it is null is the user asked to pick from the list,
        // with the home form passed as the last argument.
        if (d != null)
            return d;
        d = (BtDevice) controller.chooseFromList(Util.getString("gps.choose",
                "Choose GPS receiver"), devices, null, controller.getHomeForm());

        return d;
    }


    protected final void onFixGained(int lastState) {
        controller.onGpsValid();
    }


    protected final void onRetry(int lastState) {
        // Both a retry and a lost connection report to onGpsPoll.
        controller.onGpsPoll(lastState);
    }

    protected final void onConnected(int lastState) {
        controller.onGpsConnected(getSourceType());
    }

    protected final void onDisconnected(int lastState) {
        controller.onGpsDeactivated();
    }

    protected final void onLost(int lastState) {
        controller.onGpsPoll(lastState);
    }

    protected final void onFixLost(int lastState) {
        // Losing the fix reports the receiver as active again with its last state.
        controller.onGpsActive(lastState);
    }

}
