/*
 * Base data for a loggable item: a fixed description and points value, an optional id and user id,
 * and nullable nutrition, checklist and barcode fields that subclasses fill through protected
 * access. Subclasses must supply getType, which toString prints along with every other field.
 * Getters return the stored references as they are, so unset fields read as null.
 */
package com.weldatra.wwdiary.pointlog;

public abstract class ItemDescription {
    /**
     * Null when built with the two-argument constructor; no setter exists, so it is fixed at
     * construction.
     */
    private Long id;
    /**
     * Settable only from this package or subclasses, through setUserId.
     */
    private Long userid;
    private final String description;
    private final Number points;

    /**
     * Nutrition values, null until a subclass sets them, as FoodDescription does.
     */
    protected Number calories;
    protected Number carbs;
    protected Number fat;
    protected Number satfat;
    protected Number fiber;
    protected Number protein;
    protected Number sugar;

    /**
     * Checklist amounts, also null until set.
     */
    protected Number waterps;
    protected Number veggieps;
    protected Number dairyps;
    protected Number oilps;

    /**
     * Barcode and its type; FoodDescription stores empty strings as null here.
     */
    protected String barcode;
    protected String codetype;

    public ItemDescription(String description, Number points) {
        this(description, points, null);
    }

    public ItemDescription(String description, Number points, Long id) {
        this.description = description;
        this.points = points;
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns this so the call can be chained.
     */
    protected ItemDescription setUserId(Long userid) {
        this.userid = userid;
        return this;
    }

    public Long getUserId() {
        return userid;
    }

    public String getDescription() {
        return description;
    }

    public Number getPoints() {
        return points;
    }

    public Number getCalories() {
        return calories;
    }

    public Number getCarbs() {
        return carbs;
    }

    public Number getFat() {
        return fat;
    }

    public Number getSatfat() {
        return satfat;
    }

    public Number getSugar() {
        return sugar;
    }

    public Number getFiber() {
        return fiber;
    }

    public Number getProtein() {
        return protein;
    }

    public abstract String getType();

    public Number getWaterps() {
        return waterps;
    }

    public Number getVeggieps() {
        return veggieps;
    }

    public Number getDairyps() {
        return dairyps;
    }

    public Number getOilps() {
        return oilps;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCodetype() {
        return codetype;
    }

    /**
     * Prints the description, then one labelled field per line; null fields appear as the word
     * null.
     */
    public String toString() {
        return new StringBuilder(description).append('\n')
                .append("  UserId: ").append(getUserId()).append('\n')
                .append("  Id: ").append(getId()).append('\n')
                .append("  Item type: ").append(getType()).append('\n')
                .append("  Barcode: ").append(getBarcode()).append('\n')
                .append("  Barcode type: ").append(getCodetype()).append('\n')
                .append("  Calories: ").append(getCalories()).append('\n')
                .append("  Carbs: ").append(getCarbs()).append('\n')
                .append("  Fat: ").append(getFat()).append('\n')
                .append("  Fiber: ").append(getFiber()).append('\n')
                .append("  Protein: ").append(getProtein()).append('\n')
                .append("  SatFat: ").append(getSatfat()).append('\n')
                .append("  Sugar: ").append(getSugar()).append('\n')
                .append("  Dairyps: ").append(getDairyps()).append('\n')
                .append("  Oilps: ").append(getOilps()).append('\n')
                .append("  Veggieps: ").append(getVeggieps()).append('\n')
                .append("  Waterps: ").append(getWaterps())
                .toString();
    }
}
