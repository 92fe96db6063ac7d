/*
 * Shows a horizontal strip of gallery images read from MediaStore and hands the bitmap of a tapped
 * image to an ISelectImageHandler. init inflates the layout, configures the RecyclerView and calls
 * loadData. loadData either shows the no-permission panel, or queries image paths on a background
 * AsyncTask and fills a new adapter on the main thread. The first list entry is not an image:
 * tapping it posts an event on the shared bus instead. Detaching from the window drops the adapter
 * and the list reference. Attaching again, or becoming visible after the settings screen was
 * opened, reloads.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.SimpleRecyclingListAdapter;
import com.syrenor.spray.ui.modules.chat.ImageLayout;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class SelectImageView extends FrameLayout implements View.OnClickListener {


    public interface ISelectImageHandler {
        void onImageSelected(Bitmap image);
    }

    /**
     * Injected in every constructor before init, because the loading that init starts passes it to
     * SimpleRecyclingListAdapter.
     */
    @Inject
    private ImageLayout imageLayout;
    private RecyclerView recyclerView;
    private SimpleRecyclingListAdapter adapter = null;
    private View noPermissionView;

    /**
     * Set when the settings button is tapped, so the next change to VISIBLE reloads once and picks
     * up a permission granted meanwhile.
     */
    private boolean wasSettingsOpen = false;
    private ISelectImageHandler selectImageHandler;


    public SelectImageView(Context context) {
        super(context);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init();
    }


    public SelectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init();
    }


    public SelectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init();
    }

    public SelectImageView(Context context, ISelectImageHandler selectImageHandler) {
        super(context);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init();
        // Stored after init; the handler is only read in onClick, so it is set before any tap can
        // reach it.
        this.selectImageHandler = selectImageHandler;
    }


    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.duplet_image_view, this);
        noPermissionView = findViewById(R.id.noPermissionHolder);
        findViewById(R.id.btnOpenPermissionSettings).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerImages);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(3);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        loadData();
    }


    private void loadData() {
        // The runtime check applies only on API 23 and above; older versions grant storage access
        // at install, so they go straight to loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            noPermissionView.setVisibility(View.VISIBLE);
        } else {
            noPermissionView.setVisibility(View.GONE);
            // The MediaStore query runs in doInBackground off the main thread; onPostExecute then
            // builds the adapter on the main thread.
            new AsyncTask<Void, Void, List<String>>() {
                @Override
                protected List<String> doInBackground(Void... params) {
                    return loadImagePaths();
                }

                @Override
                protected void onPostExecute(List<String> list) {
                    onDataLoaded(list);
                }
            }.execute();
        }
    }

    private List<String> loadImagePaths() {
        List<String> listOfAllImages = new ArrayList<>();
        // This extra first entry keeps the gallery paths at positions 1 and up; onClick treats
        // position 0 as a separate action rather than an image.
        listOfAllImages.add("");
        String absolutePathOfImage = null;

        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // Newest images first, by the date they were added.
        final String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";

        Cursor cursor = getContext().getContentResolver().query(uri, projection, null,
                null, orderBy);

        // A null cursor still returns the list with its leading entry, so the strip shows only
        // that first tile.
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return listOfAllImages;
        }

        try {
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

            while (cursor.moveToNext()) {
                absolutePathOfImage = cursor.getString(column_index_data);
                listOfAllImages.add(absolutePathOfImage);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listOfAllImages;
    }

    private void onDataLoaded(List<String> list) {
        // recyclerView is null after a detach, so a result that arrives then is discarded instead
        // of building an adapter.
        if (list != null && recyclerView != null) {
            adapter = new SimpleRecyclingListAdapter(imageLayout);
            adapter.addAll(list);
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOpenPermissionSettings:
                getContext().startActivity(Utils.getIntentToOpenAppSettings());
                wasSettingsOpen = true;
                break;
            default:
                // Any click other than the settings button is taken as a list item. Its layout
                // position indexes the adapter list, where 0 is the leading entry.
                int itemPosition = recyclerView.getLayoutManager().getPosition(v);
                if (itemPosition == 0) {
                    EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(8).build());
                } else if(selectImageHandler != null ){
                    String pathTogallery = (String) adapter.getItemOnPosition(itemPosition);
                    // A path for which no bitmap is produced (null) is ignored without calling the
                    // handler.
                    Bitmap bitmap = Utils.getRotatedBitmap(pathTogallery);
                    if (bitmap != null) {
                        selectImageHandler.onImageSelected(bitmap);
                    }
                }
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the list released in onDetachedFromWindow when the view is attached again.
        if (recyclerView == null) {
            recyclerView = (RecyclerView) findViewById(R.id.recyclerImages);
            loadData();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears and drops the adapter and the list reference; onAttachedToWindow checks
        // recyclerView for null to know that a reload is needed.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        if (recyclerView != null) {
            recyclerView.removeAllViews();
            recyclerView = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Runs for visibility changes of this view or an ancestor; the flag is cleared first, so
        // the reload happens once per settings visit.
        if (wasSettingsOpen && visibility == View.VISIBLE) {
            wasSettingsOpen = false;
            loadData();
        }
    }
}
