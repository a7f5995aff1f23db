/*
 * Holds a fixed catalogue of nine Product entries, plus a lookup from each entry's third
 * constructor argument to its name. Both are hard-coded separately, so a change to one must be
 * copied to the other for them to agree.
 */
package app.pos.transaction;

import java.util.ArrayList;

import catalog.Product;

public class ItemCatalog {
    /**
     * Builds a new list on each call, so a caller can modify the result without affecting later
     * calls.
     */
    public static ArrayList<Product> getDefaultItems() {
        ArrayList<Product> items = new ArrayList<>();
        items.add(new Product("1111", "روغن", "3763131636", "", ""));
        items.add(new Product("2222", "پنير", "5546334485", "", ""));
        items.add(new Product("3333", "ماست", "1256987841", "", ""));
        items.add(new Product("4444", "تخم مرغ", "1234989821", "", ""));
        items.add(new Product("5555", "مرغ", "5468989876", "", ""));
        items.add(new Product("6666", "گوشت قرمز", "1258887831", "", ""));
        items.add(new Product("7777", "برنج", "1256987845", "", ""));
        items.add(new Product("8888", "قند و شکر", "1560107831", "", ""));
        items.add(new Product("9999", "ساير", "8768799879", "", ""));
        return items;
    }

    /**
     * Returns the name for the eight listed codes. Every other string, including the ninth item's
     * code, falls to the default name, which equals that ninth item's name. A null code throws
     * NullPointerException from the switch.
     */
    public static String getNameByCode(String code) {
        switch (code) {
            case "3763131636":
                return "روغن";
            case "5546334485":
                return "پنير";
            case "1256987841":
                return "ماست";
            case "1234989821":
                return "تخم مرغ";
            case "5468989876":
                return "مرغ";
            case "1258887831":
                return "گوشت قرمز";
            case "1256987845":
                return "برنج";
            case "1560107831":
                return "قند و شکر";
            default:
                return "ساير";
        }
    }
}
