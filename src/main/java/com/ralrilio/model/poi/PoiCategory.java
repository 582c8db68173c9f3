/*
 * Holds one POI category as a mutable bean: each field is set through its own setter and read back
 * unchanged, with no checks, so the ints start at 0, the strings at null and the cumulative flag
 * at false until they are set.
 */
package com.ralrilio.model.poi;

/**
 * POI category, one row of the POI category table. A cumulative category lists the POIs of its
 * sub categories together.
 */
public class PoiCategory {

    private int id;
    private int parentId;
    private int categoryOrder;

    private String categoryName;
    private String categoryDesc;
    /**
     * The pictogram and the colour are kept as strings, exactly as given; nothing here parses
     * them.
     */
    private String pictogram;
    private String color;

    private boolean showsCumulative;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getCategoryOrder() {
        return categoryOrder;
    }

    public void setCategoryOrder(int categoryOrder) {
        this.categoryOrder = categoryOrder;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryDesc(String categoryDesc) {
        this.categoryDesc = categoryDesc;
    }

    public String getPictogram() {
        return pictogram;
    }

    public void setPictogram(String pictogram) {
        this.pictogram = pictogram;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * This boolean getter is named with the is prefix plus the field name, so bean tooling sees a
     * property called showsCumulative.
     */
    public boolean isShowsCumulative() {
        return showsCumulative;
    }

    public void setShowsCumulative(boolean showsCumulative) {
        this.showsCumulative = showsCumulative;
    }
}
