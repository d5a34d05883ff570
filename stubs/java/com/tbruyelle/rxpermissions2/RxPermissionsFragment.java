// Part of the RxPermissions stand-in (com.tbruyelle.rxpermissions2): a fragment without a view
// that makes the permission request and receives its result.
package com.tbruyelle.rxpermissions2;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import io.reactivex.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {

    private final SparseArray<PublishSubject<Boolean>> pending = new SparseArray<PublishSubject<Boolean>>();
    private int nextRequestCode = 42;

    public RxPermissionsFragment() {
        setRetainInstance(true);
    }

    void request(String[] permissions, PublishSubject<Boolean> subject) {
        // Each call takes its own code in 0 to 255, wrapping after 255. The library's fragment
        // sends every request with one fixed code.
        int requestCode = nextRequestCode++ & 0xff;
        pending.put(requestCode, subject);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PublishSubject<Boolean> subject = pending.get(requestCode);
        if (subject == null) {
            return;
        }
        pending.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        subject.onNext(granted);
        subject.onComplete();
    }
}
