package net.belvevo.sdk.rewardedad.internal.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Gives the platform FragmentManager and androidx.fragment.app.FragmentManager one type; M is the
 * wrapped manager, returned by get(), and F the kind of fragment it holds.
 */
public abstract class FragmentManagerWrapper<M, F> {
    private final M instance;

    /**
     * Private so that only Platform and Support exist, built through the from() factories.
     */
    private FragmentManagerWrapper(M instance) {
        this.instance = instance;
    }

    /**
     * The manager a fragment holds for its own children.
     */
    public static Platform from(Fragment fragment) {
        return new Platform(fragment.getChildFragmentManager());
    }

    public static Support from(androidx.fragment.app.Fragment fragment) {
        return new Support(fragment.getChildFragmentManager());
    }

    /**
     * An androidx FragmentActivity gives its support manager; any other activity its platform
     * manager.
     */
    public static FragmentManagerWrapper<?, ?> from(Activity activity) {
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            return new Support(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager());
        }
        return new Platform(activity.getFragmentManager());
    }

    public M get() {
        return instance;
    }

    public static class Support
            extends FragmentManagerWrapper<androidx.fragment.app.FragmentManager, androidx.fragment.app.Fragment> {

        private Support(androidx.fragment.app.FragmentManager instance) {
            super(instance);
        }
    }

    public static class Platform extends FragmentManagerWrapper<FragmentManager, Fragment> {

        private Platform(FragmentManager instance) {
            super(instance);
        }
    }
}
