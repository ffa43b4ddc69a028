/*
 * Pairs a name with a numeric id, with equality and hashing based on the name alone.
 */
package com.tuya.sdk.lighting_sdk;

import androidx.annotation.Nullable;

import java.util.Objects;

public class NamedId {
    public String name;
    public long id;

    public NamedId() {

    }

    public NamedId(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equal names mean equal objects whatever the ids, and two null names are equal; an
        // argument of another type fails at the cast with ClassCastException.
        if (obj == null) return false;
        return Objects.equals(this.name, ((NamedId) obj).name);
    }

    @Override
    public int hashCode() {
        // Hashes only the name, matching equals, so sets and maps keep one entry per name.
        return Objects.hash(name);
    }
}
