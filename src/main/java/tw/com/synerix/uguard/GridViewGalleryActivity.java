/*
 * Lists the .jpg files of one folder, with the newest name first, and shows them as cropped
 * thumbnails in a grid. The file list is built once in onCreate. The adapter reads it by position
 * and decodes each picture again whenever its cell is drawn, at a quarter of its width and height.
 */
package tw.com.synerix.uguard;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The album: a grid of the JPEG snapshots in the folder given as "images_path"; "snap" is the
 * camera's UID, shown as the title.
 */
public class GridViewGalleryActivity extends AppCompatActivity {

    private final ArrayList<File> _Images = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridview_gallery);
        try {
            final Bundle extras = getIntent().getExtras();
            setTitle(extras.getString("snap"));
            // listFiles gives null when the path is not a folder or cannot be read, and the grid
            // is then empty.
            final File[] files = new File(extras.getString("images_path")).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Lower-casing first makes .JPG match as well; .jpeg files are left out.
                    if (file.getName().toLowerCase().endsWith(".jpg")) {
                        _Images.add(file);
                    }
                }
            }
            // IMG_yyyyMMdd_HHmmss.jpg: the name order is the time order, newest first.
            Collections.sort(_Images, Collections.reverseOrder());
            ((GridView) findViewById(R.id.gridview)).setAdapter(new ImageAdapter());
        } catch (Exception e) {
            // Missing extras end up here and leave the grid with no adapter.
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _Images.size();
        }

        @Override
        public Object getItem(int position) {
            return _Images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only ImageViews are created below, so a recycled view can always be cast.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(GridViewGalleryActivity.this);
                // Cells are 100 dp high: on a 2.0-density screen that is 200 px, and the width
                // fills the column.
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * getResources().getDisplayMetrics().density)));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes every fourth pixel in each direction: a 1920x1080 photo
            // becomes 480x270, a sixteenth of the memory.
            options.inSampleSize = 4;
            final byte[] jpeg = Tools.File2Bytes(_Images.get(position).getPath());
            // Setting null when the file cannot be read clears a recycled cell, which would
            // otherwise keep showing another picture.
            image.setImageBitmap(jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options));
            return image;
        }
    }
}
