package net.brivovia.selftalking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

public class TodoListAdapter extends ArrayAdapter<TodoItem> {
    private LayoutInflater layoutinflater;

    public TodoListAdapter(Context context, int resource, List<TodoItem> object){
        super(context, resource, object);
        layoutinflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TodoItem item = getItem(position);

        // Inflates the row layout only when no recycled view is given; otherwise the old row is
        // refilled.
        if (convertView == null) {
            convertView = layoutinflater.inflate(R.layout.row, null);
        }

        TextView title = (TextView)convertView.findViewById(R.id.textView);
        title.setText(item.getTitle());

        TextView textView_date = (TextView)convertView.findViewById(R.id.textView_date);
        // updated must hold milliseconds since the epoch as a decimal string, or Long.valueOf
        // throws NumberFormatException; formatting uses the device time zone.
        if(null != item.getUpdated()) {
            long timestamp = Long.valueOf(item.getUpdated());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            textView_date.setText(sdf.format(timestamp));
        }
        TextView tagsTextView = (TextView)convertView.findViewById(R.id.textView_tags);
        if(null != item.getTags()) {
            // For example, tags "work,home" display as "work home"; null tags clear the field so a
            // recycled row shows none.
            tagsTextView.setText(item.getTags().replace(",", " "));
        }else {
            tagsTextView.setText("");
        }

        return convertView;
    }
}
