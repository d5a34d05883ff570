/*
 * Supplies view IDs from one counter shared by all callers.
 */
package cn.com.pelvoto.oa

import java.util.concurrent.atomic.AtomicInteger

class Utils {

    companion object {

        private val sNextGeneratedId = AtomicInteger(1)

        /**
         * Returns the current value and advances the counter by compare-and-set, retrying when
         * another thread moved it first. IDs run from 1 to 0x00FFFFFF, so 0x00FFFFFF is followed
         * by 1.
         */
        fun generateViewId(): Int {
            while (true) {
                val result = sNextGeneratedId.get()
                var newValue = result + 1
                if (newValue > 0x00FFFFFF) newValue = 1 // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result
                }
            }
        }
    }

}
