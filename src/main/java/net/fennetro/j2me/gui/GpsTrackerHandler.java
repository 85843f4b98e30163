package net.fennetro.j2me.gui;

import java.util.Vector;

import unnamed.BtDevice;
import unnamed.Clock;
import unnamed.ConnectionOptions;
import unnamed.NmeaSentence;

public final class GpsTrackerHandler extends ConnectionOptions {
    private GuiController controller;

    public GpsTrackerHandler(FennetroJ2meGui w) {
        super(w.getModel(), w.getSettings(), w.getService(), w.getConsole());
        controller = w.getService();
    }

    
    protected final void onSentence(NmeaSentence s) {
        super.onSentence(s);
        if (s.isRmc()) {
            controller.onGpsSentence(s);
        }
    }


    protected final BtDevice chooseDevice(Vector r) {
        BtDevice d = super.chooseDevice(r);
        if (d != null)
            return d;
        d = (BtDevice) controller.choose(Clock.getText("gps.choose",
                "Choose GPS receiver"), r, null, controller.getHomeForm());

        return d;
    }


    protected final void onValid(int i) {
        controller.onGpsValid();
    }


    protected final void onPolling(int i) {
        controller.onGpsPolling(i);
    }

    protected final void onConnected(int i) {
        controller.onGpsConnected(getReceiver());
    }

    protected final void onDisconnected(int i) {
        controller.onGpsError(i);
    }

    protected final void onError(int i) {
        controller.onGpsError(i);
    }

    protected final void onDeactivated(int i) {
        controller.onGpsDeactivated();
    }

}
