/**
 * A canvas menu. layout 0 is a list without back, 1 a list that returns to the menu it was opened
 * from, and 2 a text page of wrapped lines.
 */
public final class Menu {
    public String title;
    public String[] items;
    public int layout;
    public int selected;
    public Menu backMenu;
    public Menu jumpMenu;

    public Menu(String title, String[] items, int layout) {
        this.title = title;
        this.items = items;
        this.layout = layout;
    }

    public final int size() {
        return items.length;
    }

    // Relabels the selected item
    public final void setLabel(String label) {
        items[selected] = label;
    }
}
