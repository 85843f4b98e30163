/*
 * Builds the rows of an information form: a fixed set of position rows that are refreshed from GPS
 * or cell data, plus appended label/value pairs for queue state, configuration values and
 * properties. The constructor loads the localized label prefixes once, and initRows must run
 * before updateLocation, because initRows creates the six position rows and stores the form that
 * updateLocation repaints. Every appended pair goes through addRow, which puts an icon-decorated,
 * centered label row above a plain value row.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * This is the table of information lines
 * showing position, cell and configuration info.
 */
public final class InfoPanel {
   private BaseScreen controller;
   private ScrollingTextItem timeRow, speedRow, headingRow, altitudeRow, latRow, lonRow;
   private InfoForm form;
   private boolean infoShown;
   private String timeLabel;
   private String speedLabel;
   private String dirLabel;
   private String headingLabel;
   private String altitudeLabel;
   private String latLabel;
   private String lonLabel;
   private String mccmncLabel;
   private String cellIdLabel;
   private String lacLabel;

   public InfoPanel(BaseScreen controller) {
      this.controller = controller;
      // infoShown is a fresh instance field and starts false, so this branch runs for every new
      // panel and registers the "info" icon path that addRow later falls back to.
      if (!infoShown) {
         infoShown = true;
         this.controller.putIconPath("info", "info");
      }

      // Each label comes from the localized string table, with a space-padded default as the
      // fallback, so that values written after the prefixes line up in the monospace font.
      timeLabel = Util.getString("os.time", "Time:  ");
      speedLabel = Util.getString("os.speed", "Speed: ");
      dirLabel = Util.getString("os.dir", "Dir:   ");
      headingLabel = Util.getString("os.head", "Heading: ");
      altitudeLabel = Util.getString("os.alti", "Alti:  ");
      latLabel = Util.getString("os.lat", "Lat:   ");
      lonLabel = Util.getString("os.lon", "Lon:   ");
      mccmncLabel = Util.getString("os.mccmnc", "MCC/MNC: ");
      cellIdLabel = Util.getString("os.cellid", "CellId: ");
      lacLabel = Util.getString("os.lac", "CellLac: ");
   }

   /**
    * Adds rows with queue state and configuration values. 
    */
   public final void addMessengerRows(InfoForm form, ConfigData configData) { 
      // Without configuration data no rows at all are added, not even the configuration rows
      // below.
      if (configData == null) return;
      
      Sequencer dqueue = configData.getSettings().getQueue(null);
      try {
         if (dqueue != null) {
            // Shown as "size/max", for example 3 entries with a maximum of 100 gives "3/100".
            String val = dqueue.size() + "/" + dqueue.getMaxEntries();
            addRow(form, Util.getString("conf.inf.que", "Queue Entries/Max"), val);
            
            // Per-priority rows are only added when the queue holds entries and is split by
            // priority, and empty sub-queues are left out, so each row's number after "Prio" is
            // the sub-queue's array index.
            if (dqueue.size() > 0 && (dqueue instanceof PriorityQueue)) {
               PriorityQueue queueMgr = (PriorityQueue)dqueue;
               Sequencer[] qs = queueMgr.getQueues();
               for (int i = 0; i < qs.length; i++) {
                  if (qs[i] != null && qs[i].size() > 0) {
                     addRow(form, "Queue Prio " + i, qs[i].size() + "/" + qs[i].getMaxEntries());
                  }
               }
            }
         }
      }
      catch (ServiceException e) {
         // queue rows are skipped
      }
      // These rows are added even when the queue lookup threw, because the catch above only drops
      // the remaining queue rows.
      addRow(form, Util.getString("conf.inf.nmea", "Nmea Prio"), "" + configData.getNmeaPrio());
      addRow(form, Util.getString("conf.inf.pingint", "Ping Interval"), "" + configData.getSettings().getPingInterval());
      addRow(form, Util.getString("conf.inf.pollint", "Poll Interval"), "" + configData.getSettings().getPollInterval());
      addRow(form, Util.getString("conf.inf.secserv", "Security Service"), "" + configData.getSettings().getSecurityService());
      addRow(form, Util.getString("conf.inf.sessto", "Session Timeout"), "" + configData.getSettings().getSessionTimeout());
      addRow(form, Util.getString("conf.inf.cbpingint", "CB Ping Interval"), "" + configData.getSettings().getCallbackPingInterval());
   }

   /**
    * Adds a row for each property except the version property. 
    */
   public final void addProperties(InfoForm form, Properties prop) { 
      if (prop == null) {
         return;
      }

      // Rows are added in the Hashtable's key enumeration order, which is not a sorted order.
      Hashtable sortedProperties = Util.toHashtable(prop);
      Enumeration iter = sortedProperties.keys();
      while (iter.hasMoreElements()) {
         String key = (String) iter.nextElement(); 
         String val = (String) sortedProperties.get(key);
         if (key.equals("xmlBlasterJ2me.version") == false) {
            addRow(form, key, val);
         }
      }
   }

   /**
    * Each position row starts as its label followed by "---" until updateLocation writes real
    * values; the form is kept so updateLocation can repaint it.
    */
   public final void initRows(InfoForm form) {
      timeRow = createLabel(form, timeLabel+"---");
      speedRow = createLabel(form, speedLabel+"---");
      headingRow = createLabel(form, headingLabel+"---");
      altitudeRow = createLabel(form, altitudeLabel+"---");
      latRow = createLabel(form, latLabel+"---");
      lonRow = createLabel(form, lonLabel+"---");
      this.form = form;
   }

   /**
    * Helper method to append a label to the form.
    */
   public static ScrollingTextItem createLabel(InfoForm form, String label) {
      ScrollingTextItem field = new ScrollingTextItem(form, label, null, UiUtil.plainFont);
      form.addItem(field);
      return field;
   }


   /**
    * Appends the support email row: a label row and the address.
    */
   public static void addEmailRow(InfoForm form, String email) {
      ScrollingTextItem labelItem = createLabel(form, Util.getString("conf.inf.email", "Email"));
      labelItem.setCentered(1);
      labelItem.disable(false);
      createLabel(form, email);
   }

   /**
    * Appends a label row with the info icon and a value row.
    * @return The value row
    */
   public final ScrollingTextItem addRow(final InfoForm form, String labelText, String valueText) {
      Image iconImage = null;
      // The icon loaded without a name is preferred, and the "info" icon registered in the
      // constructor is the fallback.
      if ((iconImage = controller.loadIcon(null)) == null) {
         iconImage = controller.loadIcon("info");
      }
      ScrollingTextItem labelItem = new ScrollingTextItem(form, labelText, iconImage);
      labelItem.setCentered(1);
      labelItem.disable(false);
      form.addItem(labelItem);
      ScrollingTextItem valueItem = new ScrollingTextItem(form, valueText);
      form.addItem(valueItem);
      return valueItem;
   }


   /**
    * Updates the rows from the given position.
    */
   public final void updateLocation(BaseScreen screen, NmeaSentence gpsInfo) {
      // Data is shown only with a GPS fix or a known cell id; otherwise the else branch just
      // reformats the existing rows.
      if (gpsInfo != null && (gpsInfo.hasFix() || gpsInfo.hasCellId())) {
         String cellId = gpsInfo.getInfo("cellid", null);
         if (cellId == null) cellId = Util.getCellId();

         // A latitude of exactly 0.0 together with a cell id is taken as a cell-only position, for
         // example cell "1234" with no fix turns the speed, heading and altitude rows into cell
         // id, LAC and MCC/MNC rows.
         boolean isCellIdInfo = (cellId != null && gpsInfo.getLatitudeDegrees() == 0.0);

         if (timeRow != null) {
            // With a real position and cell id appending switched on, the time row shows
            // "cellId/mcc/mnc" instead of the time; mcc and mnc are looked up as "cmcc"/"cmnc",
            // then "mcc"/"mnc", then the values from Util.
            if (!isCellIdInfo && screen.isAppendCellId() && cellId != null) {
               String defaultMcc = Util.getMcc();
               String mcc = gpsInfo.getInfo("cmcc", null);
               if (mcc == null) mcc = gpsInfo.getInfo("mcc", defaultMcc);
               String defaultMnc = Util.getMnc();
               String mnc = gpsInfo.getInfo("cmnc", null);
               if (mnc == null) mnc = gpsInfo.getInfo("mnc", defaultMnc);
               timeRow.updateText(cellIdLabel + cellId + "/" + mcc + "/" + mnc);
            }
            else {
               timeRow.updateText(timeLabel + gpsInfo.getLocalTime(false));
            }
         }

         if (speedRow != null) {
            if (isCellIdInfo) speedRow.updateText(cellIdLabel + cellId);
            else speedRow.updateText(speedLabel + gpsInfo.getSpeedKmh() + " km/h");
         }

         if (headingRow != null) {
            if (isCellIdInfo) headingRow.updateText(lacLabel + gpsInfo.getInfoTable().get("lac"));
            else headingRow.updateText(dirLabel + gpsInfo.getCourseDegrees() + "\u00b0");
         }

         if (altitudeRow != null) {
            if (isCellIdInfo) altitudeRow.updateText(mccmncLabel + gpsInfo.getInfoTable().get("cmcc") + "/" + gpsInfo.getInfoTable().get("cmnc"));
            else {
               String altUnit = gpsInfo.getAltitudeUnit();
               // An empty unit falls back to " m", otherwise the unit is lowercased with a leading
               // space, so "M" also becomes " m".
               altUnit = (altUnit.length() <= 0) ? " m" : " " + gpsInfo.getAltitudeUnit().toLowerCase();
               altitudeRow.updateText(altitudeLabel + gpsInfo.getAltitudeMeters() + altUnit);
            }
         }

         if (latRow != null) {
            latRow.updateText(latLabel + gpsInfo.getLatitudeDms());
         }

         if (lonRow != null) {
            lonRow.updateText(lonLabel + gpsInfo.getLongitudeDms());
         }
      }
      else {
         screen.formatItemText(timeRow);
         screen.formatItemText(speedRow);
         screen.formatItemText(altitudeRow);
         screen.formatItemText(headingRow);
         screen.formatItemText(latRow);
         screen.formatItemText(lonRow);
      }
      
      // The form is only set by initRows, so before that call nothing is repainted.
      if (form != null) {
         form.repaint();
      }
   }
}
