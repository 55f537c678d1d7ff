/*
 * Reads a saved timeline JSON object and turns it into a five-page summary screen that the user
 * steps through with next and back. configureView binds the views and animations, then posts
 * setup. setup sorts listings and categories by order count to fill ranked slots, and plots yearly
 * and monthly savings as stacked TimelineView entries whose top margin encodes the amount.
 * nextPressed and moveBack move one page at a time by toggling which of view1 to view5 is visible,
 * animating both pages and recoloring the page dots. The moving flag, raised by the exit
 * animations, makes both navigation paths ignore input until a slide finishes.
 */
package br.dorsavan.dorsavan.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.TimelineView;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineActivityOld extends DorsaVanActivity
{
    /**
     * Read once in configureView and used only by setup; it must hold the listing, categories,
     * oldYears and thisYear arrays.
     */
    private JSONObject timeline;
    private LinearLayout yearTimeline, monthTimeline;

    /**
     * oldListing remembers the last listing image tapped, so its highlight can be cleared on the
     * next tap.
     */
    private View previousButton, nextButton, view1, view2, view3, view4, view5, dot2, dot3, dot4, dot5, listingView, oldListing;
    private ImageView listing1, listing2, listing3, listing4, listing5;
    private TextView listingSelected, listingOrder;
    private TextView cat1Title, cat2Title, cat3Title, cat4Title, cat5Title;
    private TextView cat1Count, cat2Count, cat3Count, cat4Count, cat5Count;

    /**
     * True while an exit animation runs; nextPressed and onBackPressed return early, so a second
     * tap cannot start another slide mid-transition.
     */
    private boolean moving;
    private View cat1, cat2, cat3, cat4, cat5;
    private Animation enterLeft, enterRight, exitLeft, exitRight;


    @Override
    public int getContentView()
    {
        return R.layout.activity_timeline_old;
    }

    @Override
    public void configureView(Bundle savedInstanceState)
    {
        StatusBarUtil.setTranslucent(this, 0);
        timeline = PreferenceData.getTimeline();

        view1 = findViewById(R.id.view_1);
        view2 = findViewById(R.id.view_2);
        view3 = findViewById(R.id.view_3);
        view4 = findViewById(R.id.view_4);
        view5 = findViewById(R.id.view_5);
        nextButton = findViewById(R.id.next_button);
        previousButton = findViewById(R.id.previous_button);

        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);
        dot5 = findViewById(R.id.dot5);

        listing1 = findViewById(R.id.listing_1);
        listing2 = findViewById(R.id.listing_2);
        listing3 = findViewById(R.id.listing_3);
        listing4 = findViewById(R.id.listing_4);
        listing5 = findViewById(R.id.listing_5);

        cat1 = findViewById(R.id.cat1_layout);
        cat1Title = findViewById(R.id.cat1_text);
        cat1Count = findViewById(R.id.cat1_count);
        cat2 = findViewById(R.id.cat2_layout);
        cat2Title = findViewById(R.id.cat2_text);
        cat2Count = findViewById(R.id.cat2_count);
        cat3 = findViewById(R.id.cat3_layout);
        cat3Title = findViewById(R.id.cat3_text);
        cat3Count = findViewById(R.id.cat3_count);
        cat4 = findViewById(R.id.cat4_layout);
        cat4Title = findViewById(R.id.cat4_text);
        cat4Count = findViewById(R.id.cat4_count);
        cat5 = findViewById(R.id.cat5_layout);
        cat5Title = findViewById(R.id.cat5_text);
        cat5Count = findViewById(R.id.cat5_count);

        yearTimeline = findViewById(R.id.year_timeline);
        monthTimeline = findViewById(R.id.month_timeline);
        listingView = findViewById(R.id.listing_layout);
        listingSelected = findViewById(R.id.listing_selected);
        listingOrder = findViewById(R.id.listing_orders);

        // One listener is shared by both exit animations. Each enter animation starts together
        // with an exit, so tracking exits alone covers every transition.
        Animation.AnimationListener animationListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                moving = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                moving = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        };

        enterLeft = AnimationUtils.loadAnimation(this, R.anim.enter_from_left);
        enterRight = AnimationUtils.loadAnimation(this, R.anim.enter_from_right);
        exitLeft = AnimationUtils.loadAnimation(this, R.anim.exit_to_left);
        exitLeft.setAnimationListener(animationListener);
        exitRight = AnimationUtils.loadAnimation(this, R.anim.exit_to_right);
        exitRight.setAnimationListener(animationListener);

        // Deferring setup to the view's message queue lets configureView return before the JSON is
        // parsed and the dynamic views are added.
        view1.post(new Runnable()
        {
            @Override
            public void run()
            {
                setup();
            }
        });
    }

    /**
     * Fills the pages in order: listings, categories, the yearly chart, then the monthly chart. A
     * missing key or malformed entry throws and is caught at the end, where it is only printed.
     * Every section after the failing one stays empty, while earlier sections remain filled.
     */
    private void setup()
    {
        try
        {
            JSONArray listing = timeline.getJSONArray("listing");
            ArrayList<TimelineListing> listings = new ArrayList<>();
            for (int i=0; i<listing.length(); i++)
            {
                listings.add(new TimelineListing(listing.getJSONObject(i)));
            }

            // TimelineListing sorts by count descending, so index 0 is the most ordered listing.
            // Equal counts keep their JSON order because Collections.sort is stable.
            Collections.sort(listings);

            // The rank picks both the slot and the image size, shrinking from 180dp for the first
            // down to 80dp. Indices 4 and up all map to listing5, so the last of them bound there
            // is the one shown.
            for (int i=0; i<listings.size(); i++)
            {
                ImageView view = null;
                int size = 0;
                if (i==0)
                {
                    view = listing1;
                    size = (int) Utils.dpToPx(180);
                }
                else if (i==1)
                {
                    view = listing2;
                    size = (int) Utils.dpToPx(150);
                }
                else if (i==2)
                {
                    view = listing3;
                    size = (int) Utils.dpToPx(120);
                }
                else if (i==3)
                {
                    view = listing4;
                    size = (int) Utils.dpToPx(100);
                }
                else
                {
                    view = listing5;
                    size = (int) Utils.dpToPx(80);
                }

                // The tag carries the listing to listingSelected, which casts it back to show the
                // title and count.
                view.setTag(listings.get(i));
                view.setVisibility(View.VISIBLE);
                ImageHelper.loadImageForViewWithSize(view, listings.get(i).path, listings.get(i).domain, size, size);
            }

            JSONArray categories = timeline.getJSONArray("categories");
            ArrayList<TimelineCategories> cats = new ArrayList<>();
            for (int i=0; i<categories.length(); i++)
            {
                cats.add(new TimelineCategories(categories.getJSONObject(i)));
            }

            Collections.sort(cats);

            // Uses the same rank-to-slot mapping as the listings, so slots 1 to 5 hold the
            // categories in descending order count.
            for (int i=0; i<cats.size(); i++)
            {
                View view = null;
                TextView title = null, count = null;
                if (i==0)
                {
                    view = cat1;
                    title = cat1Title;
                    count = cat1Count;
                }
                else if (i==1)
                {
                    view = cat2;
                    title = cat2Title;
                    count = cat2Count;
                }
                else if (i==2)
                {
                    view = cat3;
                    title = cat3Title;
                    count = cat3Count;

                }
                else if (i==3)
                {
                    view = cat4;
                    title = cat4Title;
                    count = cat4Count;

                }
                else
                {
                    view = cat5;
                    title = cat5Title;
                    count = cat5Count;

                }

                view.setVisibility(View.VISIBLE);
                title.setText(cats.get(i).title);
                // The singular is used only for exactly one; zero or more reads as "pedidos", e.g.
                // "0 pedidos".
                count.setText(String.format("%d %s", cats.get(i).count, cats.get(i).count == 1 ? "pedido" : "pedidos"));
            }

            JSONArray years = timeline.getJSONArray("oldYears");
            ArrayList<TimelineYear> timelineYears = new ArrayList<>();
            // Vertical span of the chart: the largest discount sits 12dp from the top and the
            // smallest sits 200dp below that.
            int heightPixels = (int) Utils.dpToPx(200);
            int maxPrice = 0;
            // Starting min at Integer.MAX_VALUE makes the first entry set it. With an empty array
            // the bounds go unused, because the drawing loop does not run.
            int minPrice = Integer.MAX_VALUE;

            for (int i=0; i<years.length(); i++)
            {
                TimelineYear timelineYear = new TimelineYear(years.getJSONObject(i));

                if (timelineYear.discountInCents > maxPrice)
                {
                    maxPrice = timelineYear.discountInCents;
                }

                if (timelineYear.discountInCents < minPrice)
                {
                    minPrice = timelineYear.discountInCents;
                }

                timelineYears.add(timelineYear);
            }

            // Years are drawn oldest first, since TimelineYear sorts by ano ascending.
            Collections.sort(timelineYears);

            // Example with heightPixels 200: discounts 1000, 3000 and 5000 give max 5000, min 1000
            // and diff 4000, so the margins are 200, 100 and 0 px plus 12dp. A single year, or
            // all-equal values, gives diff 0, and the guard puts every entry at 12dp instead of
            // dividing by zero.
            int diff = maxPrice-minPrice;

            for (TimelineYear timelineYear: timelineYears)
            {
                // Weight 1 makes each entry share the parent's space equally. Integer division in
                // the margin formula truncates the offset toward zero.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.leftMargin = (int) Utils.dpToPx(24);
                params.rightMargin = (int) Utils.dpToPx(24);
                // Bigger discounts get a smaller top margin, so they sit higher in the chart
                params.topMargin = (int) ((diff == 0 ? 0 : (maxPrice - timelineYear.discountInCents) * heightPixels / diff) + Utils.dpToPx(12));

                TimelineView timelineView =  new TimelineView(this);
                timelineView.setLabel(String.format("%d", timelineYear.ano));
                timelineView.setValue(String.format("%s\neconomizados", Utils.stringForMoneyInCents(timelineYear.discountInCents)));
                timelineView.setLayoutParams(params);

                yearTimeline.addView(timelineView);
            }

            // The months of the current year get their own scale. max, min and diff are reset, so
            // this chart's positions do not depend on the yearly values.
            JSONArray thisYear = timeline.getJSONArray("thisYear");
            ArrayList<TimelineYear> timelineYears2 = new ArrayList<>();
            heightPixels = (int) Utils.dpToPx(200);
            maxPrice = 0;
            minPrice = Integer.MAX_VALUE;

            for (int i=0; i<thisYear.length(); i++)
            {
                TimelineYear timelineYear = new TimelineYear(thisYear.getJSONObject(i));


                if (timelineYear.discountInCents > maxPrice)
                {
                    maxPrice = timelineYear.discountInCents;
                }

                if (timelineYear.discountInCents < minPrice)
                {
                    minPrice = timelineYear.discountInCents;
                }

                timelineYears2.add(timelineYear);
            }

            Collections.sort(timelineYears2);
            diff = maxPrice-minPrice;

            // For these entries ano is used as a one-based month number, so 1 selects meses[0]. A
            // value outside the array's range throws and ends setup.
            String[] meses = getResources().getStringArray(R.array.meses);

            for (TimelineYear timelineYear: timelineYears2)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.leftMargin = (int) Utils.dpToPx(24);
                params.rightMargin = (int) Utils.dpToPx(24);
                // Same margin formula as the yearly chart, applied with this chart's own max and
                // diff.
                params.topMargin = (int) ((diff == 0 ? 0 : (maxPrice - timelineYear.discountInCents) * heightPixels / diff) + Utils.dpToPx(12));

                TimelineView timelineView =  new TimelineView(this);
                timelineView.setLabel(meses[timelineYear.ano-1]);
                timelineView.setValue(String.format("%s\neconomizados", Utils.stringForMoneyInCents(timelineYear.discountInCents)));
                timelineView.setLayoutParams(params);

                monthTimeline.addView(timelineView);
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Steps back one page from whichever of view2 to view5 is visible, checked in that order.
     * Leaving view2 also hides the listing details, and the dot of the page being left returns to
     * the dark background. With view1 visible no branch matches, which is why onBackPressed
     * handles that case itself.
     */
    public void moveBack()
    {
        if (view2.getVisibility() == View.VISIBLE)
        {
            listingView.setVisibility(View.GONE);
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);

            view1.startAnimation(enterLeft);
            view2.startAnimation(exitRight);
            dot2.setBackgroundResource(R.drawable.circle_background_dark);
        }
        else if (view3.getVisibility() == View.VISIBLE)
        {
            view2.setVisibility(View.VISIBLE);
            view3.setVisibility(View.GONE);

            view2.startAnimation(enterLeft);
            view3.startAnimation(exitRight);
            dot3.setBackgroundResource(R.drawable.circle_background_dark);
        }
        else if (view4.getVisibility() == View.VISIBLE)
        {
            view3.setVisibility(View.VISIBLE);
            view4.setVisibility(View.GONE);

            view3.startAnimation(enterLeft);
            view4.startAnimation(exitRight);
            dot4.setBackgroundResource(R.drawable.circle_background_dark);
        }
        else if (view5.getVisibility() == View.VISIBLE)
        {
            view4.setVisibility(View.VISIBLE);
            view5.setVisibility(View.GONE);

            view4.startAnimation(enterLeft);
            view5.startAnimation(exitRight);
            dot5.setBackgroundResource(R.drawable.circle_background_dark);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back presses during a slide are dropped, not queued.
        if (moving)
        {
            return;
        }

        // From the first page the normal back behavior runs; from any later page the press only
        // moves one page back.
        if (view1.getVisibility() == View.VISIBLE)
        {
            super.onBackPressed();
        }
        else
        {
            moveBack();
        }
    }

    /**
     * Advances one page, mirroring moveBack with the opposite animations and turning the new
     * page's dot green. On view5 no branch matches, so that is the last page.
     */
    public void nextPressed(View view)
    {
        if (moving)
        {
            return;
        }

        if (view1.getVisibility() == View.VISIBLE)
        {
            view2.setVisibility(View.VISIBLE);
            view1.setVisibility(View.GONE);

            view1.startAnimation(exitLeft);
            view2.startAnimation(enterRight);
            dot2.setBackgroundResource(R.drawable.circle_green);
        }
        else if (view2.getVisibility() == View.VISIBLE)
        {
            // The listing details belong to page two, so they are hidden when moving on to page
            // three.
            listingView.setVisibility(View.GONE);
            view3.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);

            view2.startAnimation(exitLeft);
            view3.startAnimation(enterRight);
            dot3.setBackgroundResource(R.drawable.circle_green);
        }
        else if (view3.getVisibility() == View.VISIBLE)
        {
            view4.setVisibility(View.VISIBLE);
            view3.setVisibility(View.GONE);

            view3.startAnimation(exitLeft);
            view4.startAnimation(enterRight);
            dot4.setBackgroundResource(R.drawable.circle_green);

        }
        else if (view4.getVisibility() == View.VISIBLE)
        {
            view5.setVisibility(View.VISIBLE);
            view4.setVisibility(View.GONE);

            view4.startAnimation(exitLeft);
            view5.startAnimation(enterRight);
            dot5.setBackgroundResource(R.drawable.circle_green);
        }
    }

    /**
     * Routes through onBackPressed, so the on-screen button obeys the same moving guard and
     * first-page exit.
     */
    public void previousPressed(View view)
    {
        onBackPressed();
    }

    /**
     * Click handler for a listing image. It reads the TimelineListing stored as the view's tag in
     * setup, shows its title and order count, and moves the highlight from the previously tapped
     * image to this one.
     */
    public void listingSelected(View view)
    {
        view.setBackgroundResource(R.drawable.timeline_selected);
        TimelineListing listing = (TimelineListing) view.getTag();
        listingView.setVisibility(View.VISIBLE);
        listingSelected.setText(listing.title);
        listingOrder.setText(String.format("%d %s", listing.count, listing.count == 1 ? "pedido" : "pedidos"));

        // oldListing is null only before the first tap. Tapping the same image again resets its
        // background and then highlights it again.
        if (oldListing != null)
        {
            oldListing.setBackgroundResource(R.color.background);
        }
        oldListing = view;
        view.setBackgroundResource(R.color.appRed);
    }

    /**
     * Listing entry read from one JSON object; any missing key throws JSONException, which aborts
     * setup.
     */
    class TimelineListing implements Comparable<TimelineListing>
    {
        String title, path, domain;
        int count;

        public TimelineListing(JSONObject object) throws JSONException
        {
            this.title = object.getString("title");
            this.path = object.getString("path");
            this.domain = object.getString("domain");
            this.count = object.getInt("count");
        }

        @Override
        public int compareTo(TimelineListing listing)
        {
            if (this.count > listing.count)
            {
                return -1;
            }
            else if (this.count < listing.count)
            {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Category entry whose count comes from the "pedidos" key; it sorts by that count descending,
     * like TimelineListing.
     */
    class TimelineCategories implements Comparable<TimelineCategories>
    {
        String title;
        int count;

        public TimelineCategories(JSONObject object) throws JSONException
        {
            this.title = object.getString("title");
            this.count = object.getInt("pedidos");
        }

        @Override
        public int compareTo(TimelineCategories categories)
        {
            if (this.count > categories.count)
            {
                return -1;
            }
            else if (this.count < categories.count)
            {
                return 1;
            }

            return 0;
        }
    }

    /**
     * One chart point. ano holds a year for oldYears entries and a month number for thisYear
     * entries, and discountInCents sets the entry's vertical position.
     */
    class TimelineYear implements Comparable<TimelineYear>
    {
        int ano, pedidos, discountInCents;

        public TimelineYear(JSONObject object) throws JSONException
        {
            this.ano = object.getInt("ano");
            this.pedidos = object.getInt("pedidos");
            this.discountInCents = object.getInt("total_discount");
        }

        @Override
        public int compareTo(TimelineYear timelineYear)
        {
            if (this.ano < timelineYear.ano)
                return -1;
            else if (this.ano > timelineYear.ano)
                return 1;
            return 0;
        }
    }
}
