/*
 * Pairs a label row and a value row on an InfoForm and keeps the text entry limits and an attached
 * data object; BaseScreen.runMenuEntry reads them to edit the value in a text box.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListItem {
    private InfoForm screen;

    /**
     * Item displaying the label
     **/
    private ScrollingTextItem labelItem;

    /**
     * Item displaying the value
     **/
    private ScrollingTextItem valueItem;

    private int maxSize;

    private int constraints;

    private Object data;

    /**
     * Adds the centered label item, then the plain-font value item, to the screen in that order.
     */
    public ListItem(InfoForm screen, String label, Image icon, String value) {
        this.screen = screen;
        this.labelItem = new ScrollingTextItem(screen, label, icon);
        labelItem.setCentered(1);
        labelItem.disable(false);
        screen.addItem(labelItem);
        this.valueItem = new ScrollingTextItem(screen, value, null, UiUtil.plainFont);
        screen.addItem(valueItem);
    }

    public final String getLabelText() {
        return labelItem.getText();
    }

    public final ScrollingTextItem getValueItem() {
        return valueItem;
    }

    /**
     * Compares by identity, so only this entry's own value item matches.
     */
    public final boolean isValueItem(ScrollingTextItem item) {
        if (valueItem == item) {
            return true;
        }
        return false;
    }

    public final void setValue(int value) {
        valueItem.setText("" + value);
    }

    public final String getValueText() {
        return valueItem.getText();
    }

    public final InfoForm getScreen() {
        return screen;
    }

    public final int getMaxSize() {
        return maxSize;
    }

    /**
     * Used as the text box maximum in runMenuEntry; it starts at 0 and a TextBox rejects a maximum
     * below 1, so set it before the entry is edited.
     */
    public final void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public final int getConstraints() {
        return constraints;
    }

    /**
     * Passed as the TextBox input constraints in runMenuEntry.
     */
    public final void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object data) {
        this.data = data;
    }
}
