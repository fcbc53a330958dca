/*
 * Shows a horizontally scrolling row of toggle buttons that act as a single-choice group. The
 * buttons live in an inner horizontal RadioGroup. RadioGroup does not manage ToggleButtons itself,
 * so a click on a button becomes check calls on the group, and ToggleListener reacts to each
 * checked-id change by setting every child's checked state. addRadioButton, setChecked,
 * removeAllButtons and sort all work on that inner group, which must hold only ToggleButtons
 * because the listener, setChecked and sort cast every child.
 */
package com.ixmetra.gtd.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.ixmetra.gtd.R;

import java.util.Arrays;
import java.util.Comparator;

public class MyRbGroup extends HorizontalScrollView {

    final private RadioGroup radioGroup;
    // Keeps exactly one toggle button checked: the one matching the checked id
    private static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
            // Every child whose id equals checkedId is checked, so two buttons added with the same
            // id would both show as checked. clearCheck reports -1, which unchecks them all.
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                final ToggleButton view = (ToggleButton) radioGroup.getChildAt(i);
                view.setChecked(view.getId() == checkedId);
            }
        }

    };


    public MyRbGroup(Context context) {
        this(context, null);
    }

    public MyRbGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRbGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, android.R.attr.scrollViewStyle);
        radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        radioGroup.setOnCheckedChangeListener(ToggleListener);
        addView(radioGroup);
    }

    /**
     * Delegates to the inner group, so indices count buttons rather than the scroll view's single
     * child.
     */
    @Override
    public int indexOfChild(View v) {
        return radioGroup.indexOfChild(v);
    }

    public Button addRadioButton(Context ctx, String text, int id) {
        ToggleButton rb = new ToggleButton(ctx);
        rb.setText(text);
        rb.setTextOn(text);
        rb.setTextOff(text);
        rb.setId(id);


        // Zeroing the minimum sizes lets each button shrink to its text plus the 20-pixel padding.
        rb.setMinEms(0);
        rb.setMinWidth(0);
        rb.setMinHeight(0);
        rb.setMinimumHeight(0);
        rb.setMinimumWidth(0);
        rb.setPadding(20, 20, 20, 20);
        rb.setTextColor(getResources().getColor(R.color.black87));
        rb.setBackgroundResource(R.drawable.toggle_selector);
        // RadioGroup tracks only RadioButtons, so a tap on a toggle is handed to the group itself:
        // clearing first makes a tap on the checked one leave it checked.
        rb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup.clearCheck();
                radioGroup.check(v.getId());
            }
        });
        LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        radioGroup.addView(rb, layoutParams);
        return rb;

    }


    /**
     * Null or empty clears the selection. Otherwise the first button whose text equals title
     * exactly is checked, and if nothing matches the current selection stays.
     */
    public void setChecked(String title) {
        if (title == null || title.isEmpty()) {
            radioGroup.clearCheck();
        } else {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                ToggleButton view = (ToggleButton) radioGroup.getChildAt(i);
                if (view.getText().toString().compareTo(title) == 0) {
                    radioGroup.check(view.getId());
                    return;
                }
            }
        }

    }

    public void removeAllButtons() {
        radioGroup.removeAllViews();
    }


    public void sort() {

        ToggleButton[] btns=new ToggleButton[radioGroup.getChildCount()];
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            btns[i] = (ToggleButton) radioGroup.getChildAt(i);
        }
        // Orders by String.compareTo on the button text, which is case-sensitive: "Zeta" sorts
        // before "alpha".
        Arrays.sort(btns, new Comparator<ToggleButton>() {
            @Override
            public int compare(ToggleButton o1, ToggleButton o2) {
                return o1.getText().toString().compareTo(o2.getText().toString());
            }
        });

        // Detaches all buttons and re-adds the same instances in sorted order, so their ids and
        // click listeners come along unchanged.
        radioGroup.removeAllViews();
        for (int i = 0; i < btns.length; i++) {
            radioGroup.addView(btns[i],i);

        }

    }


}
