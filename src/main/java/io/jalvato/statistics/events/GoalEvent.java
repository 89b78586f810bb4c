/*
 * Builds a goal payload under category 9360, nested under a "goal" key. It holds a category string
 * plus optional action, label, value, custom attributes and semantic attributes supplied by a
 * subclass. The setters chain by returning this.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.Param;

public class GoalEvent extends Event {
    private static final int EVENT_CATEGORY = 9360;

    private String category;
    private String action;
    private String label;
    private Integer value;
    /**
     * Starts empty and grows only through setCustomAttribute.
     */
    private Param customAttributes = new Param();

    public GoalEvent(String category) {
        // The one-argument form leaves action null.
        this(category, null);
    }

    public GoalEvent(String category, String action) {
        this.category = category;
        this.action = action;
    }

    @Override
    public Param getEventData() {
        Param goalParam = new Param()
                .put("category", category)
                .maybePut("action", action)
                .maybePut("label", label)
                .maybePut("value", value)
                .maybePut("customAttributes", customAttributes);

        Param semanticAttributes = getSemanticAttributes();
        // Semantic attributes are added only when a subclass returns a non-null Param from
        // getSemanticAttributes.
        if(semanticAttributes != null) {
            goalParam.put("semanticAttributes", semanticAttributes);
        }

        return new Param().put("goal", goalParam);
    }

    protected Param getSemanticAttributes() {
        return null;
    }

    public GoalEvent setLabel(String label) {
        // Null arguments are ignored, so a field once set can't be cleared through these setters.
        if (label != null) this.label = label;
        return this;
    }

    public GoalEvent setCategory(String category) {
        if (category != null) this.category = category;
        return this;
    }

    public GoalEvent setAction(String action) {
        if (action != null) this.action = action;
        return this;
    }

    public GoalEvent setValue(Integer value) {
        if (value != null) this.value = value;
        return this;
    }

    public GoalEvent setCustomAttribute(String key, Object value) {
        // Values that ObjectUtils.isEmpty reports as empty are skipped, and the builder is still
        // returned.
        if (!ObjectUtils.isEmpty(value)) {
            this.customAttributes.maybePut(key, value);
        }
        return this;
    }

    public String getGoalCategory() {
        return category;
    }

    public int getValue() {
        // 0 until a value is set.
        return value != null ? value : 0;
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
