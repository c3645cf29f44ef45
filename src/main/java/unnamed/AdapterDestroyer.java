/*
 * Runnable that, only when the holder's k() returns true, calls destroy() on the object
 * h.a(holder) returns and then logs that object's class name.
 */
package unnamed;

public class AdapterDestroyer implements Runnable {
   final com.google.ads.h adapterHolder;

   public AdapterDestroyer(com.google.ads.h holder) {
      this.adapterHolder = holder;
   }

   public void run() {
      if(this.adapterHolder.k()) {
         com.google.ads.util.a.b(com.google.ads.h.a(this.adapterHolder));

         try {
            com.google.ads.h.a(this.adapterHolder).destroy();
         } catch (Throwable t) {
            com.google.ads.util.b.b("Error while destroying adapter (" + this.adapterHolder.g() + "):", t);
            return;
         }

         com.google.ads.util.b.a("Called destroy() for adapter with class: " + com.google.ads.h.a(this.adapterHolder).getClass().getName());
      }

   }
}
