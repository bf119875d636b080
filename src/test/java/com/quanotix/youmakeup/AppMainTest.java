package com.quanotix.youmakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.quanotix.youmakeup.libapi.SysHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    @Test
    public void startsToHomeScreenOnceStorageIsGranted() {
        AppMain home = Launch.home(true).get();
        assertEquals("Permission granted!", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.btn_makeup, R.id.btn_cosplay, R.id.btn_beauty, R.id.btn_gallery, R.id.iv_btn_options}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertTrue(new File(SysHelper.saveFolder + "files").isDirectory());
        assertTrue(new File(home.getFilesDir(), "frontalface.xml").isFile());
        assertTrue(new File(AppMain.appFolder).isDirectory());
    }

    @Test
    public void refusingStorageFinishes() {
        AppMain home = Launch.home(false).get();
        assertTrue(home.isFinishing());
    }
}
