/*
 * Draws one row of a list: an optional 16×16 icon followed by single-line text, shortened with a
 * trailing ".." when it is wider than maxTextWidth. When the item is painted selected and its text
 * is truncated, it hands itself to the owner's navigator, and each show() call then builds the
 * next marquee frame, shifting the text left one character. paint records the row's last bounds;
 * setBounds and containsY use them. Changing text, icon or font redoes the layout and queues a
 * RepaintTask through owner.runLater.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTextItem implements ViewController {

    /**
     * Icons are accepted only when both width and height equal this value; any other size leaves
     * the row without an icon.
     */
    public static int ICON_SIZE = 16;

    private final InfoForm owner;
    private Object tag;
    /**
     * Shortened text ending in "..", or just ".." when the whole text fits.
     */
    private String ellipsizedText;
    private String text;
    private String visibleText;
    private Image icon;
    private boolean truncated;
    /**
     * Pixel budget for text in the row, computed in setIcon.
     */
    private int maxTextWidth;
    private int ellipsisWidth;
    private boolean hasIcon = false;
    private Command command;
    private boolean enabled = true;
    private int[] colors;
    /**
     * Index into text where the next marquee frame starts.
     */
    private int scrollOffset = 0;
    private boolean scrolling = false;
    /**
     * Bounds from the last paint; all four stay zero until the first paint.
     */
    private int itemX;
    private int itemY;
    private int itemWidth;
    private int itemHeight;
    private Font font;
    /**
     * Keeps setIcon from relayouting and repainting while the constructor is still running.
     */
    private boolean constructing = true;
    private int alignMode = ALIGN_LEFT;


    public ScrollingTextItem(InfoForm owner, String text) {
        this(owner, text, null);
    }

    public ScrollingTextItem(InfoForm owner, String text, Image icon) {
        this(owner, text, icon, null);
    }

    public ScrollingTextItem(InfoForm owner, String text, Image icon, Font font) {
        this.owner = owner;
        this.font = font;
        // Five trailing spaces form the gap between the end and the restart when the marquee
        // wraps; trim() strips them wherever plain text is needed.
        this.text = (text == null ? "" : text) + "     ";
        // Must be set before setIcon, because maxTextWidth subtracts it.
        this.ellipsisWidth = itemFont().stringWidth(".."); // for setIcon's maxTextWidth
        setIcon(icon);
        layoutText();
        constructing = false;
    }

    /** @return the item's font, else the list's default font */
    private Font itemFont() {
        return font == null ? InfoForm.defaultFont() : font;
    }

    private void layoutText() {
        Font f = itemFont();
        this.ellipsisWidth = f.stringWidth("..");
        StringBuffer ellipsizedText = new StringBuffer();
        this.truncated = !fitText(f, ellipsizedText);
        // When the text fits, paint shows the trimmed text instead of this value.
        this.ellipsizedText = truncated ? ellipsizedText.toString() : "..";
    }

    public void setIcon(Image icon) {
        // A non-null icon of the wrong size still clears hasIcon, so no icon is drawn.
        hasIcon = false;
        if (icon != null) {
            if (icon.getWidth() == ICON_SIZE
                    && icon.getHeight() == ICON_SIZE) {
                hasIcon = true;
                this.icon = icon;
            }
        } else {
            this.icon = null;
        }
        if (hasIcon) {
            // E.g. contentWidth 200, paddingX 4, ellipsisWidth 6: 200-8-2-12-18 = 160 with an
            // icon, 178 without.
            maxTextWidth = owner.contentWidth
                    - owner.paddingX * 2
                    - 2 * 1 // margin
                    - 2 * ellipsisWidth
                    - (2 + ICON_SIZE);
        } else {
            maxTextWidth = owner.contentWidth
                    - owner.paddingX * 2
                    - 2 * 1 // margin
                    - 2 * ellipsisWidth;
        }
        if (!constructing) {
            // A running marquee is stopped and focus is cleared, since the width budget has
            // changed.
            if (scrolling) {
                owner.navigator.setFocus(ViewController.NONE, 0, 0, 0, 0);
                hide();
            }
            layoutText();
            setBounds(itemX, itemY, itemWidth, itemHeight);
        }
    }

    public void setFont(Font font) {
        this.font = font;
        layoutText();
        setBounds(itemX, itemY, itemWidth, itemHeight);
    }

    public InfoForm getOwner() {
        return owner;
    }

    public void setCentered(int mode) {
        alignMode = ALIGN_CENTER;
    }

    private static final int ALIGN_LEFT = 0;

    private static final int ALIGN_CENTER = 1;

    /**
     * Appends characters from scrollOffset, wrapping at the end of text, until their width reaches
     * maxTextWidth. It then advances the offset by one, so the next call shows the text shifted
     * left. If maxTextWidth is zero or less, the frame is empty.
     */
    public void show() {
        synchronized (owner.navigator) {
            StringBuffer sb = new StringBuffer();
            int idx = scrollOffset;
            int w = 0;
            Font font = itemFont();
            while (w < maxTextWidth) {
                sb.append(text.charAt(idx));
                w = font.stringWidth(sb.toString());
                idx = (idx + 1) % text.length();
            }
            scrollOffset = (scrollOffset + 1) % text.length();
            this.visibleText = sb.toString();
            this.scrolling = true;
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        // A row that has never been painted has zero bounds and is skipped.
        if (width == 0 || height == 0) {
            return;
        }
        owner.runLater(new RepaintTask(this, x, y, width, height));
    }

    public boolean containsY(int y) {
        // Both ends are inclusive, so a y on the border between two adjacent rows matches both.
        if (y >= itemY && y <= itemY + itemHeight) {
            return true;
        } else {
            return false;
        }
    }

    public void hide() {
        // Resets the offset so the next marquee starts from the beginning.
        scrollOffset = 0;
        scrolling = false;
        if (command != null) {
            owner.removeCommand(command);
        }
    }

    /**
     * Because edge++ is post-increment, edge ends one past the counted prefix. With 20 chars of
     * 10px and a budget of 50: w reaches 50 at edge 6, part has 6 chars, and 4 of them plus ".."
     * are kept, returning false.
     */
    private boolean fitText(Font f, StringBuffer txt) {
        String s = this.text.trim();
        int len = s.length();
        int w = 0;
        int edge = 0;
        while (w < maxTextWidth && edge < len) {
            w = f.substringWidth(s, 0, edge++);
        }
        int begin = 0;
        if (begin < s.length() && s.charAt(begin) == ' ') {
            begin++;
        }
        int end = edge;
        String part = s.substring(begin, end);
        if (part.length() < s.length()) {
            // Drops two characters to make room for the dots.
            txt.append(part.substring(0, part.length() - 2)); // - "..".length()
            txt.append("..");
        }
        if (part.length() == s.length()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-item colors, when set, replace the owner's palette for every index.
     */
    private int getColor(int clr) {
        if (colors != null) {
            return colors[clr];
        } else {
            return owner.palette[clr];
        }
    }

    public void paint(Graphics g, int x, int y, boolean selected) {
        g.setFont(itemFont());
        String s;
        if (scrolling && selected) {
            s = visibleText;
        } else {
            // The marquee frame is used only while scrolling and selected; otherwise the shortened
            // or trimmed text is shown.
            s = truncated ? ellipsizedText : text.trim();
        }
        int iconWidth = (hasIcon ? (2 + ICON_SIZE) : 0);
        int rowWidth = 2 + iconWidth;
        int nx = x + rowWidth;
        // Centering applies only to text that fits, and is measured across screenWidth, ignoring
        // x; e.g. screen 240, text 100 gives nx 70.
        if (alignMode == ALIGN_CENTER && !truncated) {
            int w = g.getFont().stringWidth(s);
            nx = (owner.screenWidth - w) / 2;
        }
        itemX = x;
        itemY = y;
        itemWidth = owner.contentWidth;
        itemHeight = owner.paddingY * 2 + g.getFont().getHeight();
        if (selected) {
            // The highlight reaches paddingX left of and paddingY above the text origin.
            int selX = x - owner.paddingX;
            int selY = y - owner.paddingY;
            int selW = owner.contentWidth;
            int selH = owner.paddingY * 2
                    + g.getFont().getHeight();
            int accent = getColor(3 /* accent */);
            g.setColor(accent);
            g.fillRoundRect(selX, selY, selW, selH, 7, 7);
            int pen = getColor(4 /* pen */);
            g.setColor(pen);
            g.drawRoundRect(selX, selY, selW, selH, 7, 7);
            int fg = getColor(0 /* fg */);
            g.setColor(fg);
            g.drawString(s, nx, y, Graphics.TOP | Graphics.LEFT);
            // The command is offered only while the row is painted selected, and is removed when
            // it is painted unselected.
            if (command != null) {
                owner.addCommand(command);
            }
            if (!this.scrolling) {
                // Runs only before scrolling starts; it passes this item when the text is
                // truncated, and null otherwise.
                owner.navigator.setFocus(truncated ? this : null, selX, selY, selH, owner.contentWidth);
            }
        } else {
            int fg = getColor(0 /* fg */);
            g.setColor(fg);
            g.drawString(s, nx, y, Graphics.TOP | Graphics.LEFT);
            if (command != null) {
                owner.removeCommand(command);
            }
        }
        if (hasIcon) {
            // The icon sits in the 2-pixel margin counted in rowWidth, one pixel above the text
            // top.
            g.drawImage(icon, x + 2, y - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean isVisible() {
        return true;
    }

    public void setText(String text) {
        // updateText only relayouts; setText also queues a repaint.
        updateText(text);
        setBounds(itemX, itemY, itemWidth, itemHeight);
    }

    public void updateText(String text) {
        // The old offset could lie past the end of the new text, so the marquee is stopped first.
        if (scrolling) {
            owner.navigator.setFocus(ViewController.NONE, 0, 0, 0, 0);
            hide();
        }
        this.text = (text == null ? "" : text) + "     ";
        layoutText();
    }

    public String getText() {
        if (text == null) {
            return "";
        }
        // Trimming removes the appended gap, along with any leading or trailing spaces the caller
        // supplied.
        return text.trim();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void disable(boolean disable) {
        this.enabled = false;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * The array must hold at least indices 0, 3 and 4, which paint reads.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
    }
}
