/*
 * Shows the drawable resources of another package as a grid of icons, looked up by name through
 * that package's Resources. A filter narrows the list shown by case-insensitive substring match.
 * Each item view's tag holds its position, and the click listener hands that position to the
 * supplied OnItemClickListener. getIconAt turns the named resource at a position into PNG bytes.
 * One BitmapFactory.Options object is shared between getIconAt and every bind.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.view.LoadingImageView;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class SelectFromIconPackAdapter extends RecyclerView.Adapter<SelectFromIconPackAdapter.ViewHolder> implements Filterable {
    Resources res;

    /**
     * allResources is the full name list and never changes; resources is what the grid currently
     * shows and is replaced on each filter pass.
     */
    private Vector<String> allResources;
    private Vector<String> resources;
    private BitmapFactory.Options uniformOptions;

    private AdapterView.OnItemClickListener listener;
    private String packageName;
    private Activity context;

    SelectFromIconPackAdapter(Vector<String> _resources, Resources _res, String _packageName, AdapterView.OnItemClickListener _listener, Activity _context) {
        res = _res;
        packageName = _packageName;
        uniformOptions = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and half height, so a 192x192 icon loads as
        // 96x96.
        uniformOptions.inSampleSize = 2;
        uniformOptions.inScaled = false;
        uniformOptions.inDither = false;
        uniformOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        uniformOptions.inPreferQualityOverSpeed = false;
        allResources = _resources;
        // The shallow clone gives the shown list its own Vector, so filtering never alters
        // allResources.
        resources = (Vector<String>) allResources.clone();
        context = _context;
        listener = _listener;
    }

    private Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            Vector<String> newVector = new Vector<String>();

            // A null constraint returns results whose values are null, so publishResults sets
            // resources to null and getItemCount then reports 0. An empty constraint matches every
            // name.
            if (constraint == null || allResources == null)
                return filterResults;
            int length = allResources.size();
            int i = 0;
            while (i < length) {
                String item = allResources.get(i);
                // Both sides are lowercased, so the constraint "Cam" keeps "ic_camera".
                if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                    newVector.add(item);
                }
                i++;
            }

            filterResults.values = newVector;
            filterResults.count = newVector.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // refresh the list with filtered data
            resources = (Vector<String>) results.values;
            // Every item is refreshed because the whole list may have changed.
            notifyDataSetChanged();
        }

    };

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LoadingImageView icon;
        View v;
        public ViewHolder(View itemView) {
            super(itemView);
            icon = (LoadingImageView) itemView.findViewById(R.id.icon_image);
            v = itemView;
        }
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Returns null for a null name, for a name with no drawable in packageName, or when nothing
     * can be drawn.
     */
    public byte[] getIconAt(int position) {
        if (resources.get(position) == null) return null;
        int resourceId = res.getIdentifier(resources.get(position), "drawable",
                packageName);
        if (resourceId == 0) return null;

        // This sets the shared options to full size, so binds that run afterwards also load with
        // sample size 1.
        uniformOptions.inSampleSize = 1;
        Bitmap bm = BitmapFactory.decodeResource(res, resourceId, uniformOptions);
        //if decoding failed, try it as a drawable
        if (bm == null) {
            // Resources that BitmapFactory cannot decode, such as XML drawables, are drawn onto a
            // 192x192 canvas instead. Any exception is swallowed and leaves bm null.
            try {
                Drawable d = res.getDrawable(resourceId);
                if (d != null) {
                    bm = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    d.setBounds(0, 0, 192, 192);
                    d.draw(canvas);
                }
            } catch (Exception e) {
            }
        }
        if (bm != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }

        return null;
    }

    @Override
    public int getItemCount() {
        if (resources == null) {
            return 0;
        }
        return resources.size();
    }

    @Override
    public long getItemId(int position) {
        String aString = resources.get(position);
        // Named items use the name's hash as their id; a null name falls back to its position.
        return aString != null ? aString.hashCode() : position;
    }

    public Vector<String> getResources() {
        return resources;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The click listener reads this position tag back from the item view.
        holder.v.setTag(position);

        // Loading is skipped when the icon's tag already equals this name, so rebinding the same
        // item does not load it again.
        if (holder.icon.getTag() != null && holder.icon.getTag().toString().equals(resources.get(position))) {
            //do nothing
        } else {
            if (resources.get(position) != null && packageName != null) {
                holder.icon.loadImage(res, resources.get(position), packageName, uniformOptions, context);
            } else {
                System.out.println(position + " not included");
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_loadable, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // Every icon is padded on all four sides by the value Properties.numtodp gives for 11.
        int pad = Properties.numtodp(11, context);
        vh.icon.setPadding(pad, pad, pad, pad);

        int[] attrs = new int[]{R.attr.selectableItemBackgroundBorderless};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        // If the theme does not resolve the borderless selectable background, the id is 0.
        int backgroundResource = typedArray.getResourceId(0, 0);
        vh.v.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        vh.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives a null parent and an id of 0; only the view and the
                // position are meaningful.
                listener.onItemClick(null, view, (Integer) view.getTag(), 0);
            }
        });

        return vh;
    }
}
