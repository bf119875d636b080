/*
 * Runs a live camera preview with stackable beauty, color lookup and whitening effects, and saves
 * photos with the same effects rendered offscreen. onCreate restores the saved settings from
 * PrefSave and wires a GLSurfaceView to a CameraRender. initViews then binds the buttons, panels
 * and whiten bar, and starts an AsyncTask that loads the filter thumbnails and names from assets.
 * Every settings change ends in applyFilters, which asks buildFilter for a fresh GlFilter chain
 * from beautyLevel, beautyFilterIndex and whitenValue and hands it to the renderer. A capture from
 * the shutter button, the timer or a volume key goes through takePhoto to the camera's JPEG
 * callback, and a worker thread decodes, rotates, filters and writes the picture in
 * saveProcessedPhoto.
 */
package com.quanotix.youmakeup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotix.youmakeup.libapi.AdsMgr;
import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.Log;
import com.quanotix.youmakeup.libapi.PrefSave;
import com.quanotix.youmakeup.libapi.ResMgr;
import com.texelgl.CameraHelper;
import com.texelgl.CameraRender;
import com.texelgl.GlFilter;
import com.texelgl.GroupFilter;
import com.texelgl.PixelSurface;
import com.texelgl.WhitenFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BeautyCamera extends Activity {

    /**
     * Set in onCreate to the running activity and then used as the Context for toasts, views built
     * in code, and the ad and utility calls; a later instance overwrites it.
     */
    public static BeautyCamera instance;
 
    /**
     * Renders the preview and receives each new filter from applyFilters; it is handed to
     * cameraHelper when the helper is constructed.
     */
    private CameraRender cameraRender;
    private CameraHelper cameraHelper;
    private GLSurfaceView glSurfaceView;
    private ViewGroup cameraContainer;
    private TimerView timerView;  //倒计时
    private TextView hintView;   //滤镜效果提示

    private ImageView beautyIcon;   //美化底部图标
    private ImageView beautyPreview;  //美化效果预览
    private ViewGroup beautyPanel;  //美化面板

    private ImageView filterIcon;    //滤镜底部图标
    private ViewGroup filterPanel;  //滤镜面板

    private ImageView stickerIcon;    //贴纸底部图标
    private ViewGroup stickerPanel;  //贴纸面板

    private ImageButton sideButton;

    /**
     * Index into filterNames and filterBitmaps of the chosen lookup filter; 0 means no lookup,
     * which is why every check is > 0 and the first loaded entry is never applied as a lookup.
     */
    private int beautyFilterIndex = 0; //美化滤镜效果
    /**
     * Set only from a beauty button index, 0 to 4, or from the saved preference; 0 turns the
     * beauty stage off.
     */
    private int beautyLevel = 0;       //美化等级
    /**
     * Taken from the seek bar's progress; buildFilter divides it by 100, so 50 becomes a strength
     * of 0.5f, and 0 leaves whitening out.
     */
    private int whitenValue = 0;       //美白
    private SeekBar whitenSeekBar;    //美白

    private GridView filterGrid = null;
    private int stickerIndex = 0;  //当前贴纸索引

    private List<Button> beautyButtons = new ArrayList<>();
    /**
     * Self-timer length in seconds, cycled 0, 3, 6 by the timer button and persisted under
     * Camera_Timer_Value; 0 means capture at once.
     */
    private int timerSeconds = 0;

    private List<String> stickerNames = new ArrayList<>();
    private StickerAdapter stickerAdapter = null;

    // Filled by the loading task while a beauty tap may read them, so each call is synchronized.
    private List<Bitmap> filterBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
    private List<String> filterNames = Collections.synchronizedList(new ArrayList<String>());

    //美白滤镜
    private WhitenFilter filter = null;

    private ProgressDialog progressDialog = null;
    private Dialog dialog = null;

    /**
     * Only completion of the countdown matters here: the hint flashes Captured and the photo is
     * taken, so onTick is left empty.
     */
    private final TimerView.TimerListener timerListener = new TimerView.TimerListener() {
        @Override
        public void onTick(int secondsUntil) {
        }

        @Override
        public void onFinished() {
            hintView.setText("Captured");
            AnimLib.fadeOut(hintView, 2000);
            takePhoto();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beauty_camera);
        // Assigned before anything else, so the helpers and listeners below that take instance as
        // their Context see this activity.
        instance = this;
        
        AppUtil.changeAppBrightness(instance, 0.6f);
        
        // The preferences are read first because initViews builds the timer button, the beauty
        // selection and the whiten bar from them; on first run the defaults are beauty level 2, no
        // lookup, whiten 50 and timer off. A failure anywhere in this block is only printed, and
        // initViews still runs because it sits outside the try.
        try{
            //恢复上次的滤镜效果
            beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
            beautyFilterIndex = PrefSave.getInt("Camera_Beauty_Filter", 0);
            whitenValue = PrefSave.getInt("Camera_Whiten_Value", 50);
            timerSeconds = PrefSave.getInt("Camera_Timer_Value", 0);

            //创建screen的Renderer
            cameraRender = new CameraRender();
            // Both callbacks are empty, so surface readiness and raw preview frames are ignored in
            // this activity.
            cameraRender.setPreviewListener(new CameraRender.PreviewListener() {
                @Override
                public void onSurfaceReady() {

                }

                @Override
                public void onPreviewData(byte[] data, Camera camera) {

                }
            });

            //创建camera的Helper
            cameraHelper = new CameraHelper(instance, cameraRender);

            //创建展示摄像头内容的GLSurfaceView，并与Renderer绑定
            glSurfaceView = new GLSurfaceView(this);
            // Requests an OpenGL ES 2.0 context with 8-bit RGBA and a 16-bit depth buffer,
            // matching the RGBA_8888 format set on the holder.
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            glSurfaceView.setRenderer(cameraRender);
            // Continuous mode redraws every frame on its own, so a filter swapped in by
            // applyFilters shows without an explicit requestRender.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            glSurfaceView.requestRender();

            //手势操作
            glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // Holding a finger on the preview shows the Original hint and sets the
                    // renderer's mirror flag; lifting or cancelling clears the flag. Every event
                    // returns true, because a view that declines ACTION_DOWN receives no later UP
                    // or CANCEL, and the flag would stay set.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            hintView.setText("Original");
                            cameraRender.setMirror(true);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            cameraRender.setMirror(false);
                            return true;
                    }
                    return true;
                }
            });

            //把GLSurfaceView放到预览容器中
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The GL view is added in code to fill the camera_preview container from the layout.
            cameraContainer = (ViewGroup) findViewById(R.id.camera_preview);
            cameraContainer.addView(glSurfaceView, params);

            }catch (Exception ee){
            ee.printStackTrace();
        }

        initViews();
    }

    /**
     * Must run after setContentView and after the preferences are read. It looks up the views,
     * attaches every listener, restores the on-screen state of the timer, beauty and whiten
     * controls from the fields, and finally starts loading the filters.
     */
    public void initViews() {
        
        beautyPanel = (ViewGroup) findViewById(R.id.beauty_panel);
        beautyIcon = (ImageView) findViewById(R.id.beauty_icon);
        beautyPreview = (ImageView) findViewById(R.id.beauty_preview);

        filterPanel = (ViewGroup) findViewById(R.id.filter_panel);
        filterIcon = (ImageView) findViewById(R.id.filter_icon);

        stickerPanel = (ViewGroup)findViewById(R.id.sticker_panel);
        stickerIcon = (ImageView)findViewById(R.id.sticker_icon);

        hintView = (TextView) findViewById(R.id.filter_hint);
        timerView = (TimerView) findViewById(R.id.countdown_timer);
        // Needed before any startTimer call, so that a finished countdown reaches takePhoto.
        timerView.setTimerListener(timerListener);
        
        ImageButton expandButton = (ImageButton)findViewById(R.id.expand);
        // Switches between cameras; like most control taps, it first calls showClickAd.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClickAd();
                cameraHelper.switchCamera();
            }
        });

        //按钮:关闭相机
        ImageButton exitButton = (ImageButton)findViewById(R.id.exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitCamera();
            }
        });

        whitenSeekBar = (SeekBar)findViewById(R.id.whiten_bar);
        whitenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress below fires this listener with fromUser false, so restoring the
                // saved value neither touches the filter nor rebuilds it; only drags by the user
                // do.
                if (!fromUser) return;
                whitenValue = progress;
                if (filter != null) {
                    filter.setWhitenValue(whitenValue);
                }
                // buildFilter reads whitenValue, so the new strength takes effect through a
                // rebuilt chain.
                applyFilters();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
            }
        });
        // Shows the restored value; per the fromUser check above, this triggers no rebuild.
        whitenSeekBar.setProgress(whitenValue);


        final ImageButton timerButton = (ImageButton) findViewById(R.id.self_timer);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The tag holds the state as OFF, 3S or 6S and cycles OFF to 3S to 6S and
                    // back; for example, a tap on 3S sets 6S and timerSeconds 6. A missing tag
                    // makes equals throw, which the catch reports with a toast.
                    String tag = (String)timerButton.getTag();
                    if(tag.equals("OFF")){
                        timerButton.setImageResource(R.drawable.ic_timer_3s);
                        timerButton.setTag("3S");
                        timerSeconds = 3;
                    } else if(tag.equals("3S")){
                        timerButton.setImageResource(R.drawable.ic_timer_6s);
                        timerButton.setTag("6S");
                        timerSeconds = 6;
                    }else if (tag.equals("6S")) {
                        timerButton.setImageResource(R.drawable.ic_timer_off);
                        timerButton.setTag("OFF");
                        // Going from 6S to off also stops a countdown that may be running, so that
                        // countdown cannot fire takePhoto later.
                        if (timerSeconds > 0) timerView.stopTimer();
                        timerSeconds = 0;
                    }
                    //保存设置
                    PrefSave.setInt("Camera_Timer_Value", timerSeconds);
                    //更新提示
                    if (timerSeconds == 0) {
                        hintView.setText("Timer: OFF");
                    } else {
                        hintView.setText("Timer: " + timerSeconds + "s");
                    }
                    AnimLib.fadeOut(hintView, 2000);
                }
                catch(Exception ee){
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    ee.printStackTrace();
                }
            }
        });

        // Syncs the icon and tag with the saved timer; only 0, 3 and 6 are matched, the values the
        // button itself writes.
        if (timerSeconds == 0) {
            timerButton.setImageResource(R.drawable.ic_timer_off);
            timerButton.setTag("OFF");
        } else if (timerSeconds == 3) {
            timerButton.setImageResource(R.drawable.ic_timer_3s);
            timerButton.setTag("3S");
        } else if (timerSeconds == 6) {
            timerButton.setImageResource(R.drawable.ic_timer_6s);
            timerButton.setTag("6S");
        }

        final ImageButton settingButton = (ImageButton)findViewById(R.id.btn_settings);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            showClickAd();
            showSettingsDialog();
            }
        });

        //按钮:镜像
        ImageButton mirrorButton = (ImageButton)findViewById(R.id.mirror_preview);
        // Press-and-hold like the preview touch: the mirror flag is on while held and off on
        // release, and the Original hint fades after a shorter delay.
        mirrorButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        hintView.setText("Original");
                        AnimLib.fadeOut(hintView, 1000);
                        cameraRender.setMirror(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cameraRender.setMirror(false);
                        return true;
                }
                return true;
            }
        });

        //按钮:贴纸
        stickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most one of the sticker, beauty and filter panels is kept open: a tap closes
                // whichever other panel shows, then toggles its own, and the icon background marks
                // the open one.
                showClickAd();
                //若滤镜面板可见，隐藏它
                if(filterPanel.getVisibility() == View.VISIBLE){
                    filterPanel.setVisibility(View.GONE);
                    filterIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                } else if (beautyPanel.getVisibility() == View.VISIBLE) {
                    beautyPanel.setVisibility(View.GONE);
                    beautyIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                }
                if(stickerPanel.getVisibility() == View.GONE){
                    stickerPanel.setVisibility(View.VISIBLE);
                    stickerIcon.setBackgroundResource(R.drawable.cam_top_bg);
                    AnimLib.flyIn(stickerPanel, 500, AnimLib.Direction.BOTTOM);
                } else {
                    stickerPanel.setVisibility(View.GONE);
                    stickerIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                }
            }
        });

        //按钮:美化
        beautyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exclusive toggle as the sticker icon, with the beauty panel as the target.
                showClickAd();
                //若滤镜面板可见，隐藏它
                if(filterPanel.getVisibility() == View.VISIBLE){
                    filterPanel.setVisibility(View.GONE);
                    filterIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                } else if (stickerPanel.getVisibility() == View.VISIBLE) {
                    stickerPanel.setVisibility(View.GONE);
                    stickerIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                }
                if(beautyPanel.getVisibility() == View.GONE){
                    beautyPanel.setVisibility(View.VISIBLE);
                    beautyIcon.setBackgroundResource(R.drawable.cam_top_bg);
                    AnimLib.flyIn(beautyPanel, 500, AnimLib.Direction.BOTTOM);
                } else {
                    beautyPanel.setVisibility(View.GONE);
                    beautyIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                }
            }
        });


        //按钮:滤镜
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exclusive toggle, here for the filter panel.
                showClickAd();
                //若美化面板可见，隐藏它
                if(beautyPanel.getVisibility() == View.VISIBLE){
                    beautyPanel.setVisibility(View.GONE);
                    beautyIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                } else if (stickerPanel.getVisibility() == View.VISIBLE) {
                    stickerPanel.setVisibility(View.GONE);
                    stickerIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                }
                if(filterPanel.getVisibility() == View.GONE){
                    filterPanel.setVisibility(View.VISIBLE);
                    AnimLib.flyIn(filterPanel, 500, AnimLib.Direction.BOTTOM);
                    filterIcon.setBackgroundResource(R.drawable.cam_top_bg);
                } else {
                    filterPanel.setVisibility(View.GONE);
                    filterIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                }
            }
        });

        //拍照按钮
        ImageButton takePhotoButton = (ImageButton)findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the filter or beauty panel is closed before capture, and an open sticker
                // panel stays. The else-if closes at most one, which is enough while the icon
                // handlers keep just one panel open.
                if(filterPanel.getVisibility() == View.VISIBLE){
                    filterPanel.setVisibility(View.GONE);
                    filterIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                } else if (beautyPanel.getVisibility() == View.VISIBLE) {
                    beautyPanel.setVisibility(View.GONE);
                    beautyIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                }
                // With a timer set, the capture is left to timerListener.onFinished; otherwise it
                // happens at once.
                if (timerSeconds > 0) {
                    timerView.startTimer(timerSeconds);
                } else {
                    takePhoto();
                }
            }
        });

        //初始化美化按钮
        initBeautyButtons();

        //初始化并使能滤镜列表
        initFilterList();
    }

    /**
     * Names the file Photo_ followed by the current time in yyMMddHHmmss and a literal .jpg, under
     * AppMain.appFolder, then asks the camera for a picture. Any exception is printed and the shot
     * is dropped.
     */
    public void takePhoto() {
        try {
            //获取文件路径
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyMMddHHmmss'.jpg'");
            final String fileName = "Photo_" + timeFormat.format( new Date());
            final String path = AppMain.appFolder + fileName;
            // Camera.takePicture calls the shutter, raw and JPEG callbacks in that order; only the
            // last one does work, passing the JPEG bytes and the target path to savePhotoAsync.
            cameraHelper.getCamera().takePicture(
                new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                }, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                    }
                }, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        savePhotoAsync(path, data, camera);
                    }
                }
            );
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }

    //初始化美化按钮
    public void initBeautyButtons(){

        // btnIds and imgIds are parallel: button i shows preview image i, and its index becomes
        // beautyLevel, so button 0 means no beauty.
        int[] btnIds = new int[] { R.id.beauty_filter0, R.id.beauty_filter1, R.id.beauty_filter2,
                R.id.beauty_filter3, R.id.beauty_filter4};
        final int[] imgIds = new int[] { R.drawable.beauty_filter0, R.drawable.beauty_filter1,
                R.drawable.beauty_filter2, R.drawable.beauty_filter3, R.drawable.beauty_filter4};

        // beautyPanel's tag holds the selected button view, so a tap can clear the old highlight
        // without scanning all five buttons.
        beautyPanel.setTag(null); //当前选择效果
        for(int i=0; i<btnIds.length; i++){
            final View buttonView= findViewById(btnIds[i]);
            final int index = i;
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClickAd();
                    View selectView = (View)beautyPanel.getTag();
                    // Tapping the already selected button returns before any state change.
                    if(selectView == buttonView) return;
                    //选中新的美化等级
                    if(selectView!=null) selectView.setBackgroundDrawable(null);
                    beautyPanel.setTag(buttonView);
                    buttonView.setBackgroundResource(R.drawable.btn_check_on);
                    //底部反馈图文效果
                    if(index==0){
                        hintView.setText("None");
                        beautyPreview.setImageDrawable(null);
                        beautyPreview.setBackgroundDrawable(null);
                    } else {
                        hintView.setText("Beauty " + index);
                        beautyPreview.setImageResource(imgIds[index]);
                        beautyPreview.setBackgroundResource(R.drawable.btn_check_on);
                    }
                    AnimLib.fadeOut(hintView, 2000);
                    //保存和切换到其它美化效果
                    beautyLevel = index;
                    PrefSave.setInt("Camera_Beauty_Level", beautyLevel);
                    applyFilters();
                }
            });
            // At startup, the button matching the restored beautyLevel is marked and previewed the
            // same way, without a hint, saving or applyFilters; the filter is first applied when
            // loading completes.
            if(beautyLevel == i){
                beautyPanel.setTag(buttonView);
                buttonView.setBackgroundResource(R.drawable.btn_check_on);
                //底部反馈图文效果
                if (i == 0) {
                    beautyPreview.setImageDrawable(null);
                    beautyPreview.setBackgroundDrawable(null);
                } else {
                    beautyPreview.setImageResource(imgIds[i]);
                    beautyPreview.setBackgroundResource(R.drawable.btn_check_on);
                }
            }
        }
    }

    //滤镜列表（启动异步线程加载滤镜资源）
    public void initFilterList() {
        Log.d("BeautyCamera", "# doInitFilterBar... ");

        // Decoding the thumbnails happens off the main thread, and the views are built in
        // onPostExecute on the main thread. The lists are filled in the background; a beauty tap
        // meanwhile reads them as far as they are filled.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                return loadFilters(voids);
            }

            //加载耗时操作后在主线程输出结果
            @Override
            protected void onPostExecute(Object o) {
                // loadFilters always returns true, so this Boolean cast holds; onFiltersLoaded
                // runs on the main thread, where the views may be changed.
                onFiltersLoaded((Boolean)o);
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            //加载滤镜资源的异步操作
            protected Boolean loadFilters(Void... objs) {
                // ResMgr.getFolderFiles fills result with the asset paths in beauty_texel_ics.
                // Each path appends one bitmap and then one name, so index i in filterBitmaps, in
                // filterNames and in the thumbnail row all describe the same filter.
                try {
                    List<String> result = new ArrayList<>();
                    //从asset文件夹列出所有文件，返回相对路径
                    ResMgr.getFolderFiles("beauty_texel_ics", result);

                    //预览并转换文件名字
                    for (int i = 0; i < result.size(); i++) {
                        String path = result.get(i);

                        Bitmap bitmap = ResMgr.getBitmapPath(path, 1);
                        filterBitmaps.add(bitmap);

                        //保存文件名
                        String filename = path.substring(path.lastIndexOf('/')+1);
                        // Strips the folder and the extension: a path like
                        // beauty_texel_ics/03-Warm.png gives 03-Warm, and a name whose only dot is
                        // at position 0 keeps its dot.
                        final int dot = filename.lastIndexOf('.');
                        if (dot > 0)
                            filename = filename.substring(0, dot);

                        // A two-character prefix followed by a dash is removed, so 03-Warm becomes
                        // Warm, the name shown under the thumbnail and used by buildFilter. A name
                        // shorter than three characters makes charAt throw, and the catch ends
                        // loading with the entries read so far.
                        if (filename.charAt(2) == '-')
                            filename = filename.substring(3);

                        filterNames.add(filename);
                    }
                }
                catch(Exception ee){
                    ee.printStackTrace();
                }
                // Returns true even after a failure, so onFiltersLoaded always runs and builds
                // thumbnails for whatever was loaded.
                return true;
            }

            //加载完后在主线程分配内容
            protected void onFiltersLoaded (Boolean loaded){
                super.onPostExecute(loaded);
                //分配内容
                addFilterThumbnails();

                // A restored lookup choice is announced once the names exist; index 0 stays
                // silent.
                if(beautyFilterIndex>0){
                    hintView.setText(filterNames.get(beautyFilterIndex));
                    AnimLib.fadeOut(hintView, 2000);
                }
                // First application of the restored settings; before this point, buildFilter had
                // no name for a restored lookup index.
                applyFilters();
            }

        }.execute();
    }

    //从Bitmap列表添加滤镜图标
    public void addFilterThumbnails(){

        ViewGroup filterGroup = (ViewGroup)findViewById(R.id.filter_group);

        try {
            int filterImgSize = AppUtil.dp2Px(45);
            int margin = AppUtil.dp2Px(2);
            int thumbWidth = AppUtil.dp2Px(65);
            int thumbHeight = AppUtil.dp2Px(65);
            ViewGroup.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
            // Loops over filterNames and reads filterBitmaps at the same index, relying on the two
            // lists being filled in step; the catch stops adding thumbnails at the first failure.
            for (int i = 0; i < filterNames.size(); i++) {
                final int index = i;
                //添加线性布局(图标文字)
                final LinearLayout thumbLayout = new LinearLayout(instance);
                thumbLayout.setOrientation(LinearLayout.VERTICAL);
                thumbLayout.setGravity(Gravity.CENTER);
                thumbLayout.setLayoutParams(thumbParams);
                thumbLayout.setPadding(0, margin, 0, margin);

                // filterPanel's tag holds the selected thumbnail; the one matching the restored
                // index starts highlighted.
                if(beautyFilterIndex==i){
                    filterPanel.setTag(thumbLayout);
                    thumbLayout.setBackgroundResource(R.drawable.cam_top_bg);
                }

                //点击后更换滤镜
                thumbLayout.setClickable(true);
                thumbLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showClickAd();
                        try {
                            //判断点击后需要改变背景的视图
                            ViewGroup selectView = (ViewGroup)filterPanel.getTag();
                            // Re-tapping the selected thumbnail returns early; otherwise the old
                            // highlight is cleared and this thumbnail becomes the tag.
                            if (selectView != null) {
                                if (selectView == thumbLayout) return;
                                selectView.setBackgroundDrawable(null);
                            }
                            filterPanel.setTag(thumbLayout);
                            thumbLayout.setBackgroundResource(R.drawable.cam_top_bg);

                            //更换滤镜效果等
                            hintView.setText(filterNames.get(index));
                            AnimLib.fadeOut(hintView, 2000);
                            // index is captured per thumbnail, so tapping the fourth thumbnail
                            // sets beautyFilterIndex to 3, saves it and rebuilds the chain.
                            beautyFilterIndex = index;
                            PrefSave.setInt("Camera_Beauty_Filter", beautyFilterIndex);
                            applyFilters();
                        }
                        catch(Exception ee){
                            ee.printStackTrace();
                        }
                    }
                });

                //添加图标
                ViewGroup.LayoutParams imgParams = new LinearLayout.LayoutParams(filterImgSize, filterImgSize);
                ImageView imgView = new ImageView(instance);
                imgView.setLayoutParams(imgParams);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int padding = AppUtil.dp2Px(2);
                imgView.setPadding(padding, padding, padding, padding);
                imgView.setImageBitmap(filterBitmaps.get(i));
                thumbLayout.addView(imgView);

                //添加文字
                ViewGroup.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(instance);
                textView.setLayoutParams(textParams);
                textView.setMaxLines(1);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(11);
                textView.setText(filterNames.get(i));
                thumbLayout.addView(textView);

                filterGroup.addView(thumbLayout);
            }
        }
        catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Called from exitCamera just before finish. After the two lists are cleared, buildFilter's
     * name lookup has nothing to read.
     */
    public void releaseFilterBitmaps(){
        try {
            // The thumbnails leave the panel first, so no view draws a recycled bitmap.
            ((ViewGroup)findViewById(R.id.filter_group)).removeAllViews();
            for (int i = 0; i < filterBitmaps.size(); i++) {
                Bitmap bitmap = filterBitmaps.get(i);
                // This runs only on the way out of the activity.
                bitmap.recycle();
            }
            filterBitmaps.clear();
            filterNames.clear();
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }
    
    //点击插屏广告
    public void showClickAd(){
        // The interstitial request shared by the control taps; Back, the shutter and the volume
        // keys do not call it.
        AdsMgr.showClickAdsInsters(instance);
    }

    /**
     * Used by the exit button and by Back when no panel is open. Thumbnails and bitmaps are
     * released before finish, and the camera and renderer are released in onPause and onDestroy.
     */
    public void exitCamera(){
        try {
            //释放资源
            releaseFilterBitmaps();
            finish();
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try{
            int action = event.getAction();
            // Volume keys act as a shutter that bypasses the self-timer. The photo is taken on
            // ACTION_DOWN only, so one press yields one shot, and both down and up return true, so
            // the system volume does not change. Other keys go to the default dispatch.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        takePhoto();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        takePhoto();
                    }
                    return true;
                default:
                    break;
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground, so other apps can
        // open it; onResume opens it again.
        cameraHelper.releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so onCreate itself never
        // opens the camera.
        cameraHelper.openCamera();
        AdsMgr.showAdsInsters(instance);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the renderer, then calls releaseCamera, which also runs in onPause.
        cameraRender.release();
        cameraHelper.releaseCamera();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //若滤镜或贴纸面板可见，隐藏它
            if (filterPanel.getVisibility() == View.VISIBLE) {
                filterPanel.setVisibility(View.GONE);
                filterIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                return true;
            } else if (stickerPanel.getVisibility() == View.VISIBLE) {
                stickerPanel.setVisibility(View.GONE);
                stickerIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                return true;
            } else if (beautyPanel.getVisibility() == View.VISIBLE) {
                beautyPanel.setVisibility(View.GONE);
                beautyIcon.setBackgroundResource(R.drawable.cam_normal_bg);
                return true;
            }
            exitCamera();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the whole chain on every change instead of editing the old one. It then sets the
     * beauty and filter icons to their ok variant when beautyLevel or beautyFilterIndex is above
     * 0.
     */
    private void applyFilters() {
        try {
            cameraRender.setFilter(buildFilter());

            if (beautyLevel > 0) {
                beautyIcon.setImageResource(R.drawable.cam_icon_ok_beauty);
            } else {
                beautyIcon.setImageResource(R.drawable.cam_icon_no_beauty);
            }
            if (beautyFilterIndex > 0) {
                filterIcon.setImageResource(R.drawable.cam_icon_ok_filter);
            } else {
                filterIcon.setImageResource(R.drawable.cam_icon_no_filter);
            }
        } catch(Exception ee) {
            ee.printStackTrace();
        }
    }

    private GlFilter buildFilter() {
        GlFilter glFilter = null;
        try {
            // This lookup runs before the cases, even when no lookup is chosen. If filterNames is
            // shorter than the index, for example while it is still empty during loading, get
            // throws and the catch returns null, meaning no filter at all, whitening included.
            final String colorName = filterNames.get(beautyFilterIndex);
            // For example, the name Warm gives beauty_texel/Warm.png; the path uses beauty_texel
            // while the thumbnails were read from beauty_texel_ics, so only the name is shared.
            final String colorPath = String.format("%s/%s.png", "beauty_texel", colorName);

            // Four cases: both set gives a group (beauty first, then the lookup at strength 0.5),
            // one set gives that filter alone, neither gives null, which setFilter receives as "no
            // filter". A whiten value above 0 then adds the whitening last.
            if (beautyFilterIndex > 0 && beautyLevel > 0) {
                GroupFilter groupFilter = new GroupFilter();
                groupFilter.addFilter(TexelHelper.getBeautyFilter(beautyLevel));
                groupFilter.addFilter(TexelHelper.getLookupFilter(colorPath, 0.5f));
                glFilter = groupFilter;
            } else if (beautyLevel > 0) {
                glFilter = TexelHelper.getBeautyFilter(beautyLevel);
            } else if (beautyFilterIndex > 0) {
                glFilter = TexelHelper.getLookupFilter(colorPath, 0.5f);
            }
            // Example: beauty 2, lookup 0 and whiten 50 give a group of the level-2 beauty filter
            // followed by WhitenFilter(0.5f); with all three at 0 the result is null.
            if (whitenValue > 0) {
                GroupFilter whitened = new GroupFilter();
                if (glFilter != null) whitened.addFilter(glFilter);
                whitened.addFilter(new WhitenFilter(whitenValue / 100f));
                glFilter = whitened;
            }
        } catch(Exception ee) {
            ee.printStackTrace();
        }
        return glFilter;
    }

    /**
     * Runs on the save thread. It decodes the JPEG with the bounds 1600 by 1600 passed to
     * BitmapHelper, renders it through a fresh filter chain on an offscreen PixelSurface, writes
     * the result to path as JPEG and refreshes the gallery. Returns false if any step throws and
     * true otherwise, and any created surface is released either way.
     */
    public boolean saveProcessedPhoto(String path, byte[] raw, Camera camera){
        PixelSurface surface = null;
        try{
            //取出摄影头方向信息
            int orientation = cameraHelper.getCameraOrientation();
            boolean frontCamera = cameraHelper.isFrontCamera();

            //安全计算取像素大小
            Bitmap srcBmp = BitmapHelper.decodeBitmapFromData(raw, 1600, 1600);
            int width, height;
            // A sideways orientation swaps the output size: at 90 or 270 degrees, a 1600x1200
            // decode renders into a 1200x1600 surface so the rotated image fits; abs also matches
            // negative angles.
            if(Math.abs(orientation)==90 || Math.abs(orientation)==270){
                width= srcBmp.getHeight();
                height=srcBmp.getWidth();
            } else {
                width=srcBmp.getWidth();
                height=srcBmp.getHeight();
            }
            //离屏渲染处理像素
            surface = new PixelSurface();

            surface.init(width, height);
            // srcBmp is not used after this call and is recycled at once, freeing its memory
            // before rendering.
            surface.setInputBitmapWithRotation(srcBmp, orientation, frontCamera, false);
            srcBmp.recycle();
            // Built anew from the current fields, so the saved photo carries the settings in
            // effect at save time; when it is null, no filter is set before draw.
            GlFilter glFilter = buildFilter();
            if (glFilter != null) {
                if (glFilter instanceof GroupFilter) ((GroupFilter)glFilter).initTexCoordBuffer();
                surface.setFilter(glFilter);
            }
            surface.draw();
            // The pixels are captured first, because the release in finally tears down the surface
            // that holds the rendered image.
            Bitmap bmp = surface.captureBitmap();

            BitmapHelper.saveBitmapJPG(bmp, path);
            bmp.recycle();
            //刷新相册
            AppUtil.refreshGallery(path);            
            //高效内存对象释放
            System.gc();
        } catch(Exception ee){
            ee.printStackTrace();
            return false;
        } finally {
            if (surface != null) surface.release();
        }
        return true;
    }
    
    /**
     * Decoding, rendering and writing run on a new thread so the camera's JPEG callback returns
     * quickly; the Saving toast is shown on the calling thread before that thread starts.
     */
    public void savePhotoAsync(final String path, final byte[] raw, final Camera camera){

        Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();

        Thread saveThread = new Thread(){
            @Override
            public void run() {
                saveProcessedPhoto(path, raw, camera);
            }
        };
        saveThread.start();
        // android.hardware.Camera stops the preview after takePicture, so the helper restarts it
        // here, with 1000 passed as given, while the save runs in parallel.
        cameraHelper.restartPreview(1000);
    }
    

    
    /**
     * Shows view_popup_menu in a transparent dialog that a tap outside closes; gravity top-right
     * and offsets of 5 dp and 50 dp are written into the window's attributes before show.
     */
    public void showSettingsDialog(){
        Dialog dialog = new Dialog(this, R.style.transparent_dialog);
        dialog.setContentView(R.layout.view_popup_menu);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
         //设置对话框位置
         WindowManager.LayoutParams wl = window.getAttributes();

         wl.gravity = Gravity.TOP | Gravity.RIGHT;
         wl.x = AppUtil.dp2Px(5);
         wl.y = AppUtil.dp2Px(50);
         dialog.show();
    }
}
