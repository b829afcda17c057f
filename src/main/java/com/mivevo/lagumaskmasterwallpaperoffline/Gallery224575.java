/*
 * Shows the bundled asset photos as a grid of square thumbnails sized to the screen, opens a
 * detail screen on tap, and offers a long-press menu to set a photo as wallpaper or share it.
 * onCreate measures the display, builds PhotoAdapter with this activity as its click listener, and
 * registers a receiver for wallpaper changes. The wallpaper path asks for storage permission
 * first: onContextItemSelected stores pendingItemId and either calls setAsWallpaper at once or
 * requests permission, and onRequestPermissionsResult resumes it. setAsWallpaper copies the asset
 * to public Pictures through exportPhotoUri, finds or creates a MediaStore row for the copy, and
 * hands its content Uri to a "set as" chooser, falling back to WallpaperManager. The
 * wallpaperSetPending flag, shared with the receiver, makes only changes started here produce a
 * success toast.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements PhotoClickListener for its own adapter, so a tap on any thumbnail calls back into
 * onItemSelected on this activity.
 */
public class Gallery224575 extends AndromoActivity implements PhotoClickListener {

    /** Context menu group IDs. */
    private static final int
        CONTEXT_MENU_ID_SET_WALLPAPER = 1,
        CONTEXT_MENU_ID_SHARE = 3;

    /**
     * Static so the static nested adapter and view holder can read them; wallpaperEnabled is
     * computed once, when the class loads, and neither flag is reassigned in this class, so the
     * menu entries and setAsWallpaper always agree.
     */
    private static boolean
            shareEnabled = true,
            wallpaperEnabled = !WallpaperSupport.isRestricted();
    /**
     * One checker is shared by every instance and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the colour as unset; onCreate replaces it with the default accent before anything
     * uses it.
     */
    int accentColor = -1;

    /** Photo adapter that backs the grid view. */
    PhotoAdapter adapter;

    /** Recycler view that hosts the photo collage. */
    protected RecyclerView recyclerView;

    /** Recycler view layout manager. */
    protected RecyclerView.LayoutManager layoutManager;

    /** ID of the photo to be set as wallpaper once permission is granted. */
    private int pendingItemId;

    /** Request code for file save permission request. */
    int requestCode;

    private int pendingPosition = -1;

    /** Whether a wallpaper change started here still awaits confirmation. */
    private boolean wallpaperSetPending = false;

    /** Receives system broadcasts related to wallpaper change. */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * Computed in onCreate from the display; stays 0 when the layout has no recycler view.
     */
    private int thumbnailSize = 0;

    /**
     * Number of grid columns, derived together with thumbnailSize in onCreate.
     */
    private int spanCount = 0;

    /** Photo grid layout mode. */
    private int layoutMode = GRID_LAYOUT;

    /** Grid layout mode. */
    private final static int GRID_LAYOUT = 1;

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery224575_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource rather than from code.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        // The "material" key is passed through to the shared checker unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item ID carries the adapter position stored by onCreateContextMenu, and the group
     * ID selects the action; handled groups return true even when the action is disabled or
     * produces no intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // getAdapterPosition yields -1 when the holder has no current position, so such items go
        // to the superclass.
        if (itemId == -1) {
            // long press not on an item
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_ID_SET_WALLPAPER:
                    if (wallpaperEnabled) {
                        // The code and the position are stored in fields because the permission
                        // answer arrives later, in the dialog listener or in
                        // onRequestPermissionsResult, which both read them back.
                        requestCode = 2;
                        pendingItemId = itemId;

                        // On Android 6 and later this is the runtime grant; on older versions the
                        // install-time grant makes this check succeed.
                        boolean permissionGranted = PackageManager.PERMISSION_GRANTED ==
                                ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (!permissionGranted) {
                            boolean shouldShowDialog =
                                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // The rationale is true when the user has denied the permission
                            // before; then the request is made only if they press OK, and Cancel
                            // drops the pending wallpaper.
                            if (shouldShowDialog) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(
                                                        Gallery224575.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        requestCode);
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create().show();
                            } else {
                                // The literal 2 matches the code that onRequestPermissionsResult
                                // checks.
                                ActivityCompat.requestPermissions(
                                        this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            // With the permission already held, the wallpaper flow starts straight
                            // away with the pressed position.
                            setAsWallpaper(itemId);
                        }
                    }
                    return true;
                case 2:
                    return true;
                // Sharing needs no permission: the stream Uri is the provider authority followed
                // by the relative asset path from getPhotoAssetPath, wrapped in a chooser titled
                // share_using.
                case CONTEXT_MENU_ID_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (shareEnabled) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            String assetFile = getPhotoAssetPath(itemId);
                            if (assetFile != "") {
                                intent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.mivevo.lagumaskmasterwallpaperoffline.provider.FileAssetProvider/"
                                                + assetFile));
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                // An empty asset path leaves no intent, so nothing starts but the
                                // item is still reported as handled.
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The receiver registered here lives as long as the activity and is unregistered in onDestroy.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(wallpaperChangedReceiver,
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        setToolbarTitle(R.string.Gallery224575_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // Example: a 1920x1080 landscape display gives min(640, 360) = 360, then 1920 / 360 =
            // 5 columns; 5 < 5.33 adds a sixth, and 1920 / 6 = 320 pixels per tile. A 1080x1920
            // display gives 360, exactly 3 columns, and stays at 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / thumbnailSize;
            if (spanCount < (double)display.getWidth() / thumbnailSize) {
                // one extra column may fit without clipping
                spanCount++;
            }
            // Recomputing after the column count is fixed makes the tiles fill the width; integer
            // division drops any remainder of a pixel or so.
            thumbnailSize = display.getWidth() / spanCount;

            // Declares that adapter changes never resize the recycler view, letting it skip
            // relayout of itself.
            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
                case GRID_LAYOUT:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);
            // The computed size is handed to every view holder, which forces each thumbnail into a
            // square of that size.
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            if (layoutMode == GRID_LAYOUT) {
                float padding = 4.0f;
                // Gaps between cells are only added in grid mode.
                recyclerView.addItemDecoration(new SpacingDecoration(this, padding));
            }
            recyclerView.setAdapter(adapter);
        }

        // The banner goes into the contentAdLayout container; onDelayedAdLoad repeats the same
        // call.
        AdBannerHelper.loadInto(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadInto(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; an activity destroyed with a
        // registered receiver leaks it.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        // Only code 2, the wallpaper request, is handled here; other codes go to the superclass.
        if (requestCode == 2) {
            // An empty result array, as when the request is interrupted, or a denial leaves the
            // wallpaper unset without a message.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(pendingItemId);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void setContentView() {
        // This layout must contain the recycler and contentAdLayout views that onCreate looks up;
        // without the recycler, no grid is built.
        setContentView(R.layout.photo_index_main);
    }

    /** Implements the {@link PhotoClickListener} interface. */
    @Override public final void onItemSelected(final int position) {

        try {
            // Navigate to the content level of this gallery.
            String navigationClassName =
                    "com.mivevo.lagumaskmasterwallpaperoffline.Gallery224575_Content";
            // The content activity is found by name at run time, and a ClassNotFoundException is
            // swallowed below.
            Class<?> navigationClass = Class.forName(navigationClassName);
            Intent intent = new Intent(this, navigationClass);
            // CLEAR_TOP reuses an existing content activity in the task instead of stacking
            // another one; the tapped position travels in the index_position extra.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.start(this, intent);
        } catch (final ClassNotFoundException e) {
            // content activity missing; the click is ignored
        }
    }

    /**
     * Reads the photo_files array, not the photo_index_files array the adapter shows, so both
     * arrays must list the same photos in the same order; a position outside the array throws
     * ArrayIndexOutOfBoundsException, and an empty entry yields an empty path.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles =
                getResources()
                        .getStringArray(R.array.Gallery224575_photo_files);
        String photoFile;
        String photoPath;
        if (photoFiles[position] != "") {
            photoFile = photoFiles[position];
            photoPath = "Gallery224575/gallery_1061337_898768_224575/" + photoFile;
        } else {
            photoPath = "";
        }
        return photoPath;
    }

    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        // Before Gingerbread, and with no chooser fallback available, the asset stream goes
        // straight to WallpaperManager without making a file copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !ChooserFallback.isAvailable()) {
            String photoPath = getPhotoAssetPath(position);
            if (photoPath != "") {
                try {
                    // Raised before the call so the broadcast receiver can show the success toast;
                    // it is lowered again on failure, so a failed attempt produces no later toast.
                    wallpaperSetPending = true;
                    InputStream photoStream = getResources().getAssets().open(photoPath);
                    WallpaperManager.getInstance(this).setStream(photoStream);
                    photoStream.close();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                Uri assetUri = exportPhotoUri(position, wallpaperEnabled);

                File file = new File(assetUri.getPath());
                String absolutePath = file.getAbsolutePath();

                Uri contentUri = null;
                // Looks for a MediaStore row whose DATA column equals the copy's path; the first
                // match's _ID becomes a content Uri under the external images table.
                final Cursor uriCursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DATA + "=? ",
                        new String[]{absolutePath}, null);
                if (uriCursor != null && uriCursor.moveToFirst()) {
                    final int id = uriCursor.getInt(uriCursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                    contentUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {
                    final ContentValues values = new ContentValues();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android 10 on MediaStore takes no file path: it gets the copy's
                        // name, folder and bytes instead.
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + File.separator + file.getParentFile().getName());
                        contentUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // The copy's bytes are streamed into the new entry in 8192-byte chunks; an
                        // IOException is only printed, and contentUri is still used afterwards.
                        try (InputStream in = new FileInputStream(file);
                             OutputStream out = getContentResolver().openOutputStream(contentUri)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Before Android 10 the row can point at the existing file by path, so no
                        // bytes are copied.
                        values.put(MediaStore.MediaColumns.DATA, absolutePath);
                        contentUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                // Closed after both branches, because the cursor is read in the first one and must
                // stay open until then.
                if (uriCursor != null) {
                    uriCursor.close();
                }

                if (contentUri != null) {
                    // ATTACH_DATA lets the user choose which app receives the image; the grant
                    // flags give that app access to the content Uri, and the mimeType extra
                    // repeats the type for handlers that read it there.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in a task of its own.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (ChooserFallback.isEnabled()) {
                            ChooserFallback.show(this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream photoStream = getResources().getAssets().open(assetPath);
                                        WallpaperManager.getInstance(this).setStream(photoStream);
                                        photoStream.close();
                                    } catch (IOException streamError) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e1) {
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhotoUri(int photoIndex, boolean asWallpaper) {
        final String assetPath = getPhotoAssetPath(photoIndex);

        if (assetPath == "") {
            return null;
        }

        Uri assetUri = Uri.parse(assetPath);

        if (assetUri != null) {
            final String assetName = assetUri.getLastPathSegment();
            String fileName;
            // Asset names must contain a dot: lastIndexOf then returns -1, and substring(-1)
            // throws StringIndexOutOfBoundsException. Example: "photo.jpg" gives ".jpg".
            String extension = assetName.substring(assetName.lastIndexOf("."));

            // Wallpaper copies all share the base name "wallpaper", so repeated exports become
            // wallpaper.jpg, wallpaper1.jpg and so on through uniqueFilePath.
            if (asWallpaper) {
                if (assetName != null && !"".equals(assetName)) {
                    fileName = "wallpaper";
                    extension = assetName.substring(assetName.lastIndexOf("."));
                } else {
                    fileName = "wallpaper";
                    extension = ".jpg";
                }
            } else {
                if (assetName != null && !"".equals(assetName)) {
                    fileName = assetName;
                } else {
                    fileName = "image";
                    extension = ".jpg";
                }
            }

            File mediaStorageDir;
            // From Froyo on, the public Pictures directory comes from the platform; older versions
            // build the same path by hand under external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                        File.separator + "Lagu Mask Master Wallpaper");
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "Pictures" + File.separator + "Lagu Mask Master Wallpaper");
            }

            // create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }

            String dirPath = mediaStorageDir.getAbsolutePath();
            String file = null;
            if (dirPath != null) {
                file = uniqueFilePath(dirPath, fileName, extension);
            }

            Uri fileUri = null;
            File assetFile = null;

            if (file != null) {
                fileUri = Uri.parse(file);
                if (fileUri != null) {
                    assetFile = new File(fileUri.getPath());
                }
            }

            if (assetFile != null) {
                try {
                    // openFd works only for assets stored uncompressed in the package and throws
                    // otherwise; a failed copy is only printed, and the Uri is still returned.
                    copyStream(getResources().getAssets().openFd(assetPath), assetFile);
                    // Asks the media scanner to index the copy; the scan runs asynchronously, so
                    // the lookup in setAsWallpaper may still find no row and fall through to
                    // insert one.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return fileUri;
        }

        return null;
    }

    private static String uniqueFilePath(final String dir, String fileName, final String ext) {
        String name = fileName + ext;
        File file = new File(dir, name);
        int copyNumber = 0;
        while (file.exists()) {
            copyNumber++;
            name = fileName + copyNumber + ext;
            file = new File(dir, name);
        }
        return "file://" + dir + File.separator + name;
    }

    /**
     * Buffered copy in 8192-byte chunks; errors are printed and rethrown to the caller, and the
     * finally block closes both streams whether the copy succeeds or fails.
     */
    private static void copyStream(AssetFileDescriptor in, File dst) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(in.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(dst));
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /** Photo adapter class, bridging photo data to the collage view. */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private ImageCache imageLoader = null;
        /**
         * The thumbnail list; it must line up by index with the photo_files array that
         * getPhotoAssetPath reads.
         */
        int photoArrayResId = R.array.Gallery224575_photo_index_files;
        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize;
        private PhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize,
                            PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            // One cell per entry of the thumbnail array, including empty entries.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                           final int position) {
            // Every holder comes from onCreateViewHolder, so the cast holds; a holder whose layout
            // has no thumbnail view is left blank.
            final ThumbnailViewHolder viewHolder = (ThumbnailViewHolder)holder;
            if (viewHolder == null || viewHolder.thumbnail == null) {
                return;
            }

            final String photoFile, photoPath;
            photoFile = photoFiles[position];
            photoPath = "Gallery224575/gallery_1061337_898768_224575/" + photoFile;

            final ImageLoadCallback callback = new ImageLoadCallback(viewHolder.thumbnail, photoPath);
            // While a load may be pending, the tag holds the requested path; it is cleared when a
            // ready drawable is applied at once.
            viewHolder.thumbnail.setTag(photoPath);
            // A non-null result is applied immediately; otherwise the view keeps its tag, and the
            // callback, which holds the view and the path, is left to fill it.
            final BitmapDrawable drawable = imageLoader.getDrawable(photoPath, callback);

            if (drawable != null) {
                viewHolder.thumbnail.setImageDrawable(drawable);
                viewHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
            // attachToRoot is false because the recycler view attaches item views itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new ThumbnailViewHolder(itemView, thumbnailSize, clickListener);
        }

        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public ThumbnailViewHolder(View itemView, int thumbnailSize,
                                       PhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The long-press menu is enabled only when at least one of its two actions is
                // allowed.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces each thumbnail into a square of the computed size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize,
                            thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // Can be -1 while the adapter is changing; the value is passed on unchecked
                    // and ends up in the index_position extra.
                    int position = getAdapterPosition();
                    clickListener.onItemSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v,
                                                  ContextMenu.ContextMenuInfo menuInfo) {
                // The position is stored as each item's ID, which onContextItemSelected reads back
                // with getItemId.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(CONTEXT_MENU_ID_SET_WALLPAPER, position, 0,
                            R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /** {@link android.content.BroadcastReceiver} implementation that listens to wallpaper change
     * events.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        /**
         * Wallpaper changes made elsewhere leave the flag down and pass silently; the flag is
         * lowered after the toast, so each attempt shows at most one toast.
         */
        @Override
        public final void onReceive(final Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
