/*
 * Wraps an ItemDescription with a serving count and a date, and scales each per-serving value by
 * the servings when it is read. The description's stored id is obtained lazily from the manager on
 * first request and cached in descid. The setters return this so calls can be chained.
 */
package com.weldatra.wwdiary.pointlog;

public abstract class PointLogEntry {
    private final IPointLogManager manager;
    private final ItemDescription idesc;
    private Long descid;
    private Number date;
    /**
     * Defaults to one serving, so the scaled getters return the raw per-serving values until a
     * subclass changes it.
     */
    protected Number servings = 1.0f;

    public PointLogEntry(IPointLogManager manager, ItemDescription idesc) {
        this.manager = manager;
        this.idesc = idesc;
    }

    public Long getDescriptionId() {
        // Resolved only on the first call, after which the cached id is returned. A null result
        // leaves it unresolved, so the next call asks the manager again.
        if (descid == null)
            this.descid = manager.getDescriptionId(idesc);
        return descid;
    }

    public PointLogEntry setUserId(Long id) {
        idesc.setUserId(id);
        return this;
    }

    public Long getUserId() {
        return idesc.getUserId();
    }

    public ItemDescription getItemDescription() {
        return idesc;
    }

    public Number getPoints() {
        return multiplyByServings(idesc.getPoints());
    }

    public Number getWater() {
        return multiplyByServings(idesc.getWaterps());
    }

    public Number getVeggie() {
        return multiplyByServings(idesc.getVeggieps());
    }

    public Number getDairy() {
        return multiplyByServings(idesc.getDairyps());
    }

    public Number getOil() {
        return multiplyByServings(idesc.getOilps());
    }

    public Number getServings() {
        return servings;
    }

    public Number getDate() {
        return date;
    }

    public PointLogEntry setDate(Number date) {
        this.date = date;
        return this;
    }

    private Number multiplyByServings(Number number) {
        // Null passes through so an unset nutrient stays unset. Otherwise the result is a Float
        // product: for example, 1.5 servings of 4 points gives 6.0.
        return (number == null) ? null : servings.floatValue() * number.floatValue();
    }
}
