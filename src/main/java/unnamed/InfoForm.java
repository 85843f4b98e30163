/*
 * The program's list screen: a Canvas with a title bar holding up to four status icons, and below
 * it a vertical list of ScrollingTextItems with a selection moved by the keys or the pointer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas list screen. Up/Down move the selection over the enabled items and scroll the list,
 * Fire and the commands are dispatched to the controller together with the selected item.
 */
public class InfoForm extends Canvas implements CommandListener, DisplayableProvider {

    /** Correction of the usable screen height in percent, takes effect for new paints. */
    public static int screenHeightPercent = 100;

    /** Key code given to the controller for a pointer press. */
    static final int POINTER_KEY = -404;

    private static final Font TITLE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    final Navigator navigator;
    final int[] palette;
    final int screenWidth;
    final int contentWidth;
    final int paddingX;
    final int paddingY;
    final String title;

    private final BaseScreen ctl;
    private final IconItem[] icons;
    private final Command selectCommand;
    private final int titleHeight;
    private final Vector items = new Vector();
    private int selected = -1;
    private int top;
    private Displayable parent;
    private Object tag;
    private boolean root;
    private boolean popup;
    private ActionHandler listener;

    public InfoForm(BaseScreen ctl, String title, Navigator nav, String selectLabel) {
        this(ctl, title, nav, null, selectLabel, null);
    }

    /**
     * @param palette colors: 0 text, 1 background, 2 title text, 3 selection and title bar,
     *            4 borders; null takes the controller's palette
     * @param selectLabel label of the form's select command, none if null or empty
     * @param icons slots of the status icons, or null for none
     */
    public InfoForm(BaseScreen ctl, String title, Navigator nav, int[] palette, String selectLabel, IconItem[] icons) {
        this.ctl = ctl;
        this.title = title;
        this.navigator = nav;
        this.palette = palette != null ? palette : ctl.palette;
        this.icons = icons;
        screenWidth = getWidth();
        contentWidth = screenWidth - 3; // room for the scroll bar
        paddingX = 2;
        paddingY = 2;
        titleHeight = Math.max(TITLE_FONT.getHeight(), IconItem.ICON_HEIGHT) + 2 * paddingY;
        if (selectLabel != null && selectLabel.length() > 0) {
            selectCommand = BaseScreen.createOkCommand(selectLabel);
            addCommand(selectCommand);
        } else {
            selectCommand = null;
        }
        setCommandListener(this);
    }

    public static Font defaultFont() {
        return Font.getDefaultFont();
    }

    public void addItem(ScrollingTextItem item) {
        items.addElement(item);
    }

    /**
     * Removes all items; a root form keeps its selected position for the items built next.
     */
    public void clearItems() {
        ScrollingTextItem[] old;
        synchronized (items) {
            old = new ScrollingTextItem[items.size()];
            items.copyInto(old);
            items.removeAllElements();
        }
        // no paint shows them any more: their commands can go
        for (int i = 0; i < old.length; i++) {
            old[i].hide();
        }
        if (!root) {
            selected = -1;
            top = 0;
        }
    }

    /**
     * Lays out the items added: selects an enabled item and scrolls it into view.
     */
    public void build() {
        if (selected >= items.size()) {
            selected = items.size() - 1;
        }
        if (selected < 0 || !item(selected).isEnabled()) {
            int next = nextEnabled(selected, 1);
            selected = next >= 0 ? next : nextEnabled(selected, -1);
        }
        top = Math.max(0, Math.min(top, items.size() * rowHeight() - viewHeight()));
        showSelected();
        repaint();
    }

    public void setParent(Displayable parent) {
        this.parent = parent;
    }

    public Displayable getParent() {
        return parent;
    }

    public Displayable getDisplayable() {
        return parent;
    }

    public IconItem[] getIcons() {
        return icons;
    }

    /**
     * Puts the image in the title bar slot index; a null image or a form without icons is left as
     * it is.
     */
    public void setStatusIcon(Image img, int index) {
        if (img == null || icons == null) {
            return;
        }
        if (icons[index] == null) {
            icons[index] = new IconItem(this, img, index);
        } else {
            icons[index].setIcon(img);
        }
        icons[index].setX(screenWidth - (icons.length - index) * (IconItem.ICON_WIDTH + 2));
        icons[index].setY(paddingY);
        icons[index].setHitSlop(2);
        repaint(0, 0, screenWidth, titleHeight);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public void setListener(ActionHandler listener) {
        this.listener = listener;
    }

    public ActionHandler getCommandHandler() {
        return listener;
    }

    public void runLater(Runnable task) {
        ctl.runLater(task);
    }

    public void commandAction(Command c, Displayable d) {
        ctl.handleMenu(c, this, selectedItem(), null, -999);
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            // not a key with a game action
        }
        if (action == UP) {
            move(-1);
        } else if (action == DOWN) {
            move(1);
        } else if (action == FIRE) {
            fire(keyCode);
        }
    }

    protected void pointerPressed(int x, int y) {
        if (y < titleHeight) {
            for (int i = 0; icons != null && i < icons.length; i++) {
                if (icons[i] != null && icons[i].hitTest(x, y)) {
                    ctl.handleMenu(null, this, null, icons[i], POINTER_KEY);
                    return;
                }
            }
            return;
        }
        int i = (y - titleHeight + top) / rowHeight();
        if (i < items.size() && item(i).isEnabled()) {
            if (i == selected) {
                fire(POINTER_KEY);
            } else {
                selected = i;
                repaint();
            }
        }
    }

    protected void paint(Graphics g) {
        int h = UiUtil.percentOf(getHeight(), screenHeightPercent);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(palette[1]);
        g.fillRect(0, 0, getWidth(), getHeight());
        // the list; other threads rebuild it, clearItems waits for the paint
        int pitch = rowHeight();
        int all;
        g.clipRect(0, titleHeight, screenWidth, h - titleHeight);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                int y = titleHeight + i * pitch - top;
                if (y + pitch > titleHeight && y < h) {
                    item(i).paint(g, paddingX, y + paddingY, i == selected);
                }
            }
            all = items.size() * pitch;
        }
        int view = viewHeight();
        if (all > view) {
            g.setColor(palette[4]);
            g.fillRect(contentWidth + 1, titleHeight + top * view / all, 2, Math.max(4, view * view / all));
        }
        // the title bar
        g.setClip(cx, cy, cw, ch);
        g.setColor(palette[3]);
        g.fillRect(0, 0, screenWidth, titleHeight);
        g.setColor(palette[4]);
        g.drawLine(0, titleHeight - 1, screenWidth, titleHeight - 1);
        int iconsX = icons == null ? screenWidth : screenWidth - icons.length * (IconItem.ICON_WIDTH + 2);
        for (int i = 0; icons != null && i < icons.length; i++) {
            if (icons[i] != null) {
                g.drawImage(icons[i].getIcon(), icons[i].getX(), icons[i].getY(), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.clipRect(0, 0, iconsX, titleHeight);
        g.setColor(palette[2]);
        g.setFont(TITLE_FONT);
        g.drawString(title == null ? "" : title, paddingX, paddingY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
        if (popup) {
            g.setColor(palette[4]);
            g.drawRect(0, 0, getWidth() - 1, h - 1);
        }
    }

    private ScrollingTextItem item(int i) {
        return (ScrollingTextItem) items.elementAt(i);
    }

    private ScrollingTextItem selectedItem() {
        return selected >= 0 && selected < items.size() ? item(selected) : null;
    }

    /** The index of the next enabled item after from in the direction dir, -1 if none. */
    private int nextEnabled(int from, int dir) {
        for (int i = from + dir; i >= 0 && i < items.size(); i += dir) {
            if (item(i).isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    private void move(int dir) {
        int next = nextEnabled(selected, dir);
        if (next >= 0) {
            selected = next;
            showSelected();
        } else {
            // no more items to select: show the rest of the rows
            top = Math.max(0, Math.min(top + dir * rowHeight(), items.size() * rowHeight() - viewHeight()));
        }
        repaint();
    }

    private void fire(int keyCode) {
        ScrollingTextItem item = selectedItem();
        Command c = item != null && item.getCommand() != null ? item.getCommand() : selectCommand;
        if (c != null) {
            ctl.handleMenu(c, this, item, null, keyCode);
        }
    }

    /** Scrolls the selected item, with the label just above it, into view. */
    private void showSelected() {
        if (selected < 0) {
            return;
        }
        int pitch = rowHeight();
        int first = selected > 0 && !item(selected - 1).isEnabled() ? selected - 1 : selected;
        if (first * pitch < top) {
            top = first * pitch;
        }
        if ((selected + 1) * pitch > top + viewHeight()) {
            top = (selected + 1) * pitch - viewHeight();
        }
    }

    private int viewHeight() {
        return UiUtil.percentOf(getHeight(), screenHeightPercent) - titleHeight;
    }

    /** One row for every item: the highest of the fonts and the icon, with the padding. */
    private int rowHeight() {
        int h = Math.max(defaultFont().getHeight(), ScrollingTextItem.ICON_SIZE);
        h = Math.max(h, Math.max(UiUtil.plainFont.getHeight(), UiUtil.boldFont.getHeight()));
        return h + 2 * paddingY + 1;
    }
}
