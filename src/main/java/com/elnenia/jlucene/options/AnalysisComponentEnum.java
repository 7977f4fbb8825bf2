/*
 * Contract for component entries: a lookup name and a per-parameter block check.
 */
package com.elnenia.jlucene.options;

interface AnalysisComponentEnum {
    String getName();
    boolean isBlockedParam(String param);
}
