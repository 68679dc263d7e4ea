/*
 * Consumer whose accept ignores its argument and, whatever kind holds, tells the activity's
 * controller that its host changed.
 */
package unnamed;

import net.dighole.vault.MainActivity;

public final class ActivityConfigConsumer implements ObjectConsumer {
   /**
    * Must be set before accept runs, since accept dereferences it without a null check.
    */
   public MainActivity activity;
   public final int kind;

   public ActivityConfigConsumer(int i) {
      this.kind = i;
   }

   public final void accept(Object obj) {
      int kind = this.kind;
      HostActivity host = this.activity;
      switch (kind) {
      case 0:
         host.controller.onHostChanged();
         break;
      default:
         host.controller.onHostChanged();
      }
   }
}
