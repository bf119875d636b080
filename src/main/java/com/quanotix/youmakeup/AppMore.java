/*
 * Builds a screen that lists promoted apps. onCreate inflates main_more, wires two close buttons
 * and calls loadFeeds, which asks NewsMgr for one PromoInfo feed. When no feed comes back,
 * loadFeeds falls back to two hard-coded entries. Each entry becomes a horizontal row from
 * createFeedView holding an icon, a title, an optional NEW badge and an action button whose
 * caption and click depend on whether the package is installed. Rows are inserted at fixed indexes
 * at the top of the am_feedslist container. The static instance field points at the live activity
 * between onCreate and onDestroy.
 */
package com.quanotix.youmakeup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.Log;
import com.quanotix.youmakeup.libapi.NewsMgr;
import com.quanotix.youmakeup.libapi.PromoInfo;
import com.quanotix.youmakeup.libapi.SysHelper;

public class AppMore extends Activity {
   public static AppMore instance = null;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d("AppMore", "## onCreate ...");
      setContentView(R.layout.main_more);
      instance = this;
      initLayout();
   }
   
   public void initLayout() {
      Log.d("AppMore", "## initLayout ... ");
      
      ViewGroup buyBtn = (ViewGroup) findViewById(R.id.aa_buybtn);
      buyBtn.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { finish(); }
      });
      
      Button startBtn = (Button) findViewById(R.id.aa_startbtn);
      startBtn.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { finish(); }
      });
      
      // ----------------------------------
      loadFeeds();
      
   }
   
   /**
    * Any exception here is caught and only printed, leaving the list without feed rows. That
    * covers one thrown by NewsMgr, a missing am_feedslist view, or a null row.
    */
   private void loadFeeds() {      
      try { 
         final PromoInfo promoInfo = NewsMgr.getNextFeeds();
         final LinearLayout parent = (LinearLayout)findViewById(R.id.am_feedslist);
         if(promoInfo != null) {
            // Index 0 puts the single feed at the top of the list, ahead of any views the layout
            // already holds.
            // createFeedView returns null if building the row threw; addView would then throw, and
            // the outer catch drops the feed silently.
            parent.addView(createFeedView(0, promoInfo), 0);
         }
         else {
            // No feed available: show the built-in entries
            PromoInfo appInfo = new PromoInfo();
            appInfo.title = "BestieCam - Selfie Beauty";
            appInfo.category = "PHOTO";
            appInfo.packageName = "com.yubitu.android.BestieCam";
            appInfo.version = "1.6.0";
            appInfo.marketUrl = "market://details?id="+appInfo.packageName;
            appInfo.iconRes = R.drawable.u_ic_cube_01;
            parent.addView(createFeedView(0, appInfo), 0);

            // Inserted at index 1, right after the first built-in entry, so the two rows appear in
            // declaration order above whatever the layout already holds.
            appInfo = new PromoInfo();
            appInfo.title = "PhotoWonder - Collage Maker";
            appInfo.category = "PHOTO";
            appInfo.packageName = "com.yubitu.android.YubiCollage";
            appInfo.version = "2.9.2";
            appInfo.marketUrl = "market://details?id="+appInfo.packageName;
            appInfo.iconRes = R.drawable.u_ic_cube_04;
            parent.addView(createFeedView(1, appInfo), 1);
         }
     }
     catch(Exception e) { e.printStackTrace(); }
   }
   

   @Override
   protected void onPause() {
      super.onPause();
      Log.d("AppMore", "### onPause().....");
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      instance = null;
   }
   

   /**
    * Builds one row, adding icon, title, optional badge and then the button from left to right. If
    * any step throws, for example a feed whose category or packageName is null, the exception is
    * printed and the caller gets null.
    */
   private LinearLayout createFeedView(int id, final PromoInfo feed) {
      try { 
         LinearLayout itLayout = new LinearLayout(this);
         itLayout.setOrientation(LinearLayout.HORIZONTAL);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
         // Row margins are plain pixel values, while the padding, icon size and button size go
         // through AppUtil.dp2Px.
         params.setMargins(5, 3, 5, 3);
         itLayout.setGravity(Gravity.CENTER);
         itLayout.setLayoutParams(params);
         itLayout.setBackgroundResource(R.drawable.more_bg_06);
         int p = AppUtil.dp2Px(5f);
         // The right padding is zero, so the button's own right margin sets the gap at the end of
         // the row.
         itLayout.setPadding(p, p, 0, p); 
         
         // ----- Icon View -----
         int icon_w = AppUtil.dp2Px(40f); 
         Bitmap iconBmp = feed.bitmap;
         ImageView iconView = new ImageView(this);
         LinearLayout.LayoutParams icon_lp = new LinearLayout.LayoutParams(icon_w, icon_w);
         icon_lp.setMargins(3, 3, 3, 3);
         iconView.setLayoutParams(icon_lp);
         iconView.setScaleType(ScaleType.FIT_XY);
         // Icon source priority is the feed's bitmap first, then iconRes unless it is -1, then the
         // bundled u_icon_google drawable. For example, a built-in entry with no bitmap shows its
         // u_ic_cube drawable.
         if(iconBmp != null)  iconView.setImageBitmap(iconBmp);
         else if(feed.iconRes != -1)  iconView.setImageResource(feed.iconRes);
         else iconView.setImageResource(R.drawable.u_icon_google);
         itLayout.addView(iconView);
         
         // Weight 1 lets the title take the width left over by the fixed-size icon, badge and
         // button, which keeps the button at the end of the row.
         LinearLayout.LayoutParams title_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1f);
         title_lp.setMargins(3, 3, 3, 3);
         TextView titleView = new TextView(this); 
         titleView.setLayoutParams(title_lp);
         titleView.setTextColor(Color.BLUE);
         titleView.setText(feed.title);
         itLayout.addView(titleView);

         // ------------- NEW LABEL -----------------
         if(feed.category.startsWith("NEW")) {
            // Reached only for categories starting with NEW, so the built-in PHOTO entries never
            // get this badge. Its 50 by 50 size is in raw pixels, not converted.
            ImageView newIcon = new ImageView(this);
            LinearLayout.LayoutParams nIcon_lp = new LinearLayout.LayoutParams(50, 50);
            nIcon_lp.setMargins(3, 3, 3, 3);
            newIcon.setLayoutParams(nIcon_lp);
            newIcon.setScaleType(ScaleType.FIT_XY);
            newIcon.setImageResource(R.drawable.u_feed_new_logo);
            itLayout.addView(newIcon);
         }
         
         // ---------- Button GET/OPEN ---------
         LinearLayout.LayoutParams btn_lp = new LinearLayout.LayoutParams(AppUtil.dp2Px(80f), AppUtil.dp2Px(35f));
         btn_lp.setMargins(3, 3, AppUtil.dp2Px(5f), 3);
         // If the package is not installed, the caption is Install. An installed
         // com.quanotix.youmakeup shows a disabled Opened when feed.version equals
         // SysHelper.appVersion, and Update otherwise. Any other installed package gets Open.
         Button getBtn = new Button(this);
         getBtn.setLayoutParams(btn_lp);
         getBtn.setTextColor(Color.WHITE);
         getBtn.setBackgroundResource(R.drawable.yc_people_btn);
         
         // Button Caption & Function:
         if( !SysHelper.isAppInstalled(feed.packageName) ) {
            getBtn.setText("Install");
            getBtn.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) { 
                   SysHelper.openMarketStore(feed.marketUrl); 
                }
            });    
         }
         else {
            if(feed.packageName.equals("com.quanotix.youmakeup")) {
               // This is an exact string comparison, so a feed version 1.2 against an installed
               // 1.2.0 counts as different and shows Update.
               if(feed.version.equals(SysHelper.appVersion)) {
                  // The button is disabled and has no listener, so tapping it does nothing.
                  getBtn.setText("Opened");
                  getBtn.setEnabled(false);
               }
               else {
                  getBtn.setText("Update");
                  getBtn.setOnClickListener(new android.view.View.OnClickListener() {
                      public void onClick(View v) { 
                         SysHelper.openMarketStore(feed.marketUrl); 
                      }
                  });
               }
            }
            else {
               getBtn.setText("Open");
               getBtn.setOnClickListener(new android.view.View.OnClickListener() {
                   public void onClick(View v) { 
                      // getLaunchIntentForPackage returns null for an app with no launcher
                      // activity; there is nothing to open then.
                      Intent intent = getPackageManager().getLaunchIntentForPackage(feed.packageName);
                      if (intent != null) startActivity(intent);
                   }
               });
            }
         }
         itLayout.addView(getBtn);
         
         return itLayout;
      }
      catch (Exception e) { e.printStackTrace(); }
      return null;
   }

}
