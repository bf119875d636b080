/*
 * Drives the options screen. initLayout binds click handlers on the main_options views for
 * closing, social like pages, Facebook login and sharing, the about screen, a website, the store
 * page, a support email and two in-app legal pages. Facebook state is first read from
 * FbMgr.isSignedIn at layout time. refreshFbState updates it later, after a login callback or
 * after onActivityResult hands the login result to FbMgr. onResume re-registers this activity and
 * an auth listener with FbMgr each time the screen comes to the front. The static instance field
 * is set in onCreate, cleared in onDestroy, and serves as the Context for toasts and intents.
 */
package com.quanotix.youmakeup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotix.youmakeup.cloud.FbMgr;
import com.quanotix.youmakeup.libapi.AppShare;
import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.Log;
import com.quanotix.youmakeup.libapi.SysHelper;

public class AppOptions extends Activity { 
   public static AppOptions instance = null;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d("AppOptions", "## onCreate ...");
      setContentView(R.layout.main_options);
      // instance must be set before initLayout, because the click handlers built there use it as
      // the Context for toasts and intents.
      instance = this;
      initLayout();
   }
   
   public void initLayout() {
      Log.d("AppOptions", "## initLayout ... ");
      
      ViewGroup buyBtn = (ViewGroup) findViewById(R.id.aa_buybtn);
      // As on the about and more screens, aa_buybtn and aa_startbtn both just close this screen.
      buyBtn.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { finish(); }
      });
      
      Button startBtn = (Button) findViewById(R.id.aa_startbtn);
      startBtn.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { finish(); }
      });
      
      ViewGroup fbLikeV = (ViewGroup) findViewById(R.id.ao_fb_like);
      fbLikeV.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { 
             SysHelper.showFacebookLike(); 
          }
      });
      
      ViewGroup gpLikeV = (ViewGroup) findViewById(R.id.ao_gp_like);
      gpLikeV.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { 
             SysHelper.showGPlusLike(); 
          }
      });     
      
      // Twitter login button:
      final ViewGroup twtView = (ViewGroup) findViewById(R.id.ao_twt_login);
      final TextView twtSignout = (TextView) findViewById(R.id.ao_twt_signout);
      final Button twtAuthBtn = (Button) findViewById(R.id.ao_twt_logout);
      final Button twtShareBtn = (Button) findViewById(R.id.ao_twt_share);
      // The shown code only ever hides the Twitter and Google+ sign-in rows. Only the Facebook row
      // is made visible.
      twtView.setVisibility(View.GONE);
      twtSignout.setVisibility(View.GONE);
      twtAuthBtn.setVisibility(View.GONE);
      twtShareBtn.setVisibility(View.GONE);

      // ----- Facebook login -----
      final ViewGroup fbView = (ViewGroup) findViewById(R.id.ao_fb_login);
      final TextView fbHandler = (TextView) findViewById(R.id.ao_fb_signout);
      final Button fbAuthBtn = (Button) findViewById(R.id.ao_fb_logout);
      final Button fbShareBtn = (Button) findViewById(R.id.ao_fb_share);
      fbView.setVisibility(View.VISIBLE);
      // When signed in, the row shows the user name, a Logout caption and the share button. When
      // signed out, it shows the Facebook label and a Login caption, and hides sharing.
      if(FbMgr.isSignedIn()) {
         fbHandler.setText(FbMgr.getUserName());
         fbAuthBtn.setText("Logout");
         fbShareBtn.setVisibility(View.VISIBLE);
      }
      else {
         fbHandler.setText("Facebook");
         fbAuthBtn.setText("Login");
         fbShareBtn.setVisibility(View.GONE);   
      }
      fbAuthBtn.setOnClickListener(new android.view.View.OnClickListener() {
         // The internet check runs before both sign-in and sign-out. Without a connection, the
         // button only shows a toast and nothing else changes.
         public void onClick(View v) { 
            // ----- Facebook login -----
            if(!AppUtil.hasInternet()) { 
               Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show(); 
               return; 
            }
            // Sign-out resets the views right here, because refreshFbState only updates them for
            // the signed-in case. Sign-in leaves the views alone here; they change later through
            // the auth listener or onActivityResult.
            if(FbMgr.isSignedIn()) {
               FbMgr.signOut();
               fbHandler.setText("Facebook");
               fbAuthBtn.setText("Login");
               fbShareBtn.setVisibility(View.GONE);
            }
            else FbMgr.signIn();
         }
      });
      fbShareBtn.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { 
             if(!AppUtil.hasInternet()) { 
                Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show(); 
                return; 
             }
             // Posts a fixed caption and the Play Store link through FbMgr, behind the same
             // no-internet guard as the login button.
             String caption = "YouFace Makeup - Makeover Studio";
             String link = "https://play.google.com/store/apps/details?id=com.quanotix.youmakeup";
             FbMgr.shareOnWall(caption, link);
          }
      });
      
      // Google+ login button:
      final ViewGroup gpView = (ViewGroup) findViewById(R.id.ao_gp_login);
      final TextView gpHandler = (TextView) findViewById(R.id.ao_gp_signout);
      final Button gpAuthBtn = (Button) findViewById(R.id.ao_gp_logout);
      gpView.setVisibility(View.GONE);
      gpHandler.setVisibility(View.GONE);
      gpAuthBtn.setVisibility(View.GONE);
      
      // --- About && Browser
      ViewGroup aboutView = (ViewGroup) findViewById(R.id.ao_about);
      aboutView.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { openAbout(); }
      });

      ViewGroup browserView = (ViewGroup) findViewById(R.id.ao_browser);
      browserView.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) {
             SysHelper.openBrowser("https://www.studio.example/category/youface/");
          }
      });
      
      // Market 
      ViewGroup marketView = (ViewGroup) findViewById(R.id.ao_market);
      marketView.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) {
             SysHelper.openMarketStore("market://details?id=com.quanotix.youmakeup");
          }
      });
      
      // Review 
      ViewGroup reviewPromo = (ViewGroup) findViewById(R.id.ao_review);
      reviewPromo.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) { 
          }
      });
      
      // Email 
      ViewGroup emailView = (ViewGroup) findViewById(R.id.ao_email);
      emailView.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) {
             try {    
                // ACTION_SEND with text/plain, wrapped in a chooser, lets the user pick any app
                // that handles plain-text sends. A failure to start it is caught and only printed.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");           
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@studio.example"});  
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "YouFace Makeup support");               
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "...");     
                instance.startActivity(Intent.createChooser(emailIntent, "Send Message"));
             }
             catch(Exception e) { e.printStackTrace(); }
          }
      });    
      
      // Term of Use 
      ViewGroup TouView = (ViewGroup) findViewById(R.id.ao_term_of_use);
      TouView.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) {
             // The WebUrl extra carries a key such as LegalNotices or PrivacyPolicy rather than an
             // address. How the key maps to a page is up to InAppBrowser.
             Intent intent = new Intent(instance, InAppBrowser.class);
             intent.putExtra("WebUrl", "LegalNotices");
             startActivity(intent);
          }
      });
      
      // Privacy Policy
      ViewGroup PolicyView = (ViewGroup) findViewById(R.id.ao_privacy);
      PolicyView.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) {
             Intent intent = new Intent(instance, InAppBrowser.class);
             intent.putExtra("WebUrl", "PrivacyPolicy");
             startActivity(intent);
             
             if(!AppMain.isGold()) {
                Log.showMsg("Shared reset!");
                AppShare.resetShared();
             }
          }
      });
      
      // Reset Options:
      ViewGroup resetView = (ViewGroup) findViewById(R.id.ao_reset);
      resetView.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) {
             Toast.makeText(instance, "Done", Toast.LENGTH_LONG).show();
          }
      });

   }
   
   // Open About
   public void openAbout() {
      // Uses instance as the Context, so it must only be called while this activity is alive.
      Intent intent = new Intent(instance, AppAbout.class);
      intent.putExtra("Mode", "Start");
      startActivity(intent);                  
   }

   @Override
   protected void onStart() {
      super.onStart();
      Log.d("AppOptions", "### onStart().....");
   }
   
   @Override
   protected void onPause() {
      super.onPause();
      Log.d("AppOptions", "### onPause().....");
   }
   
   @Override
   protected void onResume() {
      super.onResume();
      Log.d("AppOptions", "### onResume().....");
      
      // Re-registered on every resume so that FbMgr callbacks and their toasts target the activity
      // now in front.
      FbMgr.setContext(instance);
      FbMgr.setAuthListener(new FbMgr.AuthListener() {
         @Override
         public void onLoginSuccess(String uid) { 
            Toast.makeText(instance, "Welcome " +uid, Toast.LENGTH_SHORT).show();
            refreshFbState();
         }
         
         // onResult shows FbMgr's message as is, while onLoginFailed ignores the reason text and
         // shows a fixed message.
         @Override
         public void onResult(boolean flag, String message) { 
            Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
         }

         @Override
         public void onLoginFailed(String reason) {
            Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
         }
      });   
   } // onResume

   @Override
   protected void onDestroy() {
      super.onDestroy();
      instance = null;
   }
   
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only results carrying this request code are passed to FbMgr, and all others are ignored.
      // refreshFbState then shows the signed-in state if the login has completed.
      Log.d("AppOptions", "# onActivityResult");
      // Facebook login request code
      if(requestCode == 64206){
         FbMgr.onActivityResult(requestCode, resultCode, data);
         refreshFbState();
      }
   }

   
   // Update Facebook views after login
   public void refreshFbState() {
      // Only the signed-in case is handled. When signed out, the views stay as they were set at
      // layout time or by the Logout click.
      try {
         // The views are looked up again because initLayout's variables are local to that method.
         final TextView fbHandler = (TextView) findViewById(R.id.ao_fb_signout);
         final Button fbAuthBtn = (Button) findViewById(R.id.ao_fb_logout);
         final Button fbShareBtn = (Button) findViewById(R.id.ao_fb_share);
         if(FbMgr.isSignedIn()) {
            fbHandler.setText(FbMgr.getUserName());
            fbAuthBtn.setText("Logout");
            fbShareBtn.setVisibility(View.VISIBLE);
         }
      } 
      catch(Exception e) { e.printStackTrace(); }
   } // refreshFbState    
   
}
