package com.norvolia.android.beretta.gunpod2.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.norvolia.android.beretta.gunpod2.R;

/**
 * A Switch is a two-state toggle switch widget that can select between two
 * options. The user may drag the "thumb" back and forth to choose the selected option,
 * or simply tap to toggle as if it were a checkbox. The {@link #setText(CharSequence) text}
 * property controls the text displayed in the label for the switch, whereas the
 * {@link #setTextOff(CharSequence) off} and
 * {@link #setTextOn(CharSequence) on} text controls the text on the thumb.
 * Similarly, the {@link #setTextAppearance(android.content.Context, int) textAppearance}
 * and the related setTypeface() methods control the typeface and style of label text,
 * whereas the
 * {@link #applyTextAppearance(android.content.Context, int) switchTextAppearance}
 * and the related setSwitchTypeface() methods control that of thumb text.
 */
public class Switch extends CompoundButton {
    // Enum for the "typeface" XML parameter.
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    // These are the two drawables that will be displayed.
    private final Drawable thumbDrawable;
    private final Drawable trackDrawable;

    // Padding around the text inside the thumb.
    private final int innerPadding;

    // These are the elements used to display the "ON" and "OFF" text.
    private ColorStateList textColors;
    private CharSequence textOn;
    private CharSequence textOff;
    private Layout onLayout;
    private Layout offLayout;

    private final TextPaint textPaint;
    private final int textPadding;

    // Minimum width of the Switch, specified in XML.
    private final int minWidth;

    // These are the relative horizontal position of thumb and text.
    private float thumbPosition;
    private int touchMode;
    private float lastX;
    private float lastY;

    // These are position coordinates for reusable calculations.
    private int switchTop;
    private int switchBottom;
    private int switchRight;
    private int switchLeft;
    private int switchWidth;
    private int switchHeight;
    private int thumbWidth;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private final Rect padding = new Rect();

    /**
     * Merged into the drawable state in onCreateDrawableState, which reserves one extra slot for
     * it.
     */
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    public Switch(Context context) {
        this(context, null);
    }
    
    public Switch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchStyle);
    }
    
    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Created before the attributes are read, because applyTextAppearance below writes into
        // this paint.
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        textPaint.density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);

        thumbDrawable = a.getDrawable(R.styleable.Switch_thumb);
        trackDrawable = a.getDrawable(R.styleable.Switch_track);

        textOn = a.getText(R.styleable.Switch_textOn);
        textOff = a.getText(R.styleable.Switch_textOff);
        innerPadding = a.getDimensionPixelSize(R.styleable.Switch_thumbTextPadding, 0);
        minWidth = a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth, 0);
        textPadding = a.getDimensionPixelSize(R.styleable.Switch_switchPadding, 0);

        int thumbTextAppearance = a.getResourceId(R.styleable.Switch_switchTextAppearance, 0);

        if (thumbTextAppearance != 0) {
            applyTextAppearance(context, thumbTextAppearance);
        }

        // Every attribute has been read by this point, so the array can be returned to the pool.
        a.recycle();


        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();

        // Refresh display with current params
        refreshDrawableState();
        // Re-applies the checked state now that the drawables exist. onLayout sets thumbPosition
        // again once switchWidth is known.
        setChecked(isChecked());
    }


    /**
     * The width is the text's natural width rounded up, so each line of the text fits without
     * wrapping.
     */
    private Layout makeLayout(CharSequence text) {
        return new StaticLayout(text, textPaint, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
            Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
    }

    /**
     * Any value other than the three constants, such as the -1 default, leaves family null, so
     * setTypefaceStyle uses the default typeface for the style.
     */
    private void applyFontFamily(int fontFamily, int style) {
        Typeface family = null;
        switch (fontFamily) {
            case SANS:
                family = Typeface.SANS_SERIF;
                break;
            case SERIF:
                family = Typeface.SERIF;
                break;
            case MONOSPACE:
                family = Typeface.MONOSPACE;
                break;
        }

        setTypefaceStyle(family, style);
    }
    
    
    /**
     * Sends a copy marked ACTION_CANCEL to CompoundButton so its press ends without a click. The
     * original event is not altered and the copy is recycled.
     */
    private void sendCancelEvent(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void commitChecked(boolean checked) {
        setChecked(checked);
    }

    /**
     * The hit area is the thumb widened by touchSlop on each side, and it spans the full switch
     * height plus slop. thumbPosition is rounded the same way as in onDraw.
     */
    private boolean hitThumb(float x, float y) {
        // plus slop area for thumb
        thumbDrawable.getPadding(padding);
        
        int thumbTop = switchTop - touchSlop;
        int thumbLeft = switchLeft + (int)(thumbPosition + .5f) - touchSlop;
        int thumbRight = thumbLeft + thumbWidth + padding.left + padding.right + touchSlop;
        int thumbBottom = switchBottom + touchSlop;

        return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
    }
    
    private void stopDrag(MotionEvent event) {
        touchMode = TOUCH_MODE_IDLE;

        // Commit the change if the event is up and not canceled and the Switch
        // has not been disabled during the drag.
        final boolean commitChange = event.getAction() == MotionEvent.ACTION_UP
            && isEnabled();

        // Cancelling first keeps CompoundButton from treating this UP as a tap and toggling a
        // second time.
        sendCancelEvent(event);

        if (commitChange) {
            // Velocity in pixels per second. A fling faster than minFlingVelocity decides by
            // direction, rightward meaning checked; otherwise the thumb's half decides.
            velocityTracker.computeCurrentVelocity(1000);
            
            final float xvel = velocityTracker.getXVelocity();
            
            boolean newState;
            if (Math.abs(xvel) > minFlingVelocity) {
                newState = xvel > 0;
            } else {
                newState = getTargetCheckedState();
            }
            
            commitChecked(newState);
        } else {
            // Re-applying the current state snaps the thumb back to its end position.
            commitChecked(isChecked());
        }
    }
    
    private boolean getTargetCheckedState() {
        // For example, with a range of 60, a position of 30 or more counts as checked.
        return thumbPosition >= getThumbScrollRange() / 2;
    }

    /**
     * Distance the thumb can travel, or 0 without a track. For example, switchWidth 120,
     * thumbWidth 50 and padding 5 + 5 give 60.
     */
    private int getThumbScrollRange() {
        if (trackDrawable == null)
            return 0;

        trackDrawable.getPadding(padding);
        return  switchWidth - thumbWidth - padding.left - padding.right;
    }
    
    /**
     * Load the text color and size and typeface from a style resource.
     */
    public void applyTextAppearance(Context context, int resid) {
        TypedArray appearance = context.obtainStyledAttributes(resid, R.styleable.TextAppearance);

        ColorStateList colors = appearance.getColorStateList(R.styleable.TextAppearance_android_textColor);
        
        // Without a color in the appearance, the label's own text colors are used.
        textColors = colors != null ? colors : getTextColors();
        
        int textSize = appearance.getDimensionPixelSize(R.styleable.TextAppearance_android_textSize, 0);
        
        // A size of 0 means the attribute is absent. Layout is requested only when the size
        // actually changes.
        if (textSize != 0) {
         if (textSize != textPaint.getTextSize()) {
            textPaint.setTextSize(textSize);
            requestLayout();
         }
        }
        
        applyFontFamily(appearance.getInt(R.styleable.TextAppearance_android_typeface, -1),
            appearance.getInt(R.styleable.TextAppearance_android_textStyle, -1));

        appearance.recycle();
    }
    
    /**
     * Set the typeface and style in which the text should be displayed on the
     * thumb.  Note that not all Typeface families
     * actually have bold and italic variants, so you may need to use
     * {@link #setSwitchTypeface(Typeface)} to get the appearance
     * that you actually want.
     */
    public void setTypefaceStyle(Typeface tf, int style) {
        // Styles the chosen family lacks are emulated. For example, BOLD on a family whose style
        // is 0 leaves BOLD in need, which turns on fake bold; italic becomes a -0.25 skew.
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }

            setSwitchTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;
            textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            setSwitchTypeface(tf);
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        final int[] myDrawableState = getDrawableState();

        // Set the state of the Drawable
        // Drawable may be null when checked state is set from XML, from super constructor
        if (thumbDrawable != null)
            thumbDrawable.setState(myDrawableState);

        if (trackDrawable != null)
            trackDrawable.setState(myDrawableState);

        invalidate();
    }
    
    @Override
    public int getCompoundPaddingRight() {
        // Reserves the switch width on the right, where onLayout places the switch, so the label
        // never runs under it. textPadding is added only when there is a label.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        
        if (!TextUtils.isEmpty(getText())) {
            padding += textPadding;
        }

        return padding;
    }
    
    public CharSequence getTextOff () {
        return textOff;
    }
    
    public CharSequence getTextOn () {
        return textOn;
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot is room for the checked state that mergeDrawableStates adds below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int switchLeft = this.switchLeft;
        int switchTop = this.switchTop;
        
        int switchRight = this.switchRight    ;
        int switchBottom = this.switchBottom;

        trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
        trackDrawable.draw(canvas);

        canvas.save();

        trackDrawable.getPadding(padding);
        
        int switchInnerLeft = switchLeft + padding.left;
        
        int switchInnerTop = switchTop + padding.top;
        
        int switchInnerRight = switchRight - padding.right;
        
        int switchInnerBottom = switchBottom - padding.bottom;

        // Clips horizontally to the track's inner area so the thumb's padding cannot spill past
        // the track ends. Vertically the full switch height stays visible.
        canvas.clipRect(switchInnerLeft, switchTop, switchInnerRight, switchBottom);

        thumbDrawable.getPadding(padding);

        final int thumbPos = (int) (thumbPosition + 0.5f);
        
        // The thumb bounds are widened by the thumb drawable's own padding, so its content area
        // starts at switchInnerLeft + thumbPos and is thumbWidth wide.
        int thumbLeft = switchInnerLeft - padding.left + thumbPos;
        
        int thumbRight = switchInnerLeft + thumbPos + thumbWidth + padding.right;

        thumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);
        thumbDrawable.draw(canvas);
        
        if (textColors != null) {
            textPaint.setColor(textColors.getColorForState(getDrawableState(), textColors.getDefaultColor()));
        }

        textPaint.drawableState = getDrawableState();

        // The label follows the half the thumb is currently in, so during a drag it flips at the
        // midpoint, before anything is committed.
        Layout switchText = getTargetCheckedState() ? onLayout : offLayout;

        // Centers the text in the thumb horizontally and in the track's inner area vertically,
        // using integer division.
        canvas.translate((thumbLeft + thumbRight) / 2 - switchText.getWidth() / 2, (switchInnerTop + switchInnerBottom) / 2 - switchText.getHeight() / 2);
        switchText.draw(canvas);

        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Recomputed here because the scroll range depends on switchWidth, which is only known
        // after onMeasure.
        thumbPosition = isChecked() ? getThumbScrollRange() : 0;

        // The switch is always pinned to the right edge, inside the right padding.
        int switchRight = getWidth() - getPaddingRight();
        int switchLeft = switchRight - switchWidth;

        int y, switchTop, switchBottom;

        // Any vertical gravity other than CENTER_VERTICAL or BOTTOM is treated as TOP.
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        switch (gravity) {
            default:
            case Gravity.TOP:
                switchTop = getPaddingTop()    ;
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.CENTER_VERTICAL:
                y = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
                // For example, top padding 10, height 100 and bottom padding 10 give y = 50; with
                // switchHeight 40 the switch spans 30 to 70.
                switchTop = y - switchHeight / 2;
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.BOTTOM:
                switchBottom = getHeight() - getPaddingBottom();
                switchTop = switchBottom - switchHeight;
                break;
        }

        this.switchLeft = switchLeft;
        this.switchTop = switchTop;
        this.switchBottom = switchBottom;
        this.switchRight = switchRight;
    }

    @SuppressLint("NewApi")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Built on the first measure after the text is set, using the text paint as configured by
        // then.
        if (onLayout == null) {
            onLayout = makeLayout(textOn);
        }
        
        if (offLayout == null) {
            offLayout = makeLayout(textOff);
        }

        final Rect padding = this.padding;
        
        trackDrawable.getPadding(padding);

        final int maxTextWidth = Math.max(onLayout.getWidth(), offLayout.getWidth());

        // The track holds two thumb widths. For example, text 30 wide, innerPadding 4 and padding
        // 6 + 6 give 60 + 16 + 12 = 88, raised to minWidth if that is larger.
        final int switchWidth = Math.max(minWidth, maxTextWidth * 2 + innerPadding * 4 + padding.left + padding.right);
        final int switchHeight = trackDrawable.getIntrinsicHeight();

        thumbWidth = maxTextWidth + innerPadding * 2;

        this.switchWidth = switchWidth;
        this.switchHeight = switchHeight;

        // The fields above must be set first, because TextView's measuring reads switchWidth
        // through getCompoundPaddingRight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height grows to fit the track. Before HONEYCOMB there are no measured-state bits, so
        // the plain width is kept.
        if (getMeasuredHeight() < switchHeight) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                setMeasuredDimension(getMeasuredWidth(), switchHeight);
            }
            else {
                setMeasuredDimension(getMeasuredWidthAndState(), switchHeight);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is recorded so stopDrag can compute the release velocity.
        velocityTracker.addMovement(event);
        final int action;
        // getActionMasked only exists from FROYO on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            action = event.getAction();
        } else {
            action = event.getActionMasked();
        }
        
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();
                
                    // A drag can start only from a hit on the thumb while enabled. Other touches
                    // fall through to CompoundButton, where a tap toggles.
                    if (isEnabled() && hitThumb(x, y)) {
                        touchMode = TOUCH_MODE_DOWN;
                        lastX = x;
                        lastY = y;
                    }
                    break;
                }
                
            case MotionEvent.ACTION_MOVE:
                switch (touchMode) {
                    case TOUCH_MODE_IDLE:
                        // Don't do anything whilst in the idle state.
                        break;
                    
                    case TOUCH_MODE_DOWN: {
                            final float x = event.getX();
                            final float y = event.getY();
                        
                            // Moving beyond the slop on either axis starts a drag, and the parent
                            // is told not to intercept so a scrolling container cannot take the
                            // gesture over.
                            if (Math.abs(x - lastX) > touchSlop || Math.abs(y - lastY) > touchSlop) {
                                touchMode = TOUCH_MODE_DRAGGING;
                                getParent().requestDisallowInterceptTouchEvent(true);
                                lastX = x;
                                lastY = y;
                                return true;
                            }
                            
                            break;
                        }
                        
                    case TOUCH_MODE_DRAGGING: {
                            final float x = event.getX();
                            final float dx = x - lastX;
                            // Clamped to the range 0 to getThumbScrollRange().
                            float newPos = Math.max(0, Math.min(thumbPosition + dx, getThumbScrollRange()));

                            if (newPos != thumbPosition) {
                                thumbPosition = newPos;
                                lastX = x;

                                invalidate();
                            }
                            return true;
                        }
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a drag is finished here. Other UP and CANCEL events reach CompoundButton,
                // where an UP becomes a click.
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    stopDrag(event);
                    return true;
                }

                touchMode = TOUCH_MODE_IDLE;
                velocityTracker.clear();

                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Keeps the thumb at the end that matches the new state.
        thumbPosition = checked ? getThumbScrollRange() : 0;
        invalidate();
    }

    /**
     * Sets the Switch text off value.
     * 
     */
    public void setTextOff(CharSequence textOff) {
        this.textOff = textOff ;
        // rebuilt for the new text on the next measure
        offLayout = null;
        requestLayout();
    }
    
    /**
     * Sets the Switch text on value.
     * 
     */
    public void setTextOn(CharSequence textOn) {
        this.textOn = textOn;
        // rebuilt for the new text on the next measure
        onLayout = null;
        requestLayout();
    }

    /**
     * Sets the typeface in which the text should be displayed on the thumb.
     */
    public void setSwitchTypeface(Typeface tf) {
        // Compared by identity, so layout is redone only when a different Typeface object is set.
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);

            requestLayout();
            invalidate();
        }
    }
    
    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the thumb and track drawables schedule and invalidate through this view.
        return super.verifyDrawable(who) || (who == thumbDrawable) || (who == trackDrawable);
    }
}
