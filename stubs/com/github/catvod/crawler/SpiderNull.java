/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.crawler;

/** The spider used when a jar or its spider class cannot be loaded: every call answers empty. */
public class SpiderNull extends Spider {
}
