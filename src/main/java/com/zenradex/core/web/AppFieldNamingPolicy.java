package com.zenradex.core.web;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class AppFieldNamingPolicy implements FieldNamingStrategy {

    // Serializes fields ending in "Id" with an "ID" suffix instead.
    @Override
    public String translateName(Field field) {
        String name = field.getName();
        // Example: challengeId becomes challengeID. The match is case-sensitive, so "userid" stays
        // unchanged.
        if (name.endsWith("Id"))
            name = name.substring(0, name.length() - 1) + "D";
        return name;
    }
}
