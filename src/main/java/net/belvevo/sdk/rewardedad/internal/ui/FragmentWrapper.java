/*
 * Puts platform and androidx fragments behind one abstract API, so callers can read a fragment's
 * activity, context, view, child fragments and parent manager, and start activities for results,
 * without knowing which fragment library hosts it. The private constructor limits subclasses to
 * the nested Support and Platform, and the two static from overloads choose between them by the
 * argument's static type. Support forwards each call straight to the androidx fragment, while
 * Platform checks the API level first because several platform fragment methods only exist on
 * newer releases.
 */
package net.belvevo.sdk.rewardedad.internal.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;


import java.util.ArrayList;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.launcher.FragmentManagerWrapper;

/**
 * Gives platform Fragment and androidx.fragment.app.Fragment instances one interface; T is the wrapped type, returned by
 * get().
 */
public abstract class FragmentWrapper<T> {
    private final T instance;

    private FragmentWrapper(T instance) {
        this.instance = instance;
    }

    public static Platform from(Fragment instance) {
        return new Platform(instance);
    }

    public static Support from(androidx.fragment.app.Fragment instance) {
        return new Support(instance);
    }

    public T get() {
        return instance;
    }

    public abstract Activity getActivity();

    public abstract Context getContext();

    /**
     * Returns wrappers for the fragment's direct children, taken from its child fragment manager;
     * grandchildren are reached by calling this again on each returned wrapper.
     */
    public abstract List<FragmentWrapper<T>> getFragments();

    public abstract View getView();

    public abstract FragmentManagerWrapper<?, ?> getParentFragmentManager();

    public abstract void startActivityForResult(Intent intent, int requestCode);

    public static class Support extends FragmentWrapper<androidx.fragment.app.Fragment> {

        private Support(androidx.fragment.app.Fragment instance) {
            super(instance);
        }

        @Override
        public Activity getActivity() {
            return get().getActivity();
        }

        public Context getContext() {
            return get().getContext();
        }

        @Override
        public List<FragmentWrapper<androidx.fragment.app.Fragment>> getFragments() {
            List<FragmentWrapper<androidx.fragment.app.Fragment>> wrappers = new ArrayList<>();
            for (androidx.fragment.app.Fragment fragment : get().getChildFragmentManager().getFragments()) {
                // The static type here is the androidx Fragment, so from resolves to the Support
                // overload and the wrapper matches the list's element type.
                wrappers.add(from(fragment));
            }
            return wrappers;
        }

        @Override
        public FragmentManagerWrapper<?, ?> getParentFragmentManager() {
            androidx.fragment.app.Fragment parent = get().getParentFragment();
            if (parent != null) {
                return FragmentManagerWrapper.from(parent);
            } else {
                // A top-level fragment has no parent fragment, so the host activity is handed over
                // instead.
                return FragmentManagerWrapper.from(getActivity());
            }
        }

        @Override
        public View getView() {
            return get().getView();
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            get().startActivityForResult(intent, requestCode);
        }
    }

    public static class Platform extends FragmentWrapper<Fragment> {

        private Platform(Fragment instance) {
            super(instance);
        }

        @Override
        public Activity getActivity() {
            return get().getActivity();
        }

        public Context getContext() {
            // Fragment.getContext exists only from API 23; earlier releases read the context from
            // the fragment's view, giving null until that view has been created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return get().getContext();
            }
            View view = getView();
            return view != null ? view.getContext() : null;
        }

        @Override
        public List<FragmentWrapper<Fragment>> getFragments() {
            // The platform FragmentManager.getFragments call needs API 26, so older releases
            // report no children as an empty list rather than failing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return new ArrayList<>();
            }
            List<FragmentWrapper<Fragment>> wrappers = new ArrayList<>();
            for (Fragment fragment : get().getChildFragmentManager().getFragments()) {
                wrappers.add(from(fragment));
            }
            return wrappers;
        }

        @Override
        public FragmentManagerWrapper<?, ?> getParentFragmentManager() {
            // getParentFragment is only available from API 17; below that every platform fragment
            // is treated as top level and its activity is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Fragment parent = get().getParentFragment();
                if (parent != null) {
                    return FragmentManagerWrapper.from(parent);
                }
            }
            return FragmentManagerWrapper.from(getActivity());
        }

        @Override
        public View getView() {
            return get().getView();
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            get().startActivityForResult(intent, requestCode);
        }
    }
}
