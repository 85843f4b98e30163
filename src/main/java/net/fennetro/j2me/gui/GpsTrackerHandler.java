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
        if (s.isRmc()) {
            controller.onGpsPosition(s);
        }
    }


    protected final BtDevice chooseDevice(Vector r) {
        BtDevice d = super.chooseDevice(r);
        if (d != null)
            return d;
        d = (BtDevice) controller.chooseFromList(Util.getString("gps.choose",
                "Choose GPS receiver"), r, null, controller.getHomeForm());

        return d;
    }


    protected final void onFixGained(int i) {
        controller.onGpsValid();
    }


    protected final void onRetry(int i) {
        controller.onGpsPoll(i);
    }

    protected final void onConnected(int i) {
        controller.onGpsConnected(getSourceType());
    }

    protected final void onDisconnected(int i) {
        controller.onGpsDeactivated();
    }

    protected final void onLost(int i) {
        controller.onGpsPoll(i);
    }

    protected final void onFixLost(int i) {
        controller.onGpsActive(i);
    }

}
