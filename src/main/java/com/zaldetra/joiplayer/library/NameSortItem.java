package com.zaldetra.joiplayer.library;

import java.text.Collator;

/**
 * Sorts by name with the default-locale Collator, so order follows locale rules rather than char
 * codes.
 */
public class NameSortItem implements Comparable {
    public String name;
    public String label;
    public int position;
    public int weight;

    public NameSortItem(String name) {
        this.name = name;
    }

    public int compareByName(NameSortItem item) {
        Collator collator = Collator.getInstance();
        return collator.compare(name, item.name);
    }

    @Override
    public int compareTo(Object obj) {
        return compareByName((NameSortItem) obj);
    }
}
