// Stands in for OnDownLoadOverListener of the touch-gallery library vendored under
// com.sellelor.external; the same contract as the base library's listener.
package com.sellelor.external.touchgallery.TouchView;

public interface OnDownLoadOverListener extends com.sellelor.base.touchgallery.TouchView.OnDownLoadOverListener {
}
