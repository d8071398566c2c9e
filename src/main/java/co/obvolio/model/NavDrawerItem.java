package co.obvolio.model;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * One entry of the navigation drawer: menu id, title and icon resource (0 when the entry is drawn
 * with a FontAwesome glyph), with an optional counter.
 */
public class NavDrawerItem {

    private int id;
    private String title;
    private int icon;
    private FontAwesomeIcons awesomeIcons;
    /**
     * The counter is text, "0" by default.
     */
    private String count = "0";
    private boolean counterVisibility = false;

    /**
     * Leaves count at "0", the counter hidden and awesomeIcons null.
     */
    public NavDrawerItem(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public FontAwesomeIcons getAwesomeIcons() {
        return awesomeIcons;
    }

    public String getCount() {
        return count;
    }

    public boolean getCounterVisibility() {
        return counterVisibility;
    }
}
