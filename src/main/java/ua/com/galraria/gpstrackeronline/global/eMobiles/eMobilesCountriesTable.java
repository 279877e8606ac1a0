/*
 * Builds and runs a modal country picker laid over a given parent. It is a full-size layer with a
 * dimming backdrop and a centred white panel holding a header, a close button and a RecyclerView
 * of countries. It starts hidden and transparent, and openAndClose fades it in or out depending on
 * whether it is currently GONE. A row tap reaches onClick through the adapter, which passes the
 * position to countrySelected and then closes the picker; taps on the backdrop or the close button
 * only close it. countrySelected must be set before any row is tapped.
 */
package ua.com.galraria.gpstrackeronline.global.eMobiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class eMobilesCountriesTable implements eMobilesAdapter.OnItemClickListener{
    Context context;
    ConstraintLayout view;
    LinearLayout shadow, closeBut;
    ConstraintLayout back;
    TextView header;
    RecyclerView table;
    public eMobilesCountrySelected countrySelected;

    public interface eMobilesCountrySelected {
        void countrySelected(int pos);
    }

    //Countries' list
    public eMobilesCountriesTable(Context cont, View viewParent) {
        context = cont;
        // viewParent must be a ViewGroup, since the layer is added to it as a child. Building also
        // reads its current height, so the parent should already be laid out.
        createObjects((ViewGroup) viewParent);
        // Starting at alpha 0 and GONE makes the first openAndClose call take the fade-in branch
        // from full transparency.
        view.setAlpha(0);
        view.setVisibility(View.GONE);
    }

    //animation closing and opening
    public void openAndClose() {
        // Visibility, not alpha, decides the direction. It becomes VISIBLE when a fade-in starts
        // and becomes GONE only when a fade-out ends.
        if (view.getVisibility() == View.GONE) {
            // Each branch sets its own listener because view.animate() reuses one animator per
            // view and setListener replaces the previous listener. This keeps an earlier
            // fade-out's GONE handler from running after a later fade-in.
            view.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    view.setVisibility(View.VISIBLE);
                }
            });
        } else {
            view.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    //creating all elements
    void createObjects(ViewGroup viewParent) {
        view = new ConstraintLayout(context);
        view.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        view.setId(View.generateViewId());
        // addView appends the layer after the parent's existing children, so it is drawn above
        // them.
        viewParent.addView(view);

        shadow = new LinearLayout(context);
        shadow.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        // The colour #70000000 is black at partial alpha, which dims whatever lies under the
        // picker.
        shadow.setBackgroundColor(Color.parseColor("#70000000"));
        shadow.setId(View.generateViewId());
        view.addView(shadow);

        back = new ConstraintLayout(context);
        back.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        back.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        back.setId(View.generateViewId());
        // back is added after shadow, so it sits on top of the backdrop.
        view.addView(back);

        shadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAndClose();
            }
        });

        // Making back clickable lets it consume taps, so touching the panel does not fall through
        // to shadow and close the picker.
        shadow.setClickable(true);
        back.setClickable(true);

        ConstraintSet set = new ConstraintSet();
        // Cloning takes the current children, so applyTo keeps their settings. A target id of 0
        // means the parent itself.
        set.clone(view);
        set.connect(shadow.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        set.connect(shadow.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
        set.connect(shadow.getId(), ConstraintSet.END, 0, ConstraintSet.END);
        set.connect(shadow.getId(), ConstraintSet.START, 0, ConstraintSet.START);

        // back is centred vertically with 30 side margins. A width of 0 means match-constraint, so
        // the panel stretches between those margins.
        set.connect(back.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, eMobiles.pxFromDp(context, 30));
        set.connect(back.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, eMobiles.pxFromDp(context, 30));
        set.connect(back.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
        set.connect(back.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        set.constrainWidth(back.getId(), 0);
        // The panel height is 60% of the parent's height read at this moment; for example, a 1000
        // px parent gives 600. An unmeasured parent reports 0, which ConstraintSet treats as
        // match-constraint, so the panel fills the full height.
        set.constrainHeight(back.getId(), (int) (viewParent.getHeight() * 0.6d));
        set.applyTo(view);

        closeBut = new LinearLayout(context);
        closeBut.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAndClose();
            }
        });
        closeBut.setId(View.generateViewId());
        back.addView(closeBut);

        header = new TextView(context);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        header.setId(View.generateViewId());
        header.setTextSize(eMobiles.pxFromDp(context, 8));
        header.setText("Выбор страны");
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.BLACK);

        // CloseView only draws the cross; closeBut around it handles the tap.
        closeBut.addView(new CloseView(context));
        back.addView(header);

        table = new RecyclerView(context);
        table.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        table.setBackgroundColor(Color.BLUE);
        table.setId(View.generateViewId());
        table.setLayoutManager(new LinearLayoutManager(context));
        // The table's size comes from its constraints, so adapter changes do not need to resize
        // it.
        table.setHasFixedSize(true);
        back.addView(table);

        eMobilesAdapter adapter = new eMobilesAdapter(context, eCountry.getArr());
        // The table registers itself here so that a row tap reaches onClick below.
        adapter.onItemClickListener = this;
        table.setAdapter(adapter);

        //second set
        ConstraintSet secondSet = new ConstraintSet();
        // This second set lays out back's children. The close button is a 60 square at the top
        // right. The header fills the top strip, 60 high, from a 20 start margin up to the button.
        // The table runs full width from under the header to 20 above the bottom.
        secondSet.clone(back);

        secondSet.connect(closeBut.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        secondSet.connect(closeBut.getId(), ConstraintSet.END, 0, ConstraintSet.END);
        secondSet.constrainWidth(closeBut.getId(), eMobiles.pxFromDp(context, 60));
        secondSet.constrainHeight(closeBut.getId(), eMobiles.pxFromDp(context, 60));

        secondSet.connect(header.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        secondSet.connect(header.getId(), ConstraintSet.END, closeBut.getId(), ConstraintSet.START);
        secondSet.connect(header.getId(), ConstraintSet.START, 0, ConstraintSet.START, eMobiles.pxFromDp(context, 20));
        secondSet.constrainWidth(header.getId(), 0);
        secondSet.constrainHeight(header.getId(), eMobiles.pxFromDp(context, 60));

        secondSet.connect(table.getId(), ConstraintSet.TOP, header.getId(), ConstraintSet.BOTTOM);
        secondSet.connect(table.getId(), ConstraintSet.END, 0, ConstraintSet.END);
        secondSet.connect(table.getId(), ConstraintSet.START, 0, ConstraintSet.START);
        secondSet.connect(table.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, eMobiles.pxFromDp(context, 20));
        secondSet.constrainWidth(table.getId(), 0);
        secondSet.constrainHeight(table.getId(), 0);

        secondSet.applyTo(back);
    }

    //select function
    @Override
    public void onClick(int pos) {
        // Reports the selection first, then starts the fade-out. pos is an index in
        // eCountry.getArr() order.
        countrySelected.countrySelected(pos);
        openAndClose();
    }
}
