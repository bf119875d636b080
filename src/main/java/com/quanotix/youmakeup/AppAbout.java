/*
 * Shows a static about screen from the main_about layout, and both of its buttons just close the
 * screen with finish(). The public static instance field holds the live activity from onCreate
 * until onDestroy, and the lifecycle overrides only log.
 */
package com.quanotix.youmakeup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quanotix.youmakeup.libapi.Log;

public class AppAbout extends Activity { 
   public static AppAbout instance = null;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d("AppAbout", "## onCreate ...");
      setContentView(R.layout.main_about);
      // The static instance points at the screen while it lives; onDestroy clears it.
      instance = this;
      initLayout();
   }
   
   public void initLayout() {
      Log.d("AppAbout", "## initLayout ... ");
      
      // Both views only dismiss the screen. aa_buybtn is cast to ViewGroup, so the layout must
      // declare it as one or the cast throws.
      ViewGroup buyBtn = (ViewGroup) findViewById(R.id.aa_buybtn);
      buyBtn.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { finish(); }
      });
      
      Button startBtn = (Button) findViewById(R.id.aa_startbtn);
      startBtn.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { finish(); }
      });
   }

   @Override
   protected void onPause() {
      super.onPause();
      Log.d("AppAbout", "### onPause().....");
   }
   
   @Override
   protected void onResume() {
      super.onResume();
      Log.d("AppAbout", "### onResume().....");
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      instance = null;
   }
}
