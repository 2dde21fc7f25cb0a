/*
 * Gson target for the feed, where results stays null if absent.
 */
package com.altator.materialize;

import java.util.List;

/**
 * Holds array of search results
 */
public class SearchResultList {

    public List<SearchResult> results;
}
