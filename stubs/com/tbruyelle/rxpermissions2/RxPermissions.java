/*
 * Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions), which no registry serves:
 * a small working replacement. request() asks for the missing permissions through a headless
 * androidx Fragment and emits whether all were granted.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        String[] asked = missing.toArray(new String[0]);
        // The request is made when subscribed, so no answer can arrive before the subscriber.
        return Observable.create(emitter -> fragment().ask(asked, emitter));
    }

    private PermissionsFragment fragment() {
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            // commit, not commitNow: callers ask from fragment callbacks, while the manager runs.
            manager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    /** Headless fragment that makes the requests and receives their results. */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<ObservableEmitter<Boolean>> emitters = new SparseArray<>();
        private final SparseArray<String[]> waiting = new SparseArray<>();
        private int nextCode = 1;

        void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            int code = nextCode++;
            emitters.put(code, emitter);
            if (getHost() != null) {
                requestPermissions(permissions, code);
            } else {
                waiting.put(code, permissions);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            for (int i = 0; i < waiting.size(); i++) {
                requestPermissions(waiting.valueAt(i), waiting.keyAt(i));
            }
            waiting.clear();
        }

        // The FragmentManager calls this from the activity's onRequestPermissionsResult, on the
        // main thread, so the emission is on the main thread too.
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ObservableEmitter<Boolean> emitter = emitters.get(requestCode);
            if (emitter == null) {
                return;
            }
            emitters.remove(requestCode);
            // No results means the request was cancelled.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}
