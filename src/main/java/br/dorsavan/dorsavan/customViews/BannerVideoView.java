/*
 * Runs a looping carousel of video banners. Three TextureViews sit side by side in a horizontal
 * strip three view-widths wide, and the current video plays in the middle slot. setBanners builds
 * one progress chip per banner and starts a LoopingThread at 15 ticks per second; after 5 seconds
 * the tick slides the strip right and calls playVideo for the next index. playVideo posts to the
 * UI thread, where playVideoPrivate wraps the index, swaps the texture and surface roles and
 * prepares the neighbouring players paused. Drags end through moveToNext or moveBack. Playback
 * restarts only once all three surfaces exist, and the ticker thread reads shared state under the
 * chips lock.
 */
package br.dorsavan.dorsavan.customViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.BannerViewListener;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class BannerVideoView extends RelativeLayout implements TextureView.SurfaceTextureListener {

    /**
     * With BANNER_TIME_FPS at 15, a banner stays for 5 × 15 = 75 ticks before the carousel
     * advances.
     */
    private static final int BANNER_TIME_SEC = 5;
    private static final int BANNER_TIME_FPS = 15;
    /**
     * How far a drag must move from the resting scroll position before release changes banner
     * instead of snapping back.
     */
    private static final int MOVE_AMOUNT = (int) Utils.dpToPx(24);

    /**
     * Receives didPressedBanner on a tap and bannersRead when a banner starts; every call site
     * checks it for null first.
     */
    public BannerViewListener listener;

    private HorizontalScrollView scrollView;
    private RelativeLayout surfaceLayout;
    /**
     * These names are roles, not fixed views: playVideoPrivate swaps them so that the field named
     * centerTexture always holds the texture at translationX viewWidth.
     */
    private TextureView leftTexture, centerTexture, rightTexture;
    /**
     * Each surface is swapped together with its texture, so a player attached to a surface moves
     * slots with it.
     */
    private Surface surfaceLeft, surfaceCenter, surfaceRight;

    private TextView title, time;
    private LinearLayout chipLayout;
    private View timeView;

    private ArrayList<BannerSearch> banners;
    private ArrayList<BannerVideoChipView> chips;

    private int viewWidth;
    /**
     * viewIn is the index of the current banner, or -1 before the first load; frameIn counts ticks
     * since that banner started.
     */
    private int viewIn, frameIn;
    private LoopingThread loopingThread;
    private Runnable tickRunnable;

    private MediaPlayer leftMp, centerMp, rightMp;
    /**
     * Tracks whether centerMp is attached to surfaceCenter, so the same-index branch reattaches it
     * only after clear or a surface destroy detached it.
     */
    private boolean centerHasSurface;

    /**
     * True while a drag or slide animation is under way; it stops the ticker from starting a
     * second advance, and playVideoPrivate resets it.
     */
    private boolean moving;

    public BannerVideoView(Context context) {
        super(context);

        configure();
    }

    public BannerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    public BannerVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configure();
    }

    public BannerVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure();
    }

    private void configure(){

        inflate(getContext(), R.layout.view_banner_video, this);

        // Leaves a 12 dp margin on each side, e.g. a 1080 px screen at density 3 gives 1080 − 72 =
        // 1008 px.
        viewWidth = (int)(Utils.getScreenWidth(getContext()) - 2 * Utils.dpToPx(12));
        scrollView = (HorizontalScrollView)findViewById(R.id.scrollView);

        surfaceLayout = (RelativeLayout)findViewById(R.id.surface_layout);
        surfaceLayout.getLayoutParams().height = (int) (viewWidth * BannerSearch.SIZE_RATIO_VIDEO);

        leftTexture = (TextureView)findViewById(R.id.left_texture);
        leftTexture.getLayoutParams().width = viewWidth;
        leftTexture.setSurfaceTextureListener(this);

        centerTexture = (TextureView)findViewById(R.id.center_texture);
        // Places the three textures at x = 0, viewWidth and 2 × viewWidth, forming the left,
        // centre and right slots.
        centerTexture.setTranslationX(viewWidth);
        centerTexture.getLayoutParams().width = viewWidth;
        centerTexture.setSurfaceTextureListener(this);

        rightTexture = (TextureView)findViewById(R.id.right_texture);
        rightTexture.setTranslationX(2 * viewWidth);
        rightTexture.getLayoutParams().width = viewWidth;
        rightTexture.setSurfaceTextureListener(this);

        title = (TextView)findViewById(R.id.title);
        chipLayout = (LinearLayout)findViewById(R.id.chip_layout);
        View innerScrollView = findViewById(R.id.inner_scroll_view);
        // Makes the scroll range 0 to 2 × viewWidth, with viewWidth as the resting position that
        // shows the centre slot.
        innerScrollView.getLayoutParams().width = 3 * viewWidth;
        timeView = findViewById(R.id.time_view);
        time = (TextView)findViewById(R.id.time);

        banners = new ArrayList<>();
        chips = new ArrayList<>();

        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With zero or one banner, every touch is consumed, so the strip cannot be
                // dragged.
                if (banners.size() <= 1) return true;

                // On release the decision uses scrollX; with viewWidth 1008 and MOVE_AMOUNT 72, x
                // ≥ 1080 goes to the next banner, x ≤ 936 goes to the previous one, and anything
                // between snaps back.
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
                    // Only reached when no earlier event of the gesture set moving; the event is
                    // then left unhandled.
                    if (!moving) return false;

                    moving = false;

                    int x = scrollView.getScrollX();

                    if (x >= viewWidth + MOVE_AMOUNT){
                        // Posted so the slide starts after this touch event is handled; setting
                        // moving again keeps the ticker from advancing during the 200 ms
                        // animation.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                moving = true;
                                ObjectAnimator animation = ObjectAnimator.ofInt(scrollView, "scrollX", 2 * viewWidth);
                                animation.setDuration(200);
                                animation.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        moveToNext();
                                    }
                                });
                                animation.start();
                            }
                        });

                    } else if (x <= viewWidth - MOVE_AMOUNT){

                        post(new Runnable() {
                            @Override
                            public void run() {
                                moving = true;
                                ObjectAnimator animation = ObjectAnimator.ofInt(scrollView, "scrollX", 0);
                                animation.setDuration(200);
                                animation.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        moveBack();
                                    }
                                });
                                animation.start();
                            }
                        });
                    } else {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(viewWidth, 0);
                            }
                        });
                    }
                } else {
                    // Every other action, including the initial down, marks the gesture as moving
                    // and returns false so the HorizontalScrollView still scrolls.
                    moving = true;
                    return false;
                }
                // Consuming the release leaves the position under the control of the animation or
                // smoothScrollTo posted above.
                return true;
            }
        });

        // A tap on the strip reports the banner at viewIn.
        innerScrollView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.didPressedBanner(banners.get(viewIn));
                }
            }
        });
    }

    /**
     * The flag makes the ticker skip counting, so progress freezes; only the centre player is
     * paused or resumed.
     */
    public void setPaused(boolean paused){
        this.paused = paused;

        if (centerMp != null){
            if (paused){
                centerMp.pause();
            } else {
                centerMp.start();
            }
        }
    }

    /**
     * Resets the index and lists under the chips lock so the ticker cannot read chips mid-clear.
     * Players are detached from their surfaces but not released. The ticker is killed while
     * tickRunnable is kept, so onSurfaceTextureAvailable can start a new ticker.
     */
    public void clear(){
        moving = false;
        frameIn = 0;
        synchronized (chips) {
            viewIn = -1;
            banners.clear();
            chips.clear();
        }

        if (centerMp != null){
            centerMp.setSurface(null);
            centerHasSurface = false;
        }
        if (leftMp != null){
            leftMp.setSurface(null);
        }
        if (rightMp != null){
            rightMp.setSurface(null);
        }

        if (loopingThread != null){
            loopingThread.kill();
            loopingThread = null;
        }
    }

    /**
     * Replaces all banners. Because clear sets viewIn to -1, playVideo(0) below takes the
     * first-load path.
     */
    public void setBanners(ArrayList<BannerSearch> list){
        clear();

        this.banners.addAll(list);

        chipLayout.removeAllViews();

        int chipWidth = (int)Utils.dpToPx(20);
        int chipHeight = (int)Utils.dpToPx(5);
        int chipMargin = (int) (Utils.dpToPx(12) / 2);

        for (int i = 0; i < this.banners.size(); i++){
            BannerVideoChipView chip = new BannerVideoChipView(getContext());
            chip.setPadding(chipMargin, chipMargin, chipMargin, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(chipWidth + chipMargin, chipHeight + chipMargin, 1);
            chip.setLayoutParams(params);
            chip.setTag(i);

            chipLayout.addView(chip);
            chips.add(chip);

            this.banners.get(i).getMp(null);
        }

        // An empty list hides the view and still reports bannersRead.
        if (list.size() == 0){
            setVisibility(View.GONE);
            if (this.listener != null){
                this.listener.bannersRead();
            }
        } else {
            setVisibility(View.VISIBLE);
            playVideo(0);

            // clear has just killed the ticker, so one is always created here, and tickRunnable is
            // stored for reuse when surfaces come back.
            if (loopingThread == null){
                loopingThread = new LoopingThread(BANNER_TIME_FPS, tickRunnable = new Runnable() {
                    @Override
                    public void run() {
                      synchronized (chips) {
                        // Skips the tick while paused or when viewIn does not point at a banner,
                        // e.g. between clear and the first playVideoPrivate.
                        if (paused || banners == null || (viewIn == -1 || (viewIn > (banners.size() - 1)))){
                            return;
                        }

                        frameIn ++;

                        // Converts ticks to seconds, e.g. frameIn 45 gives 3 s, which sets the
                        // chip to (3 / 5) × 100 = 60 at the else branch.
                        float time = frameIn / (BANNER_TIME_FPS * 1.f);

                        if (time >= BANNER_TIME_SEC){
                            chips.get(viewIn).setPercent(100);

                            // The moving guard allows only one advance per banner, even though
                            // ticks keep arriving until playVideoPrivate resets frameIn and
                            // moving.
                            if (!moving) {
                                moving = true;

                                // With several banners the strip slides to the right slot before
                                // advancing; with one banner the same index is replayed, which
                                // restarts the centre player through the same-index branch.
                                if (banners.size() > 1) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {

                                            ObjectAnimator animation = ObjectAnimator.ofInt(scrollView, "scrollX", 2 * viewWidth);
                                            animation.setDuration(200);
                                            animation.addListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    playVideo(viewIn + 1);
                                                }
                                            });
                                            animation.start();
                                        }
                                    });
                                } else {
                                    playVideo(viewIn);
                                }
                            }

                        } else {
                            float percent = time / BANNER_TIME_SEC;
                            int integerPercent = (int) (percent * 100);
                            chips.get(viewIn).setPercent(integerPercent);
                        }
                      }
                    }
                });
                loopingThread.start();
            }
        }
    }

    private boolean paused;

    /**
     * Posting makes playVideoPrivate always run on the UI thread, because the ticker calls this
     * method from its own thread.
     */
    public void playVideo(final int index){
        post(new Runnable() {
            @Override
            public void run() {
                playVideoPrivate(index);
            }
        });
    }

    private void playVideoPrivate(final int index){

        moving = false;
        // Recentres the strip instantly; the texture swap below happens in the same step, so the
        // slide ends on the new banner without a visible jump.
        scrollView.scrollTo(viewWidth, 0);

        frameIn = 0;

        int oldViewIn = viewIn;
        int nowIn;

        // Wraps the index, e.g. with 3 banners index 3 becomes 0 and index -1 becomes 2.
        if (index >= banners.size()){
            viewIn = 0;
            nowIn = 0;
        } else if (index < 0){
            viewIn = banners.size() - 1;
            nowIn = banners.size() - 1;
        } else {
            viewIn = index;
            nowIn = index;
        }

        // Only true when the list is empty, where the wrap above still yields 0.
        if (viewIn >= banners.size()){
            return;
        }

        // Chips before the current banner show full and the current and later ones show empty; the
        // ticker then fills the current chip.
        for (int i = 0; i < banners.size(); i++){
            if (i < viewIn){
                chips.get(i).setPercent(100);
            } else {
                chips.get(i).setPercent(0);
            }
        }

        if (oldViewIn != viewIn){

            // Both forward and backward steps compare oldViewIn with the unwrapped index, so going
            // from the last banner to index size counts as forward, and from 0 to -1 counts as
            // backward.
            if (oldViewIn != -1){

                if (centerMp != null){
                    centerMp.setSurface(null);
                    centerHasSurface = false;
                }

                if (oldViewIn < index){
                    if (leftMp != null) leftMp.setSurface(null);

                    // The right texture moves into the centre slot and the old centre takes the
                    // right slot, then the names swap to match. The surface moves too, so the
                    // player taken as centerMp already draws to the new centre surface.
                    rightTexture.setTranslationX(viewWidth);
                    centerTexture.setTranslationX(2 * viewWidth);

                    TextureView temp = centerTexture;
                    centerTexture = rightTexture;
                    rightTexture = temp;

                    Surface tempS = surfaceCenter;
                    surfaceCenter = surfaceRight;
                    surfaceRight = tempS;

                    centerMp = rightMp;

                } else if (oldViewIn > index){
                    if (rightMp != null) rightMp.setSurface(null);

                    // Mirror of the forward case: the left texture becomes the centre and the old
                    // centre takes the left slot.
                    leftTexture.setTranslationX(viewWidth);
                    centerTexture.setTranslationX(0);

                    TextureView temp = centerTexture;
                    centerTexture = leftTexture;
                    leftTexture = temp;

                    Surface tempS = surfaceCenter;
                    surfaceCenter = surfaceLeft;
                    surfaceLeft = tempS;

                    centerMp = leftMp;
                }

                if (listener != null){
                    listener.bannersRead();
                }

                // Restarts the new centre player from its beginning; neighbours were left paused
                // by showMedia.
                if (centerMp != null){
                    if (centerMp.isPlaying()){
                        centerMp.pause();
                    }
                    centerMp.seekTo(0);
                    centerMp.start();
                }

            } else {

                // On first load nothing is prepared yet, so the centre player is attached and
                // started only once getMp reports it prepared.
                banners.get(nowIn).getMp(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        if (listener != null){
                            listener.bannersRead();
                        }

                        centerMp = mp;
                        centerHasSurface = true;
                        showMedia(mp, surfaceCenter, true);
                    }
                });

            }

            // The neighbours are loaded paused into the side slots so the next drag or slide
            // already has video to show.
            if (banners.size() > 1){
                // right banner

                int rightIn = viewIn + 1;
                if (rightIn >= banners.size()){
                    rightIn = 0;
                }

                if (rightIn == viewIn){
                    banners.get(rightIn).getCloneMp(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            rightMp = mp;
                            showMedia(mp, surfaceRight, false);
                        }
                    });
                } else {
                    banners.get(rightIn).getMp(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            rightMp = mp;
                            showMedia(mp, surfaceRight, false);
                        }
                    });
                }

                // left banner

                final int leftIn = viewIn - 1;
                int nowLeftIn = leftIn;

                if (nowLeftIn < 0){
                    nowLeftIn = banners.size() - 1;
                }

                if (nowLeftIn != viewIn){

                    // With two banners the left and right neighbour are the same banner, e.g.
                    // viewIn 0 gives rightIn 1 and left 1, so a cloned player fills the left slot
                    // and each slot has its own player.
                    if (nowLeftIn == rightIn){
                        banners.get(nowLeftIn).getCloneMp(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                leftMp = mp;
                                showMedia(mp, surfaceLeft, false);
                            }
                        });
                    } else {

                        banners.get(nowLeftIn).getMp(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                leftMp = mp;
                                showMedia(mp, surfaceLeft, false);
                            }
                        });
                    }
                }
            }

            title.setText(banners.get(viewIn).name);

        } else if (centerMp != null){
            // The index did not change, e.g. the single-banner loop or a restart after surfaces
            // came back; the surface is reattached if needed and the video is replayed from the
            // start.
            if (!centerHasSurface){
                centerMp.setSurface(surfaceCenter);
                centerHasSurface = true;
            }
            if (centerMp.isPlaying()){
                centerMp.pause();
            }
            centerMp.seekTo(0);
            centerMp.start();

            if (listener != null){
                listener.bannersRead();
            }
        }

        // Shows the time-to-end label only when the banner returns one.
        BannerSearch banner = banners.get(viewIn);

        if (banner != null){
            String endTime = banner.timeToEnd();

            if (endTime != null){
                timeView.setVisibility(View.VISIBLE);
                time.setText(endTime);
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches the surface, rewinds and starts; when autoStart is false the player is paused right
     * after starting, leaving it at its start.
     */
    private void showMedia(final MediaPlayer mp, Surface surface, boolean autoStart){
        mp.setSurface(surface);
        if (mp.isPlaying()){
            mp.pause();
        }
        mp.seekTo(0);
        mp.start();
        if (!autoStart) mp.pause();
    }

    public int bannerCount(){
        if (banners != null) {
            return banners.size();
        } else {
            return 0;
        }
    }

    /**
     * Wrapping past the last banner is handled in playVideoPrivate.
     */
    public void moveToNext(){

        playVideo(viewIn + 1);
    }

    public void moveBack(){
        playVideo(viewIn - 1);
    }

    /**
     * The callback is matched to a slot by comparing SurfaceTextures. Once all three surfaces
     * exist, viewIn is set to -1 so playback restarts through the first-load path, and the ticker
     * is recreated only if setBanners has already built tickRunnable.
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

        LogUtil.log("MP_MP", "available");

        if (surface == leftTexture.getSurfaceTexture()){
            surfaceLeft = new Surface(surface);
        } else if (surface == rightTexture.getSurfaceTexture()){
            surfaceRight = new Surface(surface);
        } else if (surface == centerTexture.getSurfaceTexture()){
            surfaceCenter = new Surface(surface);
        }

        if (surfaceLeft != null && surfaceCenter != null && surfaceRight != null){
            viewIn = -1;
            frameIn = 0;
            playVideo(0);
            if (loopingThread == null && tickRunnable != null && banners.size() > 0){
                loopingThread = new LoopingThread(BANNER_TIME_FPS, tickRunnable);
                loopingThread.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Detaches the player before releasing its Surface. Returning true lets the TextureView
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        LogUtil.log("MP_MP", "destroy");

        // The ticker is recreated when all surfaces are available again.
        if (loopingThread != null){
            loopingThread.kill();
            loopingThread = null;
            frameIn = 0;
        }

        if (surface == leftTexture.getSurfaceTexture()){
            if (leftMp != null) leftMp.setSurface(null);
            if (surfaceLeft != null) surfaceLeft.release();
            surfaceLeft = null;
        } else if (surface == rightTexture.getSurfaceTexture()){
            if (rightMp != null) rightMp.setSurface(null);
            if (surfaceRight != null) surfaceRight.release();
            surfaceRight = null;
        } else if (surface == centerTexture.getSurfaceTexture()){
            if (centerMp != null) centerMp.setSurface(null);
            centerHasSurface = false;
            if (surfaceCenter != null) surfaceCenter.release();
            surfaceCenter = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Pill-shaped progress bar for one banner. The paints are static and shared by all chips, and
     * they are created by the first chip using that chip's context.
     */
    private static class BannerVideoChipView extends View {

        private static Paint backPaint;
        private static Paint frontPaint;

        private Path clipPath;

        private int percent;

        public BannerVideoChipView(Context context) {
            super(context);
            configure();
        }

        public BannerVideoChipView(Context context, AttributeSet attrs) {
            super(context, attrs);
            configure();
        }

        public BannerVideoChipView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            configure();
        }

        public BannerVideoChipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            configure();
        }

        private void configure(){
            setClickable(true);

            if (backPaint == null){
                backPaint = new Paint();
                backPaint.setStyle(Paint.Style.FILL);
                backPaint.setColor(ContextCompat.getColor(getContext(), R.color.pressEffect));

                frontPaint = new Paint();
                frontPaint.setStyle(Paint.Style.FILL);
                frontPaint.setColor(Color.WHITE);
            }
        }

        /**
         * postInvalidate lets the ticker thread update the chip off the UI thread.
         */
        public void setPercent(int percent){
            this.percent = percent;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The box excludes only left and top padding, matching the padding set in setBanners.
            int boxWidth = this.getWidth() - getPaddingLeft();
            int boxHeight = this.getHeight() - getPaddingTop();

            // A radius of half the height gives fully rounded ends.
            float radius = boxHeight / 2.f;

            // The clip path is built once, from the size at the first draw.
            if (clipPath == null){
                clipPath = new Path();
                clipPath.addRoundRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + boxWidth, getPaddingTop() + boxHeight,
                        radius, radius, Path.Direction.CW);
            }

            canvas.clipPath(clipPath);
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + boxWidth, getPaddingTop() + boxHeight, backPaint);
            // The filled width uses integer maths, e.g. a 60 px box at 60 percent fills 36 px.
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + boxWidth * percent / 100, getPaddingTop() + boxHeight, frontPaint);
        }
    }
}
