/*
 * Adapter for ITuyaBlueMeshSearch: it builds one BlueMeshSearch2 from the SearchBuilder and
 * forwards startSearch and stopSearch to it unchanged, with no state of its own.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshSearch;
import com.tuya.smart.android.blemesh.builder.SearchBuilder;

public class BlueMeshSearch implements ITuyaBlueMeshSearch {

    public final BlueMeshSearch2 mSearcher;

    public BlueMeshSearch(SearchBuilder builder) {
        mSearcher = new BlueMeshSearch2(builder);
    }

    @Override
    public void startSearch() {
        mSearcher.startSearch();
    }

    @Override
    public void stopSearch() {
        mSearcher.stopSearch();
    }

}
