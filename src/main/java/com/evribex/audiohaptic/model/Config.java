/*
 * Holds a config's name and its settings list as a plain mutable bean; the setter keeps the list
 * passed in and the getter returns that same list.
 */
package com.evribex.audiohaptic.model;

import java.util.List;

/**
 * A named list of settings, each mapping one frequency band to motors.
 */
public class Config {
    private String name;

    private List<Setting> settings;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public void setSettings(List<Setting> settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        // Prints only the number of settings, so a null list and an empty one both show as 0.
        return "Config{" +
                "name='" + name + '\'' +
                ", settings=" + (settings == null ? 0 : settings.size()) +
                '}';
    }
}
