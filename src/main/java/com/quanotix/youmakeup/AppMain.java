/*
 * Main home screen of the app. It sets up shared services, copies the bundled facial model files,
 * and sends the user to the studio, camera, gallery or options screens. onCreate records the
 * screen size and initialises preferences, utilities, networking and ads. It then calls initApp
 * directly, or on API 23+ without storage access, only after the permission callback grants it.
 * initApp configures the image loader, save folders and helper managers, copies the facial data in
 * a background task, and forwards incoming image view or edit intents to MakeupStudio. Each
 * onResume drives launch bookkeeping, promo popups and FbMgr login callbacks, and the back key
 * needs a double press that schedules a delayed PushReceiver broadcast and kills the process.
 */
package com.quanotix.youmakeup;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.quanotix.youmakeup.adsandsplash.ads;
import com.quanotix.youmakeup.cloud.FbMgr;
import com.quanotix.youmakeup.libapi.AppShare;
import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.LibNet;
import com.quanotix.youmakeup.libapi.Log;
import com.quanotix.youmakeup.libapi.NewsMgr;
import com.quanotix.youmakeup.libapi.PrefSave;
import com.quanotix.youmakeup.libapi.PromoInfo;
import com.quanotix.youmakeup.libapi.ResMgr;
import com.quanotix.youmakeup.libapi.SysHelper;
import com.yubitu.android.YouFace.NativeFunc;

import java.io.File;
import java.util.List;
import java.util.Random;

public class AppMain extends Activity {

    /**
     * Set in onCreate and used by static callers and inner classes as the Activity context. It
     * stays null until the first onCreate, so code that reads it must run after that.
     */
    public static AppMain instance = null;
    static {
        // Runs once when the class is first loaded, before any NativeFunc call in this class. If
        // the library cannot be found, an UnsatisfiedLinkError is thrown during class
        // initialisation and the Activity cannot start.
        System.loadLibrary("YouFace");
    }

    /**
     * Switches between two builds. Debug logging is on only when this is false. The PushReceiver
     * alarm delay is two days when true and 30 seconds when false. Promos for installed apps are
     * skipped only when true, and a beta notice is shown when false.
     */
    public static boolean goldVersion = true;
    public static boolean isGold() { return goldVersion; }

    /**
     * Resolved once at class load from the external storage root. The trailing slash lets file
     * names be appended directly; initApp creates the folder if it is missing.
     */
    public static String appFolder = Environment.getExternalStorageDirectory() + "/YouFace/";
    /**
     * Filled from the display metrics in onCreate. showHelpTipsDialog and showPromoDialog size
     * their windows from these values, so both read 0 before onCreate has run.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Built in initApp to cache images in memory and on disk and decode them as RGB_565, which
     * uses two bytes per pixel instead of four. It stays null if initApp never runs.
     */
    public static DisplayImageOptions displayOptions;

    public List listItems = null;
    private Bitmap headerBitmap = null;
    private Bitmap footerBitmap = null;
    private ImageView redSignView = null;

    private ImageView logoView;
    private Animation blinkAnimation = null;

    ads ads;

    /**
     * Counts onResume passes that finished without an exception; zero selects the first-launch
     * path there.
     */
    public int resumeCount = 0;
    /**
     * Set by doFirstLaunchActions after many offline launches, and read by showOutdatedDialog to
     * remove the Update button.
     */
    public boolean forceUpdate = false;
    /**
     * Wall-clock time of the last back press in milliseconds, where 0 means none yet. onKeyDown
     * compares against it for the two-second double press.
     */
    private long lastBackPressTime = 0;

    private ProgressDialog progressDialog = null;
    private Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d("AppMain","## onCreate... " + goldVersion);
        instance = this;

        // Debug logging is the inverse of goldVersion.
        boolean isDebug = !goldVersion;
        Log.init(isDebug, instance);

        forceUpdate = false;
        listItems = null;
        resumeCount = 0;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // PrefSave and AppUtil are set up before the permission check. This keeps them ready for
        // doFirstLaunchActions in the first onResume even while initApp is still waiting on the
        // storage permission.
        PrefSave.getInstance();
        PrefSave.init(instance);
        AppUtil.getInstance();
        AppUtil.init(instance);

        LibNet.init("youface");

        // The ads object is created on every onCreate, and forOnCreate is called again from each
        // onResume.
        ads = new ads(this);
        ads.forOnCreate();

        // On API 23 and later, missing storage access stops onCreate here with request code 2001.
        // initApp then runs only from onRequestPermissionsResult once access is granted; a refusal
        // finishes the Activity.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
                return;
            }
        }
        initApp();
    }

    /**
     * Does the setup that needs storage access, in this order: image loader, save folders and
     * helper singletons, app folder, views, alarm cancel, NewsMgr on the save folder, the
     * background facial data copy, and last the routing of any incoming intent. Reached from
     * onCreate or from the 2001 permission callback.
     */
    public void initApp() {
        //Init Image Loader Config
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(instance)
          .memoryCacheExtraOptions(170,170)
          .diskCacheExtraOptions(256, 256, null)
          .threadPriority(3)
          .denyCacheImageMultipleSizesInMemory()
          .diskCacheFileNameGenerator(new Md5FileNameGenerator())
          .tasksProcessingOrder(QueueProcessingType.LIFO)
          .build();
        // The loader keeps in-memory copies at most 170 by 170 pixels and disk copies at most 256
        // by 256. It stores one size per image in memory, names disk files by MD5 hash, and serves
        // the most recent request first (LIFO).
        ImageLoader.getInstance().init(config);
        displayOptions = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .build();

        // SysHelper must be initialised before createSaveFolder runs and before saveFolder is read
        // further down for the NewsMgr path.
        SysHelper.init(instance, "com.quanotix.youmakeup");
        SysHelper.createSaveFolder(new String[]{"files", "downloads", "items"});
        BitmapHelper.getInstance();
        BitmapHelper.init(instance);

        ResMgr.loadHeader(instance, R.raw.app_header);

        FbMgr.getInstance();
        FbMgr.init(instance, goldVersion);

        // mkdirs also creates any missing parent directories of the app folder.
        File dir = new File(appFolder);
        if(!dir.exists()) dir.mkdirs();

        initViews();
        // Cancels any PushReceiver alarm still pending from an earlier exitApp, since the user is
        // back in the app.
        cancelPushAlarm();
        // showRateDialog starts this animation, so the rate dialog depends on initApp having run.
        blinkAnimation = AnimationUtils.loadAnimation(instance, R.anim.blink);

        AppShare.getInstance();
        AppShare.init();

        String path = SysHelper.saveFolder + "files/";
        NewsMgr.getInstance();
        NewsMgr.init(path);

        // The facial files go to app-private internal storage, not the external save folder.
        // Passing true makes prepareFacialData copy them again on every init.
        String pathPrivate = getFilesDir().getAbsolutePath();
        prepareFacialData(pathPrivate, true);
        if (!isGold()) {
            Log.showMsg("This is beta version! " + pathPrivate);
        }
        // Runs last so every manager is ready before an external image is handed to MakeupStudio.
        handleIncomingIntent();
    }

    /**
     * Routes the Intent that started the Activity. A null action or MIME type means a normal
     * launch and nothing happens. An image type with ACTION_VIEW or ACTION_EDIT opens the image in
     * MakeupStudio, and any other action on an image does nothing. A non-image type shows a toast
     * and finishes the Activity: image/jpeg with ACTION_SEND is ignored, while text/plain closes
     * it.
     */
    public void handleIncomingIntent() {
        try {
            Intent intent  = getIntent();
            String action  = intent.getAction();
            String datType = intent.getType();

            if (action == null || datType == null)
                return;

            String info = "action = " + action + " . mineType = " + datType;

            if (datType.startsWith("image/")) {
                if (action.equals(Intent.ACTION_VIEW)) {
                    openExternalImage(intent);
                }
                else if (action.equals(Intent.ACTION_EDIT)) {
                    openExternalImage(intent);
                }
            }
            else {
                Toast.makeText(instance, "Action is not supported!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts MakeupStudio in EXTERNAL mode with the incoming URI as its data, leaving this
     * Activity underneath. An Intent without data does nothing; a failure to start shows a toast
     * and finishes this Activity.
     */
    public void openExternalImage(Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri != null) {
                Intent inMain = new Intent(instance, MakeupStudio.class);
                inMain.putExtra("CoMode", "EXTERNAL");
                inMain.setData(uri);
                startActivity(inMain);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Binds the home screen: custom fonts on the two title texts, click handlers for the logo, the
     * options button and four entry buttons, and a delayed badge placement. A font asset that
     * fails to load is only logged, and the default typeface stays.
     */
    public void initViews() {
        redSignView = (ImageView) findViewById(R.id.iv_red_sign);

        try {
            TextView tv_top = (TextView) findViewById(R.id.tv_top);
            tv_top.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Jester.otf"));

            TextView tv_bot = (TextView) findViewById(R.id.tv_bottom);
            tv_bot.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Wedding.ttf"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        logoView = (ImageView) findViewById(R.id.iv_logo);

        // Tapping the logo opens the rate dialog.
        ImageView btnLogo = (ImageView) findViewById(R.id.iv_btn_logo);
        btnLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showRateDialog();
            }
        });

        final ImageButton btnOptions = (ImageButton) findViewById(R.id.iv_btn_options);
        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(instance, AppOptions.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final ImageView cosPlayIcon = (ImageView) findViewById(R.id.btn_cosplay);
        cosPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inMain = new Intent(instance, MakeupStudio.class);
                inMain.putExtra("CoMode", "PH_COSPLAY");
                startActivity(inMain);
            }});

        final ImageView makeupIcon = (ImageView) findViewById(R.id.btn_makeup);
        makeupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inMain = new Intent(instance, MakeupStudio.class);
                inMain.putExtra("CoMode", "PH_MAKEUP");
                startActivity(inMain);
            }});

        // The gallery and beauty camera launches also call ads.displayInterstitial; the two studio
        // buttons do not.
        ImageView openIcon = (ImageView) findViewById(R.id.btn_gallery);
        openIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inMain = new Intent(instance, GalleryPhotos.class);
                inMain.putExtra("Mode", "Start");
                startActivity(inMain);
                ads.displayInterstitial();
            }});

        ImageView beautyIcon = (ImageView) findViewById(R.id.btn_beauty);
        beautyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBeautyCamera();
            }});

        // Mark one of the entry buttons with the red badge chosen by the app config
        new Handler().postDelayed(
          new Runnable() {
              // Runs one second after initViews so the buttons have been laid out. If the target
              // still has zero width, showRedSign returns without placing a badge.
              public void run() {
                  try {
                      // The config string is matched by prefix: IAP marks Options, Makeup marks
                      // the makeup button, Cosplay marks cosplay, and Random draws 0 to 2 to pick
                      // one of those three. Any other value keeps randKey at -1 and shows no
                      // badge, and a null string throws and is caught. Checks run in order, so
                      // Random with key 1 fails the IAP test and lands on makeupIcon.
                      String s = AppUtil.getRedSign();
                      int randKey = -1;
                      Random rd = new Random();
                      if (s.startsWith("Random")) randKey = rd.nextInt(3);

                      if (s.startsWith("IAP") || randKey == 0)
                          showRedSign(btnOptions);
                      else if (s.startsWith("Makeup") || randKey == 1)
                          showRedSign(makeupIcon);
                      else if (s.startsWith("Cosplay") || randKey == 2)
                          showRedSign(cosPlayIcon);
                  }
                  catch (Exception e) {
                      e.printStackTrace();
                  }
              }
          },
          1000);
    }

    /**
     * Posts its work to the UI thread, so it can be called from any thread. Without camera access
     * on API 23+ it only requests it with code 2002; the permission callback then starts
     * BeautyCamera itself, without the interstitial.
     */
    public void openBeautyCamera() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);
                    return;
                }
            }
            Intent inCam = new Intent(instance, BeautyCamera.class);
            startActivity(inCam);
            ads.displayInterstitial();}
        });
    }

    /**
     * Copies the bundled facial model into folder and points the native code at it, off the UI
     * thread. onPreExecute shows the loading dialog. doInBackground writes frontalface.xml and
     * unzips venus_reg.clm into the Venus subfolder when the XML is missing or forceUpdate is set,
     * then calls NativeFunc.setCacheFolder. onPostExecute hides the dialog and deletes the Venus
     * folder whatever the result. forceUpdate here is the parameter, which hides the field of the
     * same name.
     */
    public void prepareFacialData(final String folder, final boolean forceUpdate) {
        Log.d("AppMain","## prepareFacialData... " + folder);
        new AsyncTask<Void, Void, Boolean>() {
            final String venusPath = folder + "/Venus/";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog("Loading...");
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The Venus directory is created first so unZipFiles has a target.
                    File venusDir = new File(venusPath);
                    if (!venusDir.exists()) { venusDir.mkdirs(); }

                    String filePath = folder + "/frontalface.xml";
                    File file4Copy = new File(filePath);
                    if (!file4Copy.exists() || forceUpdate) {
                        //Copy facial data file

                        Log.d("AppMain", "- Preparing facial files: " + filePath);
                        ResMgr.writeToFile("facial_model/frontalface.xml", filePath);
                        ResMgr.unZipFiles("facial_model/venus_reg.clm", venusPath);
                    }

                    // Reached when the copy succeeded or was skipped. An exception skips the
                    // native setup and returns false, and onPostExecute does not look at that
                    // value.
                    NativeFunc.setCacheFolder(folder);
                    return true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                hideLoadingDialog();
                Log.d("AppMain","# Preparing all facial files DONE!");
                AppUtil.deletePath(venusPath);
            }
        }.execute();
    }

    /**
     * Places the shared badge view over the top-right corner of btn and tags it with btn, so
     * hideRedSign can tell which button owns it. With a 45 px badge and a 200 px wide button at
     * screen x 100, y 600, the margins are left 255 and top 589. The badge then overlaps the
     * button's right edge and sits a quarter of its size above the top. A button that is not yet
     * measured leaves the badge untouched.
     */
    public void showRedSign(View btn) {
        try {
            if (btn.getWidth() <= 0)
                return;

            int cPixels = AppUtil.dp2Px(15);
            int[] pos = new int[2];

            btn.getLocationOnScreen(pos);
            int x = pos[0] + btn.getWidth();
            int y = pos[1];

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cPixels, cPixels);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(x - cPixels, y - cPixels / 4, 0, 0);

            redSignView.setLayoutParams(params);
            redSignView.setVisibility(View.VISIBLE);
            redSignView.setTag(btn);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null btn hides the badge unconditionally. Otherwise the badge is hidden only when btn is
     * the view showRedSign stored as its tag, so a call for another button leaves it in place.
     */
    public void hideRedSign(View btn) {
        try {
            if (btn != null) {
                if (btn == redSignView.getTag()) {
                    redSignView.setVisibility(View.GONE);
                }
            }
            else {
                redSignView.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks NewsMgr for the next promo, with first true only on the first resume; when there is no
     * promo nothing happens. In the gold build, a promo whose package is already installed is
     * skipped. The image is decoded at full size (sample size 1), a failed decode shows nothing,
     * and any exception is only logged.
     */
    private void showNextPopup(boolean first) {
        try {
            PromoInfo info = NewsMgr.getNextPopups(first);
            if (info != null) {
                Log.showMsg("Show PopUp: " + info.name + ". Rate: " + info.rate);

                if (goldVersion) {
                    boolean isInst = SysHelper.isAppInstalled(info.packageName);
                    if (isInst) {
                        Log.d("AppMain", "App installed! Skipped...");
                        return;
                    }
                }

                int sampleSize = 1;
                Bitmap bmp = BitmapHelper.decodeBitmapFromFile(info.imagePath, sampleSize);
                if (bmp != null) {
                    showPromoDialog(bmp, info.packageName);
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("AppMain","### onStart().....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("AppMain","### onPause().....");
    }

    /**
     * Each resume picks a path by resumeCount. The first runs doFirstLaunchActions and, when
     * online, shows the first promo and fetches the news config; later resumes show the next promo
     * when online. The count rises only if nothing throws first, so a failing first pass repeats
     * the first-launch path on the next resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("AppMain","### onResume().....");
        try {
            ViewGroup viewport = (ViewGroup) findViewById(R.id.vg_viewport);

            if (resumeCount == 0) {
                doFirstLaunchActions();
                if (AppUtil.hasInternet()) {
                    showNextPopup(true);
                    NewsMgr.doGetNewsConfig(0);
                }
            }
            else {
                if(AppUtil.hasInternet()) {
                    showNextPopup(false);
                }
            }
            resumeCount++;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // FbMgr receives this Activity and a new auth listener on every resume, replacing the
        // earlier listener. A successful login greets the user by uid and shares the store link on
        // their wall.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onLoginSuccess(String uid) {
                Toast.makeText(instance, "Welcome " + uid, Toast.LENGTH_SHORT).show();
                FbMgr.shareOnWall("YouFace Makeup - Makeover Studio", "https://play.google.com/store/apps/details?id=com.quanotix.youmakeup");
            }

            @Override
            public void onLoginFailed(String uid) {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(boolean sta, String msg) {
                Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
            }
        });

        ads.forOnCreate();
    }

    /**
     * Continues whichever request started it. Code 2001 from onCreate runs initApp on grant and
     * finishes the Activity on refusal. Code 2002 from openBeautyCamera opens BeautyCamera on
     * grant and only warns on refusal. An empty grantResults array throws on index 0 and is
     * caught, so neither branch runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 2001:
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        initApp();
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may not work properly!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2002:
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(instance, BeautyCamera.class));
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may work improperly!", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppMain", "# onActivityResult");
        // Only results with this request code go to FbMgr; every other result is dropped.
        if (requestCode == 64206) {
            FbMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and needs two presses within two seconds to exit. A press at 0 ms shows
        // the hint, and one at 1500 ms calls exitApp. A second press at 2500 ms shows the hint
        // again and becomes the new reference, since the time is stored on every press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long cTime = System.currentTimeMillis();
            if (lastBackPressTime > 0 && cTime - lastBackPressTime < 2000) {
                exitApp();
            }
            else {
                Toast.makeText(instance, "Press again to exit", Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = cTime;

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static so it can be opened with any Context. The window is the screen minus 10 dp on each
     * side and 50 dp at top and bottom. It reads the static screen sizes, which are set only once
     * onCreate has run.
     */
    public static void showHelpTipsDialog(Context context)
    {
        Log.d("AppMain", "## showTipsDialog ... ");

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_info);

        Button con_button = (Button) dialog.findViewById(R.id.btn_con_close);
        con_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        int padX = AppUtil.dp2Px(10);
        int padY = AppUtil.dp2Px(50);
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = screenWidth - 2*padX;
        params.height = screenHeight - 2*padY;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Runs from the first onResume of each Activity instance and keeps launch counters in
     * preferences. An online launch logs the launch with the offline count and whether no launch
     * was recorded before, then resets the offline and force counts. An offline launch adds one to
     * the offline count. The install time read defaults to now, so it is written only on the very
     * first run.
     */
    public void doFirstLaunchActions() {
        Log.d("AppMain","## doActionFirstLaunch... ");

        try {
            cancelPushAlarm();

            int total_offline = 0, total_forces = 0;
            total_offline = PrefSave.getInt("App_Offline_Count", 0);
            total_forces = PrefSave.getInt("App_ShowForce_Count", 0);
            int total_launch = PrefSave.getInt("App_Launch_Total", 0);

            long curTime = System.currentTimeMillis();
            long timeOrg = PrefSave.getLong("App_Install_Time", curTime);
            long delta = (curTime - timeOrg) / 1000;
            int delta_day = (int) (delta / 86400);

            boolean has_net = AppUtil.hasInternet();
            if (!has_net) { total_offline++; }
            else {
                LibNet.logLaunchApp(total_offline, total_launch <= 0);
                total_offline = 0; total_forces = 0;
            }

            total_launch++;
            PrefSave.setInt("App_Launch_Total", total_launch);
            PrefSave.setInt("App_Offline_Count", total_offline);

            // After 20 or more offline launches in a row, each further offline launch also raises
            // the force count. For example, 24 offline launches in a row give offline 24 and force
            // 5, which sets forceUpdate. One online launch resets both counts to 0.
            if (total_offline >= 20) {
                if (!AppUtil.hasInternet()) total_forces++;
            }

            PrefSave.setInt("App_ShowForce_Count", total_forces);
            if (timeOrg == curTime) PrefSave.setLong("App_Install_Time", curTime);

            // From 20 offline launches on, the outdated dialog appears on every launch. Otherwise,
            // when online, every 15th launch shows the rate dialog and every other 7th launch
            // checks for a new version. Launch 105 matches both and shows only the rate dialog.
            if (total_offline >= 20) {
                if (total_forces >= 5) {
                    forceUpdate = true;
                }
                showOutdatedDialog();
            }
            else {
                if (AppUtil.hasInternet()) {
                    if (total_launch % 15 == 0) {
                        showRateDialog();
                    }
                    else if (total_launch % 7 == 0) {
                        checkNewVersion();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the PendingIntent that schedulePushAlarm uses, with the same receiver and request
     * code 12345, so AlarmManager matches and cancels it. Extras are not part of that match, so
     * the missing message does not matter. Called from initApp and again from
     * doFirstLaunchActions.
     */
    public void cancelPushAlarm() {
        try {
            Intent intent = new Intent(instance, PushReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a one-shot broadcast to PushReceiver carrying one of eight string resources picked
     * at random. The delay is in seconds, converted to milliseconds and added to elapsed realtime,
     * which counts sleep and wakes the device. The gold delay of 2*3600*24 is 172800 s, or two
     * days, and the beta delay is 30 s. Request code 12345 with FLAG_UPDATE_CURRENT replaces the
     * message of any pending alarm.
     */
    public void schedulePushAlarm() {
        final long goldDelay = 2*3600*24;
        final long betaDelay = 30;

        long aTime = goldVersion? goldDelay : betaDelay;
        try {
            String[] msgs = {
              AppUtil.getStringRS(R.string.alarm_msg1),
              AppUtil.getStringRS(R.string.alarm_msg2),
              AppUtil.getStringRS(R.string.alarm_msg3),
              AppUtil.getStringRS(R.string.alarm_msg4),
              AppUtil.getStringRS(R.string.alarm_msg5),
              AppUtil.getStringRS(R.string.alarm_msg6),
              AppUtil.getStringRS(R.string.alarm_msg7),
              AppUtil.getStringRS(R.string.alarm_msg8)
            };
            Random rd = new Random();
            String msg = msgs[rd.nextInt(msgs.length)];

            Intent intent = new Intent(instance, PushReceiver.class);
            intent.putExtra("alarm_message", msg);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + aTime * 1000 , pendingIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the alarm and shuts down the native side before killing the process, since nothing
     * runs after that. An exception at any step skips the remaining steps and leaves the process
     * alive.
     */
    public void exitApp() {
        try {
            schedulePushAlarm();
            NativeFunc.exit();
            finish();
            Process.killProcess(Process.myPid());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static alert with a title and message on the shared alert layout. The close and save buttons
     * both just dismiss, the save button is relabelled Close, and cancel and share are hidden.
     */
    public static void showAlertDialog(Context context, String title, String msg) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_alert);

        ((TextView)dialog.findViewById(R.id.tv_title)).setText(title);
        ((TextView)dialog.findViewById(R.id.tv_message)).setText(msg);

        Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button updateButton = (Button) dialog.findViewById(R.id.btn_save);
        updateButton.setText("Close");
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setVisibility(View.GONE);

        Button shareButton = (Button) dialog.findViewById(R.id.btn_share);
        shareButton.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Both buttons dismiss, and only the save button also opens this package's store page. It uses
     * instance and blinkAnimation, so it needs initApp to have run.
     */
    public void showRateDialog()
    {
        final Dialog dialog = new Dialog(instance, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_rate);

        ImageView rateImage = (ImageView) dialog.findViewById(R.id.iv_rate_icon);
        rateImage.startAnimation(blinkAnimation);

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button rateButton = (Button) dialog.findViewById(R.id.btn_save);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SysHelper.openMarketStore("market://details?id=com.quanotix.youmakeup");
            }
        });

        dialog.show();
    }

    /**
     * Not cancelable, so back cannot dismiss it. Normally it offers Update and Quit; with
     * forceUpdate set only Quit remains, and the message asks for an Internet connection instead.
     * Update dismisses and reports by toast whether a connection exists, and Quit finishes the
     * Activity.
     */
    public void showOutdatedDialog()
    {
        String msg = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Do you want to check for update now?";
        if (forceUpdate) {
            msg = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Please activate your Internet connection and try again!";
        }

        final Dialog dialog = new Dialog(instance, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.setCancelable(false);

        ((TextView)dialog.findViewById(R.id.tv_title)).setText(" Checking for Update");
        ((TextView)dialog.findViewById(R.id.tv_message)).setText(msg);

        Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
        closeButton.setVisibility(View.GONE);

        if (!forceUpdate == true) {
            Button updateButton = (Button) dialog.findViewById(R.id.btn_save);
            updateButton.setText("Update");
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    boolean has_net = AppUtil.hasInternet();
                    if (!has_net)
                        Toast.makeText(instance, "Not Internet connection", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(instance, "Updated Successfully!", Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            Button updateButton = (Button) dialog.findViewById(R.id.btn_save);
            updateButton.setVisibility(View.GONE);
        }

        Button quitButton = (Button) dialog.findViewById(R.id.btn_cancel);
        quitButton.setText("Quit");
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button shareButton = (Button) dialog.findViewById(R.id.btn_share);
        shareButton.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Shows an update message supplied by the caller. Update opens http and https URLs in the
     * browser and market URLs in the store; anything else falls back to this package's store page.
     * A force value of exactly the string 1 hides Close and turns Cancel into Quit, which finishes
     * the Activity. Any other value offers Later, which only dismisses.
     */
    public void showNewVersionDialog(String msg, final String url, String force) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_alert);

        ((TextView)dialog.findViewById(R.id.tv_title)).setText("New version");
        ((TextView)dialog.findViewById(R.id.tv_message)).setText(msg);

        Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button updateButton = (Button) dialog.findViewById(R.id.btn_save);
        updateButton.setText("Update");
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url.startsWith("http://") || url.startsWith("https://"))
                    SysHelper.openBrowser(url);
                else if (url.startsWith("market://"))
                    SysHelper.openMarketStore(url);
                else
                    SysHelper.openMarketStore("market://details?id=com.quanotix.youmakeup");
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        Button shareButton = (Button) dialog.findViewById(R.id.btn_share);
        shareButton.setVisibility(View.GONE);

        if(force.equals("1")) {
            closeButton.setVisibility(View.GONE);
            cancelButton.setText("Quit");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else {
            cancelButton.setText("Later");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }


    /**
     * Runs the version check on a plain background thread and shows the dialog on the UI thread. A
     * null result or fewer than three entries shows nothing. Entries 0, 1 and 2 are taken as
     * message, URL and force flag, and each must be a String or the cast throws on the UI thread.
     */
    public void checkNewVersion()
    {
        Log.d("AppMain","## doCheckNewVersion... ");

        Thread t = new Thread() {
            public void run() {
                final List info = LibNet.doCheckNewVersion();
                if (info == null || info.size() < 3) {
                    return;
                }

                instance.runOnUiThread(new Runnable() {
                    public void run() {
                        instance.showNewVersionDialog((String) info.get(0), (String) info.get(1), (String) info.get(2));
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Fits the promo image, keeping its aspect ratio, inside the screen less 40 dp across and 100
     * dp down. It first scales to the full available height and, if that is too wide, scales to
     * the width instead. On a 1080 by 1920 screen with 120 and 300 px of padding the box is 960 by
     * 1620. A 600 by 1000 image gives ratio 1.62 and width 972, which is too wide, so ratio 1.6
     * yields 960 by 1600.
     */
    public void showPromoDialog(final Bitmap bitmap, final String appID) {
        Log.d("AppMain","## showXPromoApp ... ");

        try {
            final Dialog dialog = new Dialog(this, R.style.CustomDialog);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup vgroup = (ViewGroup) inflater.inflate(R.layout.fragment_xpromo, null);

            int padX = AppUtil.dp2Px(40);
            int padY = AppUtil.dp2Px(100);

            int width = screenWidth - padX;
            int height = screenHeight - padY;

            float ratio = (float)height / bitmap.getHeight();
            int nWidth = (int)(bitmap.getWidth() * ratio);

            if (nWidth > width) {
                ratio = (float)width / bitmap.getWidth();
                height = (int) (bitmap.getHeight() * ratio);
            }
            else {
                width = nWidth;
            }

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            dialog.addContentView(vgroup, layoutParams);

            // Closing recycles the bitmap before dismissing, and so does tapping the image, which
            // also opens appID in the store.
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_close);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bitmap.recycle();
                    dialog.dismiss();
                }
            });

            ImageView imgView = (ImageView) dialog.findViewById(R.id.iv_ad_icon);
            imgView.setImageBitmap(bitmap);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bitmap.recycle();
                    dialog.dismiss();
                    SysHelper.openMarketStore("market://details?id=" + appID);
                }
            });

            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most one loading dialog: a dialog still showing is dismissed before a new,
     * non-cancelable one replaces it.
     */
    public void showLoadingDialog(String msg) {
        try {
            if(loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new Dialog(instance, R.style.CustomDialog);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the current loading dialog if one was ever created. The reference is kept, so
     * repeated calls only dismiss it again.
     */
    public void hideLoadingDialog() { if(loadingDialog != null) { loadingDialog.dismiss(); } }

}
