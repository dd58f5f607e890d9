/*
 * Gives typed access to the map screen's address label and its included toolbar: inflate builds
 * the tree with no parent, and bind finds both by id once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.whotrackmyphonemhk.R;

/**
 * View binding of layout activity_map. The map is a fragment, so it has no field here.
 */
public final class ActivityMapBinding {
   @NonNull
   private final LinearLayout rootView;
   /**
    * Holds the address shown for the current position.
    */
   @NonNull
   public final TextView addressText;
   @NonNull
   public final ToolbarLayoutBinding toolbarLayout;

   private ActivityMapBinding(@NonNull LinearLayout rootView, @NonNull TextView addressText, @NonNull ToolbarLayoutBinding toolbarLayout) {
      this.rootView = rootView;
      this.addressText = addressText;
      this.toolbarLayout = toolbarLayout;
   }

   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater) {
      return bind(inflater.inflate(R.layout.activity_map, null, false));
   }

   @NonNull
   public static ActivityMapBinding bind(@NonNull View rootView) {
      // The root must be a LinearLayout, and the toolbar's binding starts from the include's view,
      // found by toolbar_layout.
      return new ActivityMapBinding((LinearLayout) rootView, rootView.findViewById(R.id.address_text),
         ToolbarLayoutBinding.bind(rootView.findViewById(R.id.toolbar_layout)));
   }
}
