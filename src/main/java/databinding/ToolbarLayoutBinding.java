/*
 * Binds the toolbar that other screens include. It offers only bind, takes the include's view as
 * the Toolbar root, and finds the share button inside it.
 */
package databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.whotrackmyphonemhk.R;

/**
 * View binding of layout toolbar_layout.
 */
public final class ToolbarLayoutBinding {
   @NonNull
   private final Toolbar rootView;
   @NonNull
   public final Button shareButton;
   /**
    * The same object as rootView, exposed under its own name.
    */
   @NonNull
   public final Toolbar toolbar;

   private ToolbarLayoutBinding(@NonNull Toolbar rootView, @NonNull Button shareButton, @NonNull Toolbar toolbar) {
      this.rootView = rootView;
      this.shareButton = shareButton;
      this.toolbar = toolbar;
   }

   @NonNull
   public Toolbar getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ToolbarLayoutBinding bind(@NonNull View rootView) {
      // The including layout's id replaces the root's, so the root is taken as it is.
      Toolbar toolbar = (Toolbar) rootView;
      // The share button is searched for under the toolbar only.
      return new ToolbarLayoutBinding(toolbar, rootView.findViewById(R.id.share_button), toolbar);
   }
}
