// Stands in for ILoadingLayout of the pull-to-refresh library vendored under
// com.sellelor.external: the texts shown by the pull header and footer.
package com.sellelor.external.pulltorefresh.library;

public interface ILoadingLayout {

    /**
     * Text shown under the pull label, typically when the list was last refreshed.
     */
    void setLastUpdatedLabel(CharSequence label);
}
