/*
 * Lets the user pick a text color and a background color for a sample label, then hands the edited
 * settings back to the calling activity. The caller passes a HashMap under "hashMap" whose
 * "fgcolor" and "bgcolor" entries hold colors as decimal integer strings, and onCreate reads them
 * into mTextColor and mBackgroundColor. Each button copies one of those colors into the shared
 * working value mColor and opens an RGB picker built by colorDialog. The picker's sliders and the
 * preset grid from onCreateDialog all edit mColor. Pressing OK writes mColor back to the chosen
 * target and to the map, and the back key returns the map as the activity result.
 */
package net.brivovia.selftalking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class ColorSelectDialog extends AppCompatActivity {
    /**
     * Passed to colorDialog to tell its OK handler which color receives the working value; the
     * switch there handles only these two values.
     */
    final int CHANGE_TEXT = 0;
    final int CHANGE_BACKGROUND = 1;

    /**
     * Preset colors for the grid built in onCreateDialog; grid position i paints and selects entry
     * i, so the adapter is filled with exactly one item per entry. Every entry has a full alpha
     * byte, so picking a preset always yields an opaque color.
     */
    final int[] COLOR_TABLE = {
            0xffffffff, 0xffc0c0c0, 0xff808080, 0xff000000,
            0xffffc0c0, 0xffff6060, 0xffff0000, 0xff800000,
            0xffffe0c0, 0xffffb060, 0xffff8000, 0xff804000,
            0xffffffc0, 0xffffff60, 0xffffff00, 0xff808000,
            0xffe0ffc0, 0xffb0ff60, 0xff80ff00, 0xff408000,
            0xffc0ffc0, 0xff60ff60, 0xff00ff00, 0xff008000,
            0xffc0ffe0, 0xff60ffb0, 0xff00ff80, 0xff008040,
            0xffc0ffff, 0xff60ffff, 0xff00ffff, 0xff008080,
            0xffc0e0ff, 0xff60b0ff, 0xff0080ff, 0xff004480,
            0xffc0c0ff, 0xff6060ff, 0xff0000ff, 0xff000080,
            0xffe0c0ff, 0xffb060ff, 0xff8000ff, 0xff400080,
            0xffffc0ff, 0xffff60ff, 0xffff00ff, 0xff800080,
            0xffffc0e0, 0xffff60b0, 0xffff0080, 0xff800040,
    };

    /**
     * Working color shared by the picker sliders, the preset grid and the OK handler. It is
     * reloaded from the target color each time a button opens the picker, so edits abandoned
     * without OK are discarded on the next open.
     */
    int mColor = 0xffffffff;
    /**
     * Start values only; onCreate overwrites both from the incoming map before any view uses them.
     */
    int mTextColor = 0xffc0c0c0;
    int mBackgroundColor = 0xff000000;

    /**
     * Settings map received from and returned to the caller; only the "fgcolor" and "bgcolor"
     * entries are read or replaced here, and other entries pass through unchanged.
     */
    HashMap<String, String> hashMap;
    LayoutInflater inflater;
    /**
     * Holds the most recently inflated picker view. The preset grid listener reads this field at
     * click time, so it updates whichever picker is open even though the grid dialog itself is
     * built once.
     */
    View dialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        Intent intent = getIntent();
        // Unchecked cast; the caller must supply a HashMap under this key, or the next line fails
        // with a NullPointerException on the null map.
        hashMap = (HashMap<String, String>) intent.getSerializableExtra("hashMap");
        // Colors are stored as signed decimal strings, so opaque colors are negative:
        // String.valueOf(0xff000000) gives "-16777216", which parseInt turns back into the same
        // bits. A missing key passes null, and parseInt throws NumberFormatException.
        mTextColor = Integer.parseInt(hashMap.get("fgcolor"));
        mBackgroundColor = Integer.parseInt(hashMap.get("bgcolor"));

        TextView sampleTextView1 = (TextView)findViewById(R.id.sampleTextView1);
        sampleTextView1.setTextColor(mTextColor);
        sampleTextView1.setBackgroundColor(mBackgroundColor);

        Button colorChangeTextButton = (Button)findViewById(R.id.changeTextColorButton);
        colorChangeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seed the picker with the current text color so its sliders start from it.
                mColor = mTextColor;
                colorDialog(CHANGE_TEXT);
            }
        });

        Button colorChangeBackgroundButton = (Button)findViewById(R.id.changeBackgroundColorButton);
        colorChangeBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mColor = mBackgroundColor;
                colorDialog(CHANGE_BACKGROUND);
            }
        });

        AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Builds and shows a fresh RGB picker dialog on each call, seeded from mColor; _where selects
     * which color OK updates.
     */
    private void colorDialog(final int _where) {
        final String rString = getResources().getString(R.string.color_picker_red);
        final String gString = getResources().getString(R.string.color_picker_green);
        final String bString = getResources().getString(R.string.color_picker_blue);

        //カラーピッカー用のViewを生成
        inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.dialog_picker, null);

        //テキストにカラーコードを反映する
        final TextView textR = (TextView) dialogView.findViewById(R.id.colorPickerTextR);
        // Masking before the shift keeps the sign-extended alpha bits out of the result; for
        // 0xff3366cc this gives 0x00330000 >> 16 = 0x33, displayed as the two hex digits "33".
        int r = (mColor & 0x00ff0000) >> 16;
        textR.setText(String.format("%s(%02X)", rString, r));

        final TextView textG = (TextView) dialogView.findViewById(R.id.colorPickerTextG);
        int g = (mColor & 0x0000ff00) >> 8;
        textG.setText(String.format("%s(%02X)", gString, g));

        final TextView textB = (TextView) dialogView.findViewById(R.id.colorPickerTextB);
        int b = (mColor & 0x000000ff);
        textB.setText(String.format("%s(%02X)", bString, b));

        //選択したカラーを反映するTextViewから色を表示し、タッチしたらカラーチャートを表示する
        final TextView viewer = (TextView) dialogView.findViewById(R.id.colorPickerViewer);
        viewer.setBackgroundColor(mColor);
        viewer.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the preset grid; showDialog creates it through onCreateDialog(0) the first
                // time and reuses the same dialog afterwards.
                showDialog(0);
            }
        });

        //赤用のカラーピッカーを設定
        SeekBar seekBarR = (SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarR);
        // Progress is set before the listener is attached, so initializing the slider does not run
        // the callbacks below.
        seekBarR.setProgress((mColor & 0x00ff0000) >> 16);
        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int r = seekBar.getProgress();
                textR.setText(String.format("%s(%02X)", rString, r));
                // Clear the red byte and OR in the slider value, leaving alpha, green and blue
                // untouched; for example, mColor 0xff3366cc with progress 0x80 becomes 0xff8066cc.
                // The value must stay within 0 to 255, since a larger one would spill into the
                // alpha bits.
                mColor = (mColor & 0xff00ffff) | (r << 16);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int r = seekBar.getProgress();
                textR.setText(String.format("%s(%02X)", rString, r));
                mColor = (mColor & 0xff00ffff) | (r << 16);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All three callbacks run the same update, so the label, mColor and the preview
                // stay in step whether the value changes by dragging, by touch start or end, or by
                // setProgress from the preset grid.
                int r = seekBar.getProgress();
                textR.setText(String.format("%s(%02X)", rString, r));
                mColor = (mColor & 0xff00ffff) | (r << 16);
                viewer.setBackgroundColor(mColor);
            }
        });

        //緑用カラーピッカーの設定
        SeekBar seekBarG = (SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarG);
        seekBarG.setProgress((mColor & 0x0000ff00) >> 8);
        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int g = seekBar.getProgress();
                textG.setText(String.format("%s(%02X)", gString, g));
                // Same pattern for green: the mask 0xffff00ff clears bits 8 to 15 before the
                // slider value is shifted into them.
                mColor = (mColor & 0xffff00ff) | (g << 8);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int g = seekBar.getProgress();
                textG.setText(String.format("%s(%02X)", gString, g));
                mColor = (mColor & 0xffff00ff) | (g << 8);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int g = seekBar.getProgress();
                textG.setText(String.format("%s(%02X)", gString, g));
                mColor = (mColor & 0xffff00ff) | (g << 8);
                viewer.setBackgroundColor(mColor);
            }
        });
        //青用の設定
        SeekBar seekBarB = (SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarB);
        seekBarB.setProgress((mColor & 0x000000ff));
        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int b = seekBar.getProgress();
                textB.setText(String.format("%s(%02X)", bString, b));
                // Blue occupies the lowest byte, so no shift is needed after clearing it.
                mColor = (mColor & 0xffffff00) | b;
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int b = seekBar.getProgress();
                textB.setText(String.format("%s(%02X)", bString, b));
                mColor = (mColor & 0xffffff00) | b;
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int b = seekBar.getProgress();
                textB.setText(String.format("%s(%02X)", bString, b));
                mColor = (mColor & 0xffffff00) | b;
                viewer.setBackgroundColor(mColor);
            }
        });

        //アラートダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        //OKを押したときの操作
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (_where){
                    case CHANGE_TEXT:
                        mTextColor = mColor;
                        TextView sampleTextView1 = (TextView)findViewById(R.id.sampleTextView1);
                        sampleTextView1.setTextColor(mTextColor);
                        // Stored in the same decimal string form that onCreate parses, so the map
                        // stays readable if the activity is reopened with it.
                        hashMap.put("fgcolor", String.valueOf(mTextColor));
                        break;
                    case CHANGE_BACKGROUND:
                        mBackgroundColor = mColor;
                        // The local declared in the first case is still in scope here because all
                        // switch cases share one block, so it is reassigned rather than
                        // redeclared.
                        sampleTextView1 = (TextView)findViewById(R.id.sampleTextView1);
                        sampleTextView1.setBackgroundColor(mBackgroundColor);
                        hashMap.put("bgcolor", String.valueOf(mBackgroundColor));
                        break;
                }
            }
        });
        //表示
        builder.show();
    }

    /**
     * Builds the preset grid for id 0, and other ids go to the default implementation. showDialog
     * keeps the created dialog, so this runs on the first showing rather than on every tap, and
     * the label strings captured here are reused later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                final String rString = getResources().getString(R.string.color_picker_red);
                final String gString = getResources().getString(R.string.color_picker_green);
                final String bString = getResources().getString(R.string.color_picker_blue);

                LayoutInflater inflater = LayoutInflater.from(this);
                View selecterView = inflater.inflate(R.layout.dialog_selecter, null);

                GridView gridView = (GridView) selecterView.findViewById(R.id.colorSelectGridView);
                // Each cell is the default text row with an empty string, recolored in getView
                // with the table entry at its position, so a cell shows only its color.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        view.setBackgroundColor(COLOR_TABLE[position]);
                        return view;
                    }
                };
                // Adds one empty item per table entry, which keeps every adapter position a valid
                // index into COLOR_TABLE.
                for (int i = 0; i < COLOR_TABLE.length; i++){
                    arrayAdapter.add("");
                }
                gridView.setAdapter(arrayAdapter);

                // Apply the chosen color to the picker dialog
                gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Replace the whole working color, then push its channels into the open
                        // picker's labels, preview and sliders. Setting slider progress also fires
                        // their onProgressChanged handlers, which rewrite mColor with the same
                        // channel values.
                        mColor = COLOR_TABLE[position];
                        ((TextView) dialogView.findViewById(R.id.colorPickerTextR)).setText(String.format("%s(%02X)", rString, (mColor & 0x00ff0000) >> 16));
                        ((TextView) dialogView.findViewById(R.id.colorPickerTextG)).setText(String.format("%s(%02X)", gString, (mColor & 0x0000ff00) >> 8));
                        ((TextView) dialogView.findViewById(R.id.colorPickerTextB)).setText(String.format("%s(%02X)", bString, (mColor & 0x000000ff)));
                        ((TextView) dialogView.findViewById(R.id.colorPickerViewer)).setBackgroundColor(mColor);
                        ((SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarR)).setProgress((mColor & 0x00ff0000) >> 16);
                        ((SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarG)).setProgress((mColor & 0x0000ff00) >> 8);
                        ((SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarB)).setProgress(mColor & 0x000000ff);
                        // Hides the kept grid dialog without destroying it, so the next tap on the
                        // preview shows it again.
                        dismissDialog(0);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(selecterView)
                        .setNegativeButton("Cancel", null)
                        ;
                // The grid has only a Cancel button; a choice is made by tapping a cell.
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // The back key is the only path in this class that returns a result. The possibly edited
        // map goes back under the same "hashMap" key with RESULT_OK, and the activity finishes
        // without calling the superclass handler.
        Log.d("kumapyonDD", "----------OnPause<ColorSelectDialog>");

        Intent intent = new Intent();
        intent.putExtra("hashMap", hashMap);
        setResult(RESULT_OK, intent);
        finish();
    }
}
