/*
 * Drives the new-post flow under Robolectric, from the feed's floating button through the image
 * picker to the completion screen, and checks the post document that results. Before each test a
 * fake media-store provider is registered and four small PNGs are written to the cache directory.
 * The picker's query and Uri reads land on those files, and a test may lower the row count before
 * opening the picker. Each chosen image travels by its index: row i, file IMG_i.png and a content
 * Uri ending in i all name the same picture. That lets the tests compare the uploaded bytes with
 * the source file.
 */
package com.zaltatra.mishomote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** A new post, from the feed's FAB through PostActivity to CompletePostActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostActivityTest extends AppTestBase {

    /** The device's media store: four images on disk (or fewer), each also readable by its content Uri. */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * Number of rows the query returns, counted from 1. It is static so a test can change it
         * before the picker queries, and the provider instance Robolectric creates reads the same
         * value.
         */
        static int count;

        /**
         * The single mapping from an index to a file. Fixture writing, query rows and openFile all
         * go through it, so index 2 always means IMG_2.png in the application's cache directory.
         */
        static File image(int i) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_" + i + ".png");
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // The Uri, selection and sort are ignored, and the cursor takes the caller's
            // projection. Each row supplies exactly two values (the file path, then the bucket
            // name "Camera"), so MatrixCursor.addRow throws unless the projection has two columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows run 1..count, so a count of 3 lists IMG_1 to IMG_3 and gives no fourth row.
            for (int i = 1; i <= count; i++) {
                cursor.addRow(new Object[] {image(i).getPath(), "Camera"});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(image(Integer.parseInt(uri.getLastPathSegment())), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported: insert returns no Uri, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Id of Ann, the artist the finished posts are expected to carry as user_id.
     */
    private String me;

    @Before
    public void giveTheMediaStoreImages() throws Exception {
        for (int i = 1; i <= 4; i++) {
            // Image i is (i+1)×2 pixels, so every file has a different width and different PNG
            // bytes. Without that, the byte comparisons could not tell which image was uploaded.
            Bitmap bitmap = Bitmap.createBitmap(i + 1, 2, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(MediaStoreImages.image(i))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Puts the count back to four after tests that lower it.
        MediaStoreImages.count = 4;
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        me = addUser("ann@example.com", "Ann", ARTIST);
    }

    private PostActivity openPicker() {
        MainActivity main = openMain();
        main.findViewById(R.id.fab).performClick();
        // The floating button's click starts PostActivity from the feed, and next brings that
        // started activity up.
        return next(main, PostActivity.class);
    }

    /** Clicks a toolbar item as the device does, reaching the handler its android:onClick names. */
    private static void clickMenu(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // Lets the work queued by the menu handler run before the caller asserts.
        idle();
    }

    /** A thumbnail once Glide, which decodes on its own threads, has set it. */
    private static ImageView thumbnail(PostActivity picker, int id) throws InterruptedException {
        ImageView view = picker.findViewById(id);
        // Glide sets the drawable from its own threads, so this polls instead of idling once. Each
        // of up to 1000 rounds sleeps 10 ms of real time and advances the main looper 10 ms, about
        // ten seconds at most. The view is returned even if it is still empty, and the caller's
        // assertion decides.
        for (int i = 0; i < 1000 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return view;
    }

    private static List<QueryDocumentSnapshot> posts() {
        // Every document in the posts collection, as the docs helper reads it.
        return docs(db().collection("posts"));
    }

    private static byte[] bytesAt(String url) throws Exception {
        // Treats the stored image_url as a Uri whose path is a local file. Files.readAllBytes
        // throws NoSuchFileException when nothing is there.
        return Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath());
    }

    @Test
    public void artworkPostIsUploadedAndWritten() throws Exception {
        PostActivity picker = openPicker();
        // Picks the third thumbnail, which the byte check below ties to IMG_3.
        picker.findViewById(R.id.imgThree).performClick();
        clickMenu(picker, R.id.itemContinue);
        CompletePostActivity complete = next(picker, CompletePostActivity.class);

        complete.findViewById(R.id.radioArtwork).performClick();
        idle();
        // Tapping the artwork radio shows a list dialog fragment under the tag "TAG".
        DialogFragment types = (DialogFragment) complete.getFragmentManager().findFragmentByTag("TAG");
        // Position 1 is the second entry, which the artwork_type assertion below expects to be
        // "Drawing".
        shadowOf(((AlertDialog) types.getDialog()).getListView()).performItemClick(1);
        idle();
        ((EditText) complete.findViewById(R.id.editCaption)).setText("Charcoal on paper");
        complete.findViewById(R.id.btnPost).performClick();
        idle();

        assertEquals("post uploaded", lastToast());
        assertTrue(complete.isFinishing());
        DocumentSnapshot post = posts().get(0);
        assertEquals(me, post.get("user_id"));
        assertEquals("Charcoal on paper", post.get("caption"));
        assertEquals(true, post.get("artwork"));
        assertEquals("Drawing", post.get("artwork_type"));
        assertEquals(0L, post.get("like_count"));
        // Equal bytes show the stored image is the third media row's file, not a re-encoded or
        // different picture.
        assertArrayEquals(Files.readAllBytes(MediaStoreImages.image(3).toPath()), bytesAt((String) post.get("image_url")));

        // The completed post also closes the picker.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void galleryPickWithThreeImagesOnThePhoneIsPostedAsPhotoAfterContinueWithoutImageIsRefused() throws Exception {
        // Lowered before the picker opens, so its query sees three rows: imgThree gets a picture
        // and imgFour stays empty.
        MediaStoreImages.count = 3;
        PostActivity picker = openPicker();
        assertNotNull(thumbnail(picker, R.id.imgThree).getDrawable());
        assertNull(((ImageView) picker.findViewById(R.id.imgFour)).getDrawable());
        // With nothing selected, Continue only shows a toast and starts no activity.
        clickMenu(picker, R.id.itemContinue);
        assertEquals("Please select an image first", lastToast());
        assertNull(shadowOf(picker).getNextStartedActivity());

        picker.findViewById(R.id.imgAddImage).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The last segment "2" makes openFile serve IMG_2.png, which the final byte comparison
        // expects.
        Uri picked = Uri.parse("content://media/external/images/media/2");
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        clickMenu(picker, R.id.itemContinue);
        CompletePostActivity complete = next(picker, CompletePostActivity.class);

        // A type is picked, then artwork is tapped again and its dialog cancelled: back to photo.
        complete.findViewById(R.id.radioArtwork).performClick();
        idle();
        shadowOf(((AlertDialog) ((DialogFragment) complete.getFragmentManager().findFragmentByTag("TAG")).getDialog()).getListView()).performItemClick(1);
        idle();
        complete.findViewById(R.id.radioArtwork).performClick();
        idle();
        ((AlertDialog) ((DialogFragment) complete.getFragmentManager().findFragmentByTag("TAG")).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // This time the post is sent from the toolbar's itemPost rather than the btnPost button.
        clickMenu(complete, R.id.itemPost);

        DocumentSnapshot post = posts().get(0);
        // Cancelling the second artwork dialog undoes the earlier type pick. The post is stored as
        // a photo, with no artwork_type field.
        assertEquals(false, post.get("artwork"));
        assertNull(post.get("artwork_type"));
        assertArrayEquals(Files.readAllBytes(MediaStoreImages.image(2).toPath()), bytesAt((String) post.get("image_url")));
    }

    @Test
    public void aLargeCameraPhotoIsShownScaledDownToItsThumbnail() throws Exception {
        // Replaces the small IMG_1 written in setup with a 1000×800 image before the picker loads
        // it.
        try (FileOutputStream out = new FileOutputStream(MediaStoreImages.image(1))) {
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView one = thumbnail(openPicker(), R.id.imgOne);
        // A drawable narrower than 500 shows the thumbnail was decoded at less than half the
        // source width.
        assertTrue(one.getDrawable().getIntrinsicWidth() < 500);
    }

    @Test
    public void captionOf200CharactersPostsAnd201IsRefused() {
        PostActivity picker = openPicker();
        picker.findViewById(R.id.imgOne).performClick();
        clickMenu(picker, R.id.itemContinue);
        CompletePostActivity complete = next(picker, CompletePostActivity.class);
        EditText caption = complete.findViewById(R.id.editCaption);

        // A char array starts as '\0' characters, so the replace gives 201 'a's, one over the
        // limit.
        caption.setText(new String(new char[201]).replace('\0', 'a'));
        complete.findViewById(R.id.btnPost).performClick();
        idle();
        assertEquals("invalid caption", lastToast());
        // The refused caption keeps the screen open and writes no post.
        assertFalse(complete.isFinishing());
        assertTrue(posts().isEmpty());

        caption.setText(new String(new char[200]).replace('\0', 'a'));
        complete.findViewById(R.id.btnPost).performClick();
        idle();
        // Exactly 200 characters is accepted and stored without trimming.
        assertEquals(200, ((String) posts().get(0).get("caption")).length());
        assertTrue(complete.isFinishing());
    }
}
