/*
 * Names the three metadata kinds, context, project and tag; toString gives the lowercase label.
 */
package com.ixmetra.gtd.model;

public enum EnumMetaDataType {
    CONTEXT("context"),
    PROJECT("project"),
    TAG("tag");

    private final String string;

    EnumMetaDataType(String str) {
        string = str;
    }

    @Override
    public String toString() {
        return string;
    }
}
