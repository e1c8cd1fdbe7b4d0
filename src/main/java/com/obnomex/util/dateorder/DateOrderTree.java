package com.obnomex.util.dateorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Items sorted into years and months, newest first.
 */
public class DateOrderTree<T extends DateOrdered> {

    /** The items of one month, newest first. */
    public class DateOrderTreeNode {
        protected final MonthYear mMonthYear;
        protected final List<T> mItems = new ArrayList<>();

        DateOrderTreeNode(MonthYear monthYear) {
            mMonthYear = monthYear;
        }

        public MonthYear getMonthYear() {
            return mMonthYear;
        }

        public List<T> getItems() {
            return mItems;
        }
    }

    /** keyed year * 12 + month, descending */
    protected final TreeMap<Integer, DateOrderTreeNode> mNodes = new TreeMap<>(Collections.reverseOrder());

    public DateOrderTree(List<T> items) {
        for (T item : items) {
            int key = item.getYear() * 12 + item.getMonth();
            DateOrderTreeNode node = mNodes.get(key);
            if (node == null) {
                node = new DateOrderTreeNode(new MonthYear(item.getMonth(), item.getYear()));
                mNodes.put(key, node);
            }
            node.mItems.add(item);
        }
        for (DateOrderTreeNode node : mNodes.values()) {
            Collections.sort(node.mItems, (a, b) -> a.getTime() != b.getTime()
                    ? Long.compare(b.getTime(), a.getTime()) : Integer.compare(b.getOrderIdx(), a.getOrderIdx()));
        }
    }

    /** The years that have items, newest first. */
    public List<Integer> getYears() {
        List<Integer> years = new ArrayList<>();
        for (DateOrderTreeNode node : mNodes.values()) {
            if (!years.contains(node.mMonthYear.year))
                years.add(node.mMonthYear.year);
        }
        return years;
    }

    /** The months that have items, newest first. */
    public List<MonthYear> getMonthYears() {
        List<MonthYear> result = new ArrayList<>();
        for (DateOrderTreeNode node : mNodes.values())
            result.add(node.mMonthYear);
        return result;
    }

    /** The node of that month, or null when it has no items. */
    public DateOrderTreeNode getNode(int year, int month) {
        return mNodes.get(year * 12 + month);
    }
}
