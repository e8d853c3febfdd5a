/*
 * Binds each Schedule to a card row showing its name in bold, its start and end time text, and a
 * strip of weekday labels in which only the schedule's days are visible; the row layout's app icon
 * view is hidden. Rows are produced by position straight from the list given to the constructor.
 */
package app.timelimit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.e2w.ptl.PhoneTimeLimitChild.R;
import com.e2w.ptl.PhoneTimeLimitChild.utils.Schedule;

import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {

    public Context context;
    public List<Schedule> schedules;

    /**
     * Caches the row's view lookups once per inflated row, so binding only has to set properties.
     */
    public class ScheduleViewHolder extends RecyclerView.ViewHolder {

        public CardView cardView;
        public ImageView appIcon;
        public TextView appName;
        public TextView timeLimit;
        public TextView totalTime;
        public LinearLayout days;
        public TextView sunView;
        public TextView monView;
        public TextView tuesView;
        public TextView wedView;
        public TextView thuView;
        public TextView friView;
        public TextView satView;




        public ScheduleViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view);
            appIcon = (ImageView) view.findViewById(R.id.app_icon);
            appName = (TextView) view.findViewById(R.id.app_name);
            timeLimit = (TextView) view.findViewById(R.id.time_limit);
            totalTime = (TextView) view.findViewById(R.id.total_time);

            days = (LinearLayout) view.findViewById(R.id.days);
            sunView = (TextView) view.findViewById(R.id.sun);
            monView = (TextView) view.findViewById(R.id.mon);
            tuesView = (TextView) view.findViewById(R.id.tues);
            wedView = (TextView) view.findViewById(R.id.wed);
            thuView = (TextView) view.findViewById(R.id.thu);
            friView = (TextView) view.findViewById(R.id.fri);
            satView = (TextView) view.findViewById(R.id.sat);

        }
    }


    /**
     * Keeps the caller's list reference, so getItemCount and binding read whatever that list holds
     * at the time.
     */
    public ScheduleAdapter(Context context, List<Schedule> schedules) {
        this.context = context;
        this.schedules = schedules;
    }

    @Override
    public ScheduleAdapter.ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself;
        // parent is still passed so the layout params come from it.
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_view_row, parent, false);
        return new ScheduleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder viewHolder, int position) {
        // Holders are reused across positions, so every property the row may show is set on each
        // bind rather than left over from an earlier row.
        viewHolder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
        viewHolder.cardView.getContentPaddingTop();
        viewHolder.appName.setText(schedules.get(position).getName());
        viewHolder.appName.setTypeface(Typeface.DEFAULT_BOLD);

        viewHolder.timeLimit.setText(new StringBuilder("Start Time : ").append(schedules.get(position).getStarttime()).toString());
        viewHolder.totalTime.setText(new StringBuilder("End Time : ").append(schedules.get(position).getEndtime()).toString());
        viewHolder.appIcon.setVisibility(View.GONE);

//days
        viewHolder.sunView.setVisibility(View.GONE);
        viewHolder.monView.setVisibility(View.GONE);
        viewHolder.tuesView.setVisibility(View.GONE);
        viewHolder.wedView.setVisibility(View.GONE);
        viewHolder.thuView.setVisibility(View.GONE);
        viewHolder.friView.setVisibility(View.GONE);
        viewHolder.satView.setVisibility(View.GONE);
        // All seven day labels start hidden and their container visible; the loop below turns back
        // on only the listed days, so a row never keeps days from a schedule it showed before.
        viewHolder.days.setVisibility(View.VISIBLE);
//days
        String[] daysOfWeek = schedules.get(position).getDaysofweek();

        // Codes are matched case-sensitively against three-letter upper-case names; anything else
        // is skipped, and a repeated code just shows the same label again. Example:
        // {"MON","FRI","mon"} shows Mon and Fri only. The array and its entries must be non-null,
        // since both are dereferenced.
        for (String days: daysOfWeek) {
            TextView dayView = null;
            if(days.equals("SUN")) {
                dayView = viewHolder.sunView;
            }
            else  if(days.equals("MON")) {
                dayView = viewHolder.monView;
            }
            else  if(days.equals("TUE")) {
                dayView = viewHolder.tuesView;
            }
            else  if(days.equals("WED")) {
                dayView = viewHolder.wedView;
            }
            else  if(days.equals("THU")) {
                dayView = viewHolder.thuView;
            }
            else  if(days.equals("FRI")) {
                dayView = viewHolder.friView;
            }
            else  if(days.equals("SAT")) {
                dayView = viewHolder.satView;
            }
            else{
                continue;
            }
            dayView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

}
