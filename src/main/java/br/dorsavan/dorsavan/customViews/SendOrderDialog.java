/*
 * Shows an overlay that animates a "sending order" frame sequence. show() fades the view in,
 * reloads the first frames and starts a LoopingThread that calls loop() at DEFAULT_FPS; dismiss()
 * fades it out and kills the thread. Frames are drawable resources named sending_order_00 upward,
 * decoded on demand into a five-slot buffer. Each tick decodes the next frame into a slot, then
 * posts to the UI thread to display it and pick the number of caption dots from the frame counter.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

public class SendOrderDialog extends RelativeLayout {

    /**
     * Number of frame drawables; buffered wraps to 0 on reaching this, so frames 00 to 30 repeat.
     */
    private static final int ANIMATION_SIZE = 31;
    private static final int BUFFER_SIZE = 5;
    private static final int DEFAULT_FPS = 25;

    private Bitmap[] buffer;
    private ImageView image;
    private TextView text;

    private LoopingThread thread;

    /**
     * Current slot, 1 to 5 once loop() has run; slot pos - 1 holds the frame just decoded.
     */
    private int pos;
    /**
     * Index of the next frame to decode; loop() also reads it to choose the caption.
     */
    private int buffered;

    public SendOrderDialog(Context context) {
        super(context);
        configure();
    }

    public SendOrderDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public SendOrderDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public SendOrderDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        buffer = new Bitmap[BUFFER_SIZE];

        View.inflate(getContext(), R.layout.view_send_order_dialog, this);

        image = (ImageView) findViewById(R.id.image);
        text = (TextView) findViewById(R.id.text);

        setElevation((float) Utils.dpToPx(30));
        // Clickable, so touches on the overlay are consumed instead of reaching the views beneath.
        setClickable(true);

        reset();
    }

    public void show() {
        // Acts only when the view is GONE, so repeated calls don't restart the animation, and an
        // INVISIBLE view is ignored as well.
        if (getVisibility() == GONE) {
            setVisibility(VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));

            if (thread != null) {
                thread.kill();
                thread = null;
            }

            reset();

            thread = new LoopingThread(DEFAULT_FPS, method);
            thread.start();
        }
    }

    public void dismiss() {
        // The thread is killed even if the view was already hidden.
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
        }

        if (thread != null) {
            thread.kill();
            thread = null;
        }
    }

    /**
     * Decodes frames 00 to 04 into the slots and sets buffered to 5, so the next decode is frame
     * 05; the image and caption go back to their first state.
     */
    private void reset() {
        for (int i = 0; i < BUFFER_SIZE; i++) {
            int resID =
                getResources().getIdentifier(String.format("sending_order_%02d", i), "drawable",
                    getContext().getPackageName());
            buffer[i] = BitmapFactory.decodeResource(getResources(), resID);
        }

        buffered = BUFFER_SIZE;
        pos = 0;

        image.setImageBitmap(buffer[0]);
        text.setText("Enviando\nPedido");
    }

    private void loop() {
        // pos runs 1, 2, 3, 4, 5, 1, ...: wrapping before the increment keeps it between 1 and 5.
        if (pos >= BUFFER_SIZE) {
            pos = 0;
        }
        pos++;

        // Example: on the first tick after reset, pos is 1, frame 05 replaces slot 0, and that
        // frame is the one shown.
        loadNewBitmap(pos);

        // Captured now, since the loop thread may advance before the runnable runs.
        final Bitmap frame = buffer[Math.max(pos - 1, 0)];
        final int cycles = buffered;

        post(new Runnable() {
            @Override
            public void run() {
                image.setImageBitmap(frame);

                // Seven frames per dot: counts 1–6 give no dot, 7–13 one, 14–20 two and 21–31
                // three.
                int state = cycles / 7;

                if (state == 0) {
                    text.setText("Enviando\nPedido");
                } else if (state == 1) {
                    text.setText("Enviando\nPedido.");
                } else if (state == 2) {
                    text.setText("Enviando\nPedido..");
                } else if (state >= 3) {
                    text.setText("Enviando\nPedido...");
                }
            }
        });
    }

    private void loadNewBitmap(int pos) {
        // Wraps the frame counter, so a frame above 30 is never requested.
        if (buffered >= ANIMATION_SIZE) {
            buffered = 0;
        }

        int resID =
            getResources().getIdentifier(String.format("sending_order_%02d", buffered), "drawable",
                getContext().getPackageName());
        // pos is 1-based, so slot pos - 1 receives the new bitmap and the one it held is replaced.
        buffer[pos - 1] = BitmapFactory.decodeResource(getResources(), resID);

        buffered++;
    }

    private Runnable method = new Runnable() {
        @Override
        public void run() {
            loop();
        }
    };
}
