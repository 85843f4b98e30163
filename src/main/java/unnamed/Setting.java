package unnamed;

/**
 * One named setting value, e.g. an item of a server response; enabled means it is also kept
 * in the ConfigStore.
 */
public class Setting {
    private final String name;

    private String value;

    private boolean enabled;

    public Setting(String name, String value) {
        this(name, value, false);
    }

    public Setting(String name, String value, boolean enabled) {
        this.name = name;
        this.value = value;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    /** The value, may be null. */
    public String getValue() {
        return value;
    }

    /** The value, "" for null. */
    public String getValueOrEmpty() {
        return value == null ? "" : value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Sets the enabled flag from its XML attribute text, "true" or "1". */
    public void setEnabledFlag(String flag) {
        enabled = "true".equals(flag) || "1".equals(flag);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
