// Stands in for InputStreamWrapper of the touch-gallery library vendored under
// com.sellelor.external: a buffered stream reporting read progress, as in the base library.
package com.sellelor.external.touchgallery.TouchView;

import java.io.InputStream;

public class InputStreamWrapper extends com.sellelor.base.touchgallery.TouchView.InputStreamWrapper {

    public InputStreamWrapper(InputStream in, int bufferSize, long totalLength) {
        super(in, bufferSize, totalLength);
    }
}
