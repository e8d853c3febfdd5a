/*
 * Builds one list page of the main screen from the stored APPS_TIME_RULES. newInstance stores the
 * page number in the arguments. onCreateView reads it, parses the rules, keeps the apps that page
 * lists, and shows either the list or an empty-state button.
 */
package app.timelimit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.e2w.ptl.PhoneTimeLimitChild.R;
import com.e2w.ptl.PhoneTimeLimitChild.utils.Appdetails;

import java.util.ArrayList;
import java.util.List;

import app.response.handlers.RestrictionRules;

/**
 * Page 0 (the apps with a daily limit) or page 2 (the apps blocked outright) of the main screen.
 */
public class AppListFragment extends Fragment {
    /**
     * Page 0 selects the daily-limit layout and filter; any other number selects the blocked
     * layout and filter.
     */
    public static AppListFragment newInstance(int page) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments is non-null only for fragments created through newInstance.
        boolean dailyLimitPage = getArguments().getInt("page") == 0;
        View view = inflater.inflate(dailyLimitPage ? R.layout.fragment_daily_limit_app : R.layout.fragment_blocked_app, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycle_apps);
        Button emptyView = (Button) view.findViewById(dailyLimitPage ? R.id.empty1 : R.id.empty3);
        // Parsing sets the feature switches read below.
        List<Appdetails> allApps = RestrictionRules.parseMemberDetails(RestrictionRules.getRulesPreference("APPS_TIME_RULES", getContext()));
        String feature = dailyLimitPage ? RestrictionRules.getDailyLimitStatus() : RestrictionRules.getAppBlockerStatus();
        List<Appdetails> apps = new ArrayList<>();
        // When the rules do not parse, allApps is null, the list stays empty and the empty view
        // shows.
        if (allApps != null) {
            for (Appdetails app : allApps) {
                // On the daily-limit page an app counts if its limit is above 0 minutes. On the
                // blocked page it must be "blocked" and not time-restricted, so a blocked app with
                // timelyrestricted "yes" is left out.
                if (dailyLimitPage ? app.getTimelimit() > 0
                        : app.getStatus().equals("blocked") && app.getTimelyrestricted().equals("no")) {
                    apps.add(app);
                }
            }
        }
        // The list needs both the feature switched "ON" and at least one matching app; with the
        // feature off, even a non-empty list is hidden.
        if (feature.equals("ON") && !apps.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(new UsableAppAdapter(getContext(), apps));
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        return view;
    }
}
