/*
 * Lists the screen kinds; the constructor ignores its string, so only each constant's name and
 * ordinal carry meaning.
 */
package com.ixmetra.gtd.utils;

public enum EnumScreenType {
    HOME("home"),
    NEXT("next"),
    TODAY("today"),
    ALL("all"),
    SOMEDAY("someday"),
    REF("ref"),
    TRASH("trash"),
    SCHEDULED("scheduled"),
    WAITING("waiting"),
    INBOX("inbox"),
    MANAGE("manage"),
    COMPLETED("completed");

    EnumScreenType(String value) {
    }
}
