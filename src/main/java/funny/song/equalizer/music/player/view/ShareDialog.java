/*
 * Shows a bottom-anchored dialog with a grid of apps that can receive a send intent, and starts
 * the chosen app with that intent. The caller must call setShareIntent before show, since show
 * does nothing without an intent and onCreate, which runs on first show, reads the intent's MIME
 * type to query matching activities. The query result is ranked by the packageNames array, then
 * added to the targets list that the grid adapter also reads. A grid tap makes the intent explicit
 * for that activity, launches it, logs the app name and closes the dialog.
 */
package funny.song.equalizer.music.player.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
  private TextView titleView;
  private GridView gridView;
  private Intent shareIntent;
  private PackageManager packageManager;
  /**
   * The adapter holds this same list object, so targets added in onCreate are what the grid shows.
   */
  private ArrayList<ShareTarget> targets;

  // packages shown first, in this order
  private String[] packageNames = new String[]{"com.whatsapp", "com.facebook.orca",
      "com.lenovo.anyshare", "cn.xender", "com.filemanager.update",
      "com.android.bluetooth"};

  public ShareDialog(@NonNull Context context) {
    this(context, 0);
  }

  /**
   * The theme argument is not used; the style passed to super is fixed.
   */
  public ShareDialog(@NonNull Context context, int theme) {
    super(context, R.style.SharedDialog);
    packageManager = context.getPackageManager();
    targets = new ArrayList<ShareTarget>();
    initViews(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Null is returned when no activity matches, so nothing is added and the grid stays empty.
    ArrayList<ShareTarget> list = queryShareTargets();
    if (list != null && list.size() != 0) {
      targets.addAll(list);
    }
  }

  public void setShareIntent(Intent intent) {
    this.shareIntent = intent;
  }

  @Override
  public void show() {
    // Without an intent there is nothing to share and no type to query, so the dialog is not
    // shown.
    if (shareIntent != null) {
      super.show();
    }
  }

  private void initViews(Context context) {
    getWindow().setGravity(Gravity.BOTTOM);
    View rootView = LayoutInflater.from(context).inflate(R.layout.activity_share, null);
    setContentView(rootView);
    titleView = (TextView) findViewById(R.id.tvTitle);
    gridView = (GridView) findViewById(R.id.gv);
    ShareAdapter shareAdapter = new ShareAdapter(context, targets);
    gridView.setAdapter(shareAdapter);
    gridView.setOnItemClickListener(this);
    findViewById(R.id.btnCancle).setOnClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    try {
      ResolveInfo resolveInfo = targets.get(position).resolveInfo;
      // Built from the application package and activity class name so that only this one activity
      // receives the intent.
      ComponentName chosenName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
    //  Set the component to be explicitly handled by the intent.
      shareIntent.setComponent(chosenName);
      getContext().startActivity(shareIntent);
      // The activity label is logged when it is not empty; otherwise the package name is logged.
      String className = resolveInfo.activityInfo.loadLabel(packageManager).toString();
      if(!TextUtils.isEmpty(className)) {
        MusicAnalytics.logEventWithParam("MU_012", "share-appname", className);
      } else {
        MusicAnalytics.logEventWithParam("MU_012", "share-appname",
            resolveInfo.activityInfo.applicationInfo.packageName);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    dismiss();
  }

  @Override
  public void onClick(View v) {
    dismiss();
  }

  private ArrayList<ShareTarget> queryShareTargets() {
    Intent queryIntent = new Intent(Intent.ACTION_SEND);
    // Only activities that accept ACTION_SEND for the same MIME type as the share intent are
    // listed.
    queryIntent.setType(shareIntent.getType());
    List<ResolveInfo> resList = packageManager.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);

    ArrayList<ShareTarget> result = null;

    if (resList != null && resList.size() != 0) {
      result = new ArrayList<ShareTarget>(resList.size());
      for (int i = 0; i < resList.size(); i++) {
        ShareTarget target = new ShareTarget();
        // Unlisted packages get the length of packageNames, which is higher than any index in it,
        // so they sort after the preferred ones.
        target.priority = packageNames.length; // set the lowwer priority by default
        ResolveInfo resolveInfo = resList.get(i);
        String pkgName = resolveInfo.activityInfo.packageName;
        for (int j = 0; j < packageNames.length; j++) {
          // if is priority package, set the priority
          if (packageNames[j].equalsIgnoreCase(pkgName)) {
            target.priority = j;
            break;
          }
        }
        target.resolveInfo = resolveInfo;
        result.add(target);
      }

      // Collections.sort is stable, so apps with the same priority, including all unlisted ones,
      // keep the order the query returned.
      Collections.sort(result, new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
          return compareByPriority((ShareTarget) lhs,
              (ShareTarget) rhs);
        }

        public int compareByPriority(ShareTarget lhs,
            ShareTarget rhs) {
          return lhs.priority > rhs.priority ? 1
              : (lhs.priority < rhs.priority ? -1 : 0);
        }
      });
    }

    return result;
  }


  /**
   * Pairs a resolved activity with its sort rank; lower ranks come first.
   */
  private class ShareTarget {
    public ResolveInfo resolveInfo;
    public int priority;
  }

  /**
   * Caches the two child views of a grid cell so recycled cells skip findViewById.
   */
  static class ViewHolder {
    TextView titleView;
    ImageView iconView;
  }

  class ShareAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ShareTarget> targets;

    public ShareAdapter(Context context, ArrayList<ShareTarget> targets) {
      this.context = context;
      this.targets = targets;
    }

    @Override
    public int getCount() {
      return targets.size();
    }

    @Override
    public Object getItem(int position) {
      return targets.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder = null;
      // A new cell is inflated only when there is no recycled view; otherwise its holder is read
      // from the tag.
      if (convertView == null) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_share, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView) view.findViewById(R.id.tvTitle);
        viewHolder.iconView = (ImageView) view.findViewById(R.id.iv);
        view.setTag(viewHolder);
        convertView = view;
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      ShareTarget target = targets.get(position);
      // The resolve label comes first; if it is empty the activity's own label is used instead.
      CharSequence title = target.resolveInfo.loadLabel(packageManager);
      if(TextUtils.isEmpty(title)) {
        title = target.resolveInfo.activityInfo.loadLabel(packageManager);
      }
      Drawable icon = target.resolveInfo.activityInfo.loadIcon(packageManager);
      viewHolder.iconView.setImageDrawable(icon);
      viewHolder.titleView.setText(title);

      return convertView;
    }
  }
}
