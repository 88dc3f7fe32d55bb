// Stand-in for the Android support library's Fragment (not served by any registry reachable here);
// hands the work on to android.app.Fragment: each Fragment owns a framework fragment (HostFragment)
// that the framework's FragmentManager adds to its container view, keeps on the back stack and
// drives through its lifecycle, forwarding each callback here. It is not itself an
// android.app.Fragment because getActivity() must return a FragmentActivity, and there it is final.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    HostFragment host = new HostFragment(this);

    public FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Context getContext() {
        return host.getContext();
    }

    public FragmentManager getFragmentManager() {
        android.app.FragmentManager fm = host.getFragmentManager();
        return fm == null ? null : new FragmentManager(fm);
    }

    public void setArguments(Bundle args) {
        host.setArguments(args);
    }

    public Bundle getArguments() {
        return host.getArguments();
    }

    public boolean isVisible() {
        return host.isVisible();
    }

    /**
     * Only the callbacks below are forwarded. onStart, onViewCreated, onDestroy and
     * onSaveInstanceState never reach a Fragment here, unlike the support library's Fragment.
     */
    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDetach() {
    }

    /** The framework fragment behind a Fragment; public static so the framework can recreate it. */
    public static class HostFragment extends android.app.Fragment {
        private static final String OWNER = "android.support.v4.app.Fragment.owner";
        Fragment owner;

        public HostFragment() {
        }

        HostFragment(Fragment owner) {
            this.owner = owner;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (owner != null) owner.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (owner == null && savedInstanceState != null) {
                // Recreated by the framework (e.g. after a configuration change): rebuild the owner.
                try {
                    owner = (Fragment) Class.forName(savedInstanceState.getString(OWNER)).newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Unable to recreate fragment " + savedInstanceState.getString(OWNER), e);
                }
                owner.host = this;
            }
            owner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            owner.onStop();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (owner != null) owner.onDetach();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(OWNER, owner.getClass().getName());
        }
    }

    static Fragment of(android.app.Fragment f) {
        return f instanceof HostFragment ? ((HostFragment) f).owner : null;
    }
}
