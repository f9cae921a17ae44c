package com.evririo.nl.mobile.bamintict.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.interfaces.SelectableButtonListener;

public class SelectableButton extends Button {

    private float mTextSize;
    private float currentDarkness=0;
    private float currentTextScale=1;
    private static final float darknessScaleStep=0.02f;
    private static final  float textScaleStep=0.02f;
    private static final float maxDarkness=0.35f;
    private static final float maxTextScale=1.0f,minTextScale=0.8f;

    private boolean ourHitBool=false;

    SelectableButtonListener sbl;
    private boolean ignoreSizeChange=false;

    private int unreadCount=0;
    private final Paint badgePaint=new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectableButton(Context context) {
        super(context);
        Init(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
    }

    public SelectableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
    }

    public SelectableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
    }


    /**
     * mTextSize holds the unscaled base size. draw sets ignoreSizeChange before its own calls so
     * the animated size doesn't replace it; the flag clears after every call.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        if (!ignoreSizeChange)
        {
            mTextSize = getTextSize();
        }

        ignoreSizeChange = false;
    }

    private void Init(float w, float h){
    }

    public void setSBListener(SelectableButtonListener l){

        sbl = l;
    }

    public void setUnreadCount(int unreadCount){
        this.unreadCount = unreadCount;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnval=false;
        //signals
        //false: we weren't touched
        //true: we want to get all touches to the end of our useful life

        boolean inBounds=this.isInBounds(event.getX(),event.getY());

        // Masking drops the pointer index bits so multi-touch variants of these actions still
        // match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            {
                setSelected(false);
                // Returning true only for a down inside the button makes the rest of this gesture
                // come here.
                if (inBounds) {
                    ourHitBool = true;
                    returnval = true;
                    this.invalidate();
                }
            }break;

            case MotionEvent.ACTION_UP: {
                ourHitBool = false;
                // A release inside counts as a press: the darkening ends at once and the listener
                // is notified.
                if (inBounds) {
                    currentDarkness = 0;
                    setSelected(true);
                    sbl.sbbuttoncallback(this);
                } else {
                    setSelected(false);
                    this.invalidate();
                }
                returnval = false;
            }break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:{
                ourHitBool = false;
                setSelected(false);
                this.invalidate();
                returnval = false;
            }break;
        }

        return returnval;
    }

    private boolean isInBounds(float x, float y){

        // Comparisons are strict, so a touch exactly on the left or top edge at 0 counts as
        // outside.
        if(x > 0 &&  x < getWidth()&&y > 0 && y < getHeight()) return true;

        return false;

    }

    @Override
    public void draw(Canvas canvas) {

        if(isSelected()) {
            this.setTextColor(getResources().getColor(R.color.btn_text_color_selected));
        }

        super.draw(canvas);

        // Unread items show as a numbered badge in the top right corner.
        if(unreadCount > 0){
            float radius = getResources().getDisplayMetrics().density * 11;
            float cx = getWidth() - radius * 1.5f, cy = radius * 1.5f;
            badgePaint.setColor(getResources().getColor(R.color.badge_color));
            canvas.drawCircle(cx, cy, radius, badgePaint);
            badgePaint.setColor(Color.WHITE);
            badgePaint.setTextSize(radius * 1.2f);
            badgePaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(unreadCount), cx, cy - (badgePaint.descent() + badgePaint.ascent()) / 2, badgePaint);
        }

        if(ourHitBool){
            // Steps of 0.02 until above 0.35, so darkness ends around 0.36, an alpha of about 91.
            if(currentDarkness<=maxDarkness) currentDarkness+=darknessScaleStep;
            canvas.drawColor(Color.argb((int) (currentDarkness*255d),0, 0, 0));

            //shrink text
            if(currentTextScale>=minTextScale) {
                // Shrinks 0.02 per frame while at or above 0.8, so the scale can end one step
                // below 0.8.
                currentTextScale-=textScaleStep;

                ignoreSizeChange = true;
                // A changed text size makes the TextView lay out and redraw again, which drives
                // the next animation step.
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextScale * mTextSize);
            }
        }
        else {

            // Without a touch the darkness fades back by 0.02 per frame toward 0.
            if(currentDarkness>0) {
                currentDarkness-=darknessScaleStep;
                canvas.drawColor(Color.argb((int) (currentDarkness*255d),0, 0, 0));
            }

            //restore text
            if(currentTextScale<maxTextScale) {
                currentTextScale+=textScaleStep;
                ignoreSizeChange = true;
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextScale * mTextSize);
            }
        }


    }

    public void reset(){

        // Undoes the selected text color that draw sets and drops any animation state.
        this.setTextColor(getResources().getColor(R.color.btn_text_color));
        currentDarkness=0;
        currentTextScale=1;
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        this.invalidate();
    }
}
