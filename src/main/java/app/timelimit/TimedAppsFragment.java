/*
 * Shows the time-table schedules held in RestrictionRules as a list, or an empty-state button when
 * there is nothing to show. The view is built on each onCreateView from the stored APPS_TIME_RULES
 * string, parsed into RestrictionRules' static fields and then read back from them.
 */
package app.timelimit;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.e2w.ptl.PhoneTimeLimitChild.R;

import java.util.Arrays;

import app.response.handlers.RestrictionRules;

public class TimedAppsFragment extends Fragment {
    public RecyclerView recyclerView;
    public ScheduleAdapter adapter;
    public TimedAppsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            getArguments().getString("param1");
            getArguments().getString("param2");
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_timed_app, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_timetable);
        Button emptyView=(Button)view.findViewById(R.id.empty2);
        // Parsing must come before the checks below, which read schedulerStatus and schedules as
        // parseMemberDetails leaves them; schedulerStatus must be non-null by then, since equals
        // is called on it.
        String rulesAsString=RestrictionRules.getRulesPreference("APPS_TIME_RULES",getContext());
        RestrictionRules.parseMemberDetails(rulesAsString);
        // The list appears only when the scheduler is "ON" and at least one schedule exists; any
        // other status, a null array or an empty one each show the button instead.
        if(RestrictionRules.schedulerStatus.equals("ON") && RestrictionRules.schedules!=null) {
            if (RestrictionRules.schedules.length > 0) {
                emptyView.setVisibility(View.GONE);
                LinearLayoutManager linearLayoutManager;
                // Portrait gets one column and landscape a two-column grid; no layout manager is
                // set for any other orientation value.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Code for portrait mode
                    linearLayoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(linearLayoutManager);

                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // code for landscape mode
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                    recyclerView.setLayoutManager(layoutManager);
                }
                recyclerView.setVisibility(View.VISIBLE);
                // Arrays.asList wraps the static array as a fixed-size list backed by it rather
                // than a copy.
                adapter = new ScheduleAdapter(getContext(), Arrays.asList(RestrictionRules.schedules));
                recyclerView.setAdapter(adapter);

            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        return view;
    }
}
