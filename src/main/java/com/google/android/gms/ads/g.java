/*
 * Delegates each call to one ho instance built from the constructor's Context, keeping no state of
 * its own.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.ads.d.b;
import com.google.android.gms.b.gd;
import com.google.android.gms.b.ho;

public final class g {
   private final ho a;

   public g(Context context) {
      this.a = new ho(context);
   }

   public void a(a_2 listener) {
      this.a.a(listener);
      // A gd listener is also passed through the gd overload. A null listener clears that slot
      // too, while other listeners leave it as it was.
      if(listener != null && listener instanceof gd) {
         this.a.a((gd)listener);
      } else if(listener == null) {
         this.a.a((gd)null);
      }

   }
   @RequiresPermission
   public void a(c_2 request) {
      this.a.a(request.a());
   }

   public void a(b eventListener) {
      this.a.a(eventListener);
   }

   public void a(String adUnitId) {
      this.a.a(adUnitId);
   }

   public void a(boolean enabled) {
      this.a.a(enabled);
   }

   public boolean a() {
      return this.a.a();
   }

   public void b() {
      this.a.b();
   }
}
