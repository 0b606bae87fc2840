/*
 * One navigation menu entry. Its MenuItemType supplies the icon and title resources, and an
 * optional target class is attached by chaining setTarget. The selected flag can change later,
 * while visibility is fixed at creation.
 */
package app.ui2;

public class MenuEntry {

    private Class target;
    private boolean visible;
    private MenuItemType type;
    private boolean selected = false;
    /**
     * Sub-entries are drawn indented under their parent. No entry is created as one, so it stays
     * false.
     */
    private boolean indented = false;

    private MenuEntry() {
    }

    /**
     * This is the only way to build an entry, and the target stays null until setTarget is called.
     */
    public static MenuEntry create(final MenuItemType type, final boolean visible) {
        MenuEntry entry = new MenuEntry();
        entry.visible = visible;
        entry.type = type;
        return entry;
    }

    public MenuEntry setTarget(final Class target) {
        this.target = target;
        return this;
    }

    public int getIconId() {
        return type.getIconDrawableId();
    }

    public Class getTarget() {
        return this.target;
    }

    public MenuItemType getType() {
        return type;
    }

    public int getTitleId() {
        return type.getTitleId();
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isIndented() {
        return indented;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
