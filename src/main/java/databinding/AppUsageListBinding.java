/*
 * Wraps the list layout, whose root is itself the RecyclerView, so rootView and rvUsageList are
 * one object.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.whotrackmyphonemhk.R;

/**
 * View binding of layout app_usage_list.
 */
public final class AppUsageListBinding {
   @NonNull
   private final RecyclerView rootView;
   @NonNull
   public final RecyclerView rvUsageList;

   private AppUsageListBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView rvUsageList) {
      this.rootView = rootView;
      this.rvUsageList = rvUsageList;
   }

   @NonNull
   public RecyclerView getRoot() {
      return this.rootView;
   }

   @NonNull
   public static AppUsageListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflated against parent for its layout params but never attached here. With attachToParent
      // true the view is then added by hand, which needs a non-null parent.
      View root = inflater.inflate(R.layout.app_usage_list, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static AppUsageListBinding bind(@NonNull View rootView) {
      // No lookup is needed, only a cast, and any other root type throws ClassCastException.
      RecyclerView rvUsageList = (RecyclerView) rootView;
      return new AppUsageListBinding(rvUsageList, rvUsageList);
   }
}
