/*
 * Holds a fixed-size array of items, each with a code, a display name and a checked flag, and
 * converts the checked set to and from a comma-separated string of codes. Every slot must be
 * filled with setItem before the other methods run, or they hit a null entry.
 */
package si.calvovan;

class CheckedItems {

    private CheckedItem[] items;
    public String name;
    public int length;

    public CheckedItems(int length) {
        items = new CheckedItem[length];
        this.length = length;
    }

    public void setItem(int i, String item, String name, boolean checked) {
        CheckedItem d = new CheckedItem();
        d.item = item;
        d.name = name;
        d.checked = checked;
        items[i] = d;
    }

    /**
     * Example: codes a, b, c with a and c checked build ",a,c", and the leading comma is cut to
     * give "a,c"; none checked gives "".
     */
    public String getCheckedItems() {
        String s = "";
        for (int i = 0; i < items.length; i++) {
            CheckedItem di = items[i];
            if (di.checked) s += "," + di.item;
        }
        if (s.isEmpty()) s = ""; else {
            s = s.substring(1);
        }
        return s;
    }

    public String[] getNames() {
        String[] s = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            s[i] = items[i].name;
        }
        return s;
    }

    public boolean getChecked(int i) {
        return items[i].checked;
    }

    public void setChecked(int i, boolean c) {
        items[i].checked = c;
    }

    public void setChecked(BaseActivitySql ctx, String checkedItems) {
        // Wrapping in commas makes only whole codes match: in ",a,c," the test for ",a," succeeds
        // while a code "ab" does not.
        String s = "," + checkedItems + ",";
        for (int i = 0; i < items.length; i++) {
            items[i].checked = s.contains("," + items[i].item + ",");
        }
    }

    private class CheckedItem {
        private String item;
        private String name;
        private boolean checked;
    }
}
