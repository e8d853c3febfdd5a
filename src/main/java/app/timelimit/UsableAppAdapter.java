/*
 * Lists Appdetails entries as rows of name and icon, where each icon is loaded by Glide from a PNG
 * file named after the app in this app's internal files directory.
 */
package app.timelimit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.e2w.ptl.PhoneTimeLimitChild.R;
import com.e2w.ptl.PhoneTimeLimitChild.utils.Appdetails;

import java.util.List;

public class UsableAppAdapter extends RecyclerView.Adapter<UsableAppAdapter.UsableAppViewHolder> {

    public Context context;
    public List<Appdetails> apps;

    public class UsableAppViewHolder extends RecyclerView.ViewHolder {
        public TextView appName;
        public ImageView appIcon;
        public UsableAppViewHolder(View view) {
            super(view);
            appIcon = (ImageView) view.findViewById(R.id.usable_app_icon);
            appName = (TextView) view.findViewById(R.id.usable_app_name);
            CardView cardView = (CardView) view.findViewById(R.id.usable_app_card_view);

        }
    }
    public UsableAppAdapter(Context context, List<Appdetails> apps) {
        this.context = context;
        this.apps = apps;
    }
    @Override
    public UsableAppAdapter.UsableAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_view_usable_app, parent, false);
        return new UsableAppViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(UsableAppViewHolder viewHolder, int position) {
        final Appdetails currentApp= apps.get(position);

        try {
            // The file name is the display name plus .png, so a name of "Chess" loads
            // /data/data/<this package>/files/Chess.png, scaled to 30 by 30 pixels.
            String imgPath="/data/data/"+context.getPackageName()+"/files/"+currentApp.getName()+".png";
            Glide.with(context)
                    .load(imgPath)
                    .apply(new RequestOptions().override(30,30))
                    .into(viewHolder.appIcon);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Set outside the try, so the label shows even when starting the icon load throws.
        viewHolder.appName.setText(currentApp.getName());

    }
    @Override
    public int getItemCount() {
        // Reads the list passed to the constructor by reference, so its current size decides the
        // row count.
        return apps.size();
    }
}
