/**
 * Holds static string tables of 284 primary and 177 secondary entries, created when the static
 * initializer runs the constructor. Each get returns null until its entry is set, and constructing
 * another TextTable replaces both tables with empty ones.
 */
public final class TextTable {
    private static String[] primaryStrings;
    private static String[] secondaryStrings;

    static {
        new TextTable();
    }

    public TextTable() {
        primaryStrings = new String[284];
        secondaryStrings = new String[177];
    }

    public static void setPrimary(int index, String value) {
        primaryStrings[index] = value;
    }

    public static String getPrimary(int index) {
        return primaryStrings[index];
    }

    public static void setSecondary(int index, String value) {
        secondaryStrings[index] = value;
    }

    public static String getSecondary(int index) {
        return secondaryStrings[index];
    }
}
