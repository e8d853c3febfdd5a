package app.timelimit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class BehaviorPagerAdapter extends FragmentPagerAdapter
{

    public int pageCount;

    /**
     * Only fm reaches the superclass; the page count is just kept in the public field.
     */
    public BehaviorPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Page 0 the daily-limit apps, page 1 the time tables, page 2 the blocked apps.
        return position == 1 ? new TimedAppsFragment() : AppListFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
