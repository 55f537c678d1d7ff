/*
 * Lays out a list of strings as pill-shaped bubbles that wrap into rows, optionally with a
 * downloaded image on the left and a shared resource image on the right. showText() and
 * showImages() store their input and request layout. onMeasure() then rebuilds the TextRect list,
 * placing each bubble left to right and wrapping when it would pass the available width. onDraw()
 * paints the list in the same order, so a bubble's index matches its text and image index. A
 * GestureDetector turns a tap inside a bubble into a listener callback with that bubble's text.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StringListView extends View implements GestureDetector.OnGestureListener {

    public interface StringListViewListener {
        void didSelectStringListViewItem(String item);
    }

    /**
     * Rebuilt on every measure pass, with one entry per text in tempTexts order; drawing and hit
     * testing both read this list.
     */
    private ArrayList<TextRect> rects = new ArrayList<>();
    private String[] tempTexts;
    private Paint paint;
    private int backgroundColor;
    private int textColor;
    private int padding;
    private int margin;
    private int bubbleHeight;
    private int corner;
    private Bitmap rightImage;
    private int rightImageWidth;
    /**
     * Keyed by image index. A null value marks an empty URL or a download still pending, and
     * onDraw skips it.
     */
    private Map<Integer, Bitmap> bitmaps = new HashMap<>();
    private int imageWidth;
    private String[] images;
    public StringListViewListener listener;

    class TextRect {
        String text;
        RectF bounds;
        int width;
        int height;

        public TextRect(String text, boolean withImage, Paint paint, int x, int y, boolean withRightImage) {
            this.text = text;

            bounds = new RectF();
            Rect r = new Rect();
            paint.getTextBounds(text, 0, text.length(), r);
            // Bubble width is the text width plus padding on both sides, plus imageWidth + padding
            // when there is a left image and rightImageWidth + padding when there is a right
            // image. Example at density 1 with 50px text and both images: 50 + 12 + 26 + 14 =
            // 102px.
            int r2 = x + r.width() + padding * 2 + (withImage ? imageWidth + padding : 0) +
                    (withRightImage ? rightImageWidth + padding : 0);
            bounds.set(x, y, r2, y + bubbleHeight);

            width = r.width();
            height = r.height();
        }

        /**
         * Keeps the size and only shifts the origin; used when a bubble wraps to a new row.
         */
        public void move(int x, int y) {
            bounds.set(x, y, x + bounds.width(), y + bounds.height());

        }

        public boolean contains(int x, int y) {
            return bounds.contains(x, y);
        }
    }

    public StringListView(Context context) {
        super(context);

        configure(null);
    }

    public StringListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configure(attrs);
    }

    public StringListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        configure(attrs);
    }

    public StringListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure(attrs);
    }

    private void configure(AttributeSet attrs) {

        // Draws the view into a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        paint = new Paint();
        paint.setTypeface(RobinApplication.normal);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        paint.setTextAlign(Paint.Align.LEFT);

        backgroundColor = Color.WHITE;
        textColor = ContextCompat.getColor(getContext(), R.color.textLight);
        padding = (int) Utils.dpToPx(6);
        margin = (int) Utils.dpToPx(3);
        bubbleHeight = (int) Utils.dpToPx(25);
        imageWidth = (int) Utils.dpToPx(20);
        rightImageWidth = (int) Utils.dpToPx(8);
        // A corner radius of half the bubble height makes the ends fully rounded.
        corner = bubbleHeight / 2;

        // Every touch goes to the detector, so onDown and onSingleTapUp decide whether the view
        // handles it.
        final GestureDetector detector = new GestureDetector(getContext(), this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public void setSelectionColor(int color) {
        this.backgroundColor = color;
        postInvalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        postInvalidate();
    }

    public void showImages(String... imgs) {
        // Compared by array identity, so passing the same array instance again does not reload
        // anything. A new array clears the old bitmaps and starts downloading from index 0.
        if (images != imgs) {
            images = imgs;
            bitmaps.clear();
            downloadImages(0);
        }
    }

    /**
     * Downloads run one at a time: each completed image starts the next index. After the last
     * index, the view is laid out and redrawn.
     */
    private void downloadImages(final int index) {
        if (images == null) return;

        if (index < images.length) {
            if (images[index] != null && images[index].length() > 0) {
                final String[] current = images;
                ImageHelper.downloadImage(images[index], new ImageHelper.ImageHelperListener() {
                    @Override
                    public void didDownloadImage(Bitmap bmp, String url) {
                        // Captures the array this chain was started for. A callback that arrives
                        // after showImages() has replaced the array is dropped and its chain
                        // stops.
                        if (images != current) return;
                        bitmaps.put(index, bmp);
                        downloadImages(index+1);
                    }
                });
            }
            else {
                // An empty or null URL stores a null bitmap and moves straight on to the next
                // index.
                bitmaps.put(index, null);
                downloadImages(index+1);
            }
        }
        else {
            requestLayout();
            postInvalidate();
        }
    }

    public void showText(String... texts) {
        tempTexts = texts;
        this.requestLayout();
        postInvalidate();
    }

    /**
     * Based on the URL alone, not on a finished download, so layout reserves image space before
     * the bitmap arrives.
     */
    private boolean hasImage(int pos) {
        if (images == null) return false;
        if (pos >= images.length) return false;
        return images[pos] != null && images[pos].length() != 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int height = 0;


        // Uses the spec size in EXACTLY or AT_MOST mode and falls back to the screen width when
        // the width is unspecified.
        int screenWidth = Utils.getScreenWidth(getContext());

        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) screenWidth = widthSize;

        int x = getPaddingLeft() + padding;
        int y = getPaddingTop();

        rects.clear();

        int i = 0;
        if (tempTexts != null) {
            for (String text : tempTexts) {

                // Every bubble is first placed at the current cursor; the check below may move it
                // to the next row.
                TextRect nrect = new TextRect(text, hasImage(i), paint, x, y, rightImage != null);

                // wrap to the next row unless this bubble already starts a row
                if (x != getPaddingLeft() + padding && nrect.bounds.right > screenWidth - getPaddingRight()) {

                    y += bubbleHeight + margin;
                    x = getPaddingLeft() + padding;
                    nrect.move(x, y);
                }

                rects.add(nrect);

                // Advance past this bubble plus margin. If the cursor is already past the right
                // edge, start a new row at once, so the next bubble begins it.
                x += nrect.bounds.width() + margin;
                if (x > screenWidth - getPaddingRight()) {
                    y += bubbleHeight + margin;
                    x = getPaddingLeft() + padding;
                }

                i++;
            }
        }

        // Height ends at the last bubble's bottom, or at the cursor y when there is no text, plus
        // padding.
        height = rects.size() > 0 ? (int) rects.get(rects.size() - 1).bounds.bottom : y;

        height += padding;

        // An exact height spec wins over the content height; AT_MOST caps it.
        if (heightMode == MeasureSpec.EXACTLY) height = heightSize;
        else if (heightMode == MeasureSpec.AT_MOST) height = Math.min(height, heightSize);

        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int i = 0;

        Rect src = new Rect();
        Rect dst = new Rect();

        // Bubbles get a small downward shadow in this color. The shadow is cleared before the text
        // is drawn so the text itself has none.
        final int shadowColor = ContextCompat.getColor(getContext(), R.color.appRed);

        for (TextRect t : rects) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            paint.setShadowLayer(2, 0, 2, shadowColor);
            canvas.drawRoundRect(t.bounds, corner, corner, paint);
            paint.clearShadowLayer();
            paint.setColor(textColor);

            int imageLeft = 0;
            float x;

            if (hasImage(i)) {

                // With a left image, text starts after padding, the image width and another
                // padding; otherwise it starts after a single padding.
                imageLeft = padding * 2 + imageWidth;
                x = t.bounds.left + imageLeft;

                if (bitmaps.get(i) != null) {
                    Bitmap bmp = bitmaps.get(i);
                    src.set(0, 0, bmp.getWidth(), bmp.getHeight());

                    int wi = imageWidth;
                    // The image is imageWidth wide, with its height scaled by the bitmap's aspect
                    // ratio, and centered vertically. Example: a 100x50 bitmap drawn 20px wide
                    // gets hi = 20 * 50 / 100 = 10.
                    int hi = wi * src.height() / src.width();

                    dst.set((int)(t.bounds.left + padding),
                            (int)(t.bounds.centerY() - hi / 2),
                            (int)(t.bounds.left + padding + wi),
                            (int)(t.bounds.centerY() + hi / 2));

                    canvas.drawBitmap(bmp, src, dst, null);
                }
            }
            else {
                x = t.bounds.left + padding;
            }

            if (rightImage != null) {
                // Left edge of the right image, one padding in from the bubble's right side. Its
                // bottom lines up with the text baseline used below.
                float y = t.bounds.right - rightImageWidth - padding;

                src.set(0,0,rightImage.getWidth(),rightImage.getHeight());
                int hi = rightImageWidth * src.height() / src.width();
                dst.set((int)y, (int)(t.bounds.centerY() + t.height/2 - hi),(int)(y+rightImageWidth),(int)(t.bounds.centerY() + t.height/2));

                canvas.drawBitmap(rightImage, src, dst, null);
            }

            // The baseline is the bubble's vertical center plus half the measured text height,
            // which roughly centers the glyphs in the bubble.
            canvas.drawText(t.text, x, t.bounds.centerY() + t.height/2, paint);

            i++;
        }

    }

    public void setRightImage(int rsc) {
        rightImage = BitmapFactory.decodeResource(getResources(), rsc);
        postInvalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returns true only when a listener is set and the touch lands in a bubble. Otherwise the
        // detector drops the gesture and onSingleTapUp never fires.
        if (listener != null) {
            int x = (int)e.getX();
            int y = (int)e.getY();
            for (TextRect r : rects) {
                if (r.contains(x,y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The first bubble containing the tap point wins; its text is passed to the listener.
        if (listener != null) {
            int x = (int)e.getX();
            int y = (int)e.getY();
            for (TextRect r : rects) {
                if (r.contains(x,y)) {
                    listener.didSelectStringListViewItem(r.text);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
