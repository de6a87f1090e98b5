package app.booking;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennodor.R;

import java.util.ArrayList;

/**
 * Shows train search results from parallel lists, one per column, all read at the same row
 * position. The trainname list backs the ArrayAdapter, so the row count is its size, and every
 * other list must be at least as long. getView builds each row from the kailist layout with a
 * fixed train icon.
 */
public class ResultAdapter extends ArrayAdapter<String> {

    public final Activity activity;
    public final ArrayList<String> itrainname;
    public final ArrayList<String> iasal;
    public final ArrayList<String> itujuan;
    public final ArrayList<String> idepart;
    public final ArrayList<String> iarrive;
    public final ArrayList<String> iclassname;
    public final ArrayList<String> isubclassname;
    public final ArrayList<String> iadultseat;
    public final ArrayList<String> iadultprice;
    public final ArrayList<Integer> iid;

    public ResultAdapter(Activity activity, ArrayList<String> trainname,  ArrayList<String> itasal, ArrayList<String> ituju, ArrayList<String> iwaki,
                         ArrayList<String> iwaka,ArrayList<String> ikelas, ArrayList<String> isubkelas, ArrayList<String> itarif, ArrayList<String> ikursi,
                         ArrayList<Integer> id)
    {
        // Passing trainname makes it the list the adapter counts and hands out through getItem.
        super(activity, R.layout.kailist, trainname);

        this.activity = activity;
        this.itrainname = trainname;
        this.iid = id;

        this.iasal = itasal;
        this.itujuan = ituju;
        this.idepart = iwaki;
        this.iarrive = iwaka;
        this.iclassname = ikelas;
        this.isubclassname = isubkelas;
        // The constructor takes the price list before the seat list: itarif goes to iadultprice
        // and ikursi to iadultseat, so callers must pass them in that order.
        this.iadultseat = ikursi;
        this.iadultprice = itarif;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflates a new row on every call; with a null parent, the attach flag has no effect and
        // the row is returned unattached.
        View rowView = inflater.inflate(R.layout.kailist, null, true);

        TextView titleText = (TextView) rowView.findViewById(R.id.itemtrain);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        TextView stasiun_asal = (TextView) rowView.findViewById(R.id.itemasal);
        TextView stasiun_tujuan = (TextView) rowView.findViewById(R.id.itemtujuan);
        TextView waktu_berangkat = (TextView) rowView.findViewById(R.id.itemdepart1);
        TextView waktu_kedatangan = (TextView) rowView.findViewById(R.id.itemarrive1);
        TextView kelas = (TextView) rowView.findViewById(R.id.itemclass1);
        TextView subkelas = (TextView) rowView.findViewById(R.id.itemsubclass1);
        TextView tarif = (TextView) rowView.findViewById(R.id.itemadultprice1);
        TextView kursi = (TextView) rowView.findViewById(R.id.itemseat1);

        // Every list is indexed by the same position; a list shorter than trainname throws
        // IndexOutOfBoundsException for the rows it lacks.
        titleText.setText(itrainname.get(position));
        imageView.setImageResource(R.drawable.train1);

        stasiun_asal.setText(iasal.get(position));
        stasiun_tujuan.setText(itujuan.get(position));
        waktu_berangkat.setText(idepart.get(position));
        waktu_kedatangan.setText(iarrive.get(position));
        kelas.setText(iclassname.get(position));
        subkelas.setText(isubclassname.get(position));
        kursi.setText(iadultseat.get(position));
        tarif.setText(iadultprice.get(position));

        return rowView;
    }
}
