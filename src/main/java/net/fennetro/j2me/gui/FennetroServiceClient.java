/*
 * Connects the service broker to the GUI controller. State callbacks, login changes and send
 * failures go to the controller. Incoming messages are dispatched by key to the buddy, map,
 * config, GPS and xSMS handlers. The constructor registers this object as the result handler, and
 * each successful connection also registers it as a status reporter so that report receives
 * updates. sendXsms and subscribeXsms both address the key "device.<name>.xsms".
 */
package net.fennetro.j2me.gui;

import javax.microedition.lcdui.AlertType;

import unnamed.BrokerConnection;
import unnamed.ConfigData;
import unnamed.Result;
import unnamed.Screen;
import unnamed.ServiceException;
import unnamed.ServiceMessage;
import unnamed.StatusReporter;
import unnamed.Util;

public final class FennetroServiceClient extends ConfigData implements StatusReporter {
    private GuiController controller;
    /**
     * Counts how many results onResult received as Result.OK.
     */
    private int requestOk;

    public FennetroServiceClient(FennetroJ2meGui w)  {
        super(w.getModel(), w.getSettings(), w.getService(), w.getConsole(), w.getService());
        controller = w.getService();
        // Registering in the constructor means onResult and onError receive outcomes even before
        // connect is called.
        connection.addResultHandler(this);
    }

    public final void connect()  {
        // Passes the current login name to the controller before the inherited connect starts.
        controller.changeLogin(connection.getLoginName());
        super.connect();
    }

    public final void onResult(Result r) {
        if (r == Result.OK) requestOk++;
    }

    public final boolean onError(ServiceException e) {
        controller.onSendFailed();
        // Flashes the backlight for 2000 ms in addition to the controller notification.
        gui.getDisplay().flashBacklight(2000);
        log.logError("XbManager sending failed", e);
        // A null exception still notifies the controller, flashes the backlight and logs, but
        // shows no dialog.
        if (e != null) {
            String t = Util.getString("xb.exception.title", "Server Communication Problem");
            // Version errors get the upgrade text; all other errors get the generic reason, with
            // the code substituted for ${errorCode}.
            String m = 
                (e.isVersionError()) ? 
                Util.getString("xb.exception.version", "Please upgrade your Fennetro version", "errorCode", e.getCode())
                : Util.getString("xb.exception.message", "Reason is ${errorCode}", "errorCode", e.getCode());
            gui.showError(t, m, null);
            // Only a version error stops the client; other errors leave it running.
            if (e.isVersionError())
                stop();
        }
        // Returns false on every path.
        return false;
    }

    public final void setLoginName(String l)  {
        super.setLoginName(l);
        controller.changeLogin(l);
    }

    protected final void onConnected(int lastState) {
        controller.onServerConnected();
        // Adds the status reporter on each connection, so incoming updates reach report from then
        // on.
        connection.addStatusReporter(this);
    }

    protected final void onPolling(int lastState) {
        controller.onServerPolling(lastState);
    }

    protected final void onDeactivated(int lastState) {
        controller.onServerDeactivated();
    }

    protected final String getServiceName() {
        return "fennetro.service";
    }

    public final void report(Screen m, String updateId) {
        try {
            try {

                if (connection != null) {
                    // An empty key, EMPTY_BYTES content and a bare <qos/> make up the
                    // acknowledgement for updateId.
                    Screen qos = new Screen("", Screen.EMPTY_BYTES, "<qos/>");
                    connection.acknowledge(qos, updateId);
                }
            }
            catch(ServiceException e) {
                // A failed acknowledgement is only printed; the message below is still dispatched.
                e.printStackTrace();
            }
            if (m.getKey().equals("fennetro.service.response")) {
                ServiceMessage r = ServiceMessage.parse(m.getPayload());
                // This exception check stands apart from the chain below, so the chain still runs
                // after the alert is shown.
                if (r.getResultMime().equals("application/fennetro.service.exception")) {
                    controller.showAlert("Error", r.getResult(), AlertType.WARNING);
                }
                if (r.getResultMime().equals("application/fennetro.service.buddy.buddylist")) {
                    // Picks the buddy update by task: getBuddies, getFriendOf or onlineStatus; any
                    // other task only logs a warning.
                    if (r.getTask().equals("getBuddies"))
                        controller.getBuddyModel().setBuddies(r.getResult());
                    else if (r.getTask().equals("getFriendOf"))
                        controller.getBuddyModel().updateFriends(r.getResult());
                    else if (r.getTask().equals("onlineStatus"))
                        controller.getBuddyModel().updateOnlineStatus(r.getResult());
                    else log.logWarning("Received resultMime="+r.getResultMime()+" is unknown");
                    // Runs for every buddy-list result, including those with an unknown task.
                    controller.refreshBuddies();   
                }
                else if (r.getTask().equals("getMap")) {
                    // The label and data of a getMap result go to the photo view;
                    // TrackMessenger.sendMap sets that label.
                    controller.showPhoto(r.getLabel(), r.getData());
                }
                else {
                    log.logWarning("Ignoring received message "+m.getKey()+" task="+r.getTask());
                }
            }
            else if (m.getKey().endsWith(".cfg")) {
                // The controller is notified before parsing, so it is told even if parsing throws.
                controller.onConfigReceived();
                ServiceMessage config= super.parseConfig(m);
                // The inherited parseConfig marks the tasks it handled; only unhandled tasks reach
                // this branch.
                if (config.isHandled()==false) {
                    log.logInfo("Got "+config.getTask());
                    if(config.getTask().equals("clearAll")) {
                        log.logInfo("Got clearAll");
                        // clearAll empties and resets the store, then shows a 4000 ms alert asking
                        // for a restart.
                        store.clear();
                        store.reset();
                        gui.showAlertTimed("Info", "Reset completed - please restart now.", AlertType.INFO, 4000);
                    } else
                        controller.showAlert(Util.getString("service.unknown.title", "Service unknown"), 
                                Util.getString("service.unknown", "The incoming service message is not processed: ${msg}", "msg", m.getContentString()), AlertType.ERROR);
                }
            }
            else if (m.getKey().endsWith(".nmea")) {
                // The full key is passed along with the NMEA text.
                controller.updateGpsData(m.getKey(), m.getContentString());
            }
            else if (m.getKey().endsWith(".xsms")) {
                controller.onXsmsReceived(m.getContentString());
            }
            else { // ignore the rest
                log.logWarning("Ignoring received message: "+m.getKey());
            }
        }
        catch (Throwable t) {
            // Catching Throwable keeps any failure in a handler from propagating to the caller; it
            // is logged and shown as an alert.
            t.printStackTrace();
            log.logError("Received message failed: "+m.toString(), t);
            gui.showAlert("Error", "Received message "+m.toString()+" not processed: "+t.toString(), AlertType.ERROR);
        }
    }      

    /**
     * Subscribes the xSMS information published for deviceName.
     * @param deviceName the device name of the publisher publishing the xSMS
     */
    public final void subscribeXsms(String deviceName) {
        // Reads the field once, so the null check and the subscribe call use the same reference.
        BrokerConnection x=connection;
        if(x==null) {
        	return;
        }
        // For example, deviceName "car1" gives "<key oid='device.car1.xsms'/>".
        String t="<key oid='device."+deviceName+".xsms'/>";
        try {
            // The QoS asks for a non-multi, non-local subscription with an initial update and
            // one-way updates; the returned id is only logged.
            String rid = x.subscribe(new Screen(t,"","<qos><multiSubscribe>false</multiSubscribe><local>false</local><initialUpdate/><updateOneway/></qos>"));
            log.logInfo("Subscribed xSMS of "+deviceName+": "+rid);
        } catch(ServiceException e) {
            log.logWarning("Subscribe failed: "+e.toString());
            // Only the first failure while reportErrors is true shows an alert; clearing the flag
            // means later failures are only logged.
            if(reportErrors==true) {
                gui.showAlert(
                        Util.getString("xb.nopub.title","Subscribe for xSMS of ${name} failed","name",deviceName),
                        e.toString(),
                        AlertType.WARNING);
                reportErrors=false;
            }
        }  catch (Exception e) {
            // Failures other than ServiceException are logged without an alert.
            log.logError("Subscribe XSMS failed", e);
        }
    }

    /**
     * Sends an xSMS to deviceName.
     * @param content the xSMS content
     * @param deviceName the device name the xSMS is published for
     * @return 1 if the xSMS was published, else 0
     */
    public final int sendXsms(String content,String deviceName) {
        // Returns 0 when there is no connection or the publish throws, and 1 only after publish
        // returns.
        BrokerConnection x=connection;
        if(x==null) {
        	return 0;
        }
        String t="<key oid='device."+deviceName+".xsms'/>";
        try {
            Screen m=new Screen(t,content,"");
            // The xSMS is published as persistent.
            m.setPersistent(true);
            String rid = x.publish(m);
            log.logInfo("Send xSMS requestId="+rid);
            return 1;
        } catch(ServiceException e) {
            log.logWarning("Publish failed: "+e.toString());
            if(reportErrors==true) {
                gui.showAlert(
                        Util.getString("xb.nopub.title","Publish xSMS failed"),
                        e.toString(),
                        AlertType.WARNING);
                reportErrors=false;
            }
        } catch (Exception e) {
            log.logError("Publish failed", e);
        }
        return 0;
    }

    public final void onLogin(String login) {
    	// After the inherited login handling, an open modal screen is replaced by the home form
    	// and the modal flag is cleared.
    	super.onLogin(login);
    	if(controller.getModalShown()) {
    		controller.showScreen(controller.getHomeForm());
    		controller.setModalShown(false);
    	}
    }

}
