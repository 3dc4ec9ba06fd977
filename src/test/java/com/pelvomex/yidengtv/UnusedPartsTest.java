package com.pelvomex.yidengtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvomex.yidengtv.adapter.SecondCategoryAdapter;
import com.pelvomex.yidengtv.model.SecondCategory;
import com.pelvomex.yidengtv.utils.AppUpdateManager;
import com.pelvomex.yidengtv.utils.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Parts that nothing in the app calls yet, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class UnusedPartsTest {

    @Test
    public void dataHelperListsRoundTrip() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataHelper.writeSPList(activity, "easywait", "history", List.of("电影", "纪录片"));
        assertEquals(List.of("电影", "纪录片"), DataHelper.readSPList(activity, "easywait", "history"));
        DataHelper.writeSPList(activity, "easywait", "history", new ArrayList<>());
        assertTrue(DataHelper.readSPList(activity, "easywait", "history").isEmpty());
        DataHelper.writeSPList(activity, "easywait", "empty", new ArrayList<>());
        assertTrue(DataHelper.readSPList(activity, "easywait", "empty").isEmpty());
    }

    @Test
    public void secondCategoryAdapterMovesSelectionOnClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        SecondCategoryAdapter adapter = new SecondCategoryAdapter(List.of(
                new SecondCategory(1, "动作", 1), new SecondCategory(2, "喜剧", 1)));
        List<String> clicked = new ArrayList<>();
        adapter.setOnItemClickListener((position, item) -> clicked.add(item.getName()));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        TextView first = list.getChildAt(0).findViewById(R.id.tv_name);
        assertEquals("动作", first.getText().toString());
        assertNotNull(first.getBackground());

        list.getChildAt(1).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        assertEquals(List.of("喜剧"), clicked);
        assertNull(((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getBackground());
        TextView second = list.getChildAt(1).findViewById(R.id.tv_name);
        assertNotNull(second.getBackground());
        assertEquals(ContextCompat.getColor(activity, R.color.white), second.getCurrentTextColor());
    }

    @Test
    public void appUpdateManagerDownloadsThenOpensInstaller() {
        // Robolectric's storage root and public folders disagree; a device's agree.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppUpdateManager(activity, "YiDeng TV").downloadAndInstallApk("http://127.0.0.1:5168/app.apk", "YiDengTV_update.apk");
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        long id;
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/YiDengTV_update.apk", shadowOf(request).getDestination().getPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelvomex.yidengtv.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/YiDengTV_update.apk"));
    }
}
