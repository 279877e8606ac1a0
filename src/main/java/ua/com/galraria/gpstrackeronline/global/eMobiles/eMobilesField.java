/*
 * Builds a rounded phone-number input inside a given parent. The left side is a bordered area with
 * a flag image and a country-code text, and a phone-type EditText fills the rest. Almost every
 * size and text size is computed once from the parent's height at construction, so the parent must
 * already be measured. The flag image, code text and edit field are kept in fields for other code
 * to fill and read; nothing here sets an image or text.
 */
package ua.com.galraria.gpstrackeronline.global.eMobiles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

class eMobilesField {
    Context context;
    ConstraintLayout fieldBack, flagsBut;
    ImageView flagImage;
    TextView countryCode;
    EditText textField;

    //main text field where a number is written
    public eMobilesField(Context cont, ViewGroup viewParent) {
        context = cont;
        fieldBack = new ConstraintLayout(context);
        fieldBack.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        fieldBack.setId(View.generateViewId());

        // A light grey fill with rounded corners forms the background of the whole field.
        GradientDrawable draw = new GradientDrawable();
        draw.setCornerRadius(eMobiles.pxFromDp(context, 10));
        draw.setColor(Color.parseColor("#f8f8f8"));
        fieldBack.setBackground(draw);

        viewParent.addView(fieldBack);

        flagsBut = new ConstraintLayout(context);
        flagsBut.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        flagsBut.setId(View.generateViewId());

        GradientDrawable draw2 = new GradientDrawable();
        draw2.setCornerRadius(eMobiles.pxFromDp(context, 10));
        // flagsBut gets only a thin, semi-transparent black outline with no fill, so the grey
        // background shows through.
        draw2.setStroke(eMobiles.pxFromDp(context, 1), Color.parseColor("#70000000"));
        flagsBut.setBackground(draw2);

        fieldBack.addView(flagsBut);

        //flag image
        flagImage = new ImageView(context);
        // The real size and position of the flag come from the ConstraintSet applied below.
        LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        flagImage.setId(View.generateViewId());
        flagImage.setLayoutParams(imageLP);

        flagsBut.addView(flagImage);

        //the country mobile code next to the flag
        countryCode = new TextView(context);
        countryCode.setId(View.generateViewId());
        // The text size is 12% of the parent height, which gives 12 for a 100 px parent. The same
        // rule is used for the edit field.
        countryCode.setTextSize((float)(viewParent.getHeight() * 0.12));
        countryCode.setGravity(Gravity.CENTER);
        countryCode.setTextColor(Color.parseColor("#FF000000"));
        countryCode.setMaxLines(1);
        countryCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        flagsBut.addView(countryCode);

        ConstraintSet secondSet = new ConstraintSet();
        secondSet.clone(flagsBut);

        // With parent height h, the flag is a 0.6h square set 0.2h in from the top, bottom and
        // start. For h = 100, that is a 60 square placed 20 from those edges.
        secondSet.connect(flagImage.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, (int)(viewParent.getHeight() * 0.2));
        secondSet.connect(flagImage.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, (int)(viewParent.getHeight() * 0.2));
        secondSet.connect(flagImage.getId(), ConstraintSet.START, 0, ConstraintSet.START, (int)(viewParent.getHeight() * 0.2));
        secondSet.constrainHeight(flagImage.getId(), (int)(viewParent.getHeight() * 0.6));
        secondSet.constrainWidth(flagImage.getId(), (int)(viewParent.getHeight() * 0.6));

        secondSet.connect(countryCode.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        // The code text starts at 0.8h and is 1.2h wide, so it ends at 2h, exactly the width given
        // to flagsBut below. For h = 100 it spans from 80 to 200.
        secondSet.connect(countryCode.getId(), ConstraintSet.START, 0, ConstraintSet.START, (int)(viewParent.getHeight() * 0.8));
        secondSet.constrainHeight(countryCode.getId(), viewParent.getHeight());
        secondSet.constrainWidth(countryCode.getId(), (int)(viewParent.getHeight() * 1.2));

        secondSet.applyTo(flagsBut);

        textField = new EditText(context);
        textField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textField.setId(View.generateViewId());
        // The phone input type brings up a phone keypad.
        textField.setInputType(InputType.TYPE_CLASS_PHONE);
        textField.setTextSize((float)(viewParent.getHeight() * 0.12));
        textField.setBackgroundColor(viewParent.getSolidColor());


        fieldBack.addView(textField);

        ConstraintSet fieldSet = new ConstraintSet();
        fieldSet.clone(fieldBack);

        // flagsBut sits at the start of the field. Its height of 0 is match-constraint, so it
        // spans from the top to the bottom of the field, and it is 2h wide.
        fieldSet.connect(flagsBut.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        fieldSet.connect(flagsBut.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
        fieldSet.connect(flagsBut.getId(), ConstraintSet.START, 0, ConstraintSet.START);

        // The edit field runs from 0.2h right of flagsBut to 0.2h before the field's right edge,
        // at full height. Both of its sizes are 0, so it fills those constraints.
        fieldSet.connect(textField.getId(), ConstraintSet.LEFT, flagsBut.getId(), ConstraintSet.RIGHT, (int)(viewParent.getHeight() * 0.2));
        fieldSet.connect(textField.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, (int)(viewParent.getHeight() * 0.2));
        fieldSet.connect(textField.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
        fieldSet.connect(textField.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        fieldSet.constrainWidth(textField.getId(), 0);
        fieldSet.constrainHeight(textField.getId(), 0);

        fieldSet.constrainHeight(flagsBut.getId(), 0);
        fieldSet.constrainWidth(flagsBut.getId(), viewParent.getHeight() * 2);

        fieldSet.applyTo(fieldBack);
    }
}
