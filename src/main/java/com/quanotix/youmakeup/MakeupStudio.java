/*
 * Runs the photo makeup and cosplay editor. A photo comes from the launch intent's data URI, a
 * PhotoFile extra or the system picker. It is decoded and passed to Helpers.nativeInitPhoto, and
 * native landmark detection must succeed before the look row and tools are offered. Each tool
 * button calls enterEditor with a tool and sub tool number; that swaps the main panel for the
 * editing panel and starts an AsyncTask that refills the shared thumbItems list and restores the
 * slider from MakeupView.getToolState. Apply, cancel, done and back close the sub tool or the
 * editor through MakeupView and NativeFunc. Saving renders the result to a PNG under
 * AppMain.appFolder, then shows, shares or finishes. Selection state lives in view tags:
 * mainTabBar holds the chosen tab, toolRow the highlighted sub tool button, titleText the panel to
 * bring back and thumbContainer the chosen thumbnail cell.
 */
package com.quanotix.youmakeup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotix.youmakeup.adsandsplash.ads;
import com.quanotix.youmakeup.cloud.FbMgr;
import com.quanotix.youmakeup.libapi.AdsMgr;
import com.quanotix.youmakeup.libapi.AppShare;
import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.Log;
import com.quanotix.youmakeup.libapi.ResMgr;
import com.quanotix.youmakeup.libapi.SysHelper;
import com.quanotix.youmakeup.libapi.UriToUrl;
import com.yubitu.android.YouFace.NativeFunc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity owns MakeupView, which holds the working photo bitmap. Every panel and control is a
 * field filled by initViews, initEditBars and initMainTabs. Those must run before any click
 * handler or task callback reads the fields; otherwise the casts and calls meet null references,
 * and most are caught and only printed.
 */
public class MakeupStudio extends Activity
{
    /**
     * Points at the newest studio, because each onCreate overwrites it. Listeners, tasks and
     * Helpers.init reach the activity through it.
     */
    public static MakeupStudio instance;

    /**
     * When true, a successful detectFace also draws the raw landmarks, their midpoints and the
     * face box into the working photo. It is static, so a value set anywhere carries into every
     * studio.
     */
    public static boolean hasFaceData;
    /**
     * 1 selects the makeup tool set and asset folders, 2 the cosplay set. onCreate resets it to 1
     * and sets 2 only for the PH_COSPLAY extra. It is static, so the newest studio's value is the
     * one every method reads.
     */
    public static int mode = 1;
    /**
     * Per-mode flags that outlive one studio. While a flag is true, the next look row preselects
     * cell 1 and loads that mode's default look file; initSubMainBar then clears the flag for the
     * current mode. An EXTERNAL launch clears makeupFirstLoad in loadPhoto before the row is
     * built.
     */
    public static boolean makeupFirstLoad = true;
    public static boolean cosplayFirstLoad = true;
    public static boolean toggle = false;
    /**
     * Indexed by tool number, so tools 0 to 49 fit. It records which editors were opened, and
     * enterEditor reads it to decide whether to preselect a default sub tool. onCreate clears all
     * 50 entries, since the static array would otherwise keep the previous studio's marks.
     */
    public static boolean[] toolUsed = new boolean[50];

    /**
     * Chooses what the sign-in listener set in onResume posts after a login succeeds: true shares
     * the app link, false posts the saved photo with postText. The share dialog sets it to true
     * and the post button sets it to false, just before calling FbMgr.signIn.
     */
    private boolean postAfterLogin = true;
    /**
     * Caption for posting the saved photo. It is kept across taps so the post field is refilled
     * with it, and it falls back to the hinttext string when the field is empty.
     */
    private String postText = "";
    public String photoSubtitle = "";
    /**
     * savedName is built on the first save and then reused, so later saves in the same studio
     * write over the same PNG. savedPath is AppMain.appFolder plus that name, and the post, share
     * and result panel actions all read it.
     */
    public String savedPath = null;
    public String savedName = null;

    /**
     * Four x,y pairs of a quadrilateral. onCreate sets them to the full screen corners in the
     * order top-left, top-right, bottom-right, bottom-left.
     */
    private float[] cropCorners = new float[8];
    public int screenWidth = 0;

    /**
     * Set in onCreate to the screen height less AppUtil.dp2Px(90).
     */
    public int sliderY = 0;
    /**
     * Becomes true only in detectFace's onPostExecute after a face was found. detectFace resets it
     * to false before each detection starts.
     */
    public boolean landmarksReady = false;
    /**
     * Filled by NativeFunc.facialDetect. Entries 0 to 135 hold 68 x,y pairs, and 136 to 139 hold a
     * box as left, top, right, bottom; drawLandmarks, cropFace and buildFaceThumb read it in that
     * layout. The array object itself is handed to MakeupView.setFaceLandmarks.
     */
    public float[] landmarkPoints = new float[140];

    private MakeupView makeupView = null;

    /**
     * makeupSubPanel and filterSubPanel are looked up only when initSubMainBar first finishes.
     * currentPanel is the bottom panel on show; each tab handler hides it before showing its own
     * panel, and returns early when that tab is tapped again.
     */
    private ViewGroup makeupSubPanel = null;
    private ViewGroup filterSubPanel = null;
    private ViewGroup currentPanel = null;
    /**
     * Kept so enterEditor and initBarHair can put the standard progress track back after the hair
     * color bar removes it.
     */
    private Drawable progressDrawable = null;
    /**
     * Editor thumbnails for the sub tool on show. Each initBar task recycles and clears them on
     * its background thread before refilling, and exitEditor does the same. initSubMainBar builds
     * its own list, so the look row's bitmaps are never recycled through this one.
     */
    private List<ThumbItem> thumbItems = new ArrayList<ThumbItem>();

    /**
     * Pink tints the selected tab's icon and label; gray tints the others and the thumbnail
     * captions.
     */
    private final int pinkColor = Color.rgb(242, 60, 121);
    private final int grayColor = Color.rgb(92, 92, 92);

    /**
     * Set by any change reported by MakeupView and by the done button, and cleared after a
     * successful save. The open button and the back key ask to save only while it is true.
     */
    private boolean edited = false;
    /**
     * Circular face crop shown in the preview and saved dialogs. It is created once as a 200dp
     * square and redrawn in place by buildFaceThumb.
     */
    private Bitmap faceThumb = null;
    /**
     * Starts true and is set again by view changes and by a saving exitEditor. While true,
     * finishEditing rebuilds faceThumb before it shows a preview dialog; the rebuild clears it.
     */
    private boolean needReload = true;
    /**
     * Sparkle overlays added over locked look cells by buildFilterRow; markShared removes their
     * backgrounds.
     */
    private List<ImageView> sparkleViews = new ArrayList<ImageView>();
    /**
     * Both are replaced in onCreate by absolute paths in the app's files directory. snapPath is
     * the crop input after a requestSnap result, and cropPath is the crop output that requestCrop
     * then loads.
     */
    private String cropPath = "cropPhoto";
    private String snapPath = "snapPhoto";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They are
     * used as switch case labels, so they must stay final with constant initializers, which makes
     * them compile-time constants.
     */
    public final int requestPick = 5001;
    public final int requestCamera = 5002;
    public final int requestCrop = 5003;
    public final int requestSnap = 5004;
    public final int requestFile = 5005;

    /**
     * URI from the last picker result. It is reloaded when a requestFile activity comes back
     * without RESULT_OK.
     */
    private Uri pendingUri = null;

    private ProgressDialog progressDialog = null;
    /**
     * The single busy dialog. showLoading replaces it and dismissLoading closes whichever one was
     * shown last.
     */
    private Dialog loadingDialog = null;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.makeup_studio);

        // Set before Helpers.init and before any task starts, because those tasks and every
        // listener reach the activity through this static field.
        instance = this;

        Helpers.Instance();
        Helpers.init(MakeupStudio.instance);
        
        adsController = new ads(this);
        adsController.forOnCreate();

        // Window brightness is set to 0.6 through AppUtil for the whole editing session.
        AppUtil.changeAppBrightness(instance, 0.6f);
        try
        {
            // The quadrilateral starts as the whole screen. On a 1080 by 1920 screen, for example,
            // the corners are (0,0), (1080,0), (1080,1920) and (0,1920).
            cropCorners[0] = 0;
            cropCorners[1] = 0;
            cropCorners[2] = AppMain.screenWidth;
            cropCorners[3] = 0;
            cropCorners[4] = AppMain.screenWidth;
            cropCorners[5] = AppMain.screenHeight;
            cropCorners[6] = 0;
            cropCorners[7] = AppMain.screenHeight;

            screenWidth = AppMain.screenWidth;
            sliderY = AppMain.screenHeight - AppUtil.dp2Px(90);
            // The bare names set at declaration are swapped here for paths in the app's files
            // directory, which are then passed to the crop intent and to loadPhoto.
            snapPath = getFilesDir().getAbsolutePath() + "/snapPhoto";
            cropPath = getFilesDir().getAbsolutePath() + "/cropPhoto";

            // Cleared here rather than at declaration, since the static array outlives the
            // previous studio.
            for (int i = 0; i < toolUsed.length; ++i)
                toolUsed[i] = false;

            // Get input parameter
            Intent intent = getIntent();
            // getExtras returns null when the launch intent carries no extras; that reads as none set.
            Bundle extras = intent.getExtras();
            if (extras == null) extras = new Bundle();
            // Both extras are optional. A missing key gives null from the Bundle, and the cast
            // keeps it null, so each later branch checks before use.
            String coMode = (String)extras.get("CoMode");
            String photoFile = (String)extras.get("PhotoFile");

            // Reset on every launch, because the static mode may still hold the previous studio's
            // value.
            mode = 1;
            if (coMode != null && coMode.equals("PH_COSPLAY"))
                mode = 2;
            // A data URI takes precedence over PhotoFile. coMode is passed on only when it is
            // EXTERNAL, which loadPhoto uses to skip the first-load default look; any other value
            // becomes null. With neither URI nor file, the picker opens and its result arrives in
            // onActivityResult.
            Uri fileURI = intent.getData();
            if (fileURI != null)
            {
                if (coMode==null || !coMode.equals("EXTERNAL"))
                    coMode = null;
                loadPhoto(coMode, fileURI);
            }
            else if (photoFile != null)
                loadPhoto(photoFile, null);
            else
                pickImage(requestPick);

            // initViews runs after the load has started, which still works: loadPhoto's
            // onPostExecute is the first code that needs makeupView, and it is posted to the main
            // thread, so it runs only after onCreate returns.
            initViews();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Finds the top panels, builds MakeupView and wires every button. The static mode must be set
     * first, because it picks the logo, the label and which tool set gets listeners.
     */
    public void initViews()
    {
        canvasContainer = (ViewGroup) findViewById(R.id.canvas_container);
        editorPanel = (ViewGroup) findViewById(R.id.editor_panel);
        resultPanel = (ViewGroup) findViewById(R.id.result_panel);
        editingPanel = (ViewGroup) findViewById(R.id.editing_panel);
        bottomBar = (ViewGroup) findViewById(R.id.bottom_bar);
        topPanel = (ViewGroup) findViewById(R.id.top_panel);
        mainTabBar = (ViewGroup) findViewById(R.id.main_tab_bar);
        eyeMakeupPanel = (ViewGroup) findViewById(R.id.eye_makeup_panel);
        jewelPanel = (ViewGroup) findViewById(R.id.jewel_panel);
        cosplayPanel = (ViewGroup) findViewById(R.id.cosplay_panel);
        filterPanel = (ViewGroup) findViewById(R.id.filter_panel);

        ImageView logo = (ImageView) findViewById(R.id.top_logo);
        TextView labelText = (TextView) findViewById(R.id.top_label);
        if (mode == 2)
        {
            logo.setImageResource(R.drawable.cosplay);
            labelText.setText("YouFace Cosplay");
        }
        else
        {
            logo.setImageResource(R.drawable.makeup);
            labelText.setText("YouFace Makeup");
        }

        // MakeupView is created in code and added to canvasContainer below, filling it and aligned
        // to the top.
        makeupView = new MakeupView(MakeupStudio.instance);
        // Three brush state icons in index order off, clear and on, as handed to setAnimBitmaps.
        Bitmap brushIcons[] = new Bitmap[3];
        brushIcons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.brush_off);
        brushIcons[1] = BitmapFactory.decodeResource(getResources(), R.drawable.brush_clear);
        brushIcons[2] = BitmapFactory.decodeResource(getResources(), R.drawable.brush_on);
        makeupView.setAnimBitmaps(brushIcons);
        Bitmap moveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.move_48);
        makeupView.setMoveIcon(moveIcon);
        makeupView.setEtMode(0);
        makeupView.setListener(new ZoomImageView.OnMatrixChangeListener()
        {
            @Override
            public void onBegin()
            {
            }

            @Override
            public void onMove()
            {
            }

            // Fires when MakeupView reports a change. It marks the photo edited, forces the next
            // preview to rebuild faceThumb, and brings back the preview button that choosing a
            // look hides.
            @Override
            public void onChanged()
            {
                makeupView.startAnim(20);

                edited = true;
                needReload = true;
                previewButton.setVisibility(View.VISIBLE);
                canvasContainer.invalidate();
            }
        });
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        canvasContainer.addView(makeupView, rParams);

        // Top buttons
        ViewGroup openButton = (ViewGroup) findViewById(R.id.button_open);
        // Leaves the studio, asking first while edits are unsaved. The dialog's Yes saves through
        // saveAndShare(2), which finishes after the save.
        openButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                if (edited)
                    confirmSaveDialog();
                else
                    finish();
            }
        });
        // Saves and then opens the share chooser for the PNG (mode 1 of saveAndShare).
        ImageButton fbButton = (ImageButton) findViewById(R.id.button_facebook);
        fbButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                saveAndShare(1);
            }
        });
        // Saves and shows the saved dialog (mode 0). The interstitial call that follows runs at
        // once, while the save task is still running in the background.
        ImageButton saveIconButton = (ImageButton) findViewById(R.id.button_save);
        saveIconButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                saveAndShare(0);
                
                adsController.displayInterstitial();
            }
        });

        // Makeup panel
        hintText = (TextView) findViewById(R.id.hint_text);
        // valueText shows the slider or seek bar number while dragging, and is hidden when the
        // drag ends.
        valueText = (TextView) findViewById(R.id.value_text);
        final Button holdButton = (Button) findViewById(R.id.button_hold);
        // While the button is held, edit drawing is skipped, the hint shows and the photo is
        // refetched with skip mode 0. On release both are undone and the photo is refetched with
        // skip mode 1. Returning true keeps this view receiving the UP event that ends the hold.
        holdButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    hintText.setVisibility(View.VISIBLE);
                    holdButton.setBackgroundResource(R.drawable.tune_on);
                    makeupView.setSkipDraw(true);
                    refreshPreview(0);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hintText.setVisibility(View.GONE);
                    holdButton.setBackgroundResource(R.drawable.tune_off);
                    makeupView.setSkipDraw(false);
                    refreshPreview(1);
                }
                return true;
            }
        });
        // Opens the makeup previews in mode 1 and the cosplay previews otherwise. finishEditing
        // rebuilds the face thumbnail first only when needReload is set.
        previewButton = (Button) findViewById(R.id.button_preview);
        previewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean makeup = (mode == 1);
                finishEditing(makeup);
            }
        });


        //Click Main Tab
        initMainTabs();

        //Click Tools
        initBeautyTools();
        // The shared tools are wired in both modes. Their click handlers use titleText,
        // subtitleText and toolRow, which initEditBars assigns below, before any tap can arrive.
        initStickerTools();
        initTopButtons();
        initEditBars();

        // Only the current mode's tool buttons get listeners. The other mode's buttons stay
        // without listeners.
        if (mode == 1)
        {
            initMakeupTools();
            initBrowTools();
            initEyeTools();
            initLipTools();
        }
        else
        {
            initCosplayTools();
            initCosplayEffectTools();
        }
        initHairTools();
        initJewelTools();
        initFilterTools();
        initEffectTools();
    }


    /**
     * Highlights one tab and unhighlights the one before it. Each tab's tag holds its icon and the
     * icon's tag holds its label, as initMainTabs sets them up; mainTabBar's tag remembers the
     * selected tab. Calling it before those tags exist throws, and the catch only prints the
     * error.
     */
    public void selectTab(ViewGroup view)
    {
        try
        {
            ViewGroup oldView = (ViewGroup) mainTabBar.getTag();
            if (oldView != null)
            {
                oldView.setBackgroundResource(R.drawable.tab_normal);
                ImageView menuIcon = (ImageView) oldView.getTag();
                // LightingColorFilter multiplies each color channel by the given color and adds 1,
                // so the icon takes the gray or pink tint.
                menuIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
                TextView menuText = (TextView) menuIcon.getTag();
                menuText.setTextColor(grayColor);
            }
            ImageView menuIcon = (ImageView) view.getTag();
            menuIcon.setColorFilter(new LightingColorFilter(pinkColor, 1));
            TextView menuText = (TextView) menuIcon.getTag();
            menuText.setTextColor(pinkColor);
            view.setBackgroundResource(R.drawable.bar_background);
            mainTabBar.setTag(view);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Wires the four bottom tabs. Each click hides and flies out the current panel, selects its
     * own tab, then shows and flies in its panel before asking for an interstitial. A tap on the
     * tab that is already open returns before any of that. Tab two opens the eye makeup panel in
     * mode 1 and the cosplay panel in mode 2.
     */
    public void initMainTabs()
    {
        mainTab = (ViewGroup) findViewById(R.id.main_tab);
        mainTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();
                if (currentPanel != null)
                {
                    if (currentPanel == makeupSubPanel)
                        return;
                    currentPanel.setVisibility(View.GONE);
                    AnimLib.flyOut(currentPanel, 500, AnimLib.Direction.BOTTOM);
                }

                // The look row is built on first use by initSubMainBar, which also selects this
                // tab and sets currentPanel. Later taps only show the built panel again.
                if (makeupSubPanel == null)
                    initSubMainBar(0);
                else
                {
                    selectTab(mainTab);
                    currentPanel = makeupSubPanel;
                    makeupSubPanel.setVisibility(View.VISIBLE);
                    AnimLib.flyIn(currentPanel, 500, AnimLib.Direction.BOTTOM);
                }
                adsController.displayInterstitial();
            }

        });
        // Builds the tag chain selectTab needs: the tab's tag is the icon and the icon's tag is
        // the label. Each icon starts gray.
        ImageView menuIcon = (ImageView) findViewById(R.id.main_tab_icon);
        menuIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
        mainTab.setTag(menuIcon);
        menuIcon.setTag((TextView) findViewById(R.id.main_hint));

        final ViewGroup tabtwo = (ViewGroup) findViewById(R.id.tab2);
        tabtwo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();
                if (mode == 1)
                {
                    if (currentPanel != null)
                    {
                        if (currentPanel == eyeMakeupPanel)
                            return;
                        currentPanel.setVisibility(View.GONE);
                        AnimLib.flyOut(currentPanel, 500, AnimLib.Direction.BOTTOM);
                    }

                    currentPanel = eyeMakeupPanel;
                }
                else
                {
                    if (currentPanel != null)
                    {
                        if (currentPanel == cosplayPanel)
                            return;
                        currentPanel.setVisibility(View.GONE);
                    }
                    currentPanel = cosplayPanel;
                }
                selectTab(tabtwo);

                currentPanel.setVisibility(View.VISIBLE);
                AnimLib.flyIn(currentPanel, 500, AnimLib.Direction.BOTTOM);
                adsController.displayInterstitial();
            }

        });
        menuIcon =  (ImageView) findViewById(R.id.tab2_icon);
        menuIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
        tabtwo.setTag(menuIcon);
        TextView menuText = (TextView) findViewById(R.id.tab2_hint);
        menuIcon.setTag(menuText);
        // Tab two's icon and label depend on the mode, matching the panel its click handler opens.
        if (mode == 2)
        {
            menuIcon.setImageDrawable(getResources().getDrawable(R.drawable.menu_cosplay));
            menuText.setText(AppUtil.getStringRS(R.string.cosplay));
        }
        else
        {
            menuIcon.setImageDrawable(getResources().getDrawable(R.drawable.menu_eyemakeup));
            menuText.setText(AppUtil.getStringRS(R.string.eye_makeup));
        }

        final ViewGroup tabthree = (ViewGroup) findViewById(R.id.tab3);
        tabthree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();
                if (currentPanel != null)
                {
                    if (currentPanel == jewelPanel)
                        return;
                    currentPanel.setVisibility(View.GONE);
                    AnimLib.flyOut(currentPanel, 500, AnimLib.Direction.BOTTOM);
                }
                selectTab(tabthree);
                currentPanel = jewelPanel;
                currentPanel.setVisibility(View.VISIBLE);
                AnimLib.flyIn(currentPanel, 500, AnimLib.Direction.BOTTOM);
                adsController.displayInterstitial();
            }

        });
        menuIcon =  (ImageView) findViewById(R.id.tab3_icon);
        menuIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
        tabthree.setTag(menuIcon);
        menuText = (TextView) findViewById(R.id.tab3_hint);
        menuIcon.setTag(menuText);

        final ViewGroup tabfour = (ViewGroup) findViewById(R.id.tab4);
        tabfour.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();
                if (currentPanel != null)
                {
                    if (currentPanel == filterPanel)
                        return;
                    currentPanel.setVisibility(View.GONE);
                    AnimLib.flyOut(currentPanel, 500, AnimLib.Direction.BOTTOM);
                }
                selectTab(tabfour);
                currentPanel = filterPanel;
                currentPanel.setVisibility(View.VISIBLE);
                AnimLib.flyIn(currentPanel, 500, AnimLib.Direction.BOTTOM);
                adsController.displayInterstitial();
            }
        });
        menuIcon =  (ImageView) findViewById(R.id.tab4_icon);
        menuIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
        tabfour.setTag(menuIcon);
        menuText = (TextView) findViewById(R.id.tab4_hint);
        menuIcon.setTag(menuText);
    }

    /**
     * Each button opens a tool through enterEditor. Tool 1 is the eyebrow panel, 2 the eye panel,
     * 3 with sub tool 1 the lipstick bar, 3 with sub tool 3 the blusher bar, 4 the hair panel and
     * 5 the jewelry row. Go by these numbers rather than the view ids: enterEditor's switch
     * decides what each opens, and -1 means no sub tool is chosen yet.
     */
    public void initMakeupTools()
    {
        // Makeup  panel
        ViewGroup toolButton = (ViewGroup) findViewById(R.id.makeup_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(1, -1);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.eyeliner_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(2, -1);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.lips_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(3, 1);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.eyebrow_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(3, 3);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.eyes_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(4, -1);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.hair_color_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(5, -1);
            }
        });
    }


    /**
     * The four buttons open tool 5 with sub tools 2 to 5, which enterEditor passes straight to
     * initBarJewel: the hairband, necklet, glasses and magazine cover folders. Title and subtitle
     * are set before enterEditor, because for tool 5 with a sub tool it leaves both texts alone.
     */
    public void initStickerTools()
    {
        final int[] stickerId = {R.id.headwear_button, R.id.necklet_button, R.id.eyewear_button, R.id.cover_button};
        final int[] stickerTool = {2, 3, 4, 5};
        final String[] titleStrs =
                {"Hairband", "Neckle", "Eye-Glass", "Magazine Covers"};
        final String[] subtitleStrs =
                {"Hairband Decoration", "Neckle Decoration", "Glass Decoration", "Magazine Decoration"};
        for (int i = 0; i < stickerId.length; ++i)
        {
            // A final copy of the loop index for the listener to capture. The three arrays line up
            // by position.
            final int idx = i;
            ViewGroup toolButton = (ViewGroup) findViewById(stickerId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();
                    titleText.setText(titleStrs[idx]);
                    subtitleText.setText(subtitleStrs[idx]);
                    enterEditor(5, stickerTool[idx]);
                }
            });
        }
    }

    /**
     * The first four buttons open tool 10 with sub tools 1 to 4, which selectCosplayTool turns
     * into initBarCosplay loads. The last two reuse the hair editor (tool 4) and the jewelry row
     * (tool 5).
     */
    public void initCosplayTools()
    {
        // Cosplay  panel
        ViewGroup toolButton = (ViewGroup) findViewById(R.id.costume_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(10, 1);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.facepaint_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(10, 2);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.draw_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(10, 3);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.mask_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(10, 4);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.hair_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(4, -1);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.hair_color_button2);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(5, -1);
            }
        });
    }

    /**
     * The loop's buttons open tool 15 with sub tools 1, 2, 4, 5 or 6, which initBarBeauty handles.
     * The two buttons after the loop open tool 16 with sub tools 2 and 3, which enterEditor sends
     * to initBarFilter.
     */
    public void initBeautyTools()
    {
        // Beauty  panel
        final int[] beautyId = {R.id.smooth_button, R.id.clear_button, R.id.tool_shape, R.id.shrink_button, R.id.blemish_button};
        final int[] beautyTool = {1, 2, 4, 5, 6};
        final String[] titleStrs =
                {"Beauty Smooth", "Beauty Whitening", "Face shape", "Beauty Slimming", "Blemish Removal"};
        final String[] subtitleStrs =
                {"Slide value to smooth", "Slide value to whiten", "Face shape", "Touch & drag to slim", "Drag & drop to remove blemish"};
        for (int i = 0; i < beautyId.length; ++i)
        {
            final int idx = i;
            ViewGroup toolButton = (ViewGroup) findViewById(beautyId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();
                    titleText.setText(titleStrs[idx]);
                    subtitleText.setText(subtitleStrs[idx]);
                    enterEditor(15, beautyTool[idx]);
                }
            });
        }
        ViewGroup toolButton = (ViewGroup) findViewById(R.id.eyesize_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(16, 2);
            }
        });
        toolButton = (ViewGroup) findViewById(R.id.adjust_button);
        toolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                enterEditor(16, 3);
            }
        });
    }

    /**
     * Eye buttons stay inside the open eye editor and only reload the bar through initBarEyes. The
     * sub tool numbers do not follow button order: the second button maps to sub tool 3, the
     * eyelid folder, and the third to 2, the lash folder. Unlike the rows below, these buttons set
     * no toolRow highlight.
     */
    public void initEyeTools()
    {
        final int[] eyeId = {R.id.eyeliner2_btn, R.id.eyelid_btn, R.id.lashes_btn, R.id.shadow_btn, R.id.eyeball_btn, R.id.eyelarge_btn};
        final int[] eyeTool = {1, 3, 2, 4, 5, 6};
        final String[] subStrs =
                {"Eyeliner Makeup", "Double Eyelid", "Eyelash Makeup", "Eyes Shadow", "Eyeball Makeup", "Eye Enlarge"};
        for (int i = 0; i < eyeId.length; ++i)
        {
            final int idx = i;
            ViewGroup toolButton = (ViewGroup) findViewById(eyeId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();
                    subtitleText.setText(subStrs[idx]);
                    initBarEyes(2, eyeTool[idx]);
                }
            });
        }
    }

    /**
     * The same pattern serves every sub tool row below. The button highlighted before is read from
     * toolRow's tag and reset, the tapped one is stored and highlighted, and then the matching
     * initBar task loads thumbnails. enterEditor and the apply and cancel buttons reset the same
     * tag's button.
     */
    public void initBrowTools()
    {
        final int[] browId = {R.id.eyebrow_btn, R.id.eyebrow_color_btn, R.id.brow_clean_btn};
        final int[] browTool = {1, 2, 3};
        final String[] subStrs =
                {"Eyebrow", "Eyebrow Color", "Cleaning"};
        for (int i = 0; i < browId.length; ++i)
        {
            final int idx = i;
            final ViewGroup toolButton = (ViewGroup) findViewById(browId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);
                    toolRow.setTag(toolButton);
                    toolButton.setBackgroundResource(R.drawable.sub_background);
                    titleText.setText(subStrs[idx]);
                    initBarBrow(1, browTool[idx]);
                }
            });
        }
    }

    /**
     * Sub tool 1 builds lip color swatches and 2 builds no thumbnails. In both, initBarLips leaves
     * the slider and restores its value.
     */
    public void initLipTools()
    {
        final int[] lipId = {R.id.lip_color_btn, R.id.teeth_white_btn};
        final int[] lipTool = {1, 2};
        String[] subStrs =
                {"Lipstick", "Teeth Whiten"};
        for (int i = 0; i < lipId.length; ++i)
        {
            final int idx = i;
            final ViewGroup toolButton = (ViewGroup) findViewById(lipId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);
                    toolRow.setTag(toolButton);
                    toolButton.setBackgroundResource(R.drawable.sub_background);
                    titleText.setText(subStrs[idx]);
                    initBarLips(3, lipTool[idx]);
                }
            });
        }
    }

    /**
     * The 5 passed as tool is the row layout key for buildThumbRow. Sub tools 1 to 3 pick the
     * earring, hairband and necklet folders in initBarJewel.
     */
    public void initJewelTools()
    {
        final int[] accessoryId = {R.id.ear_btn, R.id.hairband_btn, R.id.neck_btn};
        final int[] accessoryTool = {1, 2, 3};
        final String[] subStrs =
                {"Earrings", "Hair-bands", "Necklets"};
        for (int i = 0; i < accessoryId.length; ++i)
        {
            final int idx = i;
            final ViewGroup toolButton = (ViewGroup) findViewById(accessoryId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);
                    toolRow.setTag(toolButton);
                    toolButton.setBackgroundResource(R.drawable.sub_background);
                    subtitleText.setText(subStrs[idx]);
                    initBarJewel(5, accessoryTool[idx]);
                }
            });
        }
    }

    /**
     * Tool 4 is passed so that buildThumbRow draws hair color swatches with the color_view icon
     * rather than the eyeliner one.
     */
    public void initHairTools()
    {
        final int[] hairId = {R.id.hairstyle_btn, R.id.hair_color_btn};
        final int[] hairTool = {1, 2};
        final String[] subStrs =
                {"Hair style", "Hair color"};
        for (int i = 0; i < hairId.length; ++i)
        {
            final int idx = i;
            final ViewGroup toolButton = (ViewGroup) findViewById(hairId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);
                    toolRow.setTag(toolButton);
                    toolButton.setBackgroundResource(R.drawable.sub_background);
                    titleText.setText(subStrs[idx]);
                    initBarHair(4, hairTool[idx]);
                }
            });
        }
    }

    /**
     * Sub tools 1 to 4 pick the cosplay_eyes, cosplay_lips, cosplay_draw and cosplay_hallo folders
     * in initBarCosplay.
     */
    public void initCosplayEffectTools()
    {
        final int[] effectId = {R.id.mask_btn, R.id.lip_btn, R.id.stick_btn, R.id.faceart_btn};
        final int[] effectTool = {1, 2, 3, 4};
        final String[] subStrs =
                {"Eyes mask", "Lipstick", "Tattoo", "Faceart"};
        for (int i = 0; i < effectId.length; ++i)
        {
            final int idx = i;
            final ViewGroup toolButton = (ViewGroup) findViewById(effectId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);
                    toolRow.setTag(toolButton);
                    toolButton.setBackgroundResource(R.drawable.sub_background);
                    subtitleText.setText(subStrs[idx]);
                    initBarCosplay(10, effectTool[idx]);
                }
            });
        }
    }

    /**
     * Effect buttons load no thumbnails. They only show the bar and restore the slider from the
     * tool's saved state, whose x is the intensity.
     */
    public void initEffectTools()
    {
        final int[] effectId = {R.id.posterize_btn, R.id.oil_paint_btn, R.id.displace_btn};
        final int[] effectTool = {1, 2, 3};
        final String[] subStrs =
                {"Posterize Effect", "Oil-Painting Effect", "Displace Effect"};
        for (int i = 0; i < effectId.length; ++i)
        {
            final int idx = i;
            final ViewGroup toolButton = (ViewGroup) findViewById(effectId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);
                    toolRow.setTag(toolButton);
                    toolButton.setBackgroundResource(R.drawable.sub_background);
                    subtitleText.setText(subStrs[idx]);

                    Point actData = makeupView.getToolState(effectTool[idx]);
                    toolRow.setVisibility(View.VISIBLE);
                    sliderBar.setVisibility(View.VISIBLE);
                    intensitySlider.setNewProgress(actData.x);
                }
            });
        }
    }

    /**
     * Tool 16 is passed so that buildThumbRow uses the labeled layout with captions; sub tools 1
     * to 3 pick the folders in initBarFilter.
     */
    public void initFilterTools()
    {
        final int[] filterId = {R.id.texel_filter_btn, R.id.beauty_filter_btn, R.id.curve_filter_btn};
        final int[] filterTool = {1, 2, 3};
        final String[] subStrs =
                {"Skin Retouch", "Skin Filter", "Curve Filter"};
        for (int i = 0; i < filterId.length; ++i)
        {
            final int idx = i;
            final ViewGroup toolButton = (ViewGroup) findViewById(filterId[i]);
            toolButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showClickAd();

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);
                    toolRow.setTag(toolButton);
                    toolButton.setBackgroundResource(R.drawable.sub_background);
                    subtitleText.setText(subStrs[idx]);
                    initBarFilter(16, filterTool[idx]);
                }
            });
        }
    }

    /**
     * Wires the result panel and its sharing buttons. All of them read savedPath, so they act on
     * the PNG written by the last save.
     */
    public void initTopButtons()
    {
        ImageButton okButton = (ImageButton) findViewById(R.id.result_ok_btn);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                resultPanel.setVisibility(View.GONE);
            }
        });

        ImageButton closeBtn = (ImageButton) findViewById(R.id.result_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                finish();
            }
        });

        ImageButton okIcon = (ImageButton) findViewById(R.id.ok_icon);
        okIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                resultPanel.setVisibility(View.GONE);
            }
        });

        // Refilled with postText, so the caption typed before a sign-in round trip is still there.
        final EditText postField = (EditText) findViewById(R.id.post_edit1);
        postField.setText(postText);

        Button postButton = (Button) findViewById(R.id.post_btn);
        postButton.setVisibility(View.VISIBLE);
        postButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Posting needs a connection; without one it stops after a toast.
                if (AppUtil.hasInternet() == false)
                {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                try
                {
                    postText = postField.getText().toString();
                    // An empty field falls back to the hinttext string as the caption.
                    if (postText.length() <= 0)
                        postText = AppUtil.getStringRS(R.string.hinttext);

                    // When not signed in, the post is only deferred. postAfterLogin false tells
                    // the listener set in onResume to post the photo with postText once login
                    // succeeds.
                    if (FbMgr.isSignedIn())
    				{
                        FbMgr.postPhotoToWall(savedPath, postText);
                    }
                    else
					{
                        postAfterLogin = false;
                        FbMgr.signIn();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        Button skipButton = (Button) findViewById(R.id.skip_btn);
        skipButton.setVisibility(View.GONE);

        Button instagramButton = (Button) findViewById(R.id.instagram_btn);
        instagramButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SysHelper.shareToInstagram(instance, savedPath);
            }
        });
        Button moreshareButton = (Button) findViewById(R.id.moreshare_btn);
        moreshareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SysHelper.sharePhotoChooser(instance, savedPath);
            }
        });


    }

    /**
     * Finds the editor rows and builds the two value controls. intensitySlider runs 0 to 100; it
     * previews on MakeupView channel 1 while dragged and applies when released. seekBar does the
     * same on channel 0 but ignores changes made from code.
     */
    public void initEditBars()
    {
        mainTabRow = (ViewGroup) findViewById(R.id.main_tab_row);
        titleText = (TextView) findViewById(R.id.title_text);

        toolRow = (ViewGroup) findViewById(R.id.tool_row);
        subtitleText = (TextView) findViewById(R.id.sub_title_text);

        // Official tools panels
        browPanel = (ViewGroup) findViewById(R.id.brow_panel);
        eyesPanel = (ViewGroup) findViewById(R.id.eyes_panel);
        lipsPanel = (ViewGroup) findViewById(R.id.lips_panel);
        hairPanel = (ViewGroup) findViewById(R.id.hair_panel);
        jewelRow = (ViewGroup) findViewById(R.id.jewel_row);
        cosplayToolRow = (ViewGroup) findViewById(R.id.cosplay_tool_row);
        filterRow = (ViewGroup) findViewById(R.id.filter_row);
        lipsRow = (ViewGroup) findViewById(R.id.lips_row);
        effectRow = (ViewGroup) findViewById(R.id.effect_row);

        // thumbContainer receives the cells built by buildThumbRow, and its tag holds the selected
        // cell. thumbScroll is the row shown or hidden around it.
        thumbScroll = (ViewGroup) findViewById(R.id.thumb_scroll);
        thumbContainer = (ViewGroup) findViewById(R.id.thumb_container);

        // MakeupView gets this hint image to show or hide on its own.
        ImageView hintView = (ImageView) findViewById(R.id.main_hint2);
        makeupView.setHintView(hintView);

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Property bars
        progressDrawable = getResources().getDrawable(R.drawable.progress_horizontal);
        // The slider is created in code and placed into sliderBar with the fill-parent params
        // built above.
        intensitySlider = new ProgressSlider(instance);
        intensitySlider.setProgressDrawable(progressDrawable);
        intensitySlider.setThumb(getResources().getDrawable(R.drawable.thumb));
        intensitySlider.setMax(100);
        intensitySlider.setListener(new ProgressSlider.ProgressSliderListener()
        {
            @Override
            public void onProgressEnd(int value)
            {
                valueText.setVisibility(View.GONE);
                makeupView.applyValue(1, value);
            }

            @Override
            public void onProgressChange(int value)
            {
                valueText.setText("" + value);
                valueText.setVisibility(View.VISIBLE);
                makeupView.previewValue(1, value);
            }
        });
        sliderBar = (ViewGroup) findViewById(R.id.slider_bar);
        sliderBar.addView(intensitySlider, rParams);

        // The button's tag holds the fine tune state. A null or OFF tag turns fine tune on; any
        // other tag turns it off. The init bars and enterEditor write the tag directly to keep it
        // in step with MakeupView.setFineTune.
        fineTuneButton = (Button) findViewById(R.id.fine_tune_btn);
        fineTuneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String tag = (String) fineTuneButton.getTag();
                if (tag != null && tag.equals("OFF") == false)
                {
                    fineTuneButton.setBackgroundResource(R.drawable.tune_off);
                    fineTuneButton.setTag("OFF");
                    makeupView.setFineTune(false);
                }
                else
                {
                    fineTuneButton.setBackgroundResource(R.drawable.tune_on);
                    fineTuneButton.setTag("ON");
                    makeupView.setFineTune(true);
                }
            }
        });

        // Toolbar functions
        toolRow.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch on the toolbar keeps it from falling through to the
                // activity's onTouchEvent, which would pass it to MakeupView as a canvas gesture.
                return true;
            }
        });

        // Same hold pattern as the top hold button, but it refetches with skip mode 1 on press and
        // 2 on release.
        ImageButton holdButton = (ImageButton) findViewById(R.id.hold_button);
        holdButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    makeupView.setSkipDraw(true);
                    refreshPreview(1);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    makeupView.setSkipDraw(false);
                    refreshPreview(2);
                }
                return true;
            }
        });

        seekBar = (SeekBar) findViewById(R.id.item_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int value = seekBar.getProgress();
                valueText.setVisibility(View.GONE);
                makeupView.applyValue(0, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
            {
                // Progress set from code, such as a tool state being restored, arrives with
                // fromUser false and must not trigger a preview.
                if (fromUser == false)
                    return;
                valueText.setText("" + value);
                valueText.setVisibility(View.VISIBLE);
                makeupView.previewValue(0, value);
            }
        });
        // Closes the sub tool and keeps its change. It hides the bar controls, brings back the
        // panel stored in titleText's tag and clears the button highlight. When no panel was
        // stored, the tag is null; the catch then ends the handler before closeSubTool runs.
        applyButton = (ImageButton) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    showClickAd();

                    toolRow.setVisibility(View.GONE);
                    thumbScroll.setVisibility(View.GONE);
                    sliderBar.setVisibility(View.GONE);
                    fineTuneButton.setVisibility(View.GONE);
                    ViewGroup oldPanel = (ViewGroup) titleText.getTag();
                    oldPanel.setVisibility(View.VISIBLE);
                    AnimLib.flyIn(oldPanel, 600, AnimLib.Direction.BOTTOM);

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);

                    makeupView.closeSubTool(true);

                    Toast.makeText(instance, "Applied", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Same steps as apply, except that closeSubTool(false) throws the change away and no toast
        // is shown.
        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    showClickAd();

                    toolRow.setVisibility(View.GONE);
                    thumbScroll.setVisibility(View.GONE);
                    sliderBar.setVisibility(View.GONE);
                    fineTuneButton.setVisibility(View.GONE);
                    ViewGroup oldPanel = (ViewGroup) titleText.getTag();
                    oldPanel.setVisibility(View.VISIBLE);
                    AnimLib.flyIn(oldPanel, 600, AnimLib.Direction.BOTTOM);

                    ViewGroup oldButton = (ViewGroup) toolRow.getTag();
                    if (oldButton != null)
                        oldButton.setBackgroundResource(R.drawable.tab_normal);

                    makeupView.closeSubTool(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Leaves the editor and keeps its work. edited is set so a later exit asks to save, and
        // exitEditor(true) also sets needReload.
        ImageButton doneButton = (ImageButton) findViewById(R.id.button_done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                edited = true;
                exitEditor(true);
                Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
                
                adsController.displayInterstitial();
            }
        });
        ImageButton cancelButton2 = (ImageButton) findViewById(R.id.button_cancel);
        cancelButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClickAd();

                exitEditor(false);
            }
        });
    }


    /**
     * Opens the system picker with pickMode as the request code, and the result arrives in
     * onActivityResult. From API 19 it uses the document picker limited to openable images; before
     * that it uses a gallery pick on external images. A failure is only printed, which leaves the
     * studio without a photo.
     */
    public void pickImage(int pickMode)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // For Android 4.4
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, pickMode);
            }
            else
            {
                Intent gallIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallIntent, pickMode);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Posts the refresh to the UI thread, where it runs at once if already there, so both
     * listeners and tasks can call it. Helpers.nativeGetPhoto refills makeupView.photo with the
     * given skip mode, and the view then redraws.
     */
    public void refreshPreview(final int skipMode)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Helpers.nativeGetPhoto(makeupView.photo, skipMode);
                makeupView.invalidate();
            }
        });
    }

    /**
     * Debug overlay drawn straight into makeupView.photo, so the marks become part of the working
     * photo. It needs at least 140 floats laid out as in landmarkPoints; a shorter array throws,
     * and the catch stops the drawing part way.
     */
    public void drawLandmarks(float[] result)
    {
        try
        {
            Canvas canvas = new Canvas(makeupView.photo);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.5f);
            paint.setStyle(Paint.Style.STROKE);

            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setDither(true);
            paint2.setColor(0xFF0000FF);
            paint2.setStyle(Paint.Style.STROKE);
            int i, idx = 0;
            // Point i sits at result[2i] and result[2i+1]; point 5, for example, reads entries 10
            // and 11. Each point gets a green ring, a white dot and its index drawn in blue just
            // up and to the right.
            for (i = idx; i < 68; ++i)
            {
                float x = result[i * 2 + 0];
                float y = result[i * 2 + 1];
                canvas.drawCircle(x, y, 3, paint);
                paint2.setColor(0xFFFFFFFF);
                canvas.drawPoint(x, y, paint2);
                paint2.setColor(0xFF0000FF);
                canvas.drawText("" + i, x + 4, y - 3, paint2);
            }
            paint2.setColor(0xFF888888);
            // Gray lines join points 36 and 39 (entries 72 to 79) and points 42 and 45 (entries 84
            // to 91). Their midpoints are marked next. For example, x 100 and 140 give a midpoint
            // x of 120.
            canvas.drawLine(result[72], result[73], result[78], result[79], paint2);
            canvas.drawLine(result[84], result[85], result[90], result[91], paint2);
            float ux = (result[72] + result[78]) / 2;
            float uy = (result[73] + result[79]) / 2;
            paint2.setColor(0xFFFFFFFF);
            canvas.drawCircle(ux, uy, 3, paint);
            canvas.drawPoint(ux, uy, paint2);
            float vx = (result[84] + result[90]) / 2;
            float vy = (result[85] + result[91]) / 2;
            paint2.setColor(0xFFFFFFFF);
            canvas.drawCircle(vx, vy, 3, paint);
            canvas.drawPoint(vx, vy, paint2);
            // Midpoints of the point pairs 37 and 38, 40 and 41, 43 and 44, and 46 and 47, stored
            // as four x,y pairs.
            float[] uv = {
                    (result[74] + result[76]) / 2,
                    (result[75] + result[77]) / 2,
                    (result[80] + result[82]) / 2,
                    (result[81] + result[83]) / 2,
                    (result[86] + result[88]) / 2,
                    (result[87] + result[89]) / 2,
                    (result[92] + result[94]) / 2,
                    (result[93] + result[95]) / 2
            };
            paint2.setColor(0xFFFFFFFF);
            for (i = idx; i < 4; ++i)
            {
                float x = uv[i * 2 + 0];
                float y = uv[i * 2 + 1];
                canvas.drawCircle(x, y, 3, paint);
                canvas.drawPoint(x, y, paint2);
            }
            List<PointF> pts = new ArrayList<PointF>();
            // Points 36 to 41 and then 42 to 47 are each traced as a closed curve through
            // drawContour.
            for (i = 36; i < 42; ++i)
            {
                float x = result[i * 2 + 0];
                float y = result[i * 2 + 1];
                PointF pt = new PointF(x, y);
                pts.add(pt);
            }
            drawContour(canvas, pts, paint);
            List<PointF> pts2 = new ArrayList<PointF>();
            for (i = 42; i < 48; ++i)
            {
                float x = result[i * 2 + 0];
                float y = result[i * 2 + 1];
                PointF pt = new PointF(x, y);
                pts2.add(pt);
            }
            drawContour(canvas, pts2, paint);

            // Entries 136 to 139 hold the face box as left, top, right, bottom, drawn as a
            // rectangle.
            float x1 = result[136];
            float y1 = result[137];
            float x2 = result[138];
            float y2 = result[139];
            RectF r = new RectF(x1, y1, x2, y2);
            canvas.drawRect(r, paint);

            makeupView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws a closed smooth outline through the points, one cubic per neighbor pair, with the last
     * point wrapping back to the first. The first control point is the start point itself. The
     * second sits halfway across in x, at the smaller y of the pair when moving right and the
     * larger y when moving left. For cp (10,20) and np (30,15), the controls are (10,20) and
     * (20,15), and the curve ends at (30,15).
     */
    public void drawContour(Canvas canvas, List<PointF> pts, Paint paint)
    {
        try
        {
            Path path = new Path();

            // An empty list throws here; the catch skips the drawing.
            PointF fp = pts.get(0);
            path.moveTo(fp.x, fp.y);
            for (int i = 1; i <= pts.size(); ++i)
            {
                PointF cp = pts.get(i - 1);
                PointF np = (i == pts.size() ? fp : pts.get(i));
                float tx = cp.x;
                float ty = cp.y;
                float mx = (tx + np.x) / 2.0f;
                float my = (np.x > cp.x ? Math.min(np.y, cp.y) : Math.max(np.y, cp.y));
                path.cubicTo(tx, ty, mx, my, np.x, np.y);
            }
            // The final line returns to the first point so the path closes for the stroke.
            path.lineTo(fp.x, fp.y);

            canvas.drawPath(path, paint);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Runs native landmark detection off the UI thread. Drawing is paused while it runs. When a
     * face is found the look row is built; otherwise the error dialog tells that no face was found.
     */
    public void detectFace()
    {
        Log.d("MakeupStudio", "# doFacialDetection...");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            String errorMessage = "Error occurred! Please try again.";

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // landmarksReady stays false and drawing stays paused until detection succeeds, so
                // the view skips drawing while the landmark array is being filled.
                landmarksReady = false;
                makeupView.setSkipDraw(true);
                showLoading("Loading...  ");
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    // A return value of 0 or less means no face was found. The buffer is then left
                    // unchanged, and the message is swapped for the no-face text.
                    int detectResult = NativeFunc.facialDetect(landmarkPoints, landmarkPoints.length);
                    if (detectResult > 0)
                    {
                        // Runs on the background thread; setFaceLandmarks receives the shared
                        // array itself, not a copy.
                        makeupView.setFaceLandmarks(landmarkPoints);
                    }
                    else
                    {
                        errorMessage = AppUtil.getStringRS(R.string.no_face);
                    }
                    // No face, like an exception, returns false and leads to the error dialog.
                    return detectResult > 0;

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                // The busy dialog closes before either outcome, since both go on to show their own
                // UI.
                dismissLoading();

                if (result)
                {
                    landmarksReady = true;
                    makeupView.setSkipDraw(false);
                    // A found face leads straight to the look row; initSubMainBar shows its own
                    // busy dialog while it loads.
                    initSubMainBar(0);

                    if (hasFaceData)
                    {
                        drawLandmarks(landmarkPoints);
                    }
                }
                else
                    showErrorDialog(errorMessage);
            }
        };
        task.execute();
    }

    /**
     * Asks the media scanner to index the file. When isPhoto is true, it also inserts the file
     * into MediaStore unless a content URI for it already exists, which keeps one entry per file.
     * saveAndShare passes false, so only the scan runs.
     */
    private void saveToGallery(String outPath, boolean isPhoto)
    {
        try
        {
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]
                            {outPath}, null, null);

            if (isPhoto)
            {
                if (BitmapHelper.isExistContentUri(instance, new File(outPath)) == false)
                {
                    MediaStore.Images.Media.insertImage(getContentResolver(), outPath, "", "");
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Offers rating and link sharing. The rate button, shown only when AppShare.isShow5Star allows
     * it, marks the feature shared before opening the store page. The share button posts the app
     * link when signed in; otherwise it sets postAfterLogin to true and signs in, so that
     * onResume's listener posts after login.
     */
    protected void showShareAppDialog()
    {
        Log.d("MakeupStudio", "## showShareAppDialog ... ");
        final Dialog shareDialog = new Dialog(this, R.style.AppTheme);
        shareDialog.setContentView(R.layout.share_dialog);

        //Setup Logo
        ImageView iconView = (ImageView) shareDialog.findViewById(R.id.top_logo);
        iconView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String appId = "com.quanotix.youmakeup";
                SysHelper.openMarketStore("market://details?id=" + appId);
            }
        });

        // Setup Close button
        Button skipBtn = (Button) shareDialog.findViewById(R.id.close_btn);
        skipBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareDialog.dismiss();
            }
        });

        Button rateButton = (Button) shareDialog.findViewById(R.id.fb_share_btn2);
        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtil.hasInternet() == false)
                {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                String appId = "com.quanotix.youmakeup";
                markShared();
                SysHelper.openMarketStore("market://details?id=" + appId);
                shareDialog.dismiss();
            }
        });
        // The rate button's visibility follows AppShare.isShow5Star each time the dialog opens.
        if (AppShare.isShow5Star())
            rateButton.setVisibility(View.VISIBLE);
        else
            rateButton.setVisibility(View.GONE);

        Button fbShareButton = (Button) shareDialog.findViewById(R.id.fb_share_btn3);
        fbShareButton.setVisibility(View.VISIBLE);
        fbShareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtil.hasInternet() == false)
                {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (FbMgr.isSignedIn())
                {
                    FbMgr.shareOnWall("YouFace Makeup - Makeover Studio", "https://play.google.com/store/apps/details?id=com.quanotix.youmakeup");
                }
                else
                {
                    postAfterLogin = true;
                    FbMgr.signIn();
                }

                shareDialog.dismiss();
            }
        });

        Button openMarketButton = (Button) shareDialog.findViewById(R.id.open_market_btn);
        openMarketButton.setVisibility(View.GONE);

        shareDialog.show();
    }

    /**
     * Redraws faceThumb as a circle cut from the working photo around the face. finishEditing and
     * saveAndShare call it from background tasks. When includeWidget is false, the photo is
     * rendered through renderResult first; saveAndShare has already rendered, so it passes true.
     */
    public void buildFaceThumb(boolean includeWidget)
    {
        try
        {
            int dim = AppUtil.dp2Px(200);
            if (faceThumb == null)
                faceThumb = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(faceThumb);
            // The bitmap is reused between calls, so it is cleared to transparent before the new
            // mask is drawn.
            faceThumb.eraseColor(0x00000000);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            RectF rectF = new RectF(0, 0, dim, dim);
            // The default paint is opaque black, so the oval becomes the alpha mask for the SRC_IN
            // draw below.
            canvas.drawOval(rectF, paint);

            // The centre is landmark point 27 (entries 54 and 55), and the radius is 1.1 times the
            // drop to point 8's y (entry 17). With cy 400 and entry 17 at 600, r is 220, so a 440
            // pixel square around the centre is scaled into the thumbnail.
            int cx = (int) landmarkPoints[54];
            int cy = (int) landmarkPoints[55];
            int r = (int) ((landmarkPoints[17] - cy) * 1.1f);
            Rect srcRect = new Rect(cx - r, cy - r, cx + r, cy + r);

            // SRC_IN keeps photo pixels only where the oval already made the thumbnail opaque,
            // which cuts the square to a circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (includeWidget == false)
                makeupView.renderResult();
            canvas.drawBitmap(makeupView.photo, srcRect, rectF, paint);

            // After sampling, the photo is refilled through Helpers.nativeGetPhoto with mode 1,
            // the same call saveAndShare makes after writing its PNG.
            Helpers.nativeGetPhoto(makeupView.photo, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the makeup previews when makeup is true and the hair and cosplay previews otherwise.
     * The face thumbnail is rebuilt in a background task only when needReload says the photo
     * changed; otherwise the cached faceThumb is shown at once.
     */
    public void finishEditing(final boolean makeup)
    {
        if (needReload == false)
        {
            if (makeup)
                showMakeupPreviews();
            else
                showHairPreviews();
            return;
        }

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading...  ");
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                buildFaceThumb(false);
                // Cleared on the background thread once the thumbnail matches the current photo.
                needReload = false;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                dismissLoading();

                if (makeup)
                    showMakeupPreviews();
                else
                    showHairPreviews();
            }
        };
        task.execute();
    }

    /**
     * Dialog with the face thumbnail and one preview per makeup tool, each taken from the tool
     * objects inside makeupView. Tapping a preview closes the dialog and reopens that tool through
     * enterEditor with the matching tool and sub tool numbers; tapping outside closes it.
     */
    public void showMakeupPreviews()
    {
        try
        {
            final Dialog dialog = new Dialog(this, R.style.AppTheme);

            dialog.setContentView(R.layout.preview_makeup);
            dialog.setCanceledOnTouchOutside(true);

            // Face thumbnail
            ImageView iconView = (ImageView) dialog.findViewById(R.id.tool_icon);
            iconView.setImageBitmap(faceThumb);
            ImageButton okIcon = (ImageButton) dialog.findViewById(R.id.close_btn);
            okIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image1);
            iconView.setImageBitmap(makeupView.eyesTool.getMode2Bitmap());
            Button button = (Button) dialog.findViewById(R.id.prev_btn1);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(2, 2);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image3);
            iconView.setImageBitmap(makeupView.eyesTool.getMode1Bitmap());
            button = (Button) dialog.findViewById(R.id.prev_btn3);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(2, 1);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image2);
            iconView.setImageBitmap(makeupView.eyesTool.getMode3Bitmap());
            button = (Button) dialog.findViewById(R.id.prev_btn2);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(2, 3);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image4);
            iconView.setImageBitmap(makeupView.eyesTool.getSecondLeftBitmap());
            button = (Button) dialog.findViewById(R.id.prev_btn4);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(2, 4);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image5);
            iconView.setImageBitmap(makeupView.eyesTool.getThirdLeftBitmap());
            button = (Button) dialog.findViewById(R.id.prev_btn5);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(2, 5);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image6);
            iconView.setImageBitmap(makeupView.browTool.getBrowPreview());
            button = (Button) dialog.findViewById(R.id.prev_btn6);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(1, 1);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image8);
            // The lip preview is tinted with the lipstick's current color rather than given a
            // bitmap.
            iconView.setColorFilter(new LightingColorFilter(makeupView.lipsTool.getLipColor(), 1));
            button = (Button) dialog.findViewById(R.id.prev_btn8);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(3, 1);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_image7);
            iconView.setImageBitmap(makeupView.lipsTool.getBlushPreview());
            button = (Button) dialog.findViewById(R.id.prev_btn7);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(3, 3);
                }
            });

            dialog.show();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Same layout as the makeup previews. The cosplay item previews reopen tool 10 with sub tools
     * 1 to 4, and the hair preview reopens tool 4.
     */
    public void showHairPreviews()
    {
        try
        {
            final Dialog dialog = new Dialog(this, R.style.AppTheme);

            dialog.setContentView(R.layout.preview_hair);
            dialog.setCanceledOnTouchOutside(true);

            // Face thumbnail
            ImageView iconView = (ImageView) dialog.findViewById(R.id.tool_icon);
            iconView.setImageBitmap(faceThumb);
            ImageButton okIcon = (ImageButton) dialog.findViewById(R.id.close_btn);
            okIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_hair_image1);
            iconView.setImageBitmap(makeupView.cosplayTool.getFirstItemBitmap());
            Button button = (Button) dialog.findViewById(R.id.prev_hair_btn1);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(10, 1);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_hair_image2);
            iconView.setImageBitmap(makeupView.cosplayTool.getSecondItemBitmap());
            button = (Button) dialog.findViewById(R.id.prev_hair_btn2);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(10, 2);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_hair_image3);
            iconView.setImageBitmap(makeupView.cosplayTool.getThirdItemBitmap());
            button = (Button) dialog.findViewById(R.id.prev_hair_btn3);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(10, 3);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_hair_image4);
            iconView.setImageBitmap(makeupView.hairTool.getBitmap());
            button = (Button) dialog.findViewById(R.id.prev_hair_btn4);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(4, -1);
                }
            });

            iconView = (ImageView) dialog.findViewById(R.id.prev_hair_image5);
            iconView.setImageBitmap(makeupView.cosplayTool.getFourthItemBitmap());
            button = (Button) dialog.findViewById(R.id.prev_hair_btn5);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    enterEditor(10, 4);
                }
            });

            dialog.show();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Modal error dialog: it cannot be cancelled and its close button is hidden. The only ways out
     * are Re-Select, which dismisses it and opens the picker again, or Home, which finishes the
     * activity.
     */
    public void showErrorDialog(String errorMessage)
    {
        // layout5 - error
        final Dialog dialog5 = new Dialog(this, R.style.AppTheme);
        dialog5.setContentView(R.layout.dialog5);
        dialog5.setCanceledOnTouchOutside(false);
        dialog5.setCancelable(false);

        String errorTitle = AppUtil.getStringRS(R.string.error);

        TextView textView = (TextView) dialog5.findViewById(R.id.dialog5_title);
        textView.setText(errorTitle);
        ImageView iconView = (ImageView) dialog5.findViewById(R.id.top_logo);
        iconView.setImageResource(R.drawable.alert_close);
        textView = (TextView) dialog5.findViewById(R.id.dialog5_text2);
        textView.setText(errorMessage);

        Button skipBtn = (Button) dialog5.findViewById(R.id.close_btn);
        skipBtn.setVisibility(View.GONE);
        skipBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog5.dismiss();
            }
        });

        Button reButton = (Button) dialog5.findViewById(R.id.re_select_btn);
        reButton.setText("Re-Select");
        reButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog5.dismiss();
                pickImage(requestPick);
            }
        });

        Button homeButton = (Button) dialog5.findViewById(R.id.home_btn);
        homeButton.setText("Home");
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog5.dismiss();
                finish();
            }
        });

        Button demoButton = (Button) dialog5.findViewById(R.id.demo_btn);
        demoButton.setVisibility(View.GONE);

        dialog5.show();
    }

    /**
     * Asks before leaving with edits. Yes saves through saveAndShare(2), which finishes after a
     * successful save; Home finishes without saving; the other two buttons only close the dialog
     * and stay in the studio.
     */
    public void confirmSaveDialog()
    {
        // layout5
        final Dialog dialog5 = new Dialog(this, R.style.AppTheme);
        dialog5.setContentView(R.layout.dialog5);
        dialog5.setCanceledOnTouchOutside(false);

        TextView textView = (TextView) dialog5.findViewById(R.id.dialog5_title);
        textView.setText("Save change?");
        ImageView iconView = (ImageView) dialog5.findViewById(R.id.top_logo);
        iconView.setImageResource(R.drawable.save_icon);
        textView = (TextView) dialog5.findViewById(R.id.dialog5_text2);
        textView.setText(" Do you want to save the changes? ");

        Button skipBtn = (Button) dialog5.findViewById(R.id.close_btn);
        skipBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog5.dismiss();
            }
        });

        Button reButton = (Button) dialog5.findViewById(R.id.re_select_btn);
        reButton.setText("Yes");
        reButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog5.dismiss();
                saveAndShare(2);
            }
        });

        Button homeButton = (Button) dialog5.findViewById(R.id.home_btn);
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog5.dismiss();
                finish();
            }
        });

        Button demoButton = (Button) dialog5.findViewById(R.id.demo_btn);
        demoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog5.dismiss();
            }
        });

        dialog5.show();
    }


    /**
     * Renders and writes the PNG in the background, then finishes according to mode: 0 shows the
     * saved dialog, 1 opens the share chooser and 2 toasts and finishes. On failure the busy
     * dialog closes and nothing else happens, so edited stays true.
     */
    public void saveAndShare(final int mode)
    {
        Log.d("MakeupStudio", "# procSaveSharePhoto... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    if (savedName == null)
                    {
                        // SimpleDateFormat copies the quoted .png as literal text, so the name is
                        // YFace_ followed by twelve digits (two each for year, month, day, hour,
                        // minute and second) and .png.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss'.png'");
                        savedName = "YFace_" + sdf.format(new Date());
                    }
                    savedPath = AppMain.appFolder + savedName;

                    // Render comes before the PNG write, so the file holds the finished look. The
                    // thumbnail is then built with true because the photo is already rendered.
                    makeupView.renderResult();
                    BitmapHelper.saveBitmapPNG(makeupView.photo, savedPath);
                    buildFaceThumb(true);

                    // Refills the working photo after the render, as buildFaceThumb also does.
                    Helpers.nativeGetPhoto(makeupView.photo, 1);

                    return true;

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();
                if (result)
                {
                    // Only a media scan runs here, since isPhoto is false.
                    saveToGallery(savedPath, false);
                    edited = false;
                    makeupView.invalidate();

                    // This mode is the parameter, which shadows the static tool-set mode field.
                    if (mode == 0)
                    {
                        showSavedDialog();
                    }
                    else if (mode == 1)
                    {
                        SysHelper.sharePhotoChooser(instance, savedPath);
                    }
                    else if (mode == 2)
                    {
                        Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }


            }
        };
        task.execute();
    }

    /**
     * Shows the result panel with the folder and file name of the last save, plus a dialog holding
     * the face thumbnail; its Done button only closes the dialog.
     */
    public void showSavedDialog()
    {
        try
        {
            TextView hintText1 = (TextView) findViewById(R.id.hint_text1);
            TextView hintText2 = (TextView) findViewById(R.id.hint_text2);
            hintText1.setText("Saved in: " + AppMain.appFolder);
            hintText2.setText("File: " + savedName);
            resultPanel.setVisibility(View.VISIBLE);

            final Dialog dialog2 = new Dialog(this, R.style.AppTheme);
            dialog2.setContentView(R.layout.dialog2);
            ImageView picView = (ImageView) dialog2.findViewById(R.id.image_view);
            picView.setVisibility(View.VISIBLE);
            picView.setImageBitmap(faceThumb);
            TextView dialog2Text = (TextView) dialog2.findViewById(R.id.dialog5_text2);
            dialog2Text.setText("Your photo was saved.");
            Button okButton = (Button) dialog2.findViewById(R.id.ok_btn);
            okButton.setText("Done");
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog2.dismiss();
                }
            });

            dialog2.show();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    // For loading new photo
    public void loadPhoto(final String filePath, final Uri fileURI)
    {
        // filePath names a file to decode when fileURI is null. When a URI is given, filePath is
        // only null or the EXTERNAL marker from onCreate, and EXTERNAL also clears
        // makeupFirstLoad. A null bitmap from decoding toasts an error and finishes the activity.
        Log.d("MakeupStudio", "# doLoadNewPhoto  fileURI = " + fileURI);

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                if (filePath != null && filePath.equals("EXTERNAL"))
                    makeupFirstLoad = false;

                showLoading("Loading...  ");
            }

            @Override
            protected Bitmap doInBackground(Void... params)
            {
                Bitmap bitmap = null;
                try
                {
                    // The decoders receive 1200 and 1500 as their limits.
                    if (fileURI != null)
                        bitmap = BitmapHelper.decodeBitmapFromURI(fileURI, 1200, 1500);
                    else
                        bitmap = BitmapHelper.decodeBitmapFromFile(filePath, 1200, 1500);

                    // A path is also needed for reading orientation. A URI is turned into one
                    // through UriToUrl, and when none results the bitmap keeps its decoded
                    // orientation.
                    String url = null;
                    if (fileURI != null)
                        url = UriToUrl.get(MakeupStudio.instance, fileURI);
                    else
                        url = filePath;

                    if (url != null)
                        bitmap = BitmapHelper.modifyOrientation(bitmap, url);

                    // Native code is given the photo only when decoding succeeded; the null case
                    // is handled in onPostExecute.
                    if (bitmap != null)
                        Helpers.nativeInitPhoto(bitmap);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                super.onPostExecute(result);

                dismissLoading();
                if (result != null)
                {
                    if (AppMain.isGold() == false)
                        Log.showMsg(String.format("Image W=%d, H=%d", result.getWidth(), result.getHeight()));

                    // The photo goes into MakeupView before detection, so detectFace and the look
                    // row work on it.
                    makeupView.setPhoto(result);
                    detectFace();
                }
                else
                {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        task.execute();
    }

    /**
     * Loads the beauty bar for tool 15. Only sub tool 3 builds thumbnails, as color swatches from
     * Helpers.beautyColors. The slider setup depends on the sub tool, and the apply and cancel
     * buttons are hidden.
     */
    public void initBarBeauty(final int tool, final int subTool)
    {
        Log.d("MakeupStudio", "# doInitBarBeauty... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                // Views are removed on the UI thread before the background step recycles their
                // bitmaps, so no ImageView still shows a recycled bitmap.
                thumbContainer.removeAllViews();
                thumbScroll.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();

                    // Swatches carry no bitmap; buildThumbRow draws them as a tinted icon because
                    // their label is Color.
                    if (subTool == 3)
                    {
                        for (int i = 0; i < Helpers.beautyColors.length; ++i)
                        {
                            ThumbItem thumb = new ThumbItem();
                            thumb.index = i;
                            thumb.label = "Color";
                            thumb.colorValue = Helpers.beautyColors[i];
                            thumb.bitmap = null;
                            thumbItems.add(thumb);
                        }
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();
                // Point x holds the tool's stored intensity for the slider, and y holds the
                // selected thumbnail index, as the other init bars read it.
                Point actData = makeupView.getToolState(subTool);
                boolean hasThumbs = (thumbItems.size() > 0);
                if (hasThumbs)
                {
                    buildThumbRow(tool, subTool, 0);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);
                makeupView.setFineTune(false);
                fineTuneButton.setVisibility(View.GONE);
                fineTuneButton.setBackgroundResource(R.drawable.tune_off);
                fineTuneButton.setTag("OFF");
                toolRow.setVisibility(View.VISIBLE);
                ViewGroup oldPanel = (ViewGroup) titleText.getTag();
                if (oldPanel != null)
                    oldPanel.setVisibility(View.GONE);
                applyButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);


                // Sub tool 5 hides the slider and 6 shows it without applying. Every other sub
                // tool shows the slider and reapplies a stored value above 0; for example, a
                // stored x of 40 calls applyValue(1, 40) at once.
                if (subTool == 5)
                {
                    sliderBar.setVisibility(View.GONE);
                }
                else if (subTool == 6)
                {
                    sliderBar.setVisibility(View.VISIBLE);
                    intensitySlider.setNewProgress(actData.x);
                }
                else
                {
                    intensitySlider.setNewProgress(actData.x);
                    sliderBar.setVisibility(View.VISIBLE);
                    if (actData.x > 0)
                        makeupView.applyValue(1, actData.x);
                }
            }
        };
        task.execute();
    }


    /**
     * Loads the eyebrow bar. Sub tool 1 lists the eyes_eyebrow folder, 2 builds swatches from
     * Helpers.browColors, and 3 builds no thumbnails and hides the fine tune button.
     */
    public void initBarBrow(final int tool, final int subTool)
    {
        Log.d("MakeupStudio", "# doInitBarBrow... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                // Views are removed before the background recycle, as in the other init bars.
                thumbContainer.removeAllViews();
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();
                    List<String> thumbPaths = new ArrayList<String>();
                    int sample;
                    if (subTool == 1)
                    {
                        sample = 4;
                        ResMgr.getFolderFiles("eyes_eyebrow", thumbPaths);
                    }
                    else
                    {
                        // Colors use no folder, so thumbPaths stays empty and the file loop below
                        // adds nothing.
                        if (subTool == 2)
                        {
                            // Eyebrow color
                            for (int i = 0; i < Helpers.browColors.length; ++i)
                            {
                                ThumbItem thumb = new ThumbItem();
                                thumb.index = i;
                                thumb.label = "Color";
                                thumb.colorValue = Helpers.browColors[i];
                                thumb.bitmap = null;
                                thumbItems.add(thumb);
                            }
                        }
                        sample = 2;
                    }

                    // Build thumb items
                    for (int i = 0; i < thumbPaths.size(); ++i)
                    {
                        String path = thumbPaths.get(i);
                        ThumbItem thumb = new ThumbItem();
                        thumb.index = i;
                        thumb.resPath = path;
                        // The first image is loaded with factor 1 and the rest with the sample
                        // factor. For example, with sample 4 every image after the first uses
                        // factor 4.
                        thumb.bitmap = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sample));
                        // The label is the file name without folder or extension, so
                        // eyes_eyebrow/brow01.png becomes brow01. A name with no dot, or one
                        // starting with a dot, is kept whole.
                        int nameIdx = path.lastIndexOf('/');
                        String name = path.substring(nameIdx + 1);
                        int extIdx = name.lastIndexOf('.');
                        if (extIdx > 0)
                            thumb.label = name.substring(0, extIdx);
                        else
                            thumb.label = name;

                        thumbItems.add(thumb);
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                Point actData = makeupView.getToolState(subTool);
                if (thumbItems.size() > 0)
                {
                    // actData.y preselects the thumbnail stored as chosen for this sub tool.
                    buildThumbRow(tool, subTool, actData.y);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);

                sliderBar.setVisibility(View.VISIBLE);
                intensitySlider.setNewProgress(actData.x);

                makeupView.setFineTune(false);
                fineTuneButton.setBackgroundResource(R.drawable.tune_off);
                fineTuneButton.setTag("OFF");

                fineTuneButton.setVisibility(View.VISIBLE);
                if (subTool == 3)
                {
                    fineTuneButton.setVisibility(View.GONE);
                }
            }
        };
        task.execute();
    }

    /**
     * Loads the eye bar for one of the eye folders and shows the slider. Sub tools 1 to 5 map to
     * the eyeline, eyelid, eyelash, shadow and eyeball folders. Any other sub tool lists nothing
     * and leaves only the slider.
     */
    public void initBarEyes(final int tool, final int subTool)
    {
        Log.d("MakeupStudio", "# doInitBarEyes... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                thumbContainer.removeAllViews();
                thumbScroll.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();
                    List<String> thumbPaths = new ArrayList<String>();
                    // Icons after the first are passed 4 as the second argument of getBitmapPath;
                    // the first always gets 1.
                    int sample = 4;
                    if (subTool == 1)
                    {
                        ResMgr.getFolderFiles("eyes_eyeline", thumbPaths);
                    }
                    else if (subTool == 3)
                    {
                        ResMgr.getFolderFiles("eyes_eyedlid", thumbPaths);
                    }
                    else if (subTool == 2)
                    {
                        ResMgr.getFolderFiles("eyes_eyelash", thumbPaths);
                    }
                    else if (subTool == 4)
                    {
                        ResMgr.getFolderFiles("eyes_shadow", thumbPaths);
                    }
                    else if (subTool == 5)
                    {
                        ResMgr.getFolderFiles("eyes_eyeball", thumbPaths);
                    }
                    else
                        sample = 2;

                    // Build thumb items
                    for (int i = 0; i < thumbPaths.size(); ++i)
                    {
                        String path = thumbPaths.get(i);
                        ThumbItem thumb = new ThumbItem();
                        thumb.index = i;
                        thumb.resPath = path;
                        thumb.bitmap = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sample));
                        int nameIdx = path.lastIndexOf('/');
                        String name = path.substring(nameIdx + 1);
                        int extIdx = name.lastIndexOf('.');
                        if (extIdx > 0)
                            thumb.label = name.substring(0, extIdx);
                        else
                            thumb.label = name;

                        thumbItems.add(thumb);
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                Point actData = makeupView.getToolState(subTool);
                if (thumbItems.size() > 0)
                {
                    buildThumbRow(tool, subTool, actData.y);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);

                // The seek bar is hidden here, so only the intensity slider drives this tool.
                seekBar.setVisibility(View.GONE);
                sliderBar.setVisibility(View.VISIBLE);
                intensitySlider.setNewProgress(actData.x);
                toolRow.setVisibility(View.VISIBLE);
                // Assumes a panel was stored in titleText's tag by enterEditor. With no panel
                // stored this throws, and the task stops before the fine tune reset.
                ViewGroup oldPanel = (ViewGroup) titleText.getTag();
                oldPanel.setVisibility(View.GONE);

                // Enter edit mode
                makeupView.setFineTune(false);
                fineTuneButton.setVisibility(View.VISIBLE);
                fineTuneButton.setBackgroundResource(R.drawable.tune_off);
                fineTuneButton.setTag("OFF");
            }
        };
        task.execute();
    }


    /**
     * Loads the hair bar. Sub tool 1 lists the ic_face_hairs folder and keeps the progress track;
     * sub tool 2 builds color swatches and swaps the track for a volume background. Fine tune
     * starts on for both.
     */
    public void initBarHair(int tool, final int subTool)
    {
        Log.d("MakeupStudio", "# doInitBarHair... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                thumbContainer.removeAllViews();
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();
                    List<String> thumbPaths = new ArrayList<String>();
                    if (subTool == 1)
                    {
                        ResMgr.getFolderFiles("ic_face_hairs", thumbPaths);
                    }
                    else if (subTool == 2)
                    {
                        // Hair color
                        for (int i = 0; i < Helpers.hairColors.length; ++i)
                        {
                            ThumbItem thumb = new ThumbItem();
                            thumb.index = i;
                            thumb.label = "Color";
                            thumb.colorValue = Helpers.hairColors[i];
                            thumb.bitmap = null;
                            thumbItems.add(thumb);
                        }
                    }

                    // Build thumb items
                    for (int i = 0; i < thumbPaths.size(); ++i)
                    {
                        String path = thumbPaths.get(i);
                        ThumbItem thumb = new ThumbItem();
                        thumb.index = i;
                        thumb.resPath = path;
                        // Every hair icon is passed 1, unlike the other folders, which pass a
                        // larger value for icons after the first.
                        thumb.bitmap = ResMgr.getBitmapPath(path, 1);
                        int nameIdx = path.lastIndexOf('/');
                        String name = path.substring(nameIdx + 1);
                        int extIdx = name.lastIndexOf('.');
                        if (extIdx > 0)
                            thumb.label = name.substring(0, extIdx);
                        else
                            thumb.label = name;

                        thumbItems.add(thumb);
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                Point actData = makeupView.getToolState(subTool);
                if (thumbItems.size() > 0)
                {
                    buildThumbRow(tool, subTool, actData.y);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);

                // enterEditor restores the progress track for the next tool through
                // progressDrawable.
                if (subTool == 1)
                {
                    intensitySlider.setProgressDrawable(progressDrawable);
                    intensitySlider.setBackgroundDrawable(null);
                }
                else
                {
                    intensitySlider.setBackgroundResource(R.drawable.volume_background);
                    intensitySlider.setProgressDrawable(null);
                }

                sliderBar.setVisibility(View.VISIBLE);
                intensitySlider.setNewProgress(actData.x);

                makeupView.setFineTune(true);
                fineTuneButton.setBackgroundResource(R.drawable.tune_on);
                fineTuneButton.setTag("ON");

                fineTuneButton.setVisibility(View.VISIBLE);
            }
        };
        task.execute();
    }

    /**
     * Loads the lip bar. Sub tool 1 builds swatches from Helpers.lipColors, 3 lists the
     * face_blusher folder, and 2 builds nothing and hides the fine tune button.
     */
    public void initBarLips(final int tool, final int subTool)
    {
        Log.d("MakeupStudio", "# doInitBarLips... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                thumbContainer.removeAllViews();
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();
                    if (subTool == 1)
                    {
                        // Lip color
                        for (int i = 0; i < Helpers.lipColors.length; ++i)
                        {
                            ThumbItem thumb = new ThumbItem();
                            thumb.index = i;
                            thumb.label = "Color";
                            thumb.colorValue = Helpers.lipColors[i];
                            thumb.bitmap = null;
                            thumbItems.add(thumb);
                        }
                    }
                    else if (subTool == 3)
                    {
                        // Face blush
                        List<String> thumbPaths = new ArrayList<String>();
                        ResMgr.getFolderFiles("face_blusher", thumbPaths);

                        // Build thumb items
                        for (int i = 0; i < thumbPaths.size(); ++i)
                        {
                            String path = thumbPaths.get(i);
                            ThumbItem thumb = new ThumbItem();
                            thumb.index = i;
                            thumb.resPath = path;
                            // The first blusher icon is passed 1 and the rest 4.
                            thumb.bitmap = ResMgr.getBitmapPath(path, (i == 0 ? 1 : 4));
                            int nameIdx = path.lastIndexOf('/');
                            String name = path.substring(nameIdx + 1);
                            int extIdx = name.lastIndexOf('.');
                            if (extIdx > 0)
                                thumb.label = name.substring(0, extIdx);
                            else
                                thumb.label = name;

                            thumbItems.add(thumb);
                        }
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                Point actData = makeupView.getToolState(subTool);
                if (thumbItems.size() > 0)
                {
                    buildThumbRow(tool, subTool, actData.y);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);

                sliderBar.setVisibility(View.VISIBLE);
                intensitySlider.setNewProgress(actData.x);

                makeupView.setFineTune(false);
                fineTuneButton.setBackgroundResource(R.drawable.tune_off);
                fineTuneButton.setTag("OFF");

                fineTuneButton.setVisibility(View.VISIBLE);
                if (subTool == 2)
                {
                    fineTuneButton.setVisibility(View.GONE);
                }
            }
        };
        task.execute();
    }

    // For jewels and magazine covers
    public void initBarJewel(final int tool, final int subTool)
    {
        // Loads one accessory folder for tool 5: sub tools 1 to 4 are earrings, hairbands,
        // necklets and glasses, and 5 is the magazine covers. It is reached both from the jewelry
        // row and directly from the sticker buttons through enterEditor.
        Log.d("MakeupStudio", "# doInitBarJewel... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                thumbContainer.removeAllViews();
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();
                    List<String> thumbPaths = new ArrayList<String>();
                    // Icons after the first are passed 4, except earrings, which pass 2, and
                    // covers, which pass 1.
                    int sample = 4;
                    if (subTool == 1)
                    {
                        ResMgr.getFolderFiles("jewel_earring", thumbPaths);
                        sample = 2;
                    }
                    else if (subTool == 2)
                    {
                        ResMgr.getFolderFiles("jewel_hairband", thumbPaths);
                    }
                    else if (subTool == 3)
                    {
                        ResMgr.getFolderFiles("jewel_necklet", thumbPaths);
                    }
                    else if (subTool == 4)
                    {
                        ResMgr.getFolderFiles("jewel_glasses", thumbPaths);
                    }
                    else if (subTool == 5)
                    {
                        ResMgr.getFolderFiles("ic_main_covers", thumbPaths);
                        sample = 1;
                    }
                    else
                        sample = 2;

                    // Build thumb items
                    for (int i = 0; i < thumbPaths.size(); ++i)
                    {
                        String path = thumbPaths.get(i);
                        ThumbItem thumb = new ThumbItem();
                        thumb.index = i;
                        thumb.resPath = path;
                        thumb.bitmap = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sample));
                        int nameIdx = path.lastIndexOf('/');
                        String name = path.substring(nameIdx + 1);
                        int extIdx = name.lastIndexOf('.');
                        if (extIdx > 0)
                            thumb.label = name.substring(0, extIdx);
                        else
                            thumb.label = name;

                        // Cover cells point resPath at the full image in main_covers under the
                        // same label, instead of the icon folder.
                        if (subTool == 5)
                        {
                            thumb.resPath = ("main_covers/" + thumb.label + ".png");
                        }

                        thumbItems.add(thumb);
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                Point actData = makeupView.getToolState(subTool);
                if (thumbItems.size() > 0)
                {
                    buildThumbRow(tool, subTool, actData.y);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);

                toolRow.setVisibility(View.VISIBLE);
                ViewGroup oldPanel = (ViewGroup) titleText.getTag();
                if (oldPanel != null)
                    oldPanel.setVisibility(View.GONE);
                applyButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);

                // Covers get no slider and no fine tune. Every other accessory starts with fine
                // tune on.
                if (subTool != 5)
                {
                    sliderBar.setVisibility(View.VISIBLE);
                    intensitySlider.setNewProgress(actData.x);

                    makeupView.setFineTune(true);
                    fineTuneButton.setBackgroundResource(R.drawable.tune_on);
                    fineTuneButton.setTag("ON");

                    fineTuneButton.setVisibility(View.VISIBLE);
                }
            }
        };
        task.execute();
    }

    /**
     * Loads the filter bar for tool 16. Sub tool 2 lists beauty_texel_ics and 3 lists
     * beauty_curves_ics, each with its own title; sub tool 1 loads no thumbnails and keeps the
     * Beauty Filters title. No cell is preselected.
     */
    public void initBarFilter(final int tool, final int subTool)
    {
        Log.d("MakeupStudio", "# doInitBarFilter... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            // Set in the background and read in onPostExecute, which AsyncTask runs only after
            // doInBackground returns.
            String title = "Beauty Filters";

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                thumbContainer.removeAllViews();
                thumbScroll.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();
                    List<String> thumbPaths = new ArrayList<String>();
                    int sample = 2;
                    if (subTool != 1)
                    {
                        if (subTool == 2)
                        {
                            title = "Skin Filters";
                            ResMgr.getFolderFiles("beauty_texel_ics", thumbPaths);
                            sample = 1;
                        }
                        else if (subTool == 3)
                        {
                            title = "Curve Filters";
                            ResMgr.getFolderFiles("beauty_curves_ics", thumbPaths);
                            sample = 1;
                        }
                    }

                    // Build thumb items
                    for (int i = 0; i < thumbPaths.size(); ++i)
                    {
                        String path = thumbPaths.get(i);
                        ThumbItem thumb = new ThumbItem();
                        thumb.index = i;
                        thumb.resPath = path;
                        // Every filter icon, including the first, is passed the same value.
                        thumb.bitmap = ResMgr.getBitmapPath(path, sample);
                        // Skips three more characters after the slash than the other bars do. For
                        // dir/abcSoft.png the slash is at 3, the name starts at 7, and the label
                        // becomes Soft.
                        int nameIdx = path.lastIndexOf('/') + 4;
                        String name = path.substring(nameIdx);
                        int extIdx = name.lastIndexOf('.');
                        if (extIdx > 0)
                            thumb.label = name.substring(0, extIdx);
                        else
                            thumb.label = name;

                        thumbItems.add(thumb);
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                Point actData = makeupView.getToolState(subTool);
                if (thumbItems.size() > 0)
                {
                    // -1 matches no index, so no filter cell starts selected.
                    buildThumbRow(tool, subTool, -1);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);

                titleText.setText(title);
                sliderBar.setVisibility(View.VISIBLE);
                intensitySlider.setNewProgress(actData.x);
                toolRow.setVisibility(View.VISIBLE);
            }
        };
        task.execute();
    }

    /**
     * Loads a cosplay folder for tool 10 and shows the slider with fine tune on. Icons after the
     * first are passed 8, or 4 for lips; an unknown sub tool lists nothing.
     */
    public void initBarCosplay(final int tool, final int subTool)
    {
        Log.d("MakeupStudio", "# doInitBarCosp... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showLoading("Loading");

                thumbContainer.removeAllViews();
                thumbScroll.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    for (int i = 0; i < thumbItems.size(); ++i)
                    {
                        ThumbItem thumb = thumbItems.get(i);
                        if (thumb.bitmap != null)
                            thumb.bitmap.recycle();
                        thumb.bitmap = null;
                    }
                    thumbItems.clear();
                    List<String> thumbPaths = new ArrayList<String>();
                    int sample = 8;
                    if (subTool == 1)
                    {
                        ResMgr.getFolderFiles("cosplay_eyes", thumbPaths);
                    }
                    else if (subTool == 2)
                    {
                        ResMgr.getFolderFiles("cosplay_lips", thumbPaths);
                        sample = 4;
                    }
                    else if (subTool == 3)
                    {
                        ResMgr.getFolderFiles("cosplay_draw", thumbPaths);
                    }
                    else if (subTool == 4)
                    {
                        ResMgr.getFolderFiles("cosplay_hallo", thumbPaths);
                    }
                    else
                        sample = 2;

                    // Build thumb items
                    for (int i = 0; i < thumbPaths.size(); ++i)
                    {
                        String path = thumbPaths.get(i);
                        ThumbItem thumb = new ThumbItem();
                        thumb.index = i;
                        thumb.resPath = path;
                        thumb.bitmap = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sample));
                        // Labels drop the three characters after the slash, as in initBarFilter.
                        int nameIdx = path.lastIndexOf('/') + 4;
                        String name = path.substring(nameIdx);
                        int extIdx = name.lastIndexOf('.');
                        if (extIdx > 0)
                            thumb.label = name.substring(0, extIdx);
                        else
                            thumb.label = name;

                        thumbItems.add(thumb);
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                Point actData = makeupView.getToolState(subTool);
                if (thumbItems.size() > 0)
                {
                    buildThumbRow(tool, subTool, actData.y);
                    thumbScroll.setVisibility(View.VISIBLE);
                }
                else
                    thumbScroll.setVisibility(View.GONE);

                toolRow.setVisibility(View.VISIBLE);
                sliderBar.setVisibility(View.VISIBLE);
                intensitySlider.setNewProgress(actData.x);
                makeupView.setFineTune(true);
                fineTuneButton.setVisibility(View.VISIBLE);
                fineTuneButton.setBackgroundResource(R.drawable.tune_on);
                fineTuneButton.setTag("ON");
            }
        };
        task.execute();
    }


    /**
     * Fills thumbContainer with one clickable cell per thumbItems entry and marks cell selIdx as
     * chosen. The tool and sub tool pick the layout: magazine covers (5, 5) get labeled-style
     * backgrounds at 56dp; beauty and filter tools (15, 16) add captions at 60dp; every other tool
     * uses 52dp cells. A tap passes the item to makeupView.applyThumb.
     */
    public void buildThumbRow(int tool, int subTool, int selIdx)
    {
        try
        {
            List<ThumbItem> items = thumbItems;
            ViewGroup container = thumbContainer;

            boolean hasLabel = false;
            boolean showText = false;
            int cellSize;
            int iconSize;
            int margin = AppUtil.dp2Px(5);
            if (tool == 5 && subTool == 5)
            {
                hasLabel = true;
                cellSize = AppUtil.dp2Px(56);
                iconSize = AppUtil.dp2Px(50);
                margin = AppUtil.dp2Px(2);
            }else if (tool == 16 || tool == 15)
            {
                hasLabel = true;
                showText = true;
                cellSize = AppUtil.dp2Px(60);
                iconSize = AppUtil.dp2Px(40);
                margin = AppUtil.dp2Px(2);
            }
            else
            {
                cellSize = AppUtil.dp2Px(52);
                iconSize = AppUtil.dp2Px(48);
            }


            // One layout params object is shared by every cell, each 5dp after the one before.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(cellSize, cellSize);
            lParams.setMargins(AppUtil.dp2Px(5), 0, 0, 0);
            for (int i = 0; i < items.size(); ++i)
            {
                final ThumbItem item = items.get(i);

                final LinearLayout cell = new LinearLayout(MakeupStudio.instance);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(lParams);
                cell.setClickable(true);
                if (hasLabel)
                    cell.setBackgroundResource(R.drawable.tab_normal);
                else
                    cell.setBackgroundResource(R.drawable.tab_back);

                final boolean fhasLabel = hasLabel;
                cell.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showClickAd();

                        try
                        {
                            // The container's tag holds the selected cell. A second tap on the
                            // same cell returns before applyThumb, so an item is not applied twice
                            // in a row.
                            ViewGroup oldCell = (ViewGroup) container.getTag();
                            if (oldCell != null)
                            {
                                if (oldCell == cell)
                                    return;

                                if (fhasLabel)
                                    oldCell.setBackgroundResource(R.drawable.tab_normal);
                                else
                                    oldCell.setBackgroundResource(R.drawable.tab_back);
                            }
                            container.setTag(cell);

                            if (fhasLabel)
                                cell.setBackgroundResource(R.drawable.sub_background2);
                            else
                                cell.setBackgroundResource(R.drawable.selected_back);

                            makeupView.applyThumb(item);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // Preselection marks the cell and stores it as the selected one without calling
                // applyThumb, since the tool state already holds that choice.
                if (selIdx == i)
                {
                    if (hasLabel)
                        cell.setBackgroundResource(R.drawable.sub_background2);
                    else
                        cell.setBackgroundResource(R.drawable.selected_back);
                    container.setTag(cell);
                }

                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                final ImageView itemView = new ImageView(MakeupStudio.instance);
                itemView.setLayoutParams(imgParams);
                itemView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                itemView.setPadding(margin, margin, margin, margin);
                // An item with a bitmap shows it. A Color swatch has none and instead tints a
                // stock icon by its colorValue: color_view for tool 4 and eyeliner_view otherwise.
                if (item.bitmap != null)
                {
                    itemView.setImageBitmap(item.bitmap);
                }
                else if (item.label.equals("Color"))
                {
                    if (tool == 3)
                        itemView.setImageResource(R.drawable.eyeliner_view);
                    else if (tool == 4)
                        itemView.setImageResource(R.drawable.color_view);
                    else
                        itemView.setImageResource(R.drawable.eyeliner_view);

                    itemView.setColorFilter(new LightingColorFilter(item.colorValue, 1));
                }
                // Each cell's tag is its ImageView.
                cell.setTag(itemView);
                cell.addView(itemView);

                if (showText)
                {
                    LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView labelText = new TextView(MakeupStudio.instance);
                    labelText.setLayoutParams(txtParams);
                    labelText.setMaxLines(1);
                    labelText.setTextColor(grayColor);
                    labelText.setTextSize(10);
                    labelText.setText(item.label);

                    cell.addView(labelText);
                }

                container.addView(cell);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records through AppShare that the current mode's feature was shared, then removes the
     * sparkle marks from every locked look cell built so far.
     */
    public void markShared()
    {
        try
        {
            if (mode == 2)
            {
                AppShare.setShared(AppShare.SHARE_COSPLAY);
                new StringBuilder().append("SharedFeature: ").append("SHARE_COSPLAY").toString();
            }
            else
            {
                AppShare.setShared(AppShare.FEATURE_MAKEUP);
                new StringBuilder().append("SharedFeature: ").append("FEATURE_MAKEUP").toString();
            }

            // Remove the lock marks
            for (int i = 0; i < sparkleViews.size(); ++i)
                sparkleViews.get(i).setBackgroundDrawable(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the tool editor and returns to the main panels. MakeupView ends the tool first,
     * keeping or dropping its work as save says; native code is told the same, and the photo is
     * then refetched. Editor thumbnails are recycled and cleared last.
     */
    public void exitEditor(boolean save)
    {
        try
        {
            editingPanel.setVisibility(View.GONE);
            editorPanel.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(editorPanel, 1200);
            // MakeupView ends the tool before native code is told and before the photo is
            // refetched, so the refetch already includes a kept change.
            makeupView.endTool(save);

            NativeFunc.onEndEditor(save ? 1 : 0);

            Helpers.nativeGetPhoto(makeupView.photo, 1);

            // Only a kept change makes the next preview rebuild the face thumbnail.
            if (save)
                needReload = true;

            // Views are removed before their bitmaps are recycled below.
            thumbContainer.removeAllViews();
            ThumbItem thumb;
            for (int i = 0; i < thumbItems.size(); ++i)
            {
                thumb = thumbItems.get(i);
                if (thumb.bitmap != null)
                    thumb.bitmap.recycle();
                thumb.bitmap = null;
            }
            thumbItems.clear();
            makeupView.invalidate();

            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Most tap handlers call this first and hand the activity to AdsMgr.showClickAdsInsters.
     */
    public void showClickAd()
    {
        AdsMgr.showClickAdsInsters(instance);
    }

    /**
     * Builds the look row (tool 0) or the cover row (any other tool) from a caller-owned list.
     * Cells are wired to applyThumbItem, and cell selIdx is marked without applying it. Locked
     * items are wrapped in a frame with a sparkle overlay, which is recorded for markShared.
     */
    public void buildFilterRow(int tool, final List<ThumbItem> items, final int selIdx)
    {
        try
        {
            int cellSize;
            int iconSize;
            ViewGroup container;
            boolean hasLabel;
            // Tool 0 uses the look container with captions at 62dp; other tools use filter_cont1
            // without captions at 50dp.
            if (tool == 0)
            {
                cellSize = AppUtil.dp2Px(62);
                iconSize = AppUtil.dp2Px(46);
                container = (ViewGroup) findViewById(R.id.makeup_filter_cont);
                hasLabel = true;
            }
            else
            {
                cellSize = AppUtil.dp2Px(50);
                iconSize = AppUtil.dp2Px(45);
                container = (ViewGroup) findViewById(R.id.filter_cont1);
                hasLabel = false;
            }
            int margin = AppUtil.dp2Px(2);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(cellSize, cellSize);
            lParams.setMargins(AppUtil.dp2Px(5), 0, 0, 0);
            for (int i = 0; i < items.size(); ++i)
            {
                final ThumbItem item = items.get(i);

                final LinearLayout cell = new LinearLayout(MakeupStudio.instance);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(lParams);
                cell.setClickable(true);
                cell.setBackgroundResource(R.drawable.tab_normal);

                // As in buildThumbRow, the container's tag holds the selected cell, and a repeated
                // tap returns before applying.
                cell.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showClickAd();
                        try
                        {
                            ViewGroup oldCell = (ViewGroup) container.getTag();
                            if (oldCell != null)
                            {
                                if (oldCell == cell)
                                    return;
                                oldCell.setBackgroundResource(R.drawable.tab_normal);
                            }
                            container.setTag(cell);
                            cell.setBackgroundResource(R.drawable.sub_background2);

                            applyThumbItem(tool, item);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // Preselection marks the cell only. On a first load, initSubMainBar loads the
                // matching look itself.
                if (selIdx == i)
                {
                    container.setTag(cell);
                    cell.setBackgroundResource(R.drawable.sub_background2);
                }

                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                ImageView itemView = new ImageView(MakeupStudio.instance);
                itemView.setLayoutParams(imgParams);

                if (tool >= 0)
                {
                    itemView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    itemView.setPadding(0, margin, 0, margin);
                    itemView.setImageBitmap(item.bitmap);
                }

                cell.addView(itemView);

                if (hasLabel)
                {
                    LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView labelText = new TextView(MakeupStudio.instance);
                    labelText.setLayoutParams(txtParams);
                    labelText.setMaxLines(1);
                    labelText.setTextColor(Color.parseColor("#464646"));
                    labelText.setTextSize(10);
                    labelText.setText(item.label);

                    cell.addView(labelText);
                }

                // Locked feature
                if (item.locked)
                {
                    // A locked cell is placed inside a frame with the sparkle on top, and the
                    // frame takes the cell's place in the row.
                    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    RelativeLayout frame = new RelativeLayout(MakeupStudio.instance);
                    frame.setLayoutParams(lParams);
                    ImageView sparkle = new ImageView(MakeupStudio.instance);
                    sparkle.setBackgroundResource(R.drawable.sparkle);
                    sparkleViews.add(sparkle);
                    frame.addView(cell, rParams);
                    frame.addView(sparkle, rParams);
                    container.addView(frame);
                }
                else
                    container.addView(cell);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies a tapped row cell. Tool 0 is the look row: cell 0 resets the look and any other cell
     * loads the .yol file named by its label from the mode's folder. Tool 2 is the cover row: cell
     * 0 removes the frame cover and any other cell loads main_covers/<label>.png.
     */
    public void applyThumbItem(int tool, ThumbItem thumb)
    {
        try
        {
            if (tool == 0)
            {
                // Choosing a look hides the preview button until MakeupView reports a change
                // again.
                previewButton.setVisibility(View.GONE);

                // A locked look opens the share dialog instead of loading.
                if (thumb.locked && isPremium())
                {
                    showShareAppDialog();
                    return;
                }
                if (thumb.index == 0)
                {
                    makeupView.resetLook();
                    makeupView.invalidate();
                }
                else
                {
                    if (mode == 1)
                    {
                        // The label must match the look file's base name. A label of Lifetime, for
                        // example, loads youlook_makeup/Lifetime.yol.
                        final String filename = "youlook_makeup/" + thumb.label + ".yol";
                        makeupView.loadMakeupLook(thumb.index, filename);
                    }
                    else
                    {
                        final String filename = "youlook_cosplay/" + thumb.label + ".yol";
                        makeupView.loadCosplayLook(thumb.index, filename);
                    }
                }
            }
            else if (tool == 2)
            {
                if (thumb.index == 0)
                {
                    makeupView.setFrameCover(null);
                }
                else
                {
                    Bitmap bitmap = ResMgr.getBitmapPath("main_covers/" + thumb.label + ".png", 1);
                    makeupView.setFrameCover(bitmap);
                }
                makeupView.invalidate();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the look row (index 0) or the cover row (index 2) in the background, then shows it as
     * currentPanel. On a first load for the mode, it also preselects cell 1 and loads that mode's
     * default look. detectFace and the main tab call it with index 0.
     */
    public void initSubMainBar(final int index)
    {
        Log.d("MakeupStudio", "# doInitBarSubMain... ");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            // A list of its own, separate from the editor's thumbItems, so exitEditor and the init
            // bars never recycle the look row's bitmaps.
            List<ThumbItem> thumbItems = new ArrayList<ThumbItem>();

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // Tab selection runs here, on the UI thread, before the background work.
                if (index == 0)
                {
                    selectTab(mainTab);
                    mainTabBar.invalidate();
                }

                showLoading("Loading");
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    List<String> thumbPaths = new ArrayList<String>();
                    if (index == 0)
                    {
                        if (mode == 1)
                            ResMgr.getFolderFiles("ic_youlook_makeup", thumbPaths);
                        else
                            ResMgr.getFolderFiles("ic_youlook_cosplay", thumbPaths);
                    }
                    else if (index == 2)
                    {
                        ResMgr.getFolderFiles("ic_main_covers", thumbPaths);
                    }

                    // Look icons drop three characters after the slash and cover icons none. For
                    // example, with startIdx 4, ic_youlook_makeup/abcLifetime.png gives the label
                    // Lifetime.
                    int startIdx = 4;
                    if (index == 2)
                        startIdx = 1;

                    // Build thumb items
                    for (int i = 0; i < thumbPaths.size(); ++i)
                    {
                        String path = thumbPaths.get(i);
                        ThumbItem thumb = new ThumbItem();
                        thumb.index = i;
                        thumb.resPath = path;
                        thumb.bitmap = ResMgr.getBitmapPath(path, 1);

                        // The first look icon has the face crop drawn into it, so it previews the
                        // user's own face; this needs the landmarks from detection.
                        if (index == 0 && i == 0)
                        {
                            // Crop preview photo
                            cropFace(thumb.bitmap);
                        }

                        int nameIdx = path.lastIndexOf('/') + startIdx;
                        String name = path.substring(nameIdx);
                        int extIdx = name.lastIndexOf('.');
                        if (extIdx > 0)
                            thumb.label = name.substring(0, extIdx);
                        else
                            thumb.label = name;

                        // Look cells from index 7 on are locked only while isPremium returns true.
                        // Locked cells get the sparkle in buildFilterRow and open the share dialog
                        // in applyThumbItem.
                        thumb.locked = false;

                        if (((index == 0) && (i >= 7)) && isPremium())
                        {
                            thumb.locked = true;
                        }

                        thumbItems.add(thumb);
                    }

                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                dismissLoading();

                // On a mode's first load, cell 1 is selected and its default look loads below;
                // afterwards cell 0 starts selected and nothing is applied.
                boolean first = mode == 1 ? makeupFirstLoad : cosplayFirstLoad;
                int selIdx = (first ? 1 : 0);

                buildFilterRow(index, thumbItems, selIdx);

                if (index == 0)
                {
                    makeupSubPanel = (ViewGroup) findViewById(R.id.makeup_filter_panel);
                    if (first)
                    {
                        previewButton.setVisibility(View.GONE);
                        if (mode == 1)
                            makeupView.loadMakeupLook(selIdx, "youlook_makeup/Lifetime.yol");
                        else
                            makeupView.loadCosplayLook(selIdx, "youlook_cosplay/Carnival.yol");

                        if (mode == 1)
                            makeupFirstLoad = false;
                        else
                            cosplayFirstLoad = false;
                    }
                    currentPanel = makeupSubPanel;
                }
                else
                {
                    // The filter panel is looked up once and kept.
                    if (filterSubPanel == null)
                    {
                        filterSubPanel = (ViewGroup) findViewById(R.id.filter_sub_panel);
                    }

                    currentPanel = filterSubPanel;
                }

                currentPanel.setVisibility(View.VISIBLE);
            }
        };
        task.execute();
    }

    /**
     * Draws the detected face, padded, over the given bitmap. The box from landmark entries 136 to
     * 139 grows by an eighth of its width on each side, a quarter of its height above and an
     * eighth below, and is clamped to the photo. SRC_IN keeps only the target's opaque pixels, so
     * the icon's shape stays.
     */
    public void cropFace(Bitmap bitmap)
    {
        try
        {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            int mw = makeupView.photo.getWidth();
            int mh = makeupView.photo.getHeight();
            // For a box of (100,200) to (300,460): fw is 200 and fh is 260, so the source becomes
            // (75,135) to (325,492) before clamping.
            int fw = (int) (landmarkPoints[138] - landmarkPoints[136]);
            int fh = (int) (landmarkPoints[139] - landmarkPoints[137]);
            int x1 = (int) landmarkPoints[136] - (fw / 8);
            int y1 = (int) landmarkPoints[137] - (fh / 4);
            int x2 = (int) landmarkPoints[138] + (fw / 8);
            int y2 = (int) landmarkPoints[139] + (fh / 8);
            x1 = Math.max(x1, 0);
            y1 = Math.max(y1, 0);
            x2 = Math.min(x2, mw);
            y2 = Math.min(y2, mh);
            Rect srcRect = new Rect(x1, y1, x2, y2);
            Rect dstRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            canvas.drawBitmap(makeupView.photo, srcRect, dstRect, paint);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the eye button for a sub tool from 1 to 5 and loads its bar, as if that button
     * were tapped; any other value does nothing. The preview dialog and enterEditor reach the eye
     * tools through it.
     */
    public void selectEyeTool(int subTool)
    {
        try
        {
            if (subTool == 2)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.lashes_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Eyelash Makeup");
                initBarEyes(2, 2);
            }
            else if (subTool == 1)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.eyeliner2_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Eyeline Makeup");
                initBarEyes(2, 1);
            }
            else if (subTool == 3)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.eyelid_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Double Eyelid");
                initBarEyes(2, 3);
            }
            else if (subTool == 4)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.shadow_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Eye Shadow");
                initBarEyes(2, 4);
            }
            else if (subTool == 5)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.eyeball_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Eyeball Makeup");
                initBarEyes(2, 5);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sub tool 1 highlights the lipstick button and loads its bar. Sub tool 3 only loads the
     * blusher bar, since enterEditor keeps the lip panel hidden for it.
     */
    public void selectLipTool(int subTool)
    {
        try
        {
            if (subTool == 1)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.lip_color_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                titleText.setText("Lipstick");
                initBarLips(3, 1);
            }
            else if (subTool == 3)
            {
                initBarLips(3, 3);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the cosplay effect button for sub tools 1 to 3 and loads its bar. Sub tool 4 only
     * sets the subtitle and loads, with no button highlight.
     */
    public void selectCosplayTool(int subTool)
    {
        try
        {
            if (subTool == 1)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.mask_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Eyes Cosplay");
                initBarCosplay(10, subTool);
            }
            else if (subTool == 2)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.lip_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Lips Cosplay");
                initBarCosplay(10, subTool);
            }
            else if (subTool == 3)
            {
                ViewGroup toolButton = (ViewGroup) findViewById(R.id.stick_btn);
                toolButton.setBackgroundResource(R.drawable.sub_background);
                toolRow.setTag(toolButton);
                subtitleText.setText("Tattoo Cosplay");
                initBarCosplay(10, subTool);
            }
            else if (subTool == 4)
            {
                subtitleText.setText("Faceart Cosplay");
                initBarCosplay(10, subTool);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the tool editor. Every editor row and control is first reset to hidden or to
     * default, the working photo is handed to native code, and then MakeupView and native code
     * start the tool. The switch then shows the tool's panel, stores it in titleText's tag for
     * apply and cancel, and may preselect a sub tool.
     */
    public void enterEditor(int tool, int subTool)
    {
        try
        {
            // Every row is hidden and the slider, fine tune and apply or cancel state reset, so
            // nothing from the last tool shows through.
            editorPanel.setVisibility(View.GONE);
            editingPanel.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(editingPanel, 1200);
            browPanel.setVisibility(View.GONE);
            eyesPanel.setVisibility(View.GONE);
            lipsPanel.setVisibility(View.GONE);
            hairPanel.setVisibility(View.GONE);
            jewelRow.setVisibility(View.GONE);
            cosplayToolRow.setVisibility(View.GONE);
            filterRow.setVisibility(View.GONE);
            lipsRow.setVisibility(View.GONE);
            effectRow.setVisibility(View.GONE);
            sliderBar.setVisibility(View.GONE);
            intensitySlider.setProgressDrawable(progressDrawable);
            intensitySlider.setBackgroundDrawable(null);
            toolRow.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            subtitleText.setVisibility(View.VISIBLE);
            thumbScroll.setVisibility(View.GONE);
            fineTuneButton.setVisibility(View.GONE);
            fineTuneButton.setBackgroundResource(R.drawable.tune_off);
            fineTuneButton.setTag("OFF");
            fineTuneButton.setText("Fine tune");
            applyButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

            // The highlight from the last sub tool is cleared; the new highlight is set below or
            // by the row's click handler.
            ViewGroup oldButton = (ViewGroup) toolRow.getTag();
            if (oldButton != null)
                oldButton.setBackgroundResource(R.drawable.tab_normal);

            // The photo is handed to native code before the tool starts, so the tool works on the
            // current image.
            Helpers.nativeSetPhoto(makeupView.photo, 1);
            makeupView.startTool(tool);
            NativeFunc.onStartEditor(tool);

            switch (tool)
            {
                case 1:
                    titleText.setText("Eyebrow");
                    browPanel.setVisibility(View.VISIBLE);
                    titleText.setTag(browPanel);
                    AnimLib.flyIn(browPanel, 600, AnimLib.Direction.BOTTOM);
                    // The eyebrow bar is preselected on the first use of tool 1, or whenever sub
                    // tool 1 is asked for.
                    if (!toolUsed[tool] || subTool == 1)
                    {
                        ViewGroup toolButton = (ViewGroup) findViewById(R.id.eyebrow_btn);
                        toolButton.setBackgroundResource(R.drawable.sub_background);
                        toolRow.setTag(toolButton);
                        subtitleText.setText("Eyebrow Makeup");
                        initBarBrow(1, 1);
                    }
                    toolUsed[tool] = true;
                    break;
                case 2:
                    titleText.setText("Eyes Makeup");
                    eyesPanel.setVisibility(View.VISIBLE);
                    titleText.setTag(eyesPanel);
                    AnimLib.flyIn(eyesPanel, 600, AnimLib.Direction.BOTTOM);
                    // A given sub tool goes to selectEyeTool and breaks before toolUsed is
                    // touched.
                    if (subTool != -1)
                    {
                        selectEyeTool(subTool);
                        break;
                    }
                    toolUsed[tool] = true;
                    if (!toolUsed[tool])
                    {
                        ViewGroup toolButton = (ViewGroup) findViewById(R.id.lashes_btn);
                        toolButton.setBackgroundResource(R.drawable.sub_background);
                        toolRow.setTag(toolButton);
                        subtitleText.setText("Eyelash Makeup");
                        initBarEyes(2, 2);
                    }
                    toolUsed[tool] = true;
                    break;
                case 3:
                    titleText.setText("Lips Makeup");
                    // Sub tool 3 is the blusher. Instead of the lip panel, it shows the bare
                    // toolbar with its own titles and hides apply and cancel.
                    if (subTool != 3)
                    {
                        lipsPanel.setVisibility(View.VISIBLE);
                        titleText.setTag(lipsPanel);
                        AnimLib.flyIn(lipsPanel, 600, AnimLib.Direction.BOTTOM);
                    }
                    else
                    {
                        toolRow.setVisibility(View.VISIBLE);
                        titleText.setText("Blusher Makeup");
                        subtitleText.setText("Powder Blush");
                        applyButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                    }
                    if (subTool != -1)
                    {
                        selectLipTool(subTool);
                        break;
                    }
                    // Cleared just before the check, so with no sub tool the lipstick bar is
                    // always built.
                    toolUsed[tool] = false;
                    if (!toolUsed[tool])
                    {
                        ViewGroup toolButton = (ViewGroup) findViewById(R.id.lip_color_btn);
                        toolButton.setBackgroundResource(R.drawable.sub_background);
                        toolRow.setTag(toolButton);
                        titleText.setText("Lipstick");
                        initBarLips(tool, 1);
                    }
                    toolUsed[tool] = true;
                    break;
                case 4:
                    titleText.setText("Hair Salon");
                    hairPanel.setVisibility(View.VISIBLE);
                    titleText.setTag(hairPanel);
                    AnimLib.flyIn(hairPanel, 600, AnimLib.Direction.BOTTOM);
                    // Cleared just before the check, so the hairstyle bar is always preselected
                    // when the hair editor opens.
                    toolUsed[tool] = false;
                    if (!toolUsed[tool])
                    {
                        ViewGroup toolButton = (ViewGroup) findViewById(R.id.hairstyle_btn);
                        toolButton.setBackgroundResource(R.drawable.sub_background);
                        toolRow.setTag(toolButton);
                        initBarHair(tool, 1);
                    }
                    break;
                // With no sub tool the jewelry row is shown and stored; a sub tool loads its bar
                // directly, as the sticker buttons need.
                case 5:
                    if (subTool == -1)
                    {
                        titleText.setText("Jewelry Makeup");
                        jewelRow.setVisibility(View.VISIBLE);
                        titleText.setTag(jewelRow);
                        AnimLib.flyIn(jewelRow, 600, AnimLib.Direction.BOTTOM);
                        break;
                    }
                    initBarJewel(5, subTool);
                    break;
                // The cosplay row is always shown and stored; a sub tool also loads its bar
                // through selectCosplayTool.
                case 10:
                    titleText.setText("Photo Cosplay");
                    cosplayToolRow.setVisibility(View.VISIBLE);
                    titleText.setTag(cosplayToolRow);
                    AnimLib.flyIn(cosplayToolRow, 600, AnimLib.Direction.BOTTOM);
                    if (subTool != -1)
                        selectCosplayTool(subTool);
                    break;
                case 11:
                    titleText.setText("Cosplay Effect");
                    effectRow.setVisibility(View.VISIBLE);
                    titleText.setTag(effectRow);
                    AnimLib.flyIn(effectRow, 600, AnimLib.Direction.BOTTOM);
                    break;
                // Beauty tools store no panel in titleText's tag, and with no sub tool nothing is
                // loaded.
                case 15:
                    toolUsed[tool] = true;
                    if (subTool != -1)
                        initBarBeauty(15, subTool);
                    break;
                // With no sub tool the filter row is shown and stored. Otherwise the bare toolbar
                // is shown without apply or cancel, and initBarFilter loads the sub tool.
                case 16:
                    titleText.setText("");
                    if (subTool == -1)
                    {
                        filterRow.setVisibility(View.VISIBLE);
                        titleText.setTag(filterRow);
                        AnimLib.flyIn(filterRow, 600, AnimLib.Direction.BOTTOM);
                    }
                    else
                    {
                        toolRow.setVisibility(View.VISIBLE);
                        subtitleText.setText("Filter on photo");
                        applyButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                    }
                    if (subTool != -1)
                        initBarFilter(16, subTool);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The back key unwinds one layer at a time: an open editor is left without saving, then the
     * result panel is hidden, and only then does the studio ask to save or finish. Returning true
     * keeps the system from also closing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (editingPanel.getVisibility() == View.VISIBLE)
            {
                exitEditor(false);
            }
            else if (resultPanel.getVisibility() == View.VISIBLE)
            {
                resultPanel.setVisibility(View.GONE);
            }
            else
            {
                if (edited)
                    confirmSaveDialog();
                else
                    finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only touches that no child view consumed reach here, and they are forwarded to MakeupView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        makeupView.handleTouch(event);

        return super.onTouchEvent(event);
    }

    /**
     * The view is detached before its photo is recycled, so it is not drawn with a recycled
     * bitmap. The null check lets it run when no photo was ever set.
     */
    public void releaseBitmap()
    {
        try
        {
            canvasContainer.removeAllViews();
            if (makeupView.photo != null)
            {
                makeupView.photo.recycle();
                makeupView.photo = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("MakeupStudio", "### onStart().....");
    }

    /**
     * The working photo is released after the system teardown.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        releaseBitmap();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }


    /**
     * The context and the auth listener are given to FbMgr again on every resume. The listener
     * posts the link or the photo after login, as postAfterLogin says, and marks the feature
     * shared after a successful post.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("MakeupStudio", "### onResume().....");

        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener()
        {
            @Override
            public void onLoginSuccess(String fbName)
            {
                // Facebook sign-in OK
                Toast.makeText(instance, "Welcome " + fbName, Toast.LENGTH_SHORT).show();
                // postAfterLogin picks the action that was waiting for the sign-in to finish.
                if (postAfterLogin)
                    FbMgr.shareOnWall("YouFace Makeup - Makeover Studio", "https://play.google.com/store/apps/details?id=com.quanotix.youmakeup");
                else
                    FbMgr.postPhotoToWall(savedPath, postText);
            }

            @Override
            public void onLoginFailed(String error)
            {
                // Sign-in error
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }

			@Override
			public void onResult(boolean succeeded, String message)
			{
				// Only a successful share unlocks the locked looks, through markShared.
				if (succeeded == false)
				{
					// Sharing FAIL
					Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Sharing OK
					Toast.makeText(instance, message+". Feature unlocked!", Toast.LENGTH_SHORT).show();
					// Unlock the lock features
					markShared();
				}
			}
        });
       adsController.forOnCreate();
    }

    /**
     * Asks a crop activity to crop inPath and write the result to outPath through EXTRA_OUTPUT;
     * return-data is false, so the result is read back from the file. The result arrives as
     * requestCrop in onActivityResult. With no app to handle the action, a toast says so and
     * nothing is retried.
     */
    public void cropPhoto(String inPath, String outPath)
    {
        try
        {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(new File(inPath)), "image/*");
            intent.putExtra("crop", "true");

            intent.putExtra("scale", true);
            Uri outUri = Uri.fromFile(new File(outPath));
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);

            startActivityForResult(intent, requestCrop);
        }
        catch (ActivityNotFoundException anfe)
        {
            String errMsg = "Whoops - your device doesn't support the crop photo!";
            Toast toast = Toast.makeText(instance, errMsg, Toast.LENGTH_LONG);
            toast.show();

            anfe.printStackTrace();
        }
        catch (Exception ex)
        {
            String errMsg = "Error occurred";
            Toast toast = Toast.makeText(instance, errMsg, Toast.LENGTH_LONG);
            toast.show();

            ex.printStackTrace();
        }
    }

    /**
     * Routes picker, camera, crop and file results. A picker or camera result without RESULT_OK
     * finishes the studio, since it has no photo. A cancelled file pick reloads the URI picked
     * earlier. A cancelled crop does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MakeupStudio", "# onActivityResult");
        // Facebook SDK request code
        if (requestCode == 64206)
        {
            FbMgr.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            switch (requestCode)
            {
                // A picked image is loaded by URI and kept in pendingUri for the requestFile
                // fallback.
                case requestPick:
                    if (resultCode == RESULT_OK)
                    {
                        pendingUri = data.getData();
                        loadPhoto(null, pendingUri);
                    }
                    else
                        finish();
                    break;
                // A snapshot is cropped before loading; the crop result then loads cropPath.
                case requestSnap:
                    if (resultCode == RESULT_OK)
                    {
                        cropPhoto(snapPath, cropPath);
                    }
                    else
                        finish();
                    break;
                case requestFile:
                {
                    if (resultCode == RESULT_OK)
                    {
                        // The chosen path is read from the FilePath extra.
                        Bundle extras = data.getExtras();
                        String filePath = (String) extras.get("FilePath");
                        loadPhoto(filePath, null);
                    }
                    else
                        loadPhoto(null, pendingUri);
                }
                break;
                case requestCrop:
                    // The crop output file at cropPath is loaded, the same as a PhotoFile extra.
                    if (resultCode == RESULT_OK)
                        loadPhoto(cropPath, null);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Replaces any showing busy dialog with a new one that cannot be cancelled. Every task pairs
     * this in onPreExecute with dismissLoading in onPostExecute.
     */
    public void showLoading(String progressName)
    {
        try
        {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            loadingDialog = new Dialog(instance, R.style.AppTheme);
            loadingDialog.setContentView(R.layout.progress_dialog);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the last dialog that showLoading created; calling it twice is harmless.
     */
    public void dismissLoading()
    {
        // Dismiss the progress dialog
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
    }

    public boolean isPremium()
    {
        return false;
    }

    // get MainLayout
    public ViewGroup canvasContainer;
    /**
     * editorPanel holds the main tabs and editingPanel the tool editor; enterEditor and exitEditor
     * swap which one is visible.
     */
    public ViewGroup editorPanel;
    public ViewGroup editingPanel;
    /**
     * Shows the saved folder and file with the share actions after a mode 0 save; the back key
     * hides it before anything else, once no editor is open.
     */
    public ViewGroup resultPanel;

    private TextView hintText;
    private TextView valueText;
    private ViewGroup bottomBar;
    private ViewGroup topPanel;

    // layout0 -- main menu
    private ViewGroup mainTabBar;
    private ViewGroup eyeMakeupPanel;
    private ViewGroup jewelPanel;
    private ViewGroup cosplayPanel;
    private ViewGroup filterPanel;

    // Main menu button
    private ViewGroup mainTab;

    // layout2 - toolbar
    private TextView titleText;
    /**
     * titleText, declared just above, also carries in its tag the panel that apply, cancel and the
     * init bars hide or restore.
     */
    private TextView subtitleText;
    private ViewGroup mainTabRow;
    /**
     * sliderBar holds intensitySlider. toolRow is the editor toolbar, and its tag holds the
     * highlighted sub tool button.
     */
    private ViewGroup sliderBar;
    private ViewGroup toolRow;

    // Official tools rows

    //Face
    private ViewGroup browPanel;
    /**
     * Each panel is shown by enterEditor for one tool and stored in titleText's tag; the rows
     * below work the same way.
     */
    private ViewGroup eyesPanel;
    private ViewGroup lipsPanel;
    private ViewGroup hairPanel;

    private ViewGroup jewelRow;
    private ViewGroup filterRow;
    private ViewGroup lipsRow;
    private ViewGroup cosplayToolRow;
    private ViewGroup effectRow;

    private ImageButton applyButton;
    ads adsController;
    
    private ImageButton cancelButton;
    private SeekBar seekBar;
    /**
     * Set with setNewProgress when a bar opens, so the saved tool value shows without the preview
     * that a drag triggers.
     */
    private ProgressSlider intensitySlider;
    private ViewGroup thumbScroll;
    private ViewGroup thumbContainer;

    /**
     * The tag (ON, OFF or null) mirrors whether MakeupView's fine tune mode is on.
     */
    private Button fineTuneButton;
    /**
     * Hidden when a look is chosen and shown again when MakeupView reports a change.
     */
    private Button previewButton;


    /**
     * One cell's data for the thumbnail rows: a file icon with a label taken from its name, or a
     * Color swatch with colorValue and no bitmap.
     */
    class ThumbItem
    {
        /**
         * Position in its list. For looks and covers, 0 means reset or none.
         */
        public int index;
        /**
         * Color used to tint the swatch icon; it is set only for Color items.
         */
        public int colorValue;
        /**
         * Either the file's base name or the literal Color, which buildThumbRow checks to draw a
         * swatch.
         */
        public String label;
        /**
         * Icon owned by the list holding the item. The editor list recycles it before refilling,
         * and nothing else may keep using it afterwards.
         */
        public Bitmap bitmap;
        /**
         * Asset path of the item's image. For covers it is rewritten to the full image in
         * main_covers.
         */
        public String resPath;
        /**
         * Set only for look cells from index 7 on while isPremium is true.
         */
        public boolean locked;
    }

}
