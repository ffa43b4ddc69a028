/*
 * Pairs a name with an integer priority, where ordering uses only the priority and equality and
 * hashing use only the name, so two items can be equal yet compare as nonzero, or compare as zero
 * yet not be equal.
 */
package com.tuya.sdk.lighting_sdk;

import androidx.annotation.Nullable;

/**
 * Named item ordered by priority, lowest first.
 */
public class PriorityItem implements Comparable<PriorityItem>{
    public String name;
    public int priority;

    public PriorityItem() {
    }

    public PriorityItem(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(PriorityItem o) {
        // For priorities 2 and 5 this gives 2 - 5 = -3, so the item with 2 sorts first.
        return this.priority-o.priority;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(obj == null){
            return false;
        }
        // Throws ClassCastException for other types and NullPointerException when this name is
        // null.
        return this.name.equals(((PriorityItem) obj).name);
    }

    @Override
    public int hashCode() {
        // Hashes by name alone, consistent with equals; a null name gives 0.
        return name == null ? 0 : name.hashCode();
    }
}
