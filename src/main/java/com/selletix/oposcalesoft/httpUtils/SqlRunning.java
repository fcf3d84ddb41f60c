/*
 * The void query methods return nothing, so their results must reach the caller some other way;
 * HttpDao's methods of the same names leave them in HttpController's static fields. Count and
 * existence checks return text, not numbers, so callers compare or parse strings.
 */
package com.selletix.oposcalesoft.httpUtils;

/**
 * The database calls that HttpController makes through the main activity.
 */
public interface SqlRunning {
    void queryByIdState(String id);

    void editByIdState(String Id, String State);

    void queryPathById(String Id);

    void initTableNew();

    void dropDatabase();

    String isCountById(String id);

    void insToCache(String Id, String name, String price);

    String isIdToCache(String Id);

    void editCacheById(String id, String name, String price);

    void delCacheById(String id);

    void delCacheAll();

    String queryBaseByIdToCache(String id);

    String queryIdsToCache();

    String queryPLUCount();

    void queryName(String id);

    void queryAllName();

    String FuzzyQueryById(String id);

    String FuzzyQueryByName(String id);

    String queryNameFromPLUById(String id);

    String pagingQueryIdFromPlu(String page);

    String pagingQueryIdFromState(String page);

    void insState(String id, String state);

    void queryID();

    String queryStateCount();
}
