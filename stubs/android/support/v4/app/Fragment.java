// Stand-in for android.support.v4.app.Fragment: hands on to android.app.Fragment.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Extends the framework Fragment and runs under the framework manager; the library's Fragment is a
 * separate class with its own manager.
 */
public class Fragment extends android.app.Fragment {

    public FragmentActivity l() {
        return (FragmentActivity) getActivity();
    }

    public boolean q() {
        return isAdded();
    }

    public Resources m() {
        return getResources();
    }

    public String a(int resId) {
        return getString(resId);
    }

    public String d(int resId) {
        return getString(resId);
    }

    public Context k() {
        return getContext();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public void g(Bundle args) {
        setArguments(args);
    }

    // The framework callbacks call the short names, so subclasses may override either.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    public void d(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        w();
    }

    public void w() {
    }

    @Override
    public void onPause() {
        super.onPause();
        x();
    }

    public void x() {
    }

    @Override
    public void onStop() {
        super.onStop();
        y();
    }

    public void y() {
    }
}
