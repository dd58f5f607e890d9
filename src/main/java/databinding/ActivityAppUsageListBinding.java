/*
 * Gives typed access to the usage list screen's views. inflate builds the tree with no parent,
 * bind looks each view up by id once, and the included toolbar gets its own ToolbarLayoutBinding.
 * Callers hand getRoot() to setContentView and then use the fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.whotrackmyphonemhk.R;

/**
 * View binding of layout activity_app_usage_list.
 */
public final class ActivityAppUsageListBinding {
   @NonNull
   private final LinearLayout rootView;
   @NonNull
   public final RadioButton last15DaysRadioButton;
   @NonNull
   public final RadioButton last7DaysRadioButton;
   @NonNull
   public final Button openSettingsButton;
   /**
    * Shown in turn with usageLayout: this pane while usage access is missing, the other once
    * access is granted.
    */
   @NonNull
   public final LinearLayout permissionLayout;
   @NonNull
   public final RadioButton todayRadioButton;
   @NonNull
   public final ToolbarLayoutBinding toolbarLayout;
   @NonNull
   public final LinearLayout usageLayout;
   @NonNull
   public final ViewPager viewPager;

   /**
    * Private, so instances come only from bind, after every lookup is done.
    */
   private ActivityAppUsageListBinding(@NonNull LinearLayout rootView, @NonNull RadioButton last15DaysRadioButton,
         @NonNull RadioButton last7DaysRadioButton, @NonNull Button openSettingsButton,
         @NonNull LinearLayout permissionLayout, @NonNull RadioButton todayRadioButton,
         @NonNull ToolbarLayoutBinding toolbarLayout, @NonNull LinearLayout usageLayout, @NonNull ViewPager viewPager) {
      this.rootView = rootView;
      this.last15DaysRadioButton = last15DaysRadioButton;
      this.last7DaysRadioButton = last7DaysRadioButton;
      this.openSettingsButton = openSettingsButton;
      this.permissionLayout = permissionLayout;
      this.todayRadioButton = todayRadioButton;
      this.toolbarLayout = toolbarLayout;
      this.usageLayout = usageLayout;
      this.viewPager = viewPager;
   }

   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityAppUsageListBinding inflate(@NonNull LayoutInflater inflater) {
      // With a null parent, the root's XML layout width and height are not applied, and
      // setContentView then sizes the root to fill the window.
      return bind(inflater.inflate(R.layout.activity_app_usage_list, null, false));
   }

   @NonNull
   public static ActivityAppUsageListBinding bind(@NonNull View rootView) {
      // The cast needs the layout's root to be a LinearLayout, and the toolbar is looked up by its
      // include's id, toolbar_layout.
      return new ActivityAppUsageListBinding((LinearLayout) rootView,
         rootView.findViewById(R.id.last_15_days_radio_button), rootView.findViewById(R.id.last_7_days_radio_button),
         rootView.findViewById(R.id.open_settings_button), rootView.findViewById(R.id.permission_layout),
         rootView.findViewById(R.id.today_radio_button), ToolbarLayoutBinding.bind(rootView.findViewById(R.id.toolbar_layout)),
         rootView.findViewById(R.id.usage_layout), rootView.findViewById(R.id.view_pager));
   }
}
