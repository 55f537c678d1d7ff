/*
 * Plays a step-by-step yearly summary read from a stored JSON timeline. configureView binds the
 * views and calls setup, which parses listings, categories, past years and this year's months into
 * sorted lists and sums the discount. Navigation is driven by a counter, screen, which each
 * moveEnd callback of the TimelineballView listener raises by one. nextPressed starts the ball
 * move for the current screen and moveEnd reveals the matching panel, so the two alternate, and
 * taps are ignored while moving is true. Year and month labels are added one at a time through
 * delayed posts, and the last screen counts the total up on a LoopingThread.
 */
package br.dorsavan.dorsavan.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.TimelineView;
import br.dorsavan.dorsavan.customViews.TimelineballView;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;

import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TimelineballViewListener so that moveStart and moveEnd receive the ball's motion
 * events; moveEnd drives the screen sequence.
 */
public class TimelineActivity extends DorsaVanActivity implements TimelineballView.TimelineballViewListener {

    @Override
    public int getContentView() {
        return R.layout.activity_timeline;
    }

    private int year;
    private JSONObject timeline;
    /**
     * True between moveStart and moveEnd; nextPressed and listingPressed return early while it is
     * set.
     */
    private boolean moving;
    /**
     * Count of finished ball moves. It is 1 after the first move, then each moveEnd raises it and
     * picks a panel: 2 chains straight to step 3, 3 shows the listings, 4 shows screen3, 5 the
     * past years, 6 the months and 7 the total.
     */
    private int screen = 0;
    /**
     * Value shown by the counter on the last screen, in cents; it climbs toward totalDiscount.
     */
    private long discountNow = 0;
    /**
     * Sum of discountInCents over every past-year and this-year entry, filled in setup.
     */
    private long totalDiscount = 0;
    private ArrayList<TimelineListing> listings = new ArrayList<>();
    private ArrayList<TimelineCategories> categories;
    private ArrayList<TimelineYear> years = new ArrayList<>();
    private ArrayList<TimelineYear> months = new ArrayList<>();
    /**
     * Listing view tapped last, reset to the dark background when another one is tapped.
     */
    private View oldListing;
    /**
     * Counter thread for the total; its own runnable kills it once the target is reached.
     */
    private LoopingThread totalThread;


    //View
    private TimelineballView timelineballView;
    private View nextButton;
    private View listingDetail;
    private TextView listingDetailTitle;
    private TextView listingDetailDetail;

    private View screen1, screen2, screen3, screen4, screen5, screen6;

    private View listigLayout;
    private ImageView listing1,listing2,listing3;
    private RelativeLayout listing1layout,listing2layout,listing3layout;

    private View categoryLayout1, categoryLayout2, categoryLayout3;
    private ImageView categoryImage1, categoryImage2, categoryImage3;
    private TextView categoryTitle1, categoryTitle2, categoryTitle3;
    private TextView categoryDetail1, categoryDetail2, categoryDetail3;

    private android.widget.RelativeLayout timelineYears;
    private android.widget.RelativeLayout timelineMonths;

    private View totalLayout;
    private TextView total;

    @Override
    public void configureView(Bundle savedInstanceState) {
        StatusBarUtil.setTranslucent(this,0);
        // The year read here fills the intro texts; if it is missing, the activity backs out.
        timeline = PreferenceData.getTimeline();
        try {
            year = timeline.getInt("year");
        } catch (JSONException e) {
            e.printStackTrace();
            super.onBackPressed();
        }

        TextView text1 = (TextView) findViewById(R.id.text_1);
        String textString = text1.getText().toString();
        // replaceAll takes a regex, and _ano_ has no special regex characters, so every occurrence
        // is replaced literally by the year.
        textString = textString.replaceAll("_ano_", ""+year);
        text1.setText(textString);

        TextView text2 = (TextView) findViewById(R.id.text_21);
        String textString2 = text2.getText().toString();
        textString2 = textString2.replaceAll("_ano_", ""+year);
        text2.setText(textString2);

        timelineballView = (TimelineballView) findViewById(R.id.time_line);
        nextButton = findViewById(R.id.next_button);

        screen1 = findViewById(R.id.screen_1);
        screen2 = findViewById(R.id.screen_2);
        screen3 = findViewById(R.id.screen_3);
        screen4 = findViewById(R.id.screen_4);
        screen5 = findViewById(R.id.screen_5);
        screen6 = findViewById(R.id.screen_6);

        listigLayout = findViewById(R.id.listing_layout);
        listing1 = (ImageView) findViewById(R.id.listing_1);
        listing1layout = (RelativeLayout) findViewById(R.id.listing_1_layout);
        listing2 = (ImageView) findViewById(R.id.listing_2);
        listing2layout = (RelativeLayout) findViewById(R.id.listing_2_layout);
        listing3 = (ImageView) findViewById(R.id.listing_3);
        listing3layout = (RelativeLayout) findViewById(R.id.listing_3_layout);

        listingDetail = findViewById(R.id.listing_detail);
        listingDetailTitle = (TextView) findViewById(R.id.listing_detail_title);
        listingDetailDetail = (TextView) findViewById(R.id.listing_detail_detail);

        categoryLayout1 = findViewById(R.id.category_layout_1);
        categoryImage1 = (ImageView) findViewById(R.id.category_image_1);
        categoryTitle1 = (TextView) findViewById(R.id.category_title_1);
        categoryDetail1 = (TextView) findViewById(R.id.category_detail_1);

        categoryLayout2 = findViewById(R.id.category_layout_2);
        categoryImage2 = (ImageView) findViewById(R.id.category_image_2);
        categoryTitle2 = (TextView) findViewById(R.id.category_title_2);
        categoryDetail2 = (TextView) findViewById(R.id.category_detail_2);

        categoryLayout3 = findViewById(R.id.category_layout_3);
        categoryImage3 = (ImageView) findViewById(R.id.category_image_3);
        categoryTitle3 = (TextView) findViewById(R.id.category_title_3);
        categoryDetail3 = (TextView) findViewById(R.id.category_detail_3);

        timelineYears = (android.widget.RelativeLayout) findViewById(R.id.timeline_years);
        timelineMonths = (android.widget.RelativeLayout) findViewById(R.id.timeline_months);

        totalLayout = findViewById(R.id.total_layout);
        total = (TextView) findViewById(R.id.total);

        // setup must run after the views above are bound, since it fills the category slots, and
        // before hasOld, which reads the years list.
        setup();

        // Without past years the second text is reworded and tinted, and moveEnd later skips the
        // years screen.
        if(!hasOld()){
            ((TextView) findViewById(R.id.text_22)).setText("foi cheio de");
            TextView text = (TextView) findViewById(R.id.text_23);
            text.setText("economia");
            text.setTextColor(ContextCompat.getColor(this, R.color.appRed));
        }

        // The first move is posted rather than called directly, so it runs after configureView
        // returns; its moveEnd brings screen to 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int step = 1;
                timelineballView.moveTo(step, TimelineActivity.this);
            }
        }, 1);
    }

    /**
     * Parses the stored timeline once. Listings and categories are sorted by count, most first;
     * years and months are sorted ascending. A parse failure part-way leaves the later lists
     * empty.
     */
    private void setup(){
        JSONArray listing = null;
        try {
            listing = timeline.getJSONArray("listing");
            listings = new ArrayList<>();
            for (int i = 0; i < listing.length(); i++){
                listings.add(new TimelineListing(listing.getJSONObject(i)));
            }
            // Collections.sort is stable, so listings with equal counts keep their JSON order.
            Collections.sort(listings);

            JSONArray jCats = timeline.getJSONArray("categories");
            categories = new ArrayList<>();
            for (int i = 0; i < jCats.length(); i++){
                categories.add(new TimelineCategories(jCats.getJSONObject(i)));
            }
            Collections.sort(categories);

            // Only the three highest categories get a slot; the layouts of unused slots are not
            // made visible.
            for (int i = 0; i < categories.size() && i < 3; i++) {
                View categoryView;
                ImageView categoryImageView;
                TextView categoryTitleView;
                TextView categoryDetailView;

                if(i == 0){
                    categoryView = categoryLayout1;
                    categoryImageView = categoryImage1;
                    categoryTitleView = categoryTitle1;
                    categoryDetailView = categoryDetail1;
                }else if(i == 1){
                    categoryView = categoryLayout2;
                    categoryImageView = categoryImage2;
                    categoryTitleView = categoryTitle2;
                    categoryDetailView = categoryDetail2;
                }else{
                    categoryView = categoryLayout3;
                    categoryImageView = categoryImage3;
                    categoryTitleView = categoryTitle3;
                    categoryDetailView = categoryDetail3;
                }

                //japa, pet, pizza, lanche, burguer
                long catId = categories.get(i).id;
                // Known category ids choose a dedicated drawable; any other id falls back to the
                // generic image.
                if(catId == 28){
                    categoryImageView.setImageResource(R.drawable.timeline_japa);
                }else if(catId == 41){
                    categoryImageView.setImageResource(R.drawable.timeline_pet);
                }else if(catId == 30){
                    categoryImageView.setImageResource(R.drawable.timeline_pizza);
                }else if(catId == 31){
                    categoryImageView.setImageResource(R.drawable.timeline_lanche);
                }else if(catId == 47){
                    categoryImageView.setImageResource(R.drawable.timeline_burguer);
                }else{
                    categoryImageView.setImageResource(R.drawable.timeline_various);
                }

                categoryView.setVisibility(View.VISIBLE);
                categoryTitleView.setText(categories.get(i).title);

                // For a count of 12 this gives "12 pedidos", and the spans below cover characters
                // 0 to 2, making just the number bold and twice the size. A count of 1 uses the
                // singular.
                String detail = String.format("%d %s", categories.get(i).count, (categories.get(i).count == 1 ? "pedido" : "pedidos"));
                SpannableString spannable = new SpannableString(detail);
                Typeface dorsaVanBold = RobinApplication.bold;
                spannable.setSpan(new CustomTypefaceSpan(dorsaVanBold), 0, String.valueOf(categories.get(i).count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(categories.get(i).count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                categoryDetailView.setText(spannable);
            }

            JSONArray jYears = timeline.getJSONArray("oldYears");
            years = new ArrayList<>();
            for (int i = 0; i < jYears.length(); i++){
                TimelineYear timelineYear = new TimelineYear(jYears.getJSONObject(i));
                // Past-year and this-year discounts both feed totalDiscount; setup runs once, so
                // nothing is counted twice.
                totalDiscount += timelineYear.discountInCents;
                years.add(timelineYear);
            }
            // Ascending by ano, so an entry with ano -1, labelled "Anos anteriores" later, comes
            // first.
            Collections.sort(years);

            JSONArray jMonths = timeline.getJSONArray("thisYear");
            months = new ArrayList<>();
            for (int i = 0; i < jMonths.length(); i++){
                TimelineYear timelineYear = new TimelineYear(jMonths.getJSONObject(i));
                totalDiscount += timelineYear.discountInCents;
                months.add(timelineYear);
            }
            // Months sort ascending, so the entry with ano 99, labelled "Resto do ano", goes last.
            Collections.sort(months);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void moveStart() {
        moving = true;
    }

    /**
     * Called when a ball move finishes: raises screen and reveals that screen's panel.
     */
    @Override
    public void moveEnd() {
        // Runs only while the button is INVISIBLE. It is made visible here and later hidden with
        // GONE, so this branch, and with it setListingSizes, does not re-run after those calls.
        if(nextButton.getVisibility() == View.INVISIBLE){
            nextButton.setVisibility(View.VISIBLE);
            nextButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            setListingSizes();
        }

        screen++;
        moving = false;
        // Screen 2 needs no tap: it chains straight into step 3, so the panel fades in while the
        // ball keeps moving, and the next moveEnd lands on 3.
        if(screen == 2){
            timelineballView.moveTo(3, this);
            screen2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            screen2.setVisibility(View.VISIBLE);
        }else if(screen == 3){
            listigLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            listigLayout.setVisibility(View.VISIBLE);
        }else if(screen == 4){
            screen3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            screen3.setVisibility(View.VISIBLE);
        }else if(screen == 5){
            // With no past years the years panel is skipped by acting as if next was pressed.
            // moving is already false here, so nextPressed goes ahead and starts step 6.
            if(!hasOld()){
                nextPressed(null);
                return;
            }

            screen4.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            screen4.setVisibility(View.VISIBLE);
            // Placement waits for a post so the ball and the years layout have been measured;
            // labels start at ballY plus half the ball size plus 12dp.
            screen4.post(new Runnable() {
                @Override
                public void run() {
                    int y = (int) (timelineballView.getBallY() + (timelineballView.getBallSize()/2) + Utils.dpToPx(12));
                    setupTimelineYears(0, y);
                }
            });

        }else if(screen == 6){
            screen5.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            screen5.setVisibility(View.VISIBLE);
            screen5.post(new Runnable() {
                @Override
                public void run() {
                    int y = (int) (timelineballView.getBallY() + (timelineballView.getBallSize()/2) + Utils.dpToPx(12));
                    int endY = (int) (timelineballView.getCoordinates(y)[1] + timelineballView.getMove());
                    // distancia splits the height left below endY into six equal gaps; for
                    // example, a height of 1200 and an endY of 600 give 100 px between month
                    // labels.
                    int distancia = (timelineMonths.getHeight() - endY)/6;
                    setupTimelineMonths(0, y, distancia);
                }
            });
        }else if(screen == 7){
            totalLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            totalLayout.setVisibility(View.VISIBLE);
            // Each tick adds about a ninetieth of the total, so the counter finishes in roughly 90
            // ticks; 4500 cents steps by 50. Below 90 cents the integer step is 0, so 13 is used
            // instead. Overshoot is clamped to the total and the thread is killed.
            totalThread = new LoopingThread(30, new Runnable() {
                @Override
                public void run() {
                    int dif = (int) (totalDiscount/90);
                    if(dif < 1){
                        dif = 13;
                    }
                    discountNow = discountNow+dif;
                    if(discountNow > totalDiscount){
                        discountNow = totalDiscount;
                        totalThread.kill();
                    }
                    // The text is set through total.post, so the view is touched on the UI thread.
                    total.post(new Runnable() {
                        @Override
                        public void run() {
                            total.setText(Utils.stringForMoneyInCents(discountNow));
                        }
                    });
                }
            });
            totalThread.start();
        }
    }

    /**
     * Past years decide both the reworded intro and whether the years screen appears.
     */
    private boolean hasOld(){
        return (years.size() > 0);
    }

    /**
     * Adds the year labels one per call, from index upward. Each label is posted 50 ms later; then
     * it shows itself and schedules the next label at y plus its own measured height, so the
     * labels appear one after another down the layout.
     */
    private void setupTimelineYears(final int index, final int y){
        if(years.size() <= index){
            return;
        }

        int size = timelineYears.getWidth();
        float coordinates[] = timelineballView.getCoordinates(y);
        float x = coordinates[0] - timelineballView.getPaddingLeft();
        float y2 = coordinates[1];
        final int dp = (int) Utils.dpToPx(6);
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
        // Right-aligned with rightMargin = size - x - 6dp, so the label's right edge sits 6dp
        // right of x. With a width of 1080, x of 500 and 6dp = 18px, the margin is 562 and the
        // edge is at 518.
        layoutParams.rightMargin = (int) (size-x)-dp;
        layoutParams.topMargin = (int) y2-dp;
        final TimelineView timelineView = new TimelineView(TimelineActivity.this);
        // The entry with ano -1 gets a fixed label instead of a year number.
        if(years.get(index).ano == -1){
            timelineView.setLabel("Anos anteriores");
        }else {
            timelineView.setLabel(String.format("%d", years.get(index).ano));
        }
        timelineView.setValue(String.format("%s\neconomizados", Utils.stringForMoneyInCents(years.get(index).discountInCents)));
        timelineView.setLayoutParams(layoutParams);
        timelineYears.addView(timelineView);

        // Kept hidden until its delayed post fires, so it is laid out before it fades in and
        // before its height is read.
        timelineView.setVisibility(View.INVISIBLE);
        timelineView.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupTimelineYears(index+1, y + timelineView.getHeight());
                timelineView.setVisibility(View.VISIBLE);
                timelineView.startAnimation(AnimationUtils.loadAnimation(TimelineActivity.this, R.anim.fade_in));
            }
        }, 50);
    }

    /**
     * Same chaining as the years, but each month steps y by the fixed distancia instead of by
     * label height, and both branches add getMove to the top margin.
     */
    private void setupTimelineMonths(final int index, final int y, final int distancia){
        if(months.size() <= index){
            return;
        }

        int size = timelineMonths.getWidth();
        float coordinates[] = timelineballView.getCoordinates(y);
        float x = coordinates[0];
        float y2 = coordinates[1];
        final int dp = (int) Utils.dpToPx(6);
        final TimelineView timelineView = new TimelineView(TimelineActivity.this);
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Beyond the screen width the label is anchored on the right; x - -paddingLeft adds the
        // padding before the margin is computed. Otherwise it is placed by left margin and
        // setR(true) is called on it.
        if(x > Utils.getScreenWidth(this)){
            x = x - -timelineballView.getPaddingLeft();
            layoutParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = (int) (size-x)-dp;
            layoutParams.topMargin = (int) y2-dp+timelineballView.getMove();
        }else{
            layoutParams.leftMargin = (int) x-dp;
            layoutParams.topMargin = (int) y2-dp+timelineballView.getMove();
            timelineView.setR(true);
        }
        String[] meses = getResources().getStringArray(R.array.meses);
        // ano 99 is the rest-of-year bucket; other values are month numbers, so ano 3 reads
        // meses[2]. Values outside 1 to the array length would throw.
        timelineView.setLabel(months.get(index).ano == 99 ? "Resto do ano" : meses[months.get(index).ano-1]);
        timelineView.setValue(String.format("%s\neconomizados", Utils.stringForMoneyInCents(months.get(index).discountInCents)));
        timelineView.setLayoutParams(layoutParams);

        // Inserted at child index 0, so each later month sits beneath the earlier ones in drawing
        // order.
        timelineMonths.addView(timelineView, 0);

        timelineView.setVisibility(View.INVISIBLE);
        timelineView.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupTimelineMonths(index+1, y+distancia, distancia);
                timelineView.setVisibility(View.VISIBLE);
                timelineView.startAnimation(AnimationUtils.loadAnimation(TimelineActivity.this, R.anim.fade_in));
            }
        }, 50);
    }

    /**
     * Sizes the listing area from the screen and the three listing circles to 60, 45 and 35
     * percent of maxValue. Only as many circles as there are listings are shown and get images
     * loaded.
     */
    private void setListingSizes() {
        int width = (int) (Utils.getScreenWidth(this) - Utils.dpToPx(60) - timelineballView.getBallSize());
        int height = Utils.getScreenHeight(this)/3;

        ViewGroup.LayoutParams layoutParams = listigLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        // maxValue keeps the circles within both the width less 24dp and the height.
        int maxValue = Math.min((int)(width-Utils.dpToPx(24)), height);
        int placaSize = (int) Utils.dpToPx(6);

        if(listings.size() > 0){
            int size = maxValue*60/100;
            layoutParams = listing1layout.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            listing1layout.setCornerRadius(size/2f);
            listing1layout.setVisibility(View.VISIBLE);

            // The inner image is smaller by 6dp per side, leaving a ring of the outer layout
            // around it. With maxValue 600 and 18px per 6dp, that gives 360 outer and 324 inner.
            size = size - placaSize*2;
            layoutParams = listing1.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            listing1.setCornerRadius(size/2f);
            ImageHelper.loadImageForViewWithSize(listing1, listings.get(0).path, listings.get(0).domain, size, size);
        }
        if(listings.size() > 1){
            int size = maxValue*45/100;
            layoutParams = listing2layout.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            listing2layout.setCornerRadius(size/2f);
            listing2layout.setVisibility(View.VISIBLE);

            size = size - placaSize*2;
            layoutParams = listing2.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            listing2.setCornerRadius(size/2f);
            ImageHelper.loadImageForViewWithSize(listing2, listings.get(1).path, listings.get(1).domain, size, size);
        }
        if(listings.size() > 2){
            int size = maxValue*35/100;
            layoutParams = listing3layout.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            listing3layout.setCornerRadius(size/2f);
            listing3layout.setVisibility(View.VISIBLE);

            size = size - placaSize*2;
            layoutParams = listing3.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            listing3.setCornerRadius(size/2f);
            ImageHelper.loadImageForViewWithSize(listing3, listings.get(2).path, listings.get(2).domain, size, size);
        }
    }

    /**
     * One listing entry; compareTo orders by count descending, so the most frequent listing sorts
     * first.
     */
    class TimelineListing implements Comparable<TimelineListing> {
        String title;
        String path;
        String domain;
        int count;

        public TimelineListing(JSONObject jListing) throws JSONException {
            title = jListing.getString("title");
            path = jListing.getString("path");
            domain = jListing.getString("domain");
            count = jListing.getInt("count");
        }

        @Override
        public int compareTo(TimelineListing timeline) {
            if (count > timeline.count) {
                return -1;
            } else if (count < timeline.count) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Category entry whose count is read from "pedidos"; ordered by count descending.
     */
    class TimelineCategories implements Comparable<TimelineCategories> {
        long id;
        String title;
        int count;

        public TimelineCategories(JSONObject jCategory) throws JSONException {
            id = jCategory.getLong("id");
            title = jCategory.getString("title");
            count = jCategory.getInt("pedidos");
        }

        @Override
        public int compareTo(TimelineCategories timeline) {
            if (count > timeline.count) {
                return -1;
            } else if (count < timeline.count) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * A year or month bucket with its discount in cents, ordered ascending by ano. ano holds a
     * year or -1 in the years list, and a month number or 99 in the months list.
     */
    class TimelineYear implements Comparable<TimelineYear> {
        int ano;
        int pedidos;
        int discountInCents;

        public TimelineYear(JSONObject jYear) throws JSONException {
            ano = jYear.getInt("ano");
            pedidos = jYear.getInt("pedidos");
            discountInCents = jYear.getInt("total_discount");
        }

        @Override
        public int compareTo(TimelineYear timeline) {
            if (ano < timeline.ano) {
                return -1;
            } else if (ano > timeline.ano) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Starts the move for the current screen and hides its panel; the matching moveEnd then
     * reveals the next one. Screens without a branch here (0, 2, 7) get no move, so a tap there
     * only closes an open detail panel.
     */
    public void nextPressed(View view) {
        if(moving){
            return;
        }
        if(listingDetail.getVisibility() == View.VISIBLE){
            listingDetail.setVisibility(View.GONE);
            listingDetail.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }
        if(screen == 1){
            int step = 2;
            timelineballView.moveTo(step, this);
            screen1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top));
            screen1.setVisibility(View.GONE);
        }else if(screen == 3){
            int step = 4;
            timelineballView.moveTo(step, this);
            screen2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top));
            screen2.setVisibility(View.GONE);
        }else if(screen == 4){
            int step = 5;
            timelineballView.moveTo(step, this);
            screen3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top));
            screen3.setVisibility(View.GONE);
        }else if(screen == 5){
            int step = 6;
            timelineballView.moveTo(step, this);
            timelineYears.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            timelineYears.setVisibility(View.GONE);
            screen4.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top));
            screen4.setVisibility(View.GONE);
        }else if(screen == 6){
            int step = 5;
            timelineballView.moveTo(step, this);
            timelineMonths.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            timelineMonths.setVisibility(View.GONE);
            screen5.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top));
            screen5.setVisibility(View.GONE);
            nextButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            nextButton.setVisibility(View.GONE);
            screen6.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom));
            screen6.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the detail of a tapped listing circle. The view's tag must be a string index, 0 to 2,
     * into the sorted listings, and tapping the already selected view does nothing. The tapped
     * view is tinted red and the previous one reset to the dark background.
     */
    public void listingPressed(View v) {
        if(moving){
            return;
        }
        if(oldListing == v){
            return;
        }
        int index = Integer.valueOf((String)v.getTag());

        if(listingDetail.getVisibility() == View.GONE){
            listingDetail.setVisibility(View.VISIBLE);
            listingDetail.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }

        v.setBackgroundResource(R.color.appRed);
        TimelineListing listing = listings.get(index);
        listingDetailTitle.setText(listing.title);
        listingDetailDetail.setText(String.format("%d %s", listing.count, (listing.count == 1 ? "pedido" : "pedidos")));

        if(oldListing != null){
            oldListing.setBackgroundResource(R.color.backgroundDark);
        }
        oldListing = v;
    }

    /**
     * Leaves through the normal back handling.
     */
    public void closePressed(View view) {
        onBackPressed();
    }

}
