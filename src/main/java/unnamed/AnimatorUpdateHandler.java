/*
 * Animator update listener whose kind picks the action. Kind 0 copies each animated Float value
 * into a fading view's alpha. Any other kind invalidates the parent of a host's view so it redraws
 * on every frame.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
   public Object target;
   public final int kind;

   public AnimatorUpdateHandler(int i) {
      this.kind = i;
   }

   public final void onAnimationUpdate(ValueAnimator it) {
      int kind = this.kind;
      Object target = this.target;
      switch (kind) {
      case 0:
         // Here target must be a FadingViewItem and the animator must yield Float values, or the
         // casts throw ClassCastException.
         ViewItem item = (FadingViewItem)target;
         float alpha = ((Float)it.getAnimatedValue()).floatValue();
         item.view.setAlpha(alpha);
         break;
      default:
         View parentView = (View)((ViewHostRef)target).host.view.getParent();
         parentView.invalidate();
      }
   }
}
