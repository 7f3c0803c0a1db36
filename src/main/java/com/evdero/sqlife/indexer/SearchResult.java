package com.evdero.sqlife.indexer;

/**
 * One search result.
 */
public record SearchResult(String path, String filename, String snippet) {
}
