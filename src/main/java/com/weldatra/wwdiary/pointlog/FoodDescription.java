/*
 * Describes a food item with type code "2" and adds fluent setters for the nutrition, checklist
 * and barcode fields inherited from ItemDescription. Every setter returns this, so calls chain
 * straight after construction.
 */
package com.weldatra.wwdiary.pointlog;

public class FoodDescription extends ItemDescription {

    public FoodDescription(String description, Number points) {
        // Leaves the id null.
        this(description, points, null);
    }

    public FoodDescription(String description, Number points, Long id) {
        super(description, points, id);
    }

    /**
     * Overwrites all seven nutrition fields, nulls included, unlike the single-field setters
     * below, which each touch only one.
     */
    public FoodDescription setNutrition(Number calories, Number carbs, Number fat, Number satfat, Number fiber, Number protein, Number sugar) {
        this.calories = calories;
        this.carbs = carbs;
        this.fat = fat;
        this.satfat = satfat;
        this.fiber = fiber;
        this.protein = protein;
        this.sugar = sugar;
        return this;
    }

    /**
     * Sets the four checklist amounts together, overwriting any earlier values.
     */
    public FoodDescription setChecklist(Number waterps, Number veggieps, Number dairyps, Number oilps) {
        this.waterps = waterps;
        this.veggieps = veggieps;
        this.dairyps = dairyps;
        this.oilps = oilps;
        return this;
    }

    public FoodDescription setBarcode(String barcode, String codetype) {
        // Empty strings are stored as null, so callers see null rather than an empty barcode or
        // code type.
        this.barcode = (barcode == null || barcode.equals("")) ? null : barcode;
        this.codetype = (codetype == null || codetype.equals("")) ? null : codetype;
        return this;
    }

    public FoodDescription setCalories(Number calories) {
        this.calories = calories;
        return this;
    }

    public FoodDescription setCarbs(Number carbs) {
        this.carbs = carbs;
        return this;
    }

    public FoodDescription setFat(Number fat) {
        this.fat = fat;
        return this;
    }

    public FoodDescription setSatFat(Number satfat) {
        this.satfat = satfat;
        return this;
    }

    public FoodDescription setSugar(Number sugar) {
        this.sugar = sugar;
        return this;
    }

    public FoodDescription setFiber(Number fiber) {
        this.fiber = fiber;
        return this;
    }

    public FoodDescription setProtein(Number protein) {
        this.protein = protein;
        return this;
    }

    @Override
    public String getType() {
        return "2";
    }
}
