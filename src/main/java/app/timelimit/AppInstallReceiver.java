/*
 * Reacts to package added and removed broadcasts. It compares the launcher app labels on the
 * device with a label list stored as a JSON array under INSTALLED_APP, then reports the difference
 * through TeamMemberApi to the id stored as MANAGER_ID. For additions it also resolves each new
 * label to a package name and a Base64 icon, building three lists kept index-aligned; removals
 * send labels only. Every failure is caught and printed, so a broadcast never ends with an
 * exception.
 */
package app.timelimit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.response.handlers.RestrictionRules;
import app.response.handlers.TeamMemberApi;

public class AppInstallReceiver extends BroadcastReceiver {
    public void onAppInstalled(Context context){
        try{
            // The flag is stored before anything that can throw, so it stays set even when parsing
            // or sending later fails and nothing is reported.
            RestrictionRules.storePreference("INSTALLED_NEW_APP",context,"true");
            List<String> newAppList = getNewApps(context);
            ArrayList<String> appPackageName=new ArrayList<>();
            ArrayList<String> appIconBase64=new ArrayList<>();
            for(int i=0;i<newAppList.size();i++) {
                PackageManager packageManager=context.getPackageManager();
                List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                // Labels, not package names, link the lists: each new label is compared with every
                // installed app's label and the first match wins; with no match the package name
                // stays the literal "Null", keeping the three lists the same length.
                String name="Null";
           for (ApplicationInfo packageInfo : packages) {
              if (newAppList.get(i).equals(packageManager.getApplicationLabel(packageInfo).toString())) {
                String temp=packageInfo.packageName;
                  if(temp!=null){
                      name=temp;
                break;
                  }
           }

           }
           appPackageName.add(name);
                //get App Icon
                String packageName=newAppList.get(i);
                PackageManager packageManagerIcon=context.getPackageManager();
                List<ApplicationInfo> packagesIcon = packageManagerIcon.getInstalledApplications(PackageManager.GET_META_DATA);
                Drawable d = null;
                // A second scan finds the icon the same way; if no label matches, d stays null and
                // is passed on as null.
                for (ApplicationInfo packageInfoIcon : packagesIcon) {
                    if (packageName.equals(packageManagerIcon.getApplicationLabel(packageInfoIcon).toString())) {
                        d= packageInfoIcon.loadIcon(packageManagerIcon);
                        break;
                    }
                }
                appIconBase64.add(RestrictionRules.getIconBase64(d,newAppList.get(i),context));
            }
            // An add broadcast for an app whose label is already stored yields an empty list, so
            // nothing is sent.
            if(newAppList.size()>0){
                TeamMemberApi.sendNewAppsList(RestrictionRules.getStoredString("MANAGER_ID",context),context,newAppList,appPackageName,appIconBase64);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns labels in the current launcher list but absent from the stored array, in launcher
     * order. Example: stored ["Clock","Maps"] and current ["Clock","Maps","Chess"] give ["Chess"].
     * A missing label listed twice by the launcher appears twice. Throws JSONException when the
     * stored text is not a JSON array.
     */
    public final List<String> getNewApps(Context context) throws JSONException {
        List<String> currentAppList= RestrictionRules.getLauncherAppLabels(context.getPackageManager());
        String installedAppList=RestrictionRules.getPreference("INSTALLED_APP",context);
        org.json.JSONArray json = new JSONArray(installedAppList);
        //Convert JSONArray to a List string
        List<String> installedApps = new ArrayList<>();
        for(int i = 0; i < json.length(); i++){
            installedApps.add(json.get(i).toString());
        }
        int currentSize = currentAppList.size();
        int newSize = installedApps.size();
        List<String> newApps=new ArrayList<>();
        for(int i = 0; i < currentSize; i++){
            if(!installedApps.contains(currentAppList.get(i))){
                newApps.add(currentAppList.get(i));
            }
        }
        return newApps;
    }

    /**
     * Mirror of getNewApps: returns stored labels no longer in the launcher list, in stored order;
     * stored ["Clock","Maps"] with current ["Clock"] gives ["Maps"].
     */
    public final List<String> getRemovedApps(Context context) throws JSONException {
        List<String> currentAppList= RestrictionRules.getLauncherAppLabels(context.getPackageManager());
        String installedAppList=RestrictionRules.getPreference("INSTALLED_APP",context);
        org.json.JSONArray json = new JSONArray(installedAppList);
        //Convert JSONArray to a List string
        List<String> installedApps = new ArrayList<>();
        for(int i = 0; i < json.length(); i++){
            installedApps.add(json.get(i).toString());
        }
        int currentSize = currentAppList.size();
        int newSize = installedApps.size();
        List<String> removedApps=new ArrayList<>();
        for(int i = 0; i < newSize; i++){
            if(!currentAppList.contains(installedApps.get(i))){
                removedApps.add(installedApps.get(i));
            }
        }
        return removedApps;
    }
    public void onAppRemoved(Context context){
        try{
            RestrictionRules.storePreference("UNINSTALLED_EXISTING_APP",context,"true");
            List<String> removedList = getRemovedApps(context);
            if(removedList.size()>0) {
                TeamMemberApi.sendRemovedApps(RestrictionRules.getStoredString("MANAGER_ID",context), context, removedList);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
       try {
         if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
           // EXTRA_UID defaults to -1 when absent. getNameForUid gives null once no installed
           // package holds the uid, so onAppRemoved runs only then and not while the uid still
           // maps to a package.
           int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
           PackageManager pm = context.getPackageManager();
           String name = pm.getNameForUid(uid);
           if (name == null) {
             onAppRemoved(context);
           }
         } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
           onAppInstalled(context);
         }
       }
       catch(Exception e){
         e.printStackTrace();
         e.getMessage();
         RestrictionRules.getForegroundPackage(context);
         e.getMessage();
       }
    }
}
