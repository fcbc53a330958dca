/*
 * Gives each case type a lowercase label. toString returns the label and getDir prefixes it with
 * dir_, e.g. ACTION gives dir_action, which Case uses as its storage directory.
 */
package com.ixmetra.gtd.model;

public enum EnumCaseType {
    UNKNOWN("inbox"),
    TRASH("trash"),
    INCUBATE("incubate"),
    REF("reference"),
    WAITING("waiting"),
    ACTION("action"),
    META("meta"),
    META_H1("meta_h1"),
    META_H2("meta_h2"),
    META_H3("meta_h3"),
    META_INBOX_EMPTY("meta_inbox_empty"),
    COMPLETED("completed");

    private final String string;

    EnumCaseType(String str) {
        string = str;
    }

    public String getDir() {
        return "dir_" + string;
    }

    @Override
    public String toString() {
        return string;
    }
}
