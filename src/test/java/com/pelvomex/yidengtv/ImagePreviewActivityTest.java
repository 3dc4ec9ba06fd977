/*
 * Drives the picture viewer against a test NAS. A search for pictures opens the first result in
 * ImagePreviewActivity. The test then checks that left and right stop at the ends of the list with
 * a toast, that right loads a different image, and that the menu key rotates the picture by 90°. A
 * second viewer opened with an index past the end shows the last picture when left is pressed.
 */
package com.pelvomex.yidengtv;

import static com.pelvomex.yidengtv.MediaDetailActivityTest.press;
import static com.pelvomex.yidengtv.TestNas.find;
import static com.pelvomex.yidengtv.TestNas.follow;
import static com.pelvomex.yidengtv.TestNas.idleUntil;
import static com.pelvomex.yidengtv.TestNas.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void picturesLoadMoveAndRotate() throws Exception {
        // The third argument follows the same pattern as the network-prefix argument in
        // LoginActivityTest: it matches the loopback address the app uses here.
        try (TestNas nas = TestNas.start(TestNas.mediaFolder(temp.getRoot()), false, "127.0.0")) {
            MainActivity home = nas.openHome();
            EditText search = MainActivityTest.searchBox(home);
            search.setText("风景");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idleUntil(() -> texts(home).contains("风景1"));
            MainActivityTest.click(find(home, "风景1"));
            ImagePreviewActivity preview = follow(ImagePreviewActivity.class);
            // The viewer's picture is the first child of the content view.
            ImageView picture = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
            // Loaded through Glide; the NAS answers 401 without the session header.
            idleUntil(() -> picture.getDrawable() != null);
            Drawable first = picture.getDrawable();

            press(preview, KeyEvent.KEYCODE_DPAD_LEFT);
            // The first picture is showing, so left only raises a toast.
            assertEquals("已经是第一张图片了", ShadowToast.getTextOfLatestToast());
            press(preview, KeyEvent.KEYCODE_DPAD_RIGHT);
            // The new drawable must differ from the first one, which shows that the second picture
            // loaded rather than the first staying in place.
            idleUntil(() -> picture.getDrawable() != null && picture.getDrawable() != first);
            press(preview, KeyEvent.KEYCODE_DPAD_RIGHT);
            // The search found two pictures, so the second is also the last.
            assertEquals("已经是最后一张图片了", ShadowToast.getTextOfLatestToast());
            press(preview, KeyEvent.KEYCODE_MENU);
            // Time is advanced so the rotation can finish before it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(90f, picture.getRotation(), 0f);

            // Opened past the end of the list, left goes to the last picture.
            ImagePreviewActivity past = Robolectric.buildActivity(ImagePreviewActivity.class,
                    new Intent(preview, ImagePreviewActivity.class).putExtra("image_index", 5)).setup().get();
            ImageView last = (ImageView) ((ViewGroup) past.findViewById(android.R.id.content)).getChildAt(0);
            press(past, KeyEvent.KEYCODE_DPAD_LEFT);
            idleUntil(() -> last.getDrawable() != null);
        }
    }
}
