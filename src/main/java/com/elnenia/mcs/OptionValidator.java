package com.elnenia.mcs;

/**
 * Called by URIOptions once an options object has been filled.
 */
public interface OptionValidator {
    void validate() throws Exception;
}
