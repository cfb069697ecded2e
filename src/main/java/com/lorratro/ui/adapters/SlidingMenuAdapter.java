/*
 * Supplies the rows of a side menu list, where each row shows a Spanish label and an icon chosen
 * by the menu option code at its position. The option array is taken at construction and read
 * directly by getCount, getItem and getView. getView inflates the single row layout only when the
 * list passes no view to recycle, and caches that row's text and image views in a ViewHolder
 * stored as the view's tag. Later calls then only rebind the label and icon.
 */
package com.lorratro.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorratro.R;
import com.lorratro.domain.SlidingMenuOptionCode;

/**
 * Adapter implementation for the Sliding Menu
 */
public class SlidingMenuAdapter implements ListAdapter {

    /**
     * Application context
     */
    private Context context;
    /**
     * Array of the menu options
     */
    private SlidingMenuOptionCode[] menuOptions;

    /**
     * Creates an instance of the class
     * @param dataSource Array of the menu options
     * @param context The application context
     */
    public SlidingMenuAdapter(SlidingMenuOptionCode[] dataSource, Context context) {
        // The context is used only to obtain the layout inflater when getView has to build a new
        // row.
        this.context = context;
        // The array reference is stored as passed, so later edits to its elements show up in
        // getView, but no observer is told of them.
        this.menuOptions = dataSource;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        // The row count equals the array length, so a null array passed to the constructor makes
        // this throw a NullPointerException.
        return this.menuOptions.length;
    }

    @Override
    public Object getItem(int position) {
        // Valid positions run from 0 to length - 1; any other position throws
        // ArrayIndexOutOfBoundsException.
        return this.menuOptions[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.listite_sliding_menu;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View finalView = view;
        ViewHolder vh;
        // A null view means the list has no row to recycle. Inflating with attachToRoot false
        // applies the parent's layout params without adding the row to the parent.
        if(view == null){
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            finalView = vi.inflate(R.layout.listite_sliding_menu, viewGroup, false);
            vh = new ViewHolder();
            vh.option = (TextView) finalView.findViewById(R.id.slidingOptName);
            vh.image = (ImageView) finalView.findViewById(R.id.slidingOptImg);
            finalView.setTag(vh);
        } else {
            // A non-null view here is a row this method inflated earlier, so its tag holds the
            // ViewHolder set below.
            vh = (ViewHolder) finalView.getTag();
        }

        SlidingMenuOptionCode currentOption = this.menuOptions[position];

        // Each listed code sets both the label and the icon. For example, PROFILE shows "Perfil"
        // with the user drawable.
        switch (currentOption) {

            case MAIN_ACTIVITY:
                vh.option.setText("Actividad reciente");
                vh.image.setImageResource(R.drawable.actividad);
                break;
            case NEW_CHALLENGE:
                vh.option.setText("Iniciar desafío");
                vh.image.setImageResource(R.drawable.iniciar_desafio);
                break;
            case RANKING:
                vh.option.setText("Ranking LorraTro");
                vh.image.setImageResource(R.drawable.ranking);
                break;
            case PROFILE:
                vh.option.setText("Perfil");
                vh.image.setImageResource(R.drawable.user);
                break;
            case LOGOUT:
                vh.option.setText("Cerrar sesión");
                vh.image.setImageResource(R.drawable.cerrar);
                break;
            case HISTORY:
                vh.option.setText("Historial de desafíos");
                vh.image.setImageResource(R.drawable.historial);
                break;
            default:
                break;
        }

        return finalView;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // Do Nothing
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // Do Nothing
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Holds the findViewById results for one inflated row, so they are looked up once per row
     * rather than on every bind.
     */
    private class ViewHolder {
        public TextView option;
        public ImageView image;
    }

}
