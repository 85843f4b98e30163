/*
 * Parses comma-separated $GPRMC or $GPGGA text into string fields and derives values from them:
 * signed decimal degrees, degree-minute-second text, km/h, altitude and a GMT calendar. It can
 * also be filled through setters or reset and then produce a $GPRMC sentence with an XOR checksum.
 * Fields after the checksum go into extraInfo, and putInfo adds key=value pairs to extraFields;
 * getInfoTable merges both into one table. Once rawSentence holds parsed or built text,
 * getRawSentence returns it unchanged, so later setter calls do not alter it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public final class NmeaSentence {
    /**
     * These fields start as empty strings, so buildSentence writes empty fields for them rather
     * than the text "null".
     */
    private String time = "";
    private String status = "";
    private String latitude = "";
    private String latitudeHemisphere = "";
    private String longitude = "";
    private String longitudeHemisphere = "";
    private String speed = "";
    private String course = "";
    private String date = "";
    private String magneticVariation = "";
    private String magneticDirection = "";
    /**
     * Stays null after the default constructor; buildSentence appends it only when it is
     * non-empty.
     */
    private String modeIndicator;
    private String checksum;

    /**
     * Holds the parsed input or the last sentence built by buildSentence; getRawSentence builds
     * only while this is null.
     */
    private String rawSentence;

    /**
     * extraInfo holds the parsed fields after the checksum, joined by commas; extraFields holds
     * the key=value pairs added by putInfo.
     */
    private String extraInfo;
    private String extraFields;

    /**
     * The first comma field, for example "$GPRMC"; it picks the parse layout and the branch taken
     * by hasFix.
     */
    private String sentenceType;
    
    /**
     * A quality number as text; setFix stores "1" or "0", and reset stores "6".
     */
    private String fixQuality;
    private String altitude;
    private String altitudeUnit;
    private String ageOfCorrection;
    
    public boolean isRmc() {
        return "$GPRMC".equals(sentenceType);
    }
    
    private boolean isGga() {
        return "$GPGGA".equals(sentenceType);    
    }
    
    /**
     * For RMC the status must be "A". For GGA a missing or unparsable quality counts as 0, so only
     * 1 to 8 report a fix.
     */
    public boolean hasFix() {
        if(isRmc()) {
            return "A".equals(status);
        } else if(isGga()) {
            int quality = 0;
            if(fixQuality != null && fixQuality.length() > 0)
                quality = Util.parseInt(fixQuality, 0);
            // only the known fix qualities 1 to 8 count as a fix
            return quality >= 1 && quality <= 8;
        } else if("$GPGSV".equals(sentenceType)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sets both status and fixQuality so hasFix agrees for either sentence type.
     */
    public void setFix(boolean fix) {
        if(fix) {
            status = "A";
            fixQuality = "1";
        }
        else {
            status = "V";        
            fixQuality = "0";
        }
    }

    /**
     * Creates an empty RMC sentence to be filled through the setters or reset.
     */
    public NmeaSentence() {
        sentenceType = "$GPRMC";
    }

    /**
     * Splits on commas, and the first field selects the layout; i is the index of the next unread
     * field and is shared by all later steps.
     */
    public NmeaSentence(String rawData) {
        if(rawData == null)
            throw new IllegalArgumentException("Empty NMEA GPS data");
        rawSentence = rawData;
        String[] fields = Util.split(rawSentence, ',');
        int i=0;
        sentenceType = fields[i++];
        if(isRmc()) {
            // Index 10 is the magnetic variation, so fewer than 11 fields throws, while exactly 11
            // only prints a warning and leaves magneticDirection empty.
            if(fields.length < 11)
                throw new IllegalArgumentException("Invalid $GPRMC has " + fields.length + " instead of 12 elements: " + rawData);
            if(fields.length < 12)
                System.out.println("Invalid $GPRMC has " + fields.length + " instead of 12 elements: " + rawData);
            time = fields[i++];
            status = fields[i++];
            latitude = fields[i++];
            latitudeHemisphere = fields[i++];
            longitude = fields[i++];
            longitudeHemisphere = fields[i++];
            speed = fields[i++];
            course = fields[i++];
            date = fields[i++];
            // A seven-character date loses its fifth character, giving six characters.
            if(null != date && date.length() == 7)
                date = date.substring(0, 4) + date.substring(5, 7);
            magneticVariation = fields[i++];

            //empty with just an asterix?
            if(fields.length > 11 && (fields[11].length() ==0 || fields[11].charAt(0) != '*'))
                magneticDirection = fields[i++];
            // The checksum may be attached to the direction: "W*6A" gives direction "W" and
            // checksum "6A".
            int star = magneticDirection.indexOf('*');
            if(star != -1) {
                checksum = magneticDirection.substring(star + 1);
                magneticDirection = magneticDirection.substring(0, star);
            }
            // Starts as an empty string, so the branches below never see null; a mode field is
            // taken only if it does not start with '*'.
            modeIndicator = "";

            //empty with just an asterix?
            if(fields.length > i && (fields[i].length() ==0 || fields[i].charAt(0) != '*'))
                modeIndicator = fields[i++];
                
            // "A*7C" gives mode "A" and checksum "*7C", and the leading star is removed at the
            // strip step.
            if(null != modeIndicator && modeIndicator.length() > 1) {
                checksum = modeIndicator.substring(1);
                modeIndicator = modeIndicator.substring(0, 1);
            } else if(null != modeIndicator && modeIndicator.length() == 1) {
                checksum = null;
            } else if(fields.length > i) {
                checksum = fields[i++];
            }
            if(checksum != null && checksum.startsWith("*"))
                checksum = checksum.substring(1);
            
            // All remaining fields are joined by commas, and the first field gets no leading
            // comma.
            extraInfo = "";
            while(fields.length > i)
                extraInfo += (extraInfo == "" ? fields[i++] : ("," + fields[i++]));
        }
        else if(isGga()) {
            // A short GGA only prints a warning, but reading up to index 10 throws
            // ArrayIndexOutOfBoundsException when there are fewer than 11 fields.
            if(fields.length < 15)
                System.out.println("Invalid $GPGGA has " + fields.length + " instead of 15 elements: " + rawData);
            time = fields[i++];
            latitude = fields[i++];
            latitudeHemisphere = fields[i++];
            longitude = fields[i++];
            longitudeHemisphere = fields[i++];
            fixQuality = fields[i++];
            // skip number of satellites and horizontal dilution of precision
            i++;
            i++;
            altitude = fields[i++];
            altitudeUnit = fields[i++];
            // skip height of geoid, its unit and the following field
            i++;
            i++;
            i++;
            // At this point i is 14; the field is stored only if it is non-empty and does not
            // start with '*'. For example, "0000*47" yields age "0000" and checksum "47".
            if(fields.length > 14) {
                if(fields[14] != null && fields[14].length() > 0 && fields[14].charAt(0) != '*') {
                    ageOfCorrection = fields[i++];
                }
            }
            
            if(null != ageOfCorrection && ageOfCorrection.indexOf('*') != -1) {
                int index = ageOfCorrection.indexOf('*');
                this.checksum = ageOfCorrection.substring(index + 1);
                ageOfCorrection = ageOfCorrection.substring(0, index);
            } else if(fields.length > i) {
                checksum = fields[i++];
            }
            if(checksum != null && checksum.startsWith("*"))
                checksum = checksum.substring(1);
            
            extraInfo = "";
            while(fields.length > i)
                extraInfo += (extraInfo == "" ? fields[i++] : ("," + fields[i++]));
        } else {
            throw new IllegalArgumentException("Wrong NMEA GPS data is not $GPRMC or $GPGGA: " + rawData);
        }
    }

    /**
     * rang starts at 10 and is multiplied n-1 more times, so n=2 gives 100 and 1.23456 is scaled
     * to 123.456 before rounding and dividing; n of 0 or 1 both use 10.
     */
    public static double roundTo(double a, int n) {
        int rang = 10;
        for(int i = 1; i < n; i++)
            rang *= 10;
        return Util.roundDouble(a * rang) / (double)rang;
    }
    
    /**
     * With n of 0 this returns the rounded value as integer text; otherwise it rounds to n places
     * and formats through Util.formatDouble.
     */
    public static String formatFixed(double a, int n) {
        if(n == 0)
            return "" + Util.roundDouble(a);
        return Util.formatDouble(roundTo(a, n));
    }

    /**
     * Takes "degrees:minutes". A minus sign selects S, and degrees are padded to two digits:
     * "-9:01.4101" gives "0901.4101", S. Input without a colon is ignored, and empty degrees
     * become "00".
     */
    public void setLatitude(String latRawFormat) {
        if(latRawFormat == null || latRawFormat.length() <= 0)
            return;
        String[] fields = Util.split(latRawFormat, ':');
        if(fields.length < 2)
           return;
        String prefix = fields[0];
        if(prefix == null || prefix.length() <= 0)
            prefix = "00";
        if(prefix.charAt(0) == '-') {
            prefix = prefix.substring(1);
            latitudeHemisphere = "S";
        } else {
            latitudeHemisphere = "N";
        }
        if(prefix.length() == 1)
            prefix = "0" + prefix;
        latitude = prefix + fields[1]; 
    }

    /**
     * The two digits before the decimal point start the minutes, and everything before them is the
     * degrees. For "0901.4101", 9 + 1.4101/60 ≈ 9.0235, negated for S. A point before index 2
     * yields 0.
     */
    public double getLatitudeDegrees() {
        double dLatitude;
        if(latitude == null || latitude.trim().length() <= 0)
            return (0.0D);
        int pointIndex = latitude.indexOf('.');
        if(pointIndex < 2)
            return 0.0D;
        dLatitude = Util.parseDouble(latitude.substring(0, pointIndex - 2), 0.0D);
        dLatitude += Util.parseDouble(latitude.substring(pointIndex - 2), 0.0D) / 60D;
        if(
            (latitudeHemisphere == null || latitudeHemisphere.length() <= 0 ? ' ' : latitudeHemisphere.charAt(0)) == 'S'
        )
            dLatitude = -dLatitude;
        return dLatitude;
    }

    /**
     * Sets the longitude from degrees and minutes separated by a colon;
     * a leading minus sign means west.
     * 
     * @param lonRawFormat degrees and minutes, e.g. -105:55.123
     */
    public void setLongitude(String lonRawFormat) {
        if(lonRawFormat == null || lonRawFormat.length() <= 0)
            return;
        String[] fields = Util.split(lonRawFormat, ':');
        if(fields.length < 2)
           return;
        String prefix = fields[0];
        if(prefix == null || prefix.length() <= 0)
            prefix = "000";
        if(prefix.charAt(0) == '-') {
            prefix = prefix.substring(1);
            longitudeHemisphere = "W";
        } else {
            longitudeHemisphere = "E";
        }
        // Degrees are padded to three digits, so "5" becomes "005" and "55" becomes "055".
        if(prefix.length() == 1)
            prefix = "00" + prefix;
        else if(prefix.length() == 2)
            prefix = "0" + prefix;
        longitude = prefix + fields[1]; 
    }

    /**
     * Same split as the latitude: "10555.123" is 105 + 55.123/60 ≈ 105.9187, negated for W.
     */
    public double getLongitudeDegrees() {
        double dLongitude;
        if(longitude == null || longitude.trim().length() <= 0)
            return (0.0D);
        int pointIndex = longitude.indexOf('.');
        if(pointIndex < 2)
            return 0.0D;
        dLongitude = Util.parseDouble(longitude.substring(0, pointIndex - 2), 0.0D);
        dLongitude += Util.parseDouble(longitude.substring(pointIndex - 2), 0.0D) / 60D;
        if(
            (longitudeHemisphere == null || longitudeHemisphere.length() <= 0 ? ' ' : longitudeHemisphere.charAt(0)) == 'W'
        )
            dLongitude = -dLongitude;
        return dLongitude;
    }
    
    /**
     * Seconds are the fractional minutes times 60, rounded to two places. For "0901.4101",
     * 0.4101×60 = 24.606 gives 09°01'24.61" ("\260" is the degree sign). The hemisphere is not
     * included.
     */
    public String getLatitudeDms() {
        double dms;
        if(latitude == null || latitude.trim().length() < 4)
            return ("");
        String degrees;
        String minutes;
        int pointIndex = latitude.indexOf('.');
        if(pointIndex < 2)
            return "";
        degrees = latitude.substring(0, pointIndex - 2);
        if(degrees.length() == 1)
            degrees = "0" + degrees;
        minutes = latitude.substring(pointIndex - 2, pointIndex);
        if(minutes.length() == 1)
            minutes = "0" + minutes;
        dms = Util.parseDouble("0." + latitude.substring(pointIndex + 1), 0.0D) * 60D;
        return degrees + "\260" + minutes + "'" + formatFixed(dms, 2) + '"';
    }
    
    /**
     * Degrees are padded to three digits. Otherwise this matches getLatitudeDms.
     */
    public String getLongitudeDms() {
        double dms;
        if(longitude == null || longitude.trim().length() < 4)
            return ("");
        String degrees;
        String minutes;
        int pointIndex = longitude.indexOf('.');
        if(pointIndex < 2)
            return "";
        degrees = longitude.substring(0, pointIndex - 2);
        if(degrees.length() == 1)
            degrees = "00" + degrees;
        if(degrees.length() == 2)
            degrees ="0" + degrees;
        minutes = longitude.substring(pointIndex - 2, pointIndex);
        if(minutes.length() == 1)
            minutes = "0" + minutes;
        dms = Util.parseDouble("0." + longitude.substring(pointIndex + 1), 0.0D) * 60D;
        return degrees + "\260" + minutes + "'" + formatFixed(dms, 2) + '"';
    }

    /**
     * Knots times 1.852, so 10 knots is 18.52 before rounding; an empty or unparsable speed gives
     * 0.
     */
    public int getSpeedKmh() {
        float knots;
        if(speed == null || speed.trim().length() <= 0)
            knots = 0.0F;
        else
            knots = Util.parseFloat(speed, 0.0F);
        return Util.roundFloat((float) (knots * 1.8519999999999999D));
    }
    
    public String getCourse() {
        return course;
    }

    /**
     * An empty or unparsable course becomes NaN and then 0.
     */
    public int getCourseDegrees() {
        float degrees;
        if(course == null || course.trim().length() <= 0)
            degrees = Float.NaN;
        else
            degrees = Util.parseFloat(course, Float.NaN);
        return Float.isNaN(degrees) ? 0 : Util.roundFloat(degrees);
    }

    /**
     * Maps the text "NaN" to empty so that it never reaches a built sentence.
     */
    public void setCourse(String s) {
        if("NaN".equalsIgnoreCase(s)) 
            course = "";
        else
            course = s;  
    }
    
    public String getAltitude() {
        return altitude;
    }
    
    /**
     * A null altitude also keeps toSentence from adding the "h" entry.
     */
    public void setAltitude(String altitude) {
        if ("NaN".equalsIgnoreCase(altitude))
            this.altitude = null;
        else
            this.altitude = altitude;
    }

    /**
     * The cast to short keeps only the low 16 bits of values outside ±32767.
     */
    public short getAltitudeMeters() {
        float meters;
        if(altitude == null || altitude.trim().length() <= 0)
            meters = 0.0F;
        else
            meters = Util.parseFloat(altitude, 0.0F);
        return (short) Util.roundFloat(meters);
    }
    
    /**
     * RMC carries no altitude field, so the value is read from the "h" info entry that toSentence
     * writes.
     */
    public short getAltitudeShort() {
        if (isGga()) {
            return getAltitudeMeters();
        }

        Object h = getInfoTable().get("h");
        if (h != null) {
            try {
                return (short) Util.roundFloat(Util.parseFloat(h.toString(), 0.0F));

            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }

    }
    
    public String getAltitudeUnit() {
        if(altitudeUnit == null)
            return "";
        else
            return altitudeUnit;
    }

    public void setAltitudeUnit(String altitudeUnit) {
        this.altitudeUnit = altitudeUnit;
    }

    public String getSentenceType() {
        return sentenceType;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String s) {
        if(s == null || "NaN".equalsIgnoreCase(s.trim()))
            speed = "";
        else
            speed = s;
    }

    /**
     * Sets the speed in knots from a value in meters per second.
     * @param metersPerSec
     */
    public void setSpeedFromMps(float metersPerSec) {
        // One m/s is 1.9438 knots, so 10 m/s is stored as about "19.438".
        if(Float.isNaN(metersPerSec)) {
            speed = "";
            return;
        }
        float knots;
        knots = (float) (metersPerSec * 1.9438D);
        speed = "" + knots;
    }

    /**
     * Always reads the current GMT clock: date as ddmmyy and time as hhmmss with two fraction
     * digits.
     */
    public void setToNow(boolean gmt) {
        Calendar calendar;
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date = formatDate(calendar);
        time = formatTime(calendar, 2, false);
    }
    
    /**
     * Years before 1970 get 100 added before subtracting 2000, so 1969 gives "69"; 5 March 2024
     * gives "050324".
     */
    public static String formatDate(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        if (year < 1970) {
            year += 100;
        }
        year -= 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String yearString = "" + year;
        String monthString = "" + month;
        String dayString = "" + day;

        if (yearString.length() == 1) {
            yearString = "0" + yearString;
        }
        if (monthString.length() == 1) {
            monthString = "0" + monthString;
        }
        if (dayString.length() == 1) {
            dayString = "0" + dayString;
        }

        return dayString + monthString + yearString;
    }

    /**
     * decimalDigits -1 omits the fraction, 0 keeps all three millisecond digits, and a positive
     * value truncates to that many digits.
     */
    public static String formatTime(final Calendar calendar, final int decimalDigits,
            final boolean includeColon) {
        StringBuffer dateBuffer = new StringBuffer();

        int hourOfDay = (calendar.get(Calendar.HOUR_OF_DAY));
        if (hourOfDay < 10) {
            dateBuffer.append("0").append(hourOfDay);
        } else {
            dateBuffer.append(hourOfDay);
        }
        if (includeColon) {
            dateBuffer.append(":");
        }

        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            dateBuffer.append("0").append(minute);
        } else {
            dateBuffer.append(minute);
        }
        if (includeColon) {
            dateBuffer.append(":");
        }

        int second = calendar.get(Calendar.SECOND);
        if (second < 10) {
            dateBuffer.append("0").append(second);
        } else {
            dateBuffer.append(second);
        }

        if (decimalDigits >= 0) {
            dateBuffer.append(".");
            // Adding 1000 and dropping the first digit zero-pads: 7 ms gives "1007", then "007".
            String millis = "" + (calendar.get(Calendar.MILLISECOND) + 1000);
            millis = millis.substring(1);
            if (decimalDigits > 0 && millis.length() > decimalDigits) {
                millis = millis.substring(0, decimalDigits);
            }
            dateBuffer.append(millis);
        }

        return (dateBuffer.toString());
    }

    /**
     * Converts the GMT instant to the default zone and formats it with colons; includeMillis
     * selects three digits or none.
     */
    public String getLocalTime(boolean includeMillis) {
        Calendar gmt = getCalendar();
        Calendar local = Calendar.getInstance(TimeZone.getDefault());
        local.setTime(gmt.getTime());
        return formatTime(local, includeMillis ? 3 : -1, true);
    }
    
    /**
     * Reads date as ddmmyy and time as hhmmss. Because the calendar starts at the current time,
     * any field not set here, such as milliseconds when there is no fraction, keeps the current
     * value. A null date uses today, and a date of five or fewer characters leaves the current
     * date.
     */
    public Calendar getCalendar() {
        if(time == null)
            return null;
        Calendar timestamp;
        String dateString;
        String timeString;
        timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        try {
            if (date != null) {
                if ((dateString = date.trim()).length() > 5) {
                    timestamp.set(Calendar.YEAR, 2000 + Util.parseInt(dateString.substring(4, 6), 0));
                    timestamp.set(Calendar.MONTH, Util.parseInt(dateString.substring(2, 4), 0) - 1);
                    timestamp.set(Calendar.DAY_OF_MONTH, Util.parseInt(dateString.substring(0, 2), 0));
                }
            } else {
                timestamp.setTime(new Date());
            }
            if ((time != null) && ((timeString = time.trim()).length() > 5)) {
                timestamp.set(Calendar.HOUR_OF_DAY, Util.parseInt(timeString.substring(0, 2), 0));
                timestamp.set(Calendar.MINUTE, Util.parseInt(timeString.substring(2, 4), 0));
                timestamp.set(Calendar.SECOND, Util.parseInt(timeString.substring(4, 6), 0));
                int pointIndex = timeString.indexOf('.');
                // The fraction is padded with "00" and cut to three digits, so ".5" gives 500 ms
                // and ".25" gives 250 ms.
                if (pointIndex > 0) {
                    timestamp.set(Calendar.MILLISECOND, Util.parseInt((timeString
                            .substring(pointIndex + 1) + "00").substring(0, 3), 0));
                } 
            }
        } catch (final Throwable t) {
            throw new IllegalArgumentException("Could not parse date '" + date + "' or time '" + time
                    + "'");
        }
        return timestamp;
    }

    /**
     * Commas are escaped as "&comma;" so that getInfoTable's comma split keeps the value whole. A
     * null key is ignored and a null value becomes empty; a repeated key is appended again.
     */
    public void putInfo(String key, String value) {
        if(key == null)
            return;
        else if(value == null)
            value = "";
        if(value.indexOf(",") != -1)
            value = Util.replace(value, ",", "&comma;");

        if(extraFields == null)
            extraFields = "";
        if(extraFields.length() > 0)
            extraFields += ",";
        extraFields += key;
        extraFields += "=" + value;
    }
    
    /**
     * Adds "h" for RMC, or "c" and "v" for GGA, only for this call. extraFields is restored
     * afterwards so repeated calls do not pile up entries.
     */
    public String toSentence() {
        String backupExtraFields = extraFields;
        if(isRmc() && (null != altitude)) {
            putInfo("h", altitude);
        }
        if(isGga()) {
            if(null != course) {
                putInfo("c", course);
            }
            if(null != speed) {
                putInfo("v", speed);
            }
        }
        String result = getRawSentence() + (null != extraFields && extraFields.length() > 0 ?
            ("," + extraFields) : "");
        extraFields = backupExtraFields;
        return result;
    }

    /**
     * Parses extraInfo and then extraFields into a table. A field without '=' goes under key "i",
     * a later duplicate key replaces an earlier one, and "&comma;" is turned back into commas.
     */
    public Hashtable getInfoTable() {
        Hashtable infoTable = new Hashtable();
        String info = (extraInfo == null ? "" : extraInfo);
        if(extraFields != null)
            info += "," + extraFields;
        String[] fields = Util.split(info, ',');

        for(int i=0; i < fields.length; i++) {
            String[] keyValuePair = Util.splitQuoted(new String[] { fields[i] }, '=', '"',
                false, true);
            if(keyValuePair.length <= 0) {
                System.err.println("Ignoring illegal trailing info in " + extraInfo);
            } else if(keyValuePair.length < 2) {
                infoTable.put("i", Util.replace(keyValuePair[0], "&comma;", ","));
            } else {
                infoTable.put(keyValuePair[0], Util.replace(keyValuePair[1], "&comma;", ","));
            }
        }
        
        return infoTable;
    }

    public String getRawSentence() {
        if(rawSentence == null)
            return buildSentence();
        else
            return rawSentence;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Makes the sentence an RMC fix with quality "6", mode "E", status "A" and zero speed and
     * course. It converts decimal degrees to degree:minute text and rebuilds rawSentence. Time and
     * date are filled from the clock only when empty.
     */
    public void reset(double latPos, double lonPos, boolean guessIsEast) {
        fixQuality = "6";
        modeIndicator = "E";
        sentenceType = "$GPRMC";

        if(time == null || time.length() <= 0)
            setToNow(true);
        status = "A";
        setLatitude(toDegreesMinutes(latPos));
        setLongitude(toDegreesMinutes(lonPos));
        speed = "0.0";
        course = "0.0";
        if(date == null || date.length() <= 0)
            setToNow(true);
        buildSentence();
    }

    /** @return degrees and minutes separated by a colon as setLatitude takes them, e.g. -9:01.4101 */
    private static String toDegreesMinutes(double degrees) {
        // Minutes are the fraction of a degree times 60 to four places; a one-digit whole part
        // such as "1.41" gets a leading zero, giving "01.41".
        double abs = Math.abs(degrees);
        String minutes = formatFixed((abs - (int) abs) * 60D, 4);
        return (degrees < 0 ? "-" : "") + (int) abs + ":" + (minutes.indexOf('.') == 1 ? "0" : "") + minutes;
    }

    /**
     * True after reset, which sets the mode to "E".
     */
    public boolean isModeEast() {
        return "E".equals(modeIndicator);
    }

    public boolean hasCellId() {
        Hashtable info = getInfoTable();
        Object cellId = info.get("cellid");
        if(cellId != null)
            return true;
        else
            return false;
    }

    public boolean hasPosition() {
        if(
            latitude == null || latitude.length() <= 0 || longitude == null ||
            longitude.length() <= 0
        )
            return false;
        else
            return true;
    }
    
    /**
     * Always writes the RMC layout. The checksum covers the text up to the mode indicator, then
     * the extra info is appended after it, and the result is cached in rawSentence.
     */
    private String buildSentence() {
        StringBuffer result = new StringBuffer(10 * 16);
        result.append("$GPRMC").append(",")
            .append(time).append(",")
            .append(status).append(",")
            .append(latitude).append(",")
            .append(latitudeHemisphere).append(",")
            .append(longitude).append(",")
            .append(longitudeHemisphere).append(",")
            .append(speed == null ? "" : speed.trim()).append(",")
            .append(course == null ? "" : course.trim()).append(",")
            .append(date).append(",")
            .append(magneticVariation).append(",")
            .append(magneticDirection)
        ;
        if(null != modeIndicator && modeIndicator.length() > 0)
            result.append(",").append(modeIndicator);
        String checksum = computeChecksum(result.toString());
        if(checksum.length() > 0)
            result.append("*").append(checksum);
        if(extraInfo != null && extraInfo.length() > 0)
            result.append(",").append(extraInfo);
        rawSentence = result.toString();
        return rawSentence;
    }
    
    /**
     * XORs all characters up to the first asterisk, ignoring "$" signs.
     * 
     * @param string The sentence. An asterisk and the following characters are ignored.
     * @return Uppercase hexadecimal checksum, empty for an empty string.
     */
    private static String computeChecksum(String string) {
        if(null == string || string.length() == 0) {
            return "";
        }
        // $ is ignored, "*" ends checksum field according to NMEA format
        int sum = 0;
        for(int i=0; i < string.length(); i++) {
            char character = string.charAt(i);
            if(character == '$') {
                continue; //sign to ignore
            } else if(character == '*') {
                break; //end sign
            } else {
                sum ^= character;
            }
        }
        // Adding 0x100 and dropping the first hex digit forces two digits: a sum of 0x0A gives
        // "10a", then "0a", then "0A".
        String hex = Integer.toHexString(sum + 0x100).substring(1);
        return hex.toUpperCase();
    }

    /**
     * Returns dflt when the key is absent from getInfoTable.
     */
    public String getInfo(String key, String dflt) {
        String result;
        result = (String) getInfoTable().get(key);
        if(result == null)
            return dflt;
        else
            return result;
    }
}
