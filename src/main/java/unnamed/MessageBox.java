/*
 * A TextBox carrying a tag: the xSMS being written or read.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

public class MessageBox extends TextBox {

    private Object tag;

    public MessageBox(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
