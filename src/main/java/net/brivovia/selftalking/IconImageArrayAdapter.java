/*
 * Builds each list row from a ListIconItem. A row shows the name, a round crop of the item's
 * bitmap, a background and a foreground color swatch, and the comma-separated tags shown with
 * spaces. Row views are reused through convertView, so every branch either sets or clears each
 * view, and nothing from an earlier item is left showing. Colors are stored as decimal strings of
 * color ints and read with Integer.parseInt.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class IconImageArrayAdapter extends ArrayAdapter<ListIconItem> {
    private int resourceId; //リソースID
    private List<ListIconItem> items; //リストのアイテム（ListIconItem型）
    private LayoutInflater inflater;

    //コンストラクタ
    public IconImageArrayAdapter(Context context, int resourceId, List<ListIconItem> items) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //getViewメソッドは1つの行に表示するViewを返すメソッドです
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //ビュー生成
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, null);
        }

        //リストに表示する単語情報を取得
        ListIconItem item = getItem(position);

        //リストに表示する単語をセット
        TextView textView = (TextView)convertView.findViewById(R.id.item_text);
        textView.setText(item.getName());

        //リストに表示するイメージをセット(丸いアイコンにする)
        ImageView imageView = (ImageView)convertView.findViewById(R.id.item_image);

        Bitmap sourceImage = item.getBitmap();
        if(sourceImage != null) {
            int width = sourceImage.getWidth(); // ビットマップ画像の幅を取得
            int height = sourceImage.getHeight(); // ビットマップ画像の高さを取得
            Rect src = new Rect(0, 0, width, height); // 変換元（コピー元）の矩形領域を作成
            RectF dst = new RectF(0, 0, width, height); // 変換先（コピー先）の矩形領域を作成

            // 指定したサイズの空の画像を作る
            Bitmap circleImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(circleImage); // Canvasを作成し、空の画像に設定する
            final Paint paint = new Paint(); // 画像加工をするためのPaintを作成する
            paint.setAntiAlias(true);

            // 丸い描画領域を作り、その内側だけに画像を描く
            canvas.drawRoundRect(dst, width / 2, height / 2, paint);
            // SRC_IN keeps the pixels drawn next only where the ellipse was painted, so the
            // corners come out transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // 指定した位置、サイズでビットマップ画像を描画する
            canvas.drawBitmap(sourceImage, src, src, paint);

            imageView.setImageBitmap(circleImage);

        }else {
            imageView.setImageBitmap(null);
        }

        //アイコン背景色設定
        View iconColor = convertView.findViewById(R.id.icon_bgcolor);
        Drawable drawable = iconColor.getBackground();
        // Only a GradientDrawable background can take setColor; any other background keeps its
        // color.
        if(drawable instanceof GradientDrawable) {
            // mutate() gives this view its own state: swatches from one drawable resource share it.
            ((GradientDrawable) drawable.mutate()).setColor(Integer.parseInt(item.getBgcolor()));
        }

        //アイコン前面色設定
        iconColor = convertView.findViewById(R.id.icon_fgcolor);
        drawable = iconColor.getBackground();
        if(drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable.mutate()).setColor(Integer.parseInt(item.getFgcolor()));
        }

        //アイコン前面色が黒・チャコールの時は、前面色を消す
        int color = Integer.parseInt(item.getFgcolor());
        // Reset to visible first, because a reused row may have been hidden for an earlier item.
        // Color.parseColor adds opaque alpha, so black matches only when the stored string is
        // -16777216.
        iconColor.setVisibility(View.VISIBLE);
        if(color == Color.parseColor("#000000") ||
                color == Color.parseColor("#111111") ||
                color == Color.parseColor("#222222") ||
                color == Color.parseColor("#333333")) {
            iconColor.setVisibility(View.INVISIBLE);
        }

        //タグセット
        TextView tagsTextView = (TextView) convertView.findViewById(R.id.textView_iconTags);
        LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.ll_iconTags);
        // Null tags hide the tag row; tags "a,b" are shown as "a b".
        if (item.getTags() != null) {
            String tags = item.getTags();
            tagsTextView.setText(tags.replace(",", " "));
            ll.setVisibility(View.VISIBLE);
        } else {
            tagsTextView.setText("");
            ll.setVisibility(View.GONE);
        }

        return convertView;
    }
}
