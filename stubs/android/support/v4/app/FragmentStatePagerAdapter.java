// Stand-in for the Android support library's FragmentStatePagerAdapter (not served by any registry
// reachable here); shows each page's fragment in the pager through the FragmentManager, so only the
// current page's fragment is kept and the others are removed.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fm;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fm = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = getItem(position);
        fm.beginTransaction().add(container.getId(), f).commitAllowingStateLoss();
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fm.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
    }
}
