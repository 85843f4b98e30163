/*
 * Builds track and map service requests and sends them through a FennetroServiceClient; tracking
 * state and rate callbacks go to the controller. sendPhoto packages an image with the current NMEA
 * sentence and track name. sendMap asks for a map from a GPS position or, without one, from the
 * phone's cell identity. The answer arrives in FennetroServiceClient.report as a getMap result.
 */
package net.fennetro.j2me.gui;

import unnamed.ImageData;
import unnamed.NmeaSentence;
import unnamed.ServiceException;
import unnamed.ServiceMessage;
import unnamed.TrackSettings;
import unnamed.Util;

public final class TrackMessenger extends TrackSettings {
    private GuiController controller;

    public TrackMessenger( FennetroJ2meGui w)  {
        super(w.getMessenger(), w.getGpsTracker(), w.getModel(), w.getSettings(), w.getConsole());
        controller=w.getService();
    }

    protected final void onActivated(int lastState) {
        controller.onTrackingActivated();
    }

    protected final void onPolling(int lastState) {
        controller.onTrackingPoll(lastState);
    }

    protected final void onDeactivated(int lastState) {
        controller.onTrackingDeactivated();
    }

    protected final void onTrackRate(int count, int seconds) {
        controller.showTrackRate(count, seconds);
    }

    public final boolean sendPhoto(ImageData p, FennetroServiceClient s) throws ServiceException {
        // A disabled client returns false without sending; a null client gets past this check and
        // throws after the message is built.
        if (s != null && s.isDisabled()) return false;

        ServiceMessage m = new ServiceMessage();
        m.setService("track");
        m.setServiceType("named");	
        m.setTask("addPhoto");
        m.setData(p.data);
        m.setProperty("data:type", p.mimeType);
        // The description is added under data:size only when it is non-empty.
        if (p.description.length()>0) m.setProperty("data:size", p.description);
        // A new sentence is parsed from the text of the tracker's latest sentence, so putInfo adds
        // the track name to this new object.
        NmeaSentence n = new NmeaSentence(gps.getSentence().toSentence());
        String t = getTrackName();
        if (t != null) n.putInfo("t", t);
        m.setProperty("data:nmea", n.toSentence());

        if (s != null)
            s.send(m, true);
        else {
            String info = Util.getString("photo.nocon", "No connection, picture is not send");
            // Without a client the photo is not sent and the caller gets a
            // communication.noConnection error.
            throw new ServiceException("communication.noConnection", info);
        }   
        return true;
    }

    public final void sendMap(FennetroServiceClient s, String radius, String width, String height, String label, NmeaSentence gps) throws ServiceException {
        ServiceMessage m = new ServiceMessage();
        m.setService("map");
        m.setServiceType("named");	
        m.setTask("getMap");
        // An explicit gps argument takes priority over the tracker's source sentence; if both are
        // null the request fails with resource.unavailable.
        NmeaSentence n = (gps != null) ? gps : this.gps.getSourceSentence();  
        if (n == null) {
            String info = Util.getString("map.noloc", "No current location information");
            throw new ServiceException("resource.unavailable", info);
        }


        if (label == null) 
            label = getServiceClient().getConnection().getLoginName();
        m.setEncoding("base64");
        // without a position fix the cell information is sent instead
        if (n.isModeEast() || !n.hasPosition()) {
            m.setProperty("data:cmcc", Util.getMcc());
            m.setProperty("data:cmnc", Util.getMnc());
            m.setProperty("data:cellid", Util.getCellId());
            m.setProperty("data:lac", Util.getLac());
        }
        else {
            // Appending "" turns the degree values into strings.
            m.setProperty("data:lat", n.getLatitudeDegrees() + "");
            m.setProperty("data:lon", n.getLongitudeDegrees() +"");
        }
        // Radius, width and height are sent only when non-null.
        if (radius != null)
            m.setProperty("data:radius", radius);
        if (width != null)
            m.setProperty("data:width", width);
        if (height != null)
            m.setProperty("data:height", height);
        m.setProperty("data:label", label);
        // The label is set both as a property and on the message; report reads it back with
        // getLabel when showing the map.
        m.setLabel(label);
        if (s != null)
            s.send(m, true);
        else {
            String info = Util.getString("map.nocon", "No connection, no map available");
            throw new ServiceException("communication.noConnection", info);
        }   
    }
                    

}
