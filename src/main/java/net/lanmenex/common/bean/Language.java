/*
 * Lists two languages, English and French, with no extra data.
 */
package net.lanmenex.common.bean;

public enum Language {
    ENGLISH,
    FRENCH,
    ;



}
